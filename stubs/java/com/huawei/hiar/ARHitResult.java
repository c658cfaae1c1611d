package com.huawei.hiar;

/**
 * Stand-in for HUAWEI AR Engine's hit-test result (device SDK). With no AR Engine here, none is
 * ever made.
 */
public abstract class ARHitResult {
    public abstract ARTrackable getTrackable();

    public abstract ARPose getHitPose();

    public abstract ARAnchor createAnchor();
}
