/*
 * Holds one curve node as three point references: an incoming handle, the anchor and an outgoing
 * handle, where a handle equal to its anchor counts as absent. BezierSegment reads a start node's
 * anchor and out-handle plus an end node's in-handle and anchor, and DrawingService fills in the
 * handles of buffered nodes while it fits a stroke.
 */
package tech.valnodor.huawei.brush.brushes;

import android.graphics.Matrix;

/**
 *
 * A node in a Bezier curve, including position and in/out vectors at the node
 *
 */

public class BezierNode {
    WD3DPoint inPoint;
    public WD3DPoint anchorPoint;
    WD3DPoint outPoint;

    /**
     * All three fields share the one point object, so a pressure setter on any of them changes
     * what all three getters return.
     */
    public BezierNode(WD3DPoint inPoint) {
        this.inPoint = inPoint;
        this.anchorPoint = inPoint;
        this.outPoint = inPoint;
    }

    public BezierNode(WD3DPoint inPoint, WD3DPoint anchorPoint, WD3DPoint outPoint) {
        this.inPoint = inPoint;
        this.anchorPoint = anchorPoint;
        this.outPoint = outPoint;
    }

    /**
     * Compares the three points by reference, not by value, so nodes built from equal but distinct
     * points are unequal.
     */
    public boolean equals(BezierNode other) {
        return (this.inPoint == other.inPoint && this.anchorPoint == other.anchorPoint && this.outPoint == other.outPoint);
    }

    public void init(WD3DPoint inPoint, WD3DPoint anchorPoint, WD3DPoint outPoint) {
        this.inPoint = inPoint;
        this.anchorPoint = anchorPoint;
        this.outPoint = outPoint;
    }

    public float getAnchorPressure() {
        return anchorPoint.pressure;
    }

    public float getInPressure() {
        return inPoint.pressure;
    }

    public float getOutPressure() {
        return outPoint.pressure;
    }

    public void setInPressure(float pressure) {
        this.inPoint.pressure = pressure;
    }

    public void setAnchorPressure(float pressure) {
        this.anchorPoint.pressure = pressure;
    }

    public void setOutPressure(float pressure) {
        this.outPoint.pressure = pressure;
    }

    boolean hasInPoint() {
        return !anchorPoint.equals(inPoint);
    }

    boolean hasOutPoint() {
        return !anchorPoint.equals(outPoint);
    }

    /**
     * A node with fewer than two handles counts as a corner; with both, it is a corner unless
     * in-handle, anchor and out-handle lie on one line.
     */
    boolean isCorner() {
        if (hasInPoint() && hasOutPoint()) {
            return !HSVColor.WDCollinear(inPoint.getPoint(),
                    anchorPoint.getPoint(),
                    outPoint.getPoint());
        }
        return true;
    }

    public BezierNode transformed(Matrix transform) {
        WD3DPoint newInPoint = inPoint.transformed(transform);
        WD3DPoint newAnchorPoint = anchorPoint.transformed(transform);
        WD3DPoint newOutPoint = outPoint.transformed(transform);
        return new BezierNode(newInPoint, newAnchorPoint, newOutPoint);
    }

}
