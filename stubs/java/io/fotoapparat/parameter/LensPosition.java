package io.fotoapparat.parameter;

/**
 * Stand-in for Fotoapparat 1.x's lens position.
 */
public enum LensPosition {
    FRONT, BACK
}
