/*
 * Stores a color as 0–255 RGB channels plus Android HSV components, filling one set from the other
 * through android.graphics.Color, and hosts two static geometry helpers: a sine easing curve and a
 * collinearity test used by BezierNode.
 */
package tech.valnodor.huawei.brush.brushes;

import android.graphics.Color;
import android.graphics.PointF;

import java.util.ArrayList;

public class HSVColor {
    /**
     * Maps 0, 0.5 and 1 to 0, 0.5 and 1 along a sine curve that is flat at both ends.
     */
    public static float WDSineCurve(float t) {
        return (float)((Math.sin(t * Math.PI - Math.PI/2.0) + 1) / 2.0);
    }

    public static boolean WDCollinear(PointF p1, PointF p2, PointF p3) {
        ArrayList<Float> segmentLengths = new ArrayList<>();
        segmentLengths.add(PointFHelper.distance(p1, p2));
        segmentLengths.add(PointFHelper.distance(p2, p3));
        segmentLengths.add(PointFHelper.distance(p1, p3));

        //move the longest length to the end

        if (segmentLengths.get(0) > segmentLengths.get(1)) {
            float temp = segmentLengths.get(1);
            segmentLengths.set(1, segmentLengths.get(0));
            segmentLengths.set(0, temp);
        }
        if (segmentLengths.get(1) > segmentLengths.get(2)) {
            float temp = segmentLengths.get(2);
            segmentLengths.set(2, segmentLengths.get(1));
            segmentLengths.set(1, temp);
        }

        // Points are collinear when the two shorter distances add up to the longest, e.g.
        // (0,0),(1,0),(2,0) gives 1+1−2=0; the tolerance is absolute, so it does not scale with
        // distance.
        float triangleEquality = Math.abs((segmentLengths.get(0) + segmentLengths.get(1)) - segmentLengths.get(2));

        return (triangleEquality < 1e-4f);

    }

    float red, green, blue, alpha, hue, saturation, value;
    int uiColor;

    /**
     * E.g. red 200 becomes 200.5/255, which initRGB scales back to 200.5 and truncates to 200.
     */
    public HSVColor(int uiColor) {
        //we get a UIColor, we want to init a new HSVColor.
        //channels are mapped to 0-1, offset by half a step so the truncation in initRGB gives them back exactly.
        initRGB((Color.red(uiColor) + 0.5f) / 255f, (Color.green(uiColor) + 0.5f) / 255f,
                (Color.blue(uiColor) + 0.5f) / 255f, (Color.alpha(uiColor) + 0.5f) / 255f);
    }

    public void initHSV(float hue, float saturation, float value, float alpha) {
        this.hue = hue;
        this.saturation = saturation;
        this.value = value;
        this.alpha = alpha;
        this.uiColor = Color.HSVToColor((int)(alpha * 255), new float[] {hue, saturation, value});
        this.red = Color.red(uiColor);
        this.blue = Color.blue(uiColor);
        this.green = Color.green(uiColor);
    }

    public void initRGB(float red, float green, float blue, float alpha) {
        // red, green and blue end up as whole 0–255 values while alpha stays on the 0–1 scale, the
        // same split initHSV uses.
        this.red = (int)(red * 255);
        this.green = (int)(green * 255);
        this.blue = (int)(blue * 255);
        this.alpha = alpha;
        this.uiColor = Color.argb((int)(alpha * 255), (int)(red * 255), (int)(green * 255), (int)(blue * 255));
        float[] hsv = new float[3];
        Color.colorToHSV(uiColor, hsv);
        this.hue = hsv[0];
        this.saturation = hsv[1];
        this.value = hsv[2];
    }
}
