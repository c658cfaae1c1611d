package com.huawei.hiar;

/**
 * Stand-in for HUAWEI AR Engine's pose (device SDK). With no AR Engine here, none is ever made.
 */
public abstract class ARPose {
    public abstract void toMatrix(float[] dest, int offset);

    public abstract float tx();

    public abstract float ty();

    public abstract float tz();
}
