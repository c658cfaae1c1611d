/*
 * Only names focus wishes; Fotoapparat's selectors choose a mode the camera supports.
 */
package io.fotoapparat.parameter.selector;

/**
 * Stand-in for Fotoapparat 1.x's FocusModeSelectors; see SelectorFunction.
 */
public class FocusModeSelectors {
    public static SelectorFunction continuousFocus() {
        return new SelectorFunction("continuous focus");
    }

    public static SelectorFunction autoFocus() {
        return new SelectorFunction("auto focus");
    }

    public static SelectorFunction fixed() {
        return new SelectorFunction("fixed focus");
    }
}
