package com.huawei.hiar;

/**
 * Stand-in for HUAWEI AR Engine's world tracking configuration (device SDK).
 */
public class ARWorldTrackingConfig extends ARConfigBase {
    public ARWorldTrackingConfig(ARSession session) {
    }
}
