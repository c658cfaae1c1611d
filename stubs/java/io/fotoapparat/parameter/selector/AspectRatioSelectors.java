package io.fotoapparat.parameter.selector;

/**
 * Stand-in for Fotoapparat 1.x's AspectRatioSelectors; see SelectorFunction.
 */
public class AspectRatioSelectors {
    public static SelectorFunction standardRatio(SelectorFunction sizeSelector) {
        return new SelectorFunction(sizeSelector + " at 4:3");
    }
}
