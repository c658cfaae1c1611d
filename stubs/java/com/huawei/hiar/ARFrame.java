package com.huawei.hiar;

import android.view.MotionEvent;

import java.util.List;

/**
 * Stand-in for HUAWEI AR Engine's camera frame (device SDK). With no AR Engine here, none is
 * ever made.
 */
public abstract class ARFrame {
    public abstract ARCamera getCamera();

    public abstract List<ARHitResult> hitTest(float x, float y);

    public abstract List<ARHitResult> hitTest(MotionEvent motionEvent);

    public abstract ARLightEstimate getLightEstimate();

    public abstract ARPointCloud acquirePointCloud();
}
