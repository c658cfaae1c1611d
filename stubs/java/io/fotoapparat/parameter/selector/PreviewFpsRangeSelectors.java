package io.fotoapparat.parameter.selector;

/**
 * Stand-in for Fotoapparat 1.x's PreviewFpsRangeSelectors; see SelectorFunction.
 */
public class PreviewFpsRangeSelectors {
    public static SelectorFunction rangeWithHighestFps() {
        return new SelectorFunction("highest fps");
    }
}
