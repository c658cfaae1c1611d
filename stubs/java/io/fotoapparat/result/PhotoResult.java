package io.fotoapparat.result;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import io.fotoapparat.photo.BitmapPhoto;
import io.fotoapparat.result.transformer.SizeTransformers;

/**
 * Stand-in for Fotoapparat 1.x's photo just taken. The stand-in camera sees the picture file
 * that the Java system property "fotoapparat.picture" names; with none (or one it cannot read)
 * it sees a plain grey 1280x960 frame.
 */
public class PhotoResult {
    public static final String PICTURE_PROPERTY = "fotoapparat.picture";

    public PendingResult<BitmapPhoto> toBitmap(SizeTransformers.SizeTransformer sizeTransformer) {
        String path = System.getProperty(PICTURE_PROPERTY);
        Bitmap picture = path == null ? null : BitmapFactory.decodeFile(path);
        if (picture == null) {
            if (path != null) {
                Log.w("Fotoapparat", "cannot read the picture " + path + "; taking a grey frame");
            }
            picture = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.GRAY);
        }
        int width = Math.max(1, Math.round(picture.getWidth() * sizeTransformer.scale));
        int height = Math.max(1, Math.round(picture.getHeight() * sizeTransformer.scale));
        Bitmap photo = Bitmap.createScaledBitmap(picture, width, height, true);
        return new PendingResult<>(new BitmapPhoto(photo, 0));
    }
}
