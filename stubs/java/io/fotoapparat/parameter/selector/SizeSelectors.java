package io.fotoapparat.parameter.selector;

/**
 * Stand-in for Fotoapparat 1.x's SizeSelectors; see SelectorFunction.
 */
public class SizeSelectors {
    public static SelectorFunction biggestSize() {
        return new SelectorFunction("biggest size");
    }
}
