package io.fotoapparat.parameter.selector;

/**
 * Stand-in for Fotoapparat 1.x's selector of a camera setting. The stand-in camera has a single
 * mode of every setting, so there is nothing to choose from: a selector only names the wish, for
 * the camera's log.
 */
public class SelectorFunction {
    private final String wish;

    public SelectorFunction(String wish) {
        this.wish = wish;
    }

    @Override
    public String toString() {
        return wish;
    }
}
