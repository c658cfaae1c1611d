/*
 * Holds a stroke as a list of Bézier nodes and turns it into packed vertex floats for drawing
 * brush stamps. paint(Random, width, height) clears the per-stamp lists. It then flattens the
 * nodes into points, or uses the last anchor when there is a single node, and walks each pair of
 * points laying stamps at brush-spacing intervals. Finally drawData rotates each stamp's square
 * and writes it as normalized vertices after three color floats. remainder carries leftover
 * spacing from one segment into the next, and getPathRef caches a Path built from the nodes.
 */
package tech.valnodor.huawei.brush.brushes;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

public class PaintPath {

    /**
     * Handle length, as a fraction of the radius, of the usual cubic Bézier approximation to a
     * quarter circle; the bounds constructor scales it by the half-width and half-height.
     */
    public static final float circleFactor = 0.5522848f;

    ArrayList<WD3DPoint> simplePoints;
    /**
     * Built by getPathRef and only assigned there within this class, so it reflects the nodes as
     * they were on the first call.
     */
    Path pathRef_ = null;
    public RectF bounds;
    Brush brush;
    HSVColor color;
    boolean closed = false;
    public ArrayList<BezierNode> nodes = new ArrayList<>();
    /**
     * Distance already covered past the last stamp of the previous segment; paint(n0, n1, ...)
     * starts the next segment this far in so spacing stays even across joins.
     */
    float remainder = 0.0f;
    /**
     * Multiplier on the brush weight when computing stamp size; init() resets it to 1.
     */
    float scale = 1f;
    private boolean boundsDirty = false;
    /**
     * points, angles, sizes and alphas are parallel lists with one entry per stamp, so index i in
     * each describes the same stamp; they are filled by paint and paintStamp and consumed by
     * drawData.
     */
    private ArrayList<PointF> points = new ArrayList<>();
    private ArrayList<Float> angles = new ArrayList<>();
    private ArrayList<Float> sizes = new ArrayList<>();
    private ArrayList<Float> alphas = new ArrayList<>();

    /**
     * When set, paint uses a fixed weight of 50 instead of the brush weight.
     */
    boolean limitBrushSize = false;


    public PaintPath(){}

    /**
     * Builds a closed four-node curve approximating the ellipse inscribed in bounds, with anchors
     * at the left, top, right and bottom edge midpoints. Each anchor has two handles offset along
     * the tangent by circleFactor times the half-width (horizontal) or half-height (vertical). For
     * bounds 0, 0, 100, 50 the xHandle is about 27.6 and the yHandle about 13.8.
     */
    public PaintPath(RectF bounds) {

        float left = bounds.left;
        float cx = bounds.centerX();
        float right = bounds.right;
        float top = bounds.top;
        float cy = bounds.centerY();
        float bottom = bounds.bottom;

        // Handles carry pressure 1, so add and sub also set the handle points' pressure to 2 and 0
        // while the anchors keep 1.
        WD3DPoint xHandle = new WD3DPoint(circleFactor * (right - cx), 0.0f, 1.0f, 0.0f);
        WD3DPoint yHandle = new WD3DPoint(0.0f, circleFactor * (bottom - cy), 1.0f, 0.0f);
        WD3DPoint tmpDot;

        // 1. anchor
        tmpDot = new WD3DPoint(left, cy, 1.0f, 0.0f);
        addNode(new BezierNode(tmpDot.add(yHandle), tmpDot, tmpDot.sub(yHandle)));

        // 2. anchor
        tmpDot = new WD3DPoint(cx, top, 1.0f, 0.0f);
        addNode(new BezierNode(tmpDot.sub(xHandle), tmpDot, tmpDot.add(xHandle)));

        // 3. anchor
        tmpDot = new WD3DPoint(right, cy, 1.0f, 0.0f);
        addNode(new BezierNode(tmpDot.sub(yHandle), tmpDot, tmpDot.add(yHandle)));

        // 4. anchor
        tmpDot = new WD3DPoint(cx, bottom, 1.0f, 0.0f);
        addNode(new BezierNode(tmpDot.add(xHandle), tmpDot, tmpDot.sub(xHandle)));

        this.closed = true;
        this.bounds = bounds;

    }

