package tech.valnodor.huawei.server.response.sections;

/**
 * The meta_data key of the sections reply. Nothing reads it, so it maps no keys.
 */
public class MetaData {
}
