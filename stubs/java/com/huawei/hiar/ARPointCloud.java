package com.huawei.hiar;

import java.nio.FloatBuffer;

/**
 * Stand-in for HUAWEI AR Engine's point cloud (device SDK). With no AR Engine here, none is ever
 * made.
 */
public abstract class ARPointCloud {
    /** The points as (x, y, z, confidence) quadruples. */
    public abstract FloatBuffer getPoints();

    public abstract void release();
}
