package io.fotoapparat.photo;

import android.graphics.Bitmap;

/**
 * Stand-in for Fotoapparat 1.x's photo as a bitmap, with the clockwise turn that would make it
 * upright.
 */
public class BitmapPhoto {
    public final Bitmap bitmap;
    public final int rotationDegrees;

    public BitmapPhoto(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }
}
