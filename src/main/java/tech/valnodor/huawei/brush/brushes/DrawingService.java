/*
 * Turns a touch gesture into smoothed Bezier spans and hands stamp positions to a delegate.
 * gestureBegan resets the stroke and stores the first node, gestureMoved buffers and smooths nodes
 * in pointsToFit, and each time five are buffered paintFittedPoints fits handles, paints the first
 * spans and keeps the last three. gestureEnded paints what is left and commits. paint carries the
 * randomizer and spacing remainder across calls, and setDelegate must be called before any paint,
 * cancel or end.
 */
package tech.valnodor.huawei.brush.brushes;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

public class DrawingService {

    static final float speedFactor = 3.0f;

    DrawingServiceProtocol delegate = null;
    boolean moved = false;
    boolean realPressure = false;
    /**
     * Six preallocated slots let set() write by index; pointsCount drops from 5 to 3 at each full
     * paint, so only slots 0–4 are ever written.
     */
    ArrayList<BezierNode> pointsToFit = new ArrayList<BezierNode>() {{
        add(new BezierNode(new WD3DPoint(0,0,0,0)));
        add(new BezierNode(new WD3DPoint(0,0,0,0)));
        add(new BezierNode(new WD3DPoint(0,0,0,0)));
        add(new BezierNode(new WD3DPoint(0,0,0,0)));
        add(new BezierNode(new WD3DPoint(0,0,0,0)));
        add(new BezierNode(new WD3DPoint(0,0,0,0)));
    }};
    int pointsCount = 0;
    Random randomizer;
    boolean clearBuffer = true;
    float lastRemainder = 0;
    ArrayList<BezierNode> accumulatedStrokePoints = new ArrayList<>();
    boolean firstEver = false;

    public interface DrawingServiceProtocol {
        void paintStroke(ArrayList<Float> positions, boolean clearBuffer, int mode, Bitmap stamp, RectF bounds);
        void commitStroke(int mode);
        void canvasDraw(RectF bounds);
        void canvasDrawView();
    }

    /**
     * Replaces each anchor in [start, end) with 0.25·previous + 0.5·self + 0.25·next, in place and
     * walking forward, so each point sees its already-smoothed predecessor; start must be at least
     * 1 and end at most the last filled index.
     */
    public void averagePoints(int start, int end) {
        for (int i = start; i < end; i++) {
            WD3DPoint current = pointsToFit.get(i).anchorPoint.mul(0.5f);
            WD3DPoint before;
            WD3DPoint after;

            before = pointsToFit.get(i-1).anchorPoint.mul(0.25f);
            after = pointsToFit.get(i+1).anchorPoint.mul(0.25f);
            pointsToFit.get(i).anchorPoint = current.add(before).add(after);
        }
    }

    public void gestureBegan(float x, float y, View view, Brush brush, float pressure) {
        moved = false;
        if (accumulatedStrokePoints != null) {
            accumulatedStrokePoints.clear();
        }
        BezierNode node = new BezierNode(new WD3DPoint(x, y, 1.0f, pressure));
        pointsToFit.set(0, node);
        pointsCount = 1;
        clearBuffer = true;
        firstEver = true;
    }

    public void setDelegate(DrawingServiceProtocol delegate) {
        this.delegate = delegate;
    }

    public void gestureCancelled(float x, float y, View view, Brush brush) {
        delegate.canvasDrawView();
    }

    public void gestureEnded(float x, float y, View view, float pressure, Brush brush) {
        // A tap with no movement still paints the single buffered point, and a moved stroke paints
        // its remaining buffered points, before the stroke is committed.
        if (!moved || pointsCount > 1) {
            paintFittedPoints(view, brush);
        }
        delegate.commitStroke(brush.mode);
    }

