package io.fotoapparat.hardware.provider;

/**
 * Stand-in for Fotoapparat 1.x's camera API choices; see CameraProvider.
 */
public class CameraProviders {
    public static CameraProvider v1() {
        return new CameraProvider();
    }
}
