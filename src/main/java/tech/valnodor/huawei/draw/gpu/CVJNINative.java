/*
 * Declares the Java entry points into the native library loaded when the class is initialized.
 * Every method is static native and the class has no fields, so any state linking the init,
 * process, sketch and teardown calls is held on the native side. Callers pass frame sizes, GL
 * buffer names, bitmap objects and raw long values in, and get back flags, float arrays or lists
 * of Float.
 */
package tech.valnodor.huawei.draw.gpu;

import java.util.ArrayList;

public class CVJNINative {
    static {
        // Runs once on first use of the class, so every native method is bound before its first
        // call; if the library cannot be found, the UnsatisfiedLinkError escapes from that first
        // use.
        System.loadLibrary("sketcher");
    }

    /**
     * initCore and initCoreCrosses share several arguments but in different orders: here
     * recentMedian comes before reverseMedian, in initCoreCrosses after it, so callers must follow
     * each signature exactly.
     */
    public static native void initCore(  int w, int h, int pass,
                                         int homography,
                                         int repeater,
                                         int recentMedian,
                                         int reverseMedian,
                                         int crosses,
                                         int foundCrosses,
                                         int foundCrossesLocal);
    public static native void initCoreCrosses(  int w, int h, int pass,
                                                int reverseMedian,
                                                int recentMedian,
                                                int crosses,
                                                int homographyXXS,
                                                int homographyXXSReverse,
                                                int foundCrosses);
    /**
     * Bitmaps are typed as plain Object, so Java does no type check on them; the native side
     * decides what it accepts, and the returned long is opaque to Java.
     */
    public static native long  processCore(Object bitmapAnchor, Object bitmapAnchorXXS, Object bitmapPage, Object bitmapPageXXS, Object bitmapCrosses);
    public static native long  processCoreCrosses(Object bitmapAnchor, Object bitmapPage, Object image);
    public static native void teardownCore();

    public static native void sketchInit(String imagePath, String darkModelPath, String mediumModelPath, String lightModelPath, String tempModelPath);
    public static native void sketchify(long sketchAddress, double deltaTime, double angle, boolean isNewFrame);
    public static native void updateSketchPosition(float scale, double rotationDegrees, double x, double y);
    public static native void updateSketchSize(int width, int height);

    public static native int     getFlagCount();
    public static native float[] getAnchorsHint();
    public static native float[] getDrawingBorders();
    /**
     * These return boxed ArrayList<Float> rather than float[]; putARCorePoints takes X and Y
     * values as two separate lists.
     */
    public static native ArrayList<Float> getPageBordersHint();
    public static native ArrayList<Float> getARCorePoints();
    public static native ArrayList<Float> putARCorePoints(ArrayList<Float>arcorePointsX, ArrayList<Float>arcorePointsY);

    public static native String getA();
    public static native String getB();
    public static native String getC();
    public static native String getD();
    public static native String getE();
    public static native String getF();
    public static native String getG();

    public static native void setScreenOrientation(int rotation);

    /**
     * Each query returns a native flag that callers can poll before doing the matching per-frame
     * work.
     */
    public static native boolean isRequestedFrameForFrameRGB();
    public static native boolean isRequestedFrameForSketch();
    public static native boolean isRequestedFrameForCrossesMask();
    public static native boolean isRequestedFrameForComputeHomography();
    public static native boolean isRequestedFrameForUpdateTemplates();
    public static native boolean isRequestedFrameForSetAdditionalTemplate();
    public static native boolean isRequestedFrameForPageDetector();

    public static native void convertSketch(long pixelsAddress, long addrRgba);
    public static native void convertCompareSketch(long pixelsAddressFirst, long pixelsAddressSecond, long addrRgba);

    public static native int readPixels(int x, int y, int width, int height, int format);

    public static native int getGaussianHalfSubsampled(int w, int h, Object output, Object previous);

    /**
     * The PBO variant takes a buffer name, while the Old variant takes the GL type and a byte
     * offset into the currently bound pack buffer, following glReadPixels' own argument list.
     */
    public static native void glReadPixelsPBO(int x, int y, int width, int height, int format, int nextPBO);
    public static native void glReadPixelsPBOOld(int x, int y, int width, int height, int format, int type, int offset);
}
