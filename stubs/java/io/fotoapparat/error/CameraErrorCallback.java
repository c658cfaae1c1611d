package io.fotoapparat.error;

import io.fotoapparat.hardware.CameraException;

/**
 * Stand-in for Fotoapparat 1.x's camera error callback.
 */
public interface CameraErrorCallback {
    void onError(CameraException e);
}
