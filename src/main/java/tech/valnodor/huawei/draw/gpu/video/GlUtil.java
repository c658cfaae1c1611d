package tech.valnodor.huawei.draw.gpu.video;

import android.opengl.GLES20;

import tech.valnodor.huawei.view.L;

/**
 * GL error checks for the render threads.
 */
public class GlUtil {

    private static final String TAG = "GlUtil";

    /**
     * Logs every pending GL error under op. It does not throw, so one failed call does not stop the
     * render thread.
     */
    public static void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            L.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
