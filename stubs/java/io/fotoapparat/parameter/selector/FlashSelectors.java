/*
 * Each selector only names its flash wish as text; Fotoapparat's selectors choose from the flash
 * modes the camera supports.
 */
package io.fotoapparat.parameter.selector;

/**
 * Stand-in for Fotoapparat 1.x's FlashSelectors; see SelectorFunction.
 */
public class FlashSelectors {
    public static SelectorFunction autoRedEye() {
        return new SelectorFunction("flash auto with red-eye reduction");
    }

    public static SelectorFunction autoFlash() {
        return new SelectorFunction("flash auto");
    }

    public static SelectorFunction torch() {
        return new SelectorFunction("torch");
    }

    public static SelectorFunction off() {
        return new SelectorFunction("flash off");
    }

    public static SelectorFunction on() {
        return new SelectorFunction("flash on");
    }
}
