package com.huawei.hiar;

/**
 * Stand-in for HUAWEI AR Engine's anchor (device SDK). With no AR Engine here, none is ever made.
 */
public abstract class ARAnchor {
    public abstract ARPose getPose();

    public abstract void detach();
}
