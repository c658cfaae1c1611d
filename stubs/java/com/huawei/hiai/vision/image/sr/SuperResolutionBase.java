package com.huawei.hiai.vision.image.sr;

import android.content.Context;

import com.huawei.hiai.vision.visionkit.common.Frame;
import com.huawei.hiai.vision.visionkit.image.ImageResult;
import com.huawei.hiai.vision.visionkit.image.sr.SuperResolutionConfiguration;

/**
 * Stand-in for HiAI Engine's (vision) super-resolution. This host has no HiAI service, so every
 * request fails with NO_SERVICE and no picture.
 */
public abstract class SuperResolutionBase {
    /** Result code of a request that found no HiAI service. */
    public static final int NO_SERVICE = -1;


    protected SuperResolutionBase(Context context) {
    }

    public void setSuperResolutionConfiguration(SuperResolutionConfiguration configuration) {
    }

    /** The callback is an asynchronous listener that the tree never passes (it waits for the result). */
    public ImageResult doSuperResolution(Frame frame, Object callback) {
        return new ImageResult(NO_SERVICE, null);
    }
}
