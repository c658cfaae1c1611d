package tech.valnodor.huawei.draw.huawei;

import android.content.res.AssetManager;

import tech.valnodor.huawei.view.L;

/**
 * The on-device sheet classifier, run by the HUAWEI HiAI DDK through the app's JNI library
 * "hiaijni" (built against the vendor's libraries, present on Huawei devices only). init() loads
 * that library; the other calls are native and throw UnsatisfiedLinkError while it is missing,
 * which their callers catch.
 */
public class ModelManager {

    private static final String TAG = "ModelManager";

    /**
     * Loads the JNI library. A device without it keeps working without the classifier.
     */
    public static void init() {
        try {
            System.loadLibrary("hiaijni");
        } catch (UnsatisfiedLinkError e) {
            L.e(TAG, "HiAI library is not available: " + e.getMessage());
        }
    }

    /**
     * Loads the model file modelName from the assets; returns Constant.AI_OK on success.
     */
    public static native int loadModelSync(String modelName, AssetManager mgr);

    /**
     * Runs the loaded model on input, 80 rows by 45 columns of grey values in -1..1. Returns the
     * background score, the sheet score and the inference time in ms as strings, or null.
     */
    public static native String[] runModelSync(String modelName, float[] input);

    public static native int unloadModelSync();
}
