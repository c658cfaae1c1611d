package io.fotoapparat.parameter.selector;

import io.fotoapparat.parameter.LensPosition;

/**
 * Stand-in for Fotoapparat 1.x's LensPositionSelectors; see SelectorFunction.
 */
public class LensPositionSelectors {
    public static SelectorFunction lensPosition(LensPosition position) {
        return new SelectorFunction(position + " lens");
    }
}
