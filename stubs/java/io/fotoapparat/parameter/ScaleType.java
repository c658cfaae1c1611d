package io.fotoapparat.parameter;

/**
 * Stand-in for Fotoapparat 1.x's preview scale type.
 */
public enum ScaleType {
    CENTER_CROP
}
