package com.huawei.hiai.vision.visionkit.image;

import android.graphics.Bitmap;

/**
 * Stand-in for HiAI Engine's (vision) image result: a result code (0 is success) and the picture.
 */
public class ImageResult {
    private final int resultCode;
    private final Bitmap bitmap;

    public ImageResult(int resultCode, Bitmap bitmap) {
        this.resultCode = resultCode;
        this.bitmap = bitmap;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
