package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for OpenCV's Android JavaCameraView (a camera preview). There is no camera here, so
 * it delivers no frames.
 */
public class JavaCameraView extends CameraBridgeViewBase {

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True when the camera's frames arrive upside down and must be turned; this stand-in has no
     * camera, so none do.
     */
    public boolean shouldRotateCamera() {
        return false;
    }
}
