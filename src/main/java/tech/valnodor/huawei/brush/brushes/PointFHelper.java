/*
 * Static 2D vector helpers on PointF; each returns a new PointF and leaves its arguments
 * unchanged.
 */
package tech.valnodor.huawei.brush.brushes;

import android.graphics.PointF;

public class PointFHelper {
    public static float distance(PointF lhs, PointF rhs) {
        float dx = lhs.x - rhs.x;
        float dy = lhs.y - rhs.y;

        return (float)Math.sqrt( dx*dx + dy*dy );
    }

    public static PointF div(PointF p, float scalar) {
        return new PointF(p.x / scalar, p.y / scalar);
    }

    public static PointF mul(PointF p, float scalar) {
        return new PointF((p.x * scalar), (p.y * scalar));

    }

    /**
     * A zero vector divides by zero length and yields NaN components.
     */
    public static PointF normalized(PointF p) {
        return mul(p, (float) (1f / Math.sqrt(p.x*p.x + p.y*p.y)));
    }

    /**
     * Rotates a quarter turn: (1, 0) becomes (0, -1).
     */
    public static PointF ortog(PointF p) {
        return new PointF(p.y, -p.x);
    }

    public static PointF sub(PointF lhs, PointF rhs) {
        float dx = lhs.x - rhs.x;
        float dy = lhs.y - rhs.y;
        return new PointF(dx, dy);
    }

    public static PointF sum(PointF lhs, PointF rhs) {
        return new PointF(lhs.x + rhs.x, lhs.y + rhs.y);
    }
}