    /**
     * Doubles the node count by splitting every segment at t = 0.5 and rebuilding nodes from the
     * halves. Each new node takes the previous sub-segment's inHandle, its own sub-segment's start
     * and that sub-segment's outHandle. A closed path of 4 nodes gives nodeCount 5, 4 segments, 8
     * sub-segments and 8 nodes. An open path of 3 nodes gives 4 sub-segments plus one extra end
     * node, 5 in all.
     */
    public void addAnchors() {
        ArrayList<BezierNode> anotherNodes = new ArrayList<>();

        // For a closed path one extra step wraps back to node 0 through the modulo below, adding
        // the closing segment. The second loop reads segmentCount * 2 entries, so it relies on
        // split returning two pieces per segment. An open path with fewer than two nodes leaves
        // subSegments empty, and the get below throws.
        float nodeCount = this.closed ? this.nodes.size() + 1 : this.nodes.size();
        float segmentCount = nodeCount - 1;
        float subSegmentCount = segmentCount * 2;

        ArrayList<BezierSegment> subSegments = new ArrayList<>();
        BezierNode currentNode = this.nodes.get(0);
        for (int i = 1; i < nodeCount; i++) {
            BezierNode nextNode = this.nodes.get(i % this.nodes.size());
            BezierSegment segment = new BezierSegment(currentNode, nextNode);
            subSegments.addAll(segment.split(0.5f));
            currentNode = nextNode;
        }

        BezierSegment lastSegment = subSegments.get(subSegments.size() - 1);
        for (int i = 0; i < subSegmentCount; i++) {
            BezierSegment s1 = subSegments.get(i);

            BezierNode currentNode1;

            if (i == 0) {
                // The first node has no earlier sub-segment: a closed path borrows the last
                // sub-segment's inHandle, an open one keeps the original first node's inPoint.
                WD3DPoint prevSegmentOutHandler = this.closed ? lastSegment.inHandle : getFirstNode().inPoint;
                currentNode1 = new BezierNode(prevSegmentOutHandler, s1.start, s1.outHandle);
            } else {

                BezierSegment s0 = subSegments.get(i - 1);
                currentNode1 = new BezierNode(s0.inHandle, s1.start, s1.outHandle);

            }

            anotherNodes.add(currentNode1);

            // An open path also needs a node at the final end point, which keeps the original last
            // node's outPoint.
            if ((float)i == subSegmentCount - 1 && !this.closed) {
                BezierNode lastNode = new BezierNode(s1.inHandle, s1.end, getLastNode().outPoint);
                anotherNodes.add(lastNode);
            }

        }

        // Replaces the list outright; an already built pathRef_ is not rebuilt by this.
        this.nodes = anotherNodes;

    }

    public void addNode(BezierNode n) {
        this.nodes.add(n);
    }

