package org.opencv.android;

import android.content.Context;

/**
 * Stand-in for OpenCV's Android loader: loads the natives of the served desktop OpenCV build
 * (org.openpnp:opencv) from its jar, as there is no OpenCV Manager to ask.
 */
public class OpenCVLoader {
    public static final String OPENCV_VERSION_3_0_0 = "3.0.0";

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Loads the same way at once and reports the outcome to the callback, if one is given.
     */
    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        boolean loaded = initDebug();
        if (callback != null) {
            callback.onManagerConnected(loaded ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        }
        return loaded;
    }
}
