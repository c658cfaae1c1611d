package com.huawei.hiar;

/**
 * Stand-in for HUAWEI AR Engine's light estimate (device SDK). With no AR Engine here, none is
 * ever made.
 */
public abstract class ARLightEstimate {

    public enum State {
        NOT_VALID
    }

    public abstract State getState();

    public abstract float getPixelIntensity();
}
