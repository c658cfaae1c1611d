package com.huawei.hiai.vision.visionkit.common;

import android.graphics.Bitmap;

/**
 * Stand-in for HiAI Engine's (vision) input frame: the picture to work on.
 */
public class Frame {

    public void setBitmap(Bitmap bitmap) {
    }
}
