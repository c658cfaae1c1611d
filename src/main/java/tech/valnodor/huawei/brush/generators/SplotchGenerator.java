/*
 * Builds a splotch stamp by layering semi-transparent blurred gray blobs: each pass picks a random
 * square, warps it into a wobbly closed path and fills it with a random gray.
 */
package tech.valnodor.huawei.brush.generators;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.Random;

import tech.valnodor.huawei.brush.brushes.PaintPath;

public class SplotchGenerator extends StampGenerator {

    public float splotchiness;
    public float minPercentage = 0.4f;
    public float maxPercentage = 1.0f;
    public float maxDeviation = 0.1f;
    public float minIntensity = 0.5f;
    public float maxIntensity = 0.6f;

    @Override
    public void renderStamp(Canvas canvas, Random random) {
        // splotchiness is compared as a float, so 2.3 gives three passes (i = 0, 1, 2) and 0 or
        // less gives none.
        for (int i = 0; i < splotchiness; i++) {
            RectF rect = randomRect(minPercentage, maxPercentage, random);
            PaintPath path = splat(rect, maxDeviation, random);
            Path p = path.getPathRef();
            if (p != null) {
                Paint paint = new Paint();
                // Uniform pick between the two limits; with defaults 0.5 and 0.6 each channel
                // lands between 127 and 153, drawn at alpha 128.
                float value = minIntensity + ((maxIntensity - minIntensity) * random.nextFloat());
                int argb = (int) (value * 255);
                paint.setColor(Color.argb(128, argb, argb, argb));
                paint.setStyle(Paint.Style.FILL);
                paint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
                canvas.drawPath(p, paint);
            }
        }
    }
}
