package com.huawei.hiar;

/**
 * Stand-in for HUAWEI AR Engine's camera (device SDK). With no AR Engine here, none is ever made.
 */
public abstract class ARCamera {
    public abstract ARTrackable.TrackingState getTrackingState();

    public abstract void getProjectionMatrix(float[] dest, int offset, float near, float far);

    public abstract void getViewMatrix(float[] dest, int offset);

    public abstract ARPose getDisplayOrientedPose();
}
