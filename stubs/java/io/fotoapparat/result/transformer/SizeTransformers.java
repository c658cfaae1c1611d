package io.fotoapparat.result.transformer;

/**
 * Stand-in for Fotoapparat 1.x's size transformers: the size a photo is delivered at.
 */
public class SizeTransformers {

    public static SizeTransformer scaled(float scale) {
        return new SizeTransformer(scale);
    }

    /** Scales both sides of the photo by the same factor. */
    public static class SizeTransformer {
        public final float scale;

        SizeTransformer(float scale) {
            this.scale = scale;
        }
    }
}
