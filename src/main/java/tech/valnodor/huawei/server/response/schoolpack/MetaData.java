package tech.valnodor.huawei.server.response.schoolpack;

/**
 * The meta_data key of the lesson packs reply. Nothing reads it, so it maps no keys.
 */
public class MetaData {
}
