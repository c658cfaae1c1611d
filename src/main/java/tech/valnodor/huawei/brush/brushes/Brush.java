/*
 * Bundles a brush's stamp generator, color, size, spacing and dynamics settings with a mode that
 * DrawingService passes to its delegate when painting and committing strokes.
 */
package tech.valnodor.huawei.brush.brushes;

import android.graphics.Bitmap;
import android.graphics.Color;

import tech.valnodor.huawei.brush.generators.StampGenerator;

/**
 * A single brush. Defined by its attributes
 */

public class Brush {

    public static final int BRUSHMODE_OUTLINE = 0;
    public static final int BRUSHMODE_PAINT = 1;
    public static final int BRUSHMODE_ERASER = 2;

    public HSVColor paintColor;
    public StampGenerator generator;
    public float weight, intensity;
    public float angle, spacing;
    public float rotationalScatter, positionalScatter, angleDynamics, weightDynamics, intensityDynamics;
    public String name;
    public int mode;
    Bitmap strokePreview;

    /**
     * The default color is black with alpha 1 of 255; generator, name and the numeric settings
     * stay unset until init runs.
     */
    public Brush() {
        this.paintColor = new HSVColor(Color.argb(1,0,0,0));
    }

    public void init(StampGenerator generator, String name, int mode) {
        this.generator = generator;
        this.weight = 80;
        this.intensity = 1;
        this.angle = 0;
        this.spacing = 0.004f;
        this.rotationalScatter = 1;
        this.positionalScatter = 1;
        this.angleDynamics = 0;
        this.weightDynamics = 0;
        this.intensityDynamics = 0;
        this.name = name;
        this.mode = mode;
    }

    float getRadius() {
        return this.weight / 2;
    }

    /**
     * Brushes match by name alone; calling this before init, while name is null, throws
     * NullPointerException.
     */
    public boolean equals(Brush other) {
        return this.name.equals(other.name);
    }
}
