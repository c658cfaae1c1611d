package tech.valnodor.huawei.server.response.schoolnet;

import java.io.Serializable;

/**
 * The meta_data key of the lessons reply. Nothing reads it, so it maps no keys.
 */
public class MetaData implements Serializable {
}
