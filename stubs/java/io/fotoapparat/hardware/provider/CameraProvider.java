package io.fotoapparat.hardware.provider;

/**
 * Stand-in for Fotoapparat 1.x's camera API choice; the stand-in camera is reached in one way.
 */
public final class CameraProvider {
}
