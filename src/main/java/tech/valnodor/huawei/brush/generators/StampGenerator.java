package tech.valnodor.huawei.brush.generators;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Size;

import java.util.ArrayList;
import java.util.Random;

import tech.valnodor.huawei.brush.brushes.BezierNode;
import tech.valnodor.huawei.brush.brushes.PaintPath;
import tech.valnodor.huawei.brush.brushes.PointFHelper;

/**
 * Subclasses draw in a baseDimension square, and generateStamp scales that drawing to size.
 */
public abstract class StampGenerator {
    public static int baseDimension = 512;
    public boolean relativeRectSize = true;
    public Size size;
    public Bitmap stamp;
    public int blurRadius = 0;
    /**
     * <p>Seed value for randomizing.</p>
     */
    public int seed;
    /**
     * Built from baseDimension when the instance is created. Later changes to the static field do
     * not resize it.
     */
    public Rect baseBounds = new Rect(0, 0, baseDimension, baseDimension);
    Bitmap fadeImage;
    float lastHardness = 0.0f;
    private Random random = new Random();
    public StampGenerator() {
    }

    public Bitmap generateStamp() {
        Bitmap bitmap = Bitmap.createBitmap(getRect().width(), getRect().height(), Bitmap.Config.ARGB_8888);
        Bitmap bitmap2 = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap2);
        canvas.drawARGB(0, 0, 0, 0);
        float scale = getScale();
        if (scale != 1.0f) {
            int save = canvas.save();
            canvas.scale(scale, scale);
            // A fresh Random from seed on every call makes repeated generation give identical
            // output.
            renderStamp(canvas, new Random(seed));
            canvas.restoreToCount(save);
        } else {
            renderStamp(canvas, new Random(seed));
        }
        return bitmap2.copy(Bitmap.Config.ARGB_8888, false);
    }

    public abstract void renderStamp(Canvas canvas, Random random);

    public Rect getRect() {
        return new Rect(0, 0, size.getWidth(), size.getHeight());
    }

    /**
     * @return Amount stamp scale for rendering on current canvas size.
     */
    public float getScale() {
        // Width 1024 gives 2.0. Width 512 gives 1.0, which skips the canvas transform.
        return (float) size.getWidth() / baseDimension;
    }

    /**
     * seed and size must be set before generateStamp, which reads both. Size 512 keeps the scale
     * at 1.
     */
    public void init() {
        seed = random.nextInt();
        size = new Size(512, 512);
        stamp = generateStamp();
    }

    public Bitmap radialFadeWithHardness(float hardness) {
        // Reuses the cached fade only when hardness matches the previous call and a bitmap exists,
        // so the first call always renders.
        if (lastHardness == hardness) {
            Bitmap bitmap = fadeImage;
            if (bitmap != null) {
                return bitmap;
            }
        }
        float centerX = (float) (size.getWidth() >> 1);
        float centerY = (float) (size.getHeight() >> 1);
        float radius = (float) (size.getWidth() >> 1);
        // Opaque white to opaque black.
        int[] colors  = {Color.WHITE, Color.BLACK};
        float[] stops  = {0.99f * hardness, 1.0f};
        RadialGradient radialGradient = new RadialGradient(centerX, centerY, radius, colors, stops, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(radialGradient);
        fadeImage = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap bitmap = fadeImage.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(bitmap).drawCircle((float) (size.getWidth() >> 1), (float) (size.getHeight() >> 1), (float) (size.getWidth() >> 1), paint);
        fadeImage = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        lastHardness = hardness;
        return fadeImage;
    }

    /**
     * The centre falls in the inner 80% of the base square. With relativeRectSize, the half-size
     * is minFactor to maxFactor times the distance to the nearest edge. For example, centre
     * (100, 300) on 512 gives 40 to 100 for 0.4 to 1, so the rect stays inside. Otherwise the
     * half-size is minFactor to maxFactor times baseDimension and can pass the edge.
     */
    public RectF randomRect(float minFactor, float maxFactor, Random random) {
        int i = baseDimension;
        float margin = ((float) i) * 0.1f;
        PointF pointF = new PointF(((random.nextFloat() * ((float) i - (2.0f * margin))) + margin), ((random.nextFloat() * ((float) i - (2.0f * margin))) + margin));
        float nextFloat = random.nextFloat();
        // Distance from the center to the nearest edge
        float minEdge = Math.min(Math.min(pointF.x, ((float) i) - pointF.x), Math.min(pointF.y, ((float) i) - pointF.y));
        float maxHalfSize = relativeRectSize ? maxFactor * minEdge : ((float) i) * maxFactor;
        float minHalfSize = relativeRectSize ? minFactor * minEdge : ((float) i) * minFactor;
        float halfSize = (nextFloat * (maxHalfSize - minHalfSize)) + minHalfSize;
        return new RectF(pointF.x - halfSize, pointF.y - halfSize, pointF.x + halfSize, pointF.y + halfSize);
    }

    /**
     * <p>Returns randomly generated path for given rectangle.</p>
     * @param rectF Rectangle to including.
     * @param maxDeviation segments deviation.
     * @param random Random.
     * @return paintPath.
     */
    public PaintPath splat(RectF rectF, float maxDeviation, Random random) {
        float width = rectF.width() / 2.0f;
        // Shrinks the rect so anchors pushed out by up to maxDeviation land near its original edge.
        // Half-width 50 with maxDeviation 0.1 insets by 4, since 4.55 is truncated.
        float inset = (float) ((int) (width - (width / (maxDeviation + 1.0f))));
        rectF.inset(inset, inset);
        PointF pointF = new PointF(rectF.centerX(), rectF.centerY());
        PaintPath paintPath = new PaintPath(rectF);
        paintPath.addAnchors();
        paintPath.addAnchors();
        ArrayList<BezierNode> arrayList = new ArrayList<>();
        for (BezierNode bezierNode : paintPath.nodes) {
            float distance = PointFHelper.distance(bezierNode.anchorPoint.getPoint(), pointF);
            float deviation = random.nextFloat() * maxDeviation;
            // Per-anchor factor between 1 − maxDeviation and 1 + maxDeviation.
            float scaleFactor = 1.0f + ((random.nextBoolean() ? 1 : -1) * deviation);
            PointF sub = PointFHelper.sub(bezierNode.anchorPoint.getPoint(), pointF);
            PointF offset = PointFHelper.sub(sub, PointFHelper.mul(PointFHelper.normalized(sub), distance * scaleFactor));
            Matrix matrix = new Matrix();
            matrix.postTranslate(offset.x, offset.y);
            arrayList.add(bezierNode.transformed(matrix));
        }
        paintPath.nodes = arrayList;
        return paintPath;
    }
}