    public void gestureMoved(float x, float y, View view, float pressure, Brush brush, float size) {
        moved = true;
        if (firstEver) {
            pointsToFit.get(0).setInPressure(pressure);
            pointsToFit.get(0).setAnchorPressure(pressure);
            pointsToFit.get(0).setOutPressure(pressure);
            firstEver = false;
        } else {
            if (pointsCount != 0) {
                // Pressure is the mean of the new reading and the previous anchor's, e.g. 0.8
                // after 0.4 gives 0.6, which damps sudden jumps.
                pressure = (pressure + pointsToFit.get(pointsCount-1).getAnchorPressure()) / 2.0f;
            }
        }
        WD3DPoint newPoint = new WD3DPoint(x, y, pressure, size);
        // A repeat of the last anchor is dropped so no zero-length span is fitted.
        if (pointsCount > 0 && pointsToFit.get(pointsCount-1).anchorPoint.equals(newPoint)) { return; }
        pointsToFit.set(pointsCount, new BezierNode(newPoint));
        pointsCount += 1;
        if (pointsCount == 3) {
            averagePoints(1, 2);
        } else if (pointsCount == 5) {
            paintFittedPoints(view, brush);
        }
    }

    public void paintSimplePoints(ArrayList<WD3DPoint> points, View view, Brush brush) {
        PaintPath pathToPaint = new PaintPath();
        pathToPaint.initSP(points);
        paint(pathToPaint, view, brush);
    }

    public void paint(PaintPath pathToPaint, View view, Brush brush) {
        pathToPaint.brush = brush;
        pathToPaint.color = brush.paintColor;
        // The first paint of a stroke takes a fresh randomizer from the path and restarts the
        // spacing remainder at 0; later paints reuse both so stamp placement continues across
        // spans.
        if (clearBuffer) {
            randomizer = pathToPaint.getRandomizer();
            lastRemainder = 0;
        }
        pathToPaint.remainder = lastRemainder;
        ArrayList<Float> positions = pathToPaint.paint(randomizer, view.getWidth(), view.getHeight());
        if (positions != null && positions.size() > 0) {
            delegate.paintStroke(positions, clearBuffer, brush.mode, brush.generator.stamp, pathToPaint.bounds);
        }
        lastRemainder = pathToPaint.remainder;
        delegate.canvasDrawView();
        clearBuffer = false;
    }

    public void paintFittedPoints(View view, Brush brush) {
        // A count other than 5 only comes from gestureEnded, which paints every buffered node;
        // with 5 buffered, handles are fitted for nodes 1–3 but only nodes 0–2 are painted, and
        // the later spans are painted next time with more points to fit them.
        boolean newSegment = (pointsCount != 5);

        int upTo, drawUpTo;
        if (newSegment) {
            upTo = pointsCount - 1;
            drawUpTo = pointsCount - 1;
        } else {
            upTo = 4;
            drawUpTo = 2;
        }

        averagePoints(2, upTo);
        for (int i = 1; i < upTo; i++) {

            WD3DPoint point = pointsToFit.get(i).anchorPoint;
            WD3DPoint previousPoint = pointsToFit.get(i - 1).anchorPoint;
            WD3DPoint nextPoint = pointsToFit.get(i + 1).anchorPoint;

            // Each handle lies along the previous-to-next direction at one third of the distance
            // to that neighbour, so the curve passes smoothly through the anchor.
            WD3DPoint averageDir = nextPoint.sub(previousPoint).normalized();

            float inLength = previousPoint.distance(point) / 3.0f;
            float outLength = nextPoint.distance(point) / 3.0f;

            WD3DPoint inVec = point.sub(averageDir.mul(inLength));
            WD3DPoint outVec = point.add(averageDir.mul(outLength));

            pointsToFit.get(i).inPoint = inVec;
            pointsToFit.get(i).outPoint = outVec;
        }
        ArrayList<BezierNode> fittedPoints = new ArrayList<>();
        for (int i = 0; i <= drawUpTo; i++) {
            fittedPoints.add(pointsToFit.get(i));
            // Node 0 of this batch is the node the previous batch added last, so that entry is
            // replaced rather than duplicated.
            if (i == 0 && !accumulatedStrokePoints.isEmpty()) {
                accumulatedStrokePoints.remove(accumulatedStrokePoints.size() - 1);
            }
            accumulatedStrokePoints.add(pointsToFit.get(i));
        }

        PaintPath pathToPaint = new PaintPath();
        pathToPaint.init(fittedPoints);
        paint(pathToPaint, view, brush);
        if (!newSegment) {
            // shift the last three points to the front
            for (int i = 0; i < 3; i ++) {
                pointsToFit.set(i, pointsToFit.get(i + 2));
            }
            pointsCount = 3;
        }
    }

}