    /**
     * Packs the stamps into floats: three color floats, then ten floats per vertex. Each vertex
     * holds x and y mapped to -1..1 with y flipped, then 0, 1, alpha, a 0/1 corner pair, two zeros
     * and the stamp diameter. Each stamp is a square of half-size size rotated about its centre,
     * written as top-left, top-right, bottom-left, bottom-right. The first corner of every stamp
     * after the first, and the last corner of every stamp but the last, are repeated so
     * consecutive quads join in one strip through zero-area triangles.
     */
    ArrayList<Float> drawData(float width, float height) {

        // Only used to detect no stamps: 0 points gives -2 and returns null. For 2 stamps it is 4
        // * 2 + 2 = 10 vertices, matching what the loop writes.
        int pointCount = this.points.size() * 4 + 2 * (this.points.size() - 1);
        if (pointCount <= 0) {
            return null;
        }

        ArrayList<Float> returnArray = new ArrayList<>();

        float r = this.color.red;
        float g = this.color.green;
        float b = this.color.blue;
        returnArray.add(r);
        returnArray.add(g);
        returnArray.add(b);

        int j = 0;
        RectF rect = null;

        for (int i = 0; i < this.points.size(); i++) {

            PointF point = this.points.get(i);
            float angle = this.angles.get(i);
            float size = this.sizes.get(i);
            float alpha = this.alphas.get(i);

            RectF h = new RectF(point.x - size, point.y - size, point.x + size, point.y + size);


            Matrix mappingMatrix = new Matrix();
            // Stored angles are radians while Matrix.setRotate wants degrees, so pi radians
            // becomes 180.
            mappingMatrix.setRotate((float)(angle / Math.PI * 180), point.x, point.y);

            float[] p1 = new float[]{h.left, h.top};
            mappingMatrix.mapPoints(p1);

            float[] p2 = new float[]{h.right, h.top};
            mappingMatrix.mapPoints(p2);

            float[] p3 = new float[]{h.left, h.bottom};
            mappingMatrix.mapPoints(p3);

            float[] p4 = new float[]{h.right, h.bottom};
            mappingMatrix.mapPoints(p4);

            // bounds is replaced per stamp by the rotated square's axis-aligned box, so after the
            // loop it holds the last stamp's box.
            this.bounds = new RectF();
            mappingMatrix.mapRect(this.bounds, h);

            if (rect != null && (rect.width() != 0 || rect.height() != 0)) {
                rect.set(h);
                rect.union(this.bounds);

            } else {
                rect = new RectF();
                rect.set(this.bounds);
            }


            // j counts vertices written, so it is nonzero for every stamp after the first.
            if (j != 0) {
                // x is mapped from 0..width to -1..1 and y from 0..height to 1..-1; for width 200,
                // x = 50 gives -0.5.
                returnArray.add(p1[0] * 2.0f / width - 1.0f);
                returnArray.add(1.0f - p1[1] * 2.0f / height);
                returnArray.add(0.0f);
                returnArray.add(1.0f);
                returnArray.add(alpha);
                returnArray.add(0.0f);
                returnArray.add(0.0f);
                returnArray.add(0.0f);
                returnArray.add(0.0f);
                returnArray.add(size * 2.0f);

                j++;
            }

            returnArray.add(p1[0] * 2.0f / width - 1.0f);
            returnArray.add(1.0f - p1[1] * 2.0f / height);
            returnArray.add(0.0f);
            returnArray.add(1.0f);
            returnArray.add(alpha);
            returnArray.add(0.0f);
            returnArray.add(0.0f);
            returnArray.add(0.0f);
            returnArray.add(0.0f);
            returnArray.add(size * 2.0f);

            returnArray.add(p2[0] * 2.0f / width - 1.0f);
            returnArray.add(1.0f - p2[1] * 2.0f / height);
            returnArray.add(0.0f);
            returnArray.add(1.0f);
            returnArray.add(alpha);
            returnArray.add(1.0f);
            returnArray.add(0.0f);
            returnArray.add(0.0f);
            returnArray.add(0.0f);
            returnArray.add(size * 2.0f);

            returnArray.add(p3[0] * 2.0f / width - 1.0f);
            returnArray.add(1.0f - p3[1] * 2.0f / height);
            returnArray.add(0.0f);
            returnArray.add(1.0f);
            returnArray.add(alpha);
            returnArray.add(0.0f);
            returnArray.add(1.0f);
            returnArray.add(0.0f);
            returnArray.add(0.0f);
            returnArray.add(size * 2.0f);

            returnArray.add(p4[0] * 2.0f / width - 1.0f);
            returnArray.add(1.0f - p4[1] * 2.0f / height);
            returnArray.add(0.0f);
            returnArray.add(1.0f);
            returnArray.add(alpha);
            returnArray.add(1.0f);
            returnArray.add(1.0f);
            returnArray.add(0.0f);
            returnArray.add(0.0f);
            returnArray.add(size * 2.0f);

            j += 4;

            if (i != this.points.size() - 1) {
                returnArray.add(p4[0] * 2.0f / width - 1.0f);
                returnArray.add(1.0f - p4[1] * 2.0f / height);
                returnArray.add(0.0f);
                returnArray.add(1.0f);
                returnArray.add(alpha);
                returnArray.add(1.0f);
                returnArray.add(1.0f);
                returnArray.add(0.0f);
                returnArray.add(0.0f);
                returnArray.add(size * 2.0f);

                ++j;
            }
        }
        return returnArray;
    }

