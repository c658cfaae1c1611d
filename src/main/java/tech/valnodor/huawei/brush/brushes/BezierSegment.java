/*
 * Represents one cubic Bezier span and turns it into a polyline. flatten tests the span with
 * isFlat and, when it is too curved, splits it in half with split and recurses on both halves,
 * appending end points to the caller's list.
 */
package tech.valnodor.huawei.brush.brushes;

import android.util.Log;

import java.util.ArrayList;

/**
 *
 * A bezier segment between two anchor points.
 *
 */

public class BezierSegment {

    WD3DPoint start;
    WD3DPoint outHandle;
    WD3DPoint inHandle;
    WD3DPoint end;
    static float defaultFlatness = 0.05f;
    ArrayList<WD3DPoint> points;

    BezierSegment(WD3DPoint start, WD3DPoint outHandle, WD3DPoint inHandle, WD3DPoint end) {
        this.start = start;
        this.outHandle = outHandle;
        this.inHandle = inHandle;
        this.end = end;
    }

    BezierSegment(BezierNode start, BezierNode end) {
        this.start = start.anchorPoint;
        this.outHandle = start.outPoint;
        this.inHandle = end.inPoint;
        this.end = end.anchorPoint;
    }

    public boolean isDegenerate() {
        return (start.isDegenerate() || outHandle.isDegenerate() || inHandle.isDegenerate() || end.isDegenerate());
    }

    /**
     * Each cross product is a handle's distance from the start-to-end line times that line's
     * length, so the test q² ≤ flatness·len² bounds the summed handle distances without a sqrt.
     * E.g. start (0,0), end (10,0), out-handle (3,1), in-handle (7,0): q=10 and 100 > 0.05·100=5,
     * so the span is not flat. If start and end coincide, q is 0 and the span counts as flat.
     */
    public boolean isFlat(float flatness) {
        if (start == outHandle && inHandle == end) {return true;}
        WD3DPoint startToEnd = (end.sub(start));    //this gives us the representative line of the segment
        float x0 = startToEnd.x;
        float y0 = startToEnd.y;
        float x1 = outHandle.x - end.x;     //these give the outHandle and inHandle vectors relative to the end
        float y1 = outHandle.y - end.y;
        float x2 = inHandle.x - end.x;
        float y2 = inHandle.y - end.y;
        float q = Math.abs(x1 * y0 - y1 * x0) + Math.abs(x2 * y0 - y2 * x0);

        // divide both sides by len_squared so as to remove the need to calculate a sqrt
        return (q * q <= flatness * (x0 * x0 + y0 * y0));
    }

    public ArrayList<BezierSegment> split(float t) {

        // de Casteljau subdivision at t
        WD3DPoint p1 = start.add(outHandle.sub(start).mul(t));
        WD3DPoint p2 = outHandle.add(inHandle.sub(outHandle).mul(t));
        WD3DPoint p3 = inHandle.add(end.sub(inHandle).mul(t));

        WD3DPoint p1a = p1.add(p2.sub(p1).mul(t));
        WD3DPoint p2a = p2.add(p3.sub(p2).mul(t));

        WD3DPoint cP = p1a.add(p2a.sub(p1a).mul(t));

        BezierSegment first = new BezierSegment(start, p1, p1a, cP);
        BezierSegment second = new BezierSegment(cP, p2a, p3, end);

        // When both handles are their own anchor objects the span is a straight line; the halves'
        // inner handles are reset to their anchors so isFlat's identity shortcut still catches
        // them.
        if (start == outHandle && inHandle == end) {
            first.inHandle = first.end;
            second.outHandle = second.start;
        }
        ArrayList<BezierSegment> segs = new ArrayList<BezierSegment>();
        segs.add(first);
        segs.add(second);

        return segs;
    }

    public ArrayList<WD3DPoint> flatten(ArrayList<WD3DPoint> flattenedPoints) {

        Log.d("clearbuffer", "flattenedPoints very inside points before size:" + flattenedPoints.size());
        if (isFlat(defaultFlatness)) {
            // The start is added only for the first span into an empty list, so adjacent spans do
            // not duplicate their shared point.
            if (flattenedPoints.isEmpty()) {
                flattenedPoints.add(start);
            }
            flattenedPoints.add(end);


        } else {
            ArrayList<BezierSegment> segs = split(0.5f);
            flattenedPoints = segs.get(0).flatten(flattenedPoints);
            flattenedPoints = segs.get(1).flatten(flattenedPoints);
        }
        Log.d("clearbuffer", "flattenedPoints very inside points after size:" + flattenedPoints.size());
        return flattenedPoints;
    }
}
