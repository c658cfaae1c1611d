/*
 * Drawable that draws a loading ring from two values: its drawable level and its alpha. Fresco
 * sets the level, onLevelChange asks for a redraw, and draw turns the level into an arc. setAlpha
 * and setColorFilter change the paint's look and also redraw. The paint is shared by the faint
 * full track and the solid arc, so draw sets its alpha again before each of the two shapes.
 */
package tech.valnodor.huawei.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Progress image for Fresco hierarchies: a ring of the given colour and diameter, centred in the
 * bounds, whose arc follows the drawable level that Fresco sets (0..10000). A faint track shows
 * while loading; nothing is drawn once the level reaches 10000.
 */
public class ImageLoadProgressBar extends Drawable {

    private static final int MAX_LEVEL = 10000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final int color;
    private final int size;
    private int alpha = 255;

    public ImageLoadProgressBar(int color, int sizePx) {
        this.color = color;
        this.size = sizePx;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is one eighth of the diameter, with a floor of 1 px: a size of 48 gives 6,
        // and a size of 4 gives 1.
        paint.setStrokeWidth(Math.max(1f, sizePx / 8f));
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        // Returning true tells Drawable the look changed with the level.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        int level = getLevel();
        if (level >= MAX_LEVEL)
            return;
        Rect bounds = getBounds();
        float half = (size - paint.getStrokeWidth()) / 2f;
        oval.set(bounds.exactCenterX() - half, bounds.exactCenterY() - half,
                bounds.exactCenterX() + half, bounds.exactCenterY() + half);
        // The colour's own alpha is scaled by setAlpha: colour alpha 255 with setAlpha(128) gives
        // 128 for the arc and 32 for the track.
        int baseAlpha = Color.alpha(color) * alpha / 255;
        paint.setColor(color);
        paint.setAlpha(baseAlpha / 4);
        canvas.drawOval(oval, paint);
        paint.setAlpha(baseAlpha);
        // The arc starts at the top (-90 degrees) and runs clockwise: level 2500 sweeps 90
        // degrees, and 5000 sweeps 180.
        canvas.drawArc(oval, -90, 360f * level / MAX_LEVEL, false, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The ring has transparent and faint pixels, so the drawable is declared translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