    /**
     * Samples the node curve into points. A single node yields just its anchor; otherwise each
     * segment between consecutive nodes is flattened, plus last-to-first via the modulo when
     * closed. The same list is passed to each segment's flatten and replaced by its return value,
     * so points from all segments accumulate in order. With no nodes the segment count is 0 or -1,
     * and an empty list is returned.
     */
    ArrayList<WD3DPoint> flattenedPoints() {

        Log.d("clearbuffer","flattenedPoints nodes size:" + this.nodes.size());

        if (this.nodes.size() == 1) {
            BezierNode node = this.nodes.get(this.nodes.size()-1);
            ArrayList<WD3DPoint> points = new ArrayList<>();
            points.add(node.anchorPoint);
            return points;
        }

        ArrayList<WD3DPoint> points = new ArrayList<>();
        float segmentCount = this.closed ? (float)this.nodes.size() : (float)this.nodes.size() - 1;
        for (int i = 0; i < segmentCount; i++) {
            Log.d("clearbuffer","flattenedPoints inside index:" + i + " nodes size:" + this.nodes.size());
            BezierNode n0 = this.nodes.get(i);
            BezierNode n1 = this.nodes.get((i + 1) % this.nodes.size());
            BezierSegment segment = new BezierSegment(n0, n1);
            points = segment.flatten(points);
        }
        return points;
    }

    public BezierNode getFirstNode() {
        return this.nodes.get(0);
    }

    public BezierNode getLastNode() {
        return this.nodes.get(this.nodes.size() - 1);
    }

    /**
     * Returns null for no nodes; otherwise it builds the Path once and returns the cached instance
     * afterwards. Each node after the first is joined by a cubic, using the previous out point and
     * this node's in point, when either handle exists, else by a straight line. A closed path adds
     * a cubic back to the first node and closes.
     */
    public Path getPathRef() {
        if (this.nodes.isEmpty()) {
            return null;
        }

        if (this.pathRef_ == null) {
            this.pathRef_ = new Path();
            boolean start = true;
            BezierNode prevNode = null;

            for (BezierNode node : this.nodes) {

                if (start) {
                    this.pathRef_.moveTo(node.anchorPoint.getPoint().x, node.anchorPoint.getPoint().y);
                    start = false;
                } else {
                    if ((prevNode != null && prevNode.hasOutPoint()) || node.hasInPoint()) {
                        this.pathRef_.cubicTo(prevNode.outPoint.getPoint().x, prevNode.outPoint.getPoint().y, node.inPoint.getPoint().x, node.inPoint.getPoint().y, node.anchorPoint.getPoint().x, node.anchorPoint.getPoint().y);

                    } else {
                        this.pathRef_.lineTo(node.anchorPoint.getPoint().x, node.anchorPoint.getPoint().y);
                    }
                }

                prevNode = node;
            }

            if (this.closed) {
                BezierNode node = this.nodes.get(0);

                this.pathRef_.cubicTo(prevNode.outPoint.getPoint().x, prevNode.outPoint.getPoint().y, node.inPoint.getPoint().x, node.inPoint.getPoint().y, node.anchorPoint.getPoint().x, node.anchorPoint.getPoint().y);
                this.pathRef_.close();
            }
        }

        return  this.pathRef_;
    }

