package org.opencv.android;

/**
 * Stand-in for OpenCV's Android loader callback: told when the OpenCV natives are ready.
 */
public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 255;

    void onManagerConnected(int status);
}
