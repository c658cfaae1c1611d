/*
 * Paints a bristle-like stamp: a seeded Random scatters many small blurred gray dots inside the
 * disc centred in the base square, each with its own size, position and shade.
 */
package tech.valnodor.huawei.brush.generators;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import java.util.Random;

public class BristleGenerator extends StampGenerator {

    public float bristleDensity;
    public float bristleSize;

    @Override
    public void renderStamp(Canvas c, Random random) {
        int center = baseDimension / 2;
        Point centerPoint = new Point(center, center);
        // Dot count runs from 20 at density 0 to 1000 at density 1; density 0.5 gives 510.
        int countLines = (int) ((980 * bristleDensity) + 20);
        // At width 512 and bristleSize 1 this is 25.6 + 5, truncated to 30.
        int maxDotRadius = (int) ((bristleSize * (size.getWidth() * 0.05d)) + 5d);
        for (int i = 0; i < countLines; i++) {
            float randomValue = random.nextFloat() * 10000f;
            // Bristle radius runs from 0 to maxDotRadius − 1.
            float dotRadius = ((int) (randomValue)) % maxDotRadius;
            // Distance from the centre is kept below center − 1 − dotRadius so each dot stays
            // inside the disc; a uniform pick here crowds dots toward the middle.
            float radius = random.nextFloat() * (((float) center) - (1f + dotRadius));
            double angle = (float) (((double) random.nextFloat()) * Math.PI * 2d);
            float x = (float) (centerPoint.x + (Math.cos(angle) * (double) radius));
            float y = (float) (centerPoint.y + (Math.sin(angle) * ((double) radius)));
            final int argb = (int) (random.nextFloat() * 255f);
            c.drawARGB(0, argb, argb, argb);
            Paint pt = new Paint();
            pt.setARGB(255, argb, argb, argb);
            pt.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
            c.drawOval(new RectF((x - dotRadius), (y - dotRadius), (x + dotRadius), (y + dotRadius)), pt);
        }
    }
}
