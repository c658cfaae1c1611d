package io.fotoapparat.parameter.selector;

/**
 * Stand-in for Fotoapparat 1.x's Selectors; see SelectorFunction.
 */
public class Selectors {
    /** The stand-in camera has every mode, so the first wish is available. */
    public static SelectorFunction firstAvailable(SelectorFunction... selectors) {
        return selectors[0];
    }
}
