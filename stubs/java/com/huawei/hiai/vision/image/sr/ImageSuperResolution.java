package com.huawei.hiai.vision.image.sr;

import android.content.Context;

/**
 * Stand-in for HiAI Engine's (vision) image super-resolution; see SuperResolutionBase.
 */
public class ImageSuperResolution extends SuperResolutionBase {
    public ImageSuperResolution(Context context) {
        super(context);
    }
}