    /**
     * A fresh Random on the brush's seed every call, so each paint pass replays the same random
     * sequence and redraws the stroke identically.
     */
    public Random getRandomizer() {
        return new Random(this.brush.generator.seed);
    }

    /**
     * Marks bounds dirty and resets scale, leaving nodes and stamps untouched.
     */
    public void init() {
        this.boundsDirty = true;
        this.scale = 1f;
    }

    public void initSP(ArrayList<WD3DPoint> points) {
        this.simplePoints = points;
    }

    /**
     * Lays stamps from n0 toward n1 every spacing * size units, starting remainder units in, and
     * stores the leftover distance back into remainder. For a length-10 segment with remainder 0
     * and spacing 4, stamps go at 0, 4 and 8. to_add ends at 12 and remainder becomes 2, so the
     * next segment's first stamp lands 4 past the last one. Pressure and altitude angle move
     * linearly from n0's values by one step's share per stamp.
     */
    void paint(WD3DPoint n0, WD3DPoint n1, Random randomizer) {
        
        float weight = this.limitBrushSize ? 50f : this.brush.weight;
        float baseSize = scale * weight;
        // Stays (1, 1) only for a zero-length segment, where division by the length is skipped.
        PointF direction = new PointF(1,1);
        float vectorLength = PointFHelper.distance(n0.getPoint(), n1.getPoint());
        PointF l = PointFHelper.sub(n1.getPoint(), n0.getPoint());
        // Travel direction in radians, folded into each stamp's angle through angleDynamics.
        float alpha = (float)Math.atan2(l.y, l.x);
        if (vectorLength > 0f) {
                direction = PointFHelper.div(l, vectorLength);
        }
        
        // pressure variations over the whole segment:
        float pressureDelta = n1.pressure - n0.pressure;
        float altitudeAngleDelta = n1.altitudeAngle - n0.altitudeAngle;
        float pressure = n0.pressure;
        float altitudeAngle = n0.altitudeAngle;
        
        PointF position = PointFHelper.sum(n0.getPoint(), PointFHelper.mul(direction, this.remainder));
        float to_add = this.remainder;

        while (to_add <= vectorLength) {
            float size;
            // The "shade" brush sizes by altitude angle instead of pressure: an altitude angle of
            // 0.5 gives 0.5 * baseSize + 1.
            if(this.brush.name.equals("shade")) {
                size = (10f * altitudeAngle - 4.5f) * baseSize + 1f;
            } else {
                // A negative weightDynamics shrinks size with pressure, a positive one with 1 -
                // pressure, and size never drops below 1. With baseSize 20, weightDynamics -0.5
                // and pressure 0.4: 20 - 0.5 * 0.4 * 20 = 16.
                float weightFactor = this.brush.weightDynamics < 0 ? pressure : 1.0f - pressure;
                size = Math.max(1.0f, baseSize - Math.abs(this.brush.weightDynamics) * weightFactor * baseSize);
            }

            // Two random draws per stamp, rotation then position, in this order; changing the
            // order or count shifts every later stamp of the seeded sequence.
            float patternAngle = (float) (randomizer.nextFloat() * this.brush.rotationalScatter * Math.PI * 2);

            float brushAngle = (float)(this.brush.angle * Math.PI / 180f);
            float scatterAddition = (float)((2 * randomizer.nextFloat() - 1) * this.brush.positionalScatter);
            // Scatter moves the stamp sideways, perpendicular to the travel direction, by up to
            // plus or minus baseSize / 2 * positionalScatter.
            PointF addPosition = PointFHelper.sum(position, PointFHelper.mul(PointFHelper.ortog(direction), (baseSize / 2 * scatterAddition)));

            // handle intensity
            float intensityFactor = this.brush.intensityDynamics < 0 ? pressure : 1.0f - pressure;
            // Same sign rule as size, applied to intensity, with opacity floored at 0.01.
            float opacity = (float)Math.max(0.01, this.brush.intensity - Math.abs(this.brush.intensityDynamics) * intensityFactor * this.brush.intensity);

            this.points.add(addPosition);
            this.sizes.add(size);
            this.angles.add(this.brush.angleDynamics * alpha + patternAngle + brushAngle);
            this.alphas.add(opacity);

            float spacingSize = this.brush.spacing * size;
            // The 0.3 floor keeps each step at least 0.3 for tiny sizes or zero spacing, so the
            // loop moves forward.
            spacingSize = (float) Math.max(0.3f, spacingSize);
            PointF addStep = PointFHelper.mul(direction, spacingSize);
            position = PointFHelper.sum(position, addStep);
            to_add += spacingSize;
            // Dividing the deltas by the number of steps in the segment spreads the change over
            // its length; spacing 4 on length 10 gives 2.5 steps, each adding 0.4 of the delta.
            float stepsPerSegment = vectorLength / spacingSize;
            pressure += pressureDelta / stepsPerSegment;
            altitudeAngle += altitudeAngleDelta / stepsPerSegment;
        }
        this.remainder = to_add - vectorLength;
    }

