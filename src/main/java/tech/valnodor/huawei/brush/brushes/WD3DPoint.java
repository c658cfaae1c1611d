/*
 * Stroke sample carrying x, y, pressure and altitude angle; add, sub and mul act on all four
 * components and return new points. distance and getMagnitude measure over x, y and pressure only,
 * ignoring altitude angle.
 */
package tech.valnodor.huawei.brush.brushes;

import android.graphics.Matrix;
import android.graphics.PointF;

public class WD3DPoint {

    float x;
    float y;
    float magnitude;
    float pressure;
    float altitudeAngle;


    public WD3DPoint(float x, float y, float pressure, float altitudeAngle) {
        this.x = x;
        this.y = y;
        this.pressure = pressure;
        this.altitudeAngle = altitudeAngle;
    }

    public WD3DPoint add(WD3DPoint other) {
        return new WD3DPoint(this.x + other.x, this.y + other.y, this.pressure + other.pressure, this.altitudeAngle + other.altitudeAngle);
    }

    public float distance(WD3DPoint other) {
        float dx = this.x - other.x;
        float dy = this.y - other.y;
        float dp = this.pressure - other.pressure;
        return (float)Math.sqrt(dx * dx + dy * dy + dp * dp);
    }

    /**
     * Exact float comparison of all four components.
     */
    public boolean equals(WD3DPoint other) {
        return this.x == other.x && this.y == other.y && this.pressure == other.pressure && this.altitudeAngle == other.altitudeAngle;
    }

    /**
     * For (3, 4) with pressure 0 this is 5; with pressure 1 it grows to about 5.1.
     */
    float getMagnitude() {

        return (float)Math.sqrt(this.x * this.x + this.y * this.y + this.pressure * this.pressure);
    }

    public PointF getPoint() {
        return new PointF(this.x, this.y);
    }

    boolean isDegenerate() {
        return false;
    }

    public WD3DPoint mul(float scalar) {
        return new WD3DPoint(this.x * scalar, this.y * scalar, this.pressure * scalar, this.altitudeAngle * scalar);
    }

    /**
     * A zero magnitude gives an infinite scale factor, so the components come out NaN or infinite.
     */
    WD3DPoint normalized() {
        return this.mul(1f / getMagnitude());
    }

    public WD3DPoint sub(WD3DPoint other) {
        return new WD3DPoint(this.x - other.x, this.y - other.y, this.pressure - other.pressure, this.altitudeAngle - other.altitudeAngle);
    }

    /**
     * Maps only x and y through the matrix; pressure is kept and altitude angle is reset to 0.
     */
    public WD3DPoint transformed(Matrix transform) {
        float[] dst = new float[]{0,0};
        transform.mapPoints(dst, new float[]{this.x, this.y});
        return new WD3DPoint( dst[0], dst[1], this.pressure, 0);

    }
}
