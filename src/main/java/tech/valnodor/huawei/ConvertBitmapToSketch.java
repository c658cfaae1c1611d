/*
 * Turns a bitmap into a sketch image on disk for an RxJava map step. The bitmap is copied into a
 * four-channel Mat, run through the native sketch converter, swapped to BGRA and written as a PNG
 * named temp.png in the activity's cache directory. The method returns that file's path.
 */
package tech.valnodor.huawei;

import android.graphics.Bitmap;

import java.io.File;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import rx.functions.Func1;

import tech.valnodor.huawei.draw.gpu.CVJNINative;

class ConvertBitmapToSketch implements Func1<Bitmap, String> {
    final SketchConversionRunnable runnable;

    ConvertBitmapToSketch(SketchConversionRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public String call(Bitmap bitmap) {
        Mat img0 = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC4);
        Mat img = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC4);
        Utils.bitmapToMat(bitmap, img0);

        CVJNINative.convertSketch(img0.getNativeObjAddr(), img.getNativeObjAddr());
        img0.release();
        String cacheFile = runnable.activity.getCacheDir().getPath() + File.separator + "temp.png";
        // imwrite expects BGR channel order, so the RGBA result is swapped in place. Each call
        // overwrites the same temp.png.
        Imgproc.cvtColor(img, img, Imgproc.COLOR_RGBA2BGRA);
        Imgcodecs.imwrite(cacheFile, img);
        img.release();
        return cacheFile;
    }
}
