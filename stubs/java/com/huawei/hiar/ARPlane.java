package com.huawei.hiar;

import java.nio.FloatBuffer;

/**
 * Stand-in for HUAWEI AR Engine's detected plane (device SDK). With no AR Engine here, none is
 * ever made.
 */
public abstract class ARPlane implements ARTrackable {

    public enum PlaneType {
        HORIZONTAL_UPWARD_FACING
    }

    public abstract PlaneType getType();

    public abstract boolean isPoseInPolygon(ARPose pose);

    public abstract ARPose getCenterPose();

    /** The plane that this one was merged into, or null. */
    public abstract ARPlane getSubsumedBy();

    /** The outline as (x, z) pairs in the plane's centre frame. */
    public abstract FloatBuffer getPlanePolygon();
}