    /**
     * Used when the stroke has one node. It lays a single stamp at the last node's anchor, sized
     * by brush.weight, with no pressure dynamics or scatter offset. It takes one random draw for
     * rotation and uses an opacity of at least 0.01.
     */
    void paintStamp(Random randomizer) {
        float weight = this.limitBrushSize ? 0f : this.brush.weight;
        WD3DPoint point = this.nodes.get(this.nodes.size() - 1).anchorPoint;
        PointF position = point.getPoint();

        if (position != null) {
            float rndVar_1 = randomizer.nextFloat();

            float patternAngle = (float) (rndVar_1 * this.brush.rotationalScatter * Math.PI * 2);
            float brushAngle = (float)(this.brush.angle * Math.PI / 180f);
                
            float handledIntensity = this.brush.intensity;
            float opacity = (float)Math.max(0.01, handledIntensity);

            this.points.add(position);
            this.sizes.add(this.brush.weight);
            this.angles.add(patternAngle + brushAngle);
            this.alphas.add(opacity);
        }
    }

    /**
     * Adopts the given list itself as nodes after resetting scale and marking bounds dirty.
     */
    public void init(ArrayList<BezierNode> nodes) {
        this.init();
        this.nodes = nodes;
    }

    /**
     * Appends two nodes with pressure 1 and altitude angle 0, keeping any existing nodes.
     */
    public void init(PointF p1, PointF p2) {
        this.nodes.add(new BezierNode((new WD3DPoint(p1.x, p1.y, 1, 0))));
        this.nodes.add(new BezierNode(new WD3DPoint(p2.x, p2.y, 1, 0)));
        this.boundsDirty = true;
    }

    /**
     * Entry point for drawing: clears the stamp lists, restamps the whole stroke from scratch and
     * returns drawData's floats, or null when no stamp was made. It reads brush and color, which
     * must be set beforehand.
     */
    ArrayList<Float> paint(Random randomizer, float width, float height) {
        this.points.clear();
        this.sizes.clear();
        this.angles.clear();
        this.alphas.clear();

        if (this.nodes.size() == 1) {
            this.paintStamp(randomizer);
        } else {
            ArrayList<WD3DPoint> flattenedPoints = this.flattenedPoints();

            float lastIndex = flattenedPoints.size();

            Log.d("clearbuffer","flattenedPoints size:" + lastIndex);

            // Each consecutive pair of flattened points is one segment, so fewer than two points
            // paints nothing.
            for (int index = 0; index < lastIndex - 1.0f; index++) {
                WD3DPoint n0 = flattenedPoints.get(index);
                WD3DPoint n1 = flattenedPoints.get(index + 1);
                this.paint(n0, n1, randomizer);
            }
        }

        return this.drawData(width, height);
    }
}
