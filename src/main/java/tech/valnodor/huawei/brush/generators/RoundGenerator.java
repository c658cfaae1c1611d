/*
 * Renders a round stamp by stretching the radial fade for the current hardness over the base
 * bounds, drawing nothing if no fade bitmap comes back.
 */
package tech.valnodor.huawei.brush.generators;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

public class RoundGenerator extends StampGenerator {

    public float hardness;

    @Override
    public void renderStamp(Canvas canvas, Random random) {
        Bitmap stamp = radialFadeWithHardness(hardness);
        if (stamp != null) canvas.drawBitmap(stamp, null, baseBounds, new Paint());
    }
}
