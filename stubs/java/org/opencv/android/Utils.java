package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.nio.ByteBuffer;

/**
 * Stand-in for OpenCV's Android Utils (org.opencv.android, not in the desktop OpenCV build that
 * is served): converts between an ARGB_8888 Bitmap and an RGBA Mat through the served OpenCV.
 * Like the Android original it copies the bitmap's pixel memory as it is (alpha premultiplied),
 * unless asked to undo or apply the premultiplication. Android keeps those pixels in R,G,B,A
 * byte order; a desktop graphics library may keep them as B,G,R,A, which is then swapped.
 */
public class Utils {
    private static Boolean bgraMemory;

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        bitmapToMat(bmp, mat, false);
    }

    public static void bitmapToMat(Bitmap bmp, Mat mat, boolean unPremultiplyAlpha) {
        if (bmp.getConfig() != Bitmap.Config.ARGB_8888) {
            bmp = bmp.copy(Bitmap.Config.ARGB_8888, false);
        }
        ByteBuffer pixels = ByteBuffer.allocate(bmp.getWidth() * bmp.getHeight() * 4);
        bmp.copyPixelsToBuffer(pixels);
        mat.create(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC4);
        mat.put(0, 0, pixels.array());
        if (bgraMemory()) {
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGRA2RGBA);
        }
        if (unPremultiplyAlpha) {
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_mRGBA2RGBA);
        }
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        matToBitmap(mat, bmp, false);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp, boolean premultiplyAlpha) {
        if (bmp.getConfig() != Bitmap.Config.ARGB_8888 || mat.dims() != 2
                || mat.rows() != bmp.getHeight() || mat.cols() != bmp.getWidth()
                || CvType.depth(mat.type()) != CvType.CV_8U) {
            throw new CvException("matToBitmap: needs an 8-bit Mat of the ARGB_8888 bitmap's size");
        }
        Mat rgba = new Mat();
        if (mat.channels() == 1) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.channels() == 3) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        } else if (premultiplyAlpha) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGBA2mRGBA);
        } else {
            mat.copyTo(rgba);
        }
        if (bgraMemory()) {
            Imgproc.cvtColor(rgba, rgba, Imgproc.COLOR_RGBA2BGRA);
        }
        byte[] pixels = new byte[bmp.getWidth() * bmp.getHeight() * 4];
        rgba.get(0, 0, pixels);
        rgba.release();
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
    }

    /** Whether this host keeps ARGB_8888 pixels as B,G,R,A: a red pixel then has red third. */
    private static synchronized boolean bgraMemory() {
        if (bgraMemory == null) {
            Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            probe.eraseColor(Color.RED);
            ByteBuffer pixel = ByteBuffer.allocate(4);
            probe.copyPixelsToBuffer(pixel);
            bgraMemory = pixel.get(2) == (byte) 0xFF;
        }
        return bgraMemory;
    }
}
