package io.fotoapparat.hardware;

/**
 * Stand-in for Fotoapparat 1.x's camera failure. The stand-in camera never fails.
 */
public class CameraException extends RuntimeException {
    public CameraException(String message) {
        super(message);
    }
}
