package tech.valnodor.huawei.brush;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.view.SurfaceHolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

import tech.valnodor.huawei.brush.brushes.Brush;
import tech.valnodor.huawei.draw.gpu.ShadersHelper;
import tech.valnodor.huawei.draw.gpu.video.BaseRenderThread;

/**
 * The brush canvas. Two layers of the surface's size hold the drawing: paint strokes (brush mode
 * 1) go to the background layer, outline strokes (pencil, marker, shading) to the foreground
 * layer above it, and the eraser clears both. A stroke is stamped into a stroke buffer with its
 * brush's stamp and joined to its layer when it is committed, which also writes an undo snapshot
 * "Step<n>FG.png"/"Step<n>BG.png". The screen shows, on white, the sketch with currentOpacity,
 * the background layer, the foreground layer and the stroke in progress, zoomed by currentScale
 * and moved by resultX/resultY. Files go to the cache through BrushActivity.saveLayerOnDisk:
 * the layers as brushTempFG.png/brushTempBG.png (rows bottom first, as read from GL), the drawing
 * on transparency as brushTempRES.png and the picture on white with the sketch as
 * brushTempTHUMB.png (both upright).
 * <p>
 * The setters run on the UI thread; the work is done on the next frame on this thread.
 */
public class RenderThread extends BaseRenderThread {

    private static final int FLOATS_PER_VERTEX = 10;
    private static final int ERASER = 3;

    private static final String STAMP_VERTEX =
            "attribute vec4 aPosition;\n" +
            "attribute float aAlpha;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying float vAlpha;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  vAlpha = aAlpha;\n" +
            "  vTexCoord = aTexCoord;\n" +
            "  gl_Position = aPosition;\n" +
            "}";
    /**
     * The stamp's alpha is its coverage (the generators draw dark shapes on transparency); the
     * result is premultiplied white.
     */
    private static final String STAMP_FRAGMENT =
            "precision mediump float;\n" +
            "uniform sampler2D uStamp;\n" +
            "varying float vAlpha;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  float a = texture2D(uStamp, vTexCoord).a * vAlpha;\n" +
            "  gl_FragColor = vec4(a, a, a, a);\n" +
            "}";
    private static final String LAYER_VERTEX =
            "attribute vec2 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "uniform vec2 uScale;\n" +
            "uniform vec2 uOffset;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  vTexCoord = aTexCoord;\n" +
            "  gl_Position = vec4(aPosition * uScale + uOffset, 0.0, 1.0);\n" +
            "}";
    /**
     * uTint.a 1 paints the texture's coverage in uTint's colour (the stroke buffer); 0 keeps the
     * texture's own colours. Output is premultiplied, scaled by uOpacity.
     */
    private static final String LAYER_FRAGMENT =
            "precision mediump float;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform vec4 uTint;\n" +
            "uniform float uOpacity;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  vec4 c = texture2D(uTexture, vTexCoord);\n" +
            "  if (uTint.a > 0.5) c = vec4(uTint.rgb * c.a, c.a);\n" +
            "  gl_FragColor = c * uOpacity;\n" +
            "}";
    /**
     * Bitmaps are uploaded top row first, so they are drawn with t running downwards.
     */
    private static final FloatBuffer BITMAP_TEX_COORDS = ShadersHelper.buffer(new float[]{1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f});

    public volatile boolean clearBuffer = false;
    public volatile boolean shouldSaveFrame = false;
    public volatile boolean shouldLoadFrame = false;
    public volatile float currentOpacity = 0.5f;
    public volatile float currentScale = 1f;
    public volatile float resultX = 0f, resultY = 0f;
    public int surfaceWidth, surfaceHeight;

    private final BrushActivity activity;
    private final ConcurrentLinkedQueue<Stroke> strokes = new ConcurrentLinkedQueue<>();
    private Bitmap[] stamps = new Bitmap[0];
    private int[] stampTextures = new int[0];
    private BrushActivity.OnColorSelectedListener colorListener;
    private volatile float[] pickPoint;
    private volatile boolean paused = false;

    private volatile Bitmap pendingSketch;
    private volatile boolean sketchChanged = false;
    private int sketchTexture = 0;
    private float sketchAspect = 1f;
    private Bitmap cachedFG, cachedBG;

    private int[] fgFbo, bgFbo, strokeFbo, composeFbo;
    private int stampProgram, layerProgram;
    private boolean strokePending = false;
    private Stroke currentStroke;
    /**
     * This thread's copy of the undo position, the step shown now and the newest step.
     */
    private int step;
    private boolean needsFirstSnapshot;
    private volatile int loadStep = -1;

    private static class Stroke {
        float[] vertices;
        float red, green, blue;
        boolean newStroke;
        int mode;
        int brushIndex;
    }

    public RenderThread(BrushActivity activity, SurfaceHolder holder, long refreshPeriodNs) {
        super(activity, holder, refreshPeriodNs);
        this.activity = activity;
        step = activity.undoCurrentStep;
        needsFirstSnapshot = activity.undoStepTotal == 0;
    }

    /**
     * Stamps by brush index: pencil (0), paint brush (1), marker (2, also the eraser, 3) and
     * shading (4).
     */
    public void setStamps(Bitmap pencil, Bitmap paintBrush, Bitmap marker, Bitmap shading) {
        stamps = new Bitmap[]{pencil, paintBrush, marker, shading};
    }

    public void setOnColorSelectedListener(BrushActivity.OnColorSelectedListener listener) {
        colorListener = listener;
    }

    /**
     * data holds r, g, b (0..255) and then ten floats per vertex of a triangle strip: x, y, z, w
     * in clip space of the canvas, alpha, u, v, two unused and the diameter. clearBuffer marks
     * the first batch of a new stroke.
     */
    public void paintStroke(ArrayList<Float> data, boolean clearBuffer, int brushMode, int brushIndex, RectF bounds) {
        if (data == null || data.size() < 3 + FLOATS_PER_VERTEX) {
            return;
        }
        Stroke stroke = new Stroke();
        stroke.red = data.get(0) / 255f;
        stroke.green = data.get(1) / 255f;
        stroke.blue = data.get(2) / 255f;
        stroke.vertices = new float[data.size() - 3];
        for (int i = 0; i < stroke.vertices.length; i++) {
            stroke.vertices[i] = data.get(i + 3);
        }
        stroke.newStroke = clearBuffer;
        stroke.mode = brushMode;
        stroke.brushIndex = brushIndex;
        strokes.add(stroke);
    }

    /**
     * Commits the stroke in progress. When there is none, the layers and the thumbnail are written
     * to the cache instead. clearBuffer stays true until this is done.
     */
    public void clearData() {
        clearBuffer = true;
    }

    /**
     * Loads brushTempFG.png and brushTempBG.png into bitmaps that the next surfaceChanged puts into
     * the new layers.
     */
    public void loadCachedBitmaps() {
        cachedFG = BitmapFactory.decodeFile(cachePath("brushTempFG.png"));
        cachedBG = BitmapFactory.decodeFile(cachePath("brushTempBG.png"));
    }

    /**
     * The sketch shown under the drawing; null shows none.
     */
    public void setCurrentImage(Bitmap sketch) {
        pendingSketch = sketch;
        sketchChanged = true;
    }

    /**
     * Reads the colour on screen at x, y (y counted from the bottom) and gives it to the listener.
     */
    public void colorPick(float x, float yFromBottom) {
        pickPoint = new float[]{x, yFromBottom};
    }

    /**
     * Goes back one snapshot.
     */
    public void undoLast() {
        if (activity.undoCurrentStep > 0) {
            activity.undoCurrentStep--;
            loadStep = activity.undoCurrentStep;
        }
    }

    public void redoLast() {
        if (activity.undoCurrentStep < activity.undoStepTotal) {
            activity.undoCurrentStep++;
            loadStep = activity.undoCurrentStep;
        }
    }

    /**
     * While paused (no touch for a while) frames are still drawn but left out of the time-lapse.
     * frameTimeNanos is the frame the change applies from.
     */
    public void setPaused(boolean paused, long frameTimeNanos) {
        this.paused = paused;
    }

    @Override
    public void doFrame(long timeStampNanos) {
        doFrame(timeStampNanos, !paused);
    }

    /**
     * Lets go of what the thread held; called after it has ended.
     */
    public void finish() {
        strokes.clear();
        colorListener = null;
        pendingSketch = null;
        cachedFG = null;
        cachedBG = null;
    }

    @Override
    public void surfaceCreated() {
        super.surfaceCreated();
        stampProgram = ShadersHelper.loadShader(STAMP_VERTEX, STAMP_FRAGMENT);
        layerProgram = ShadersHelper.loadShader(LAYER_VERTEX, LAYER_FRAGMENT);
        stampTextures = new int[stamps.length];
        for (int i = 0; i < stamps.length; i++) {
            stampTextures[i] = ShadersHelper.loadTexture(0, stamps[i]);
        }
        sketchTexture = 0;
        sketchChanged = true;
    }

    @Override
    public void surfaceChanged(int width, int height) {
        if (fgFbo != null) {
            // A new size on the same surface: the layers are carried over, scaled.
            commitStroke();
            cachedFG = null;
            cachedBG = null;
        }
        super.surfaceChanged(width, height);
        surfaceWidth = width;
        surfaceHeight = height;
        // The video keeps the surface's shape within 1280 pixels, in steps of 16.
        float videoScale = Math.min(1f, 1280f / Math.max(width, height));
        VIDEO_WIDTH = Math.max(16, Math.round(width * videoScale / 16) * 16);
        VIDEO_HEIGHT = Math.max(16, Math.round(height * videoScale / 16) * 16);
        int[] oldFg = fgFbo, oldBg = bgFbo;
        ShadersHelper.deleteFramebuffer(strokeFbo);
        ShadersHelper.deleteFramebuffer(composeFbo);
        fgFbo = ShadersHelper.createFramebuffer(width, height, 1);
        bgFbo = ShadersHelper.createFramebuffer(width, height, 1);
        strokeFbo = ShadersHelper.createFramebuffer(width, height, 1);
        composeFbo = ShadersHelper.createFramebuffer(width, height, 1);
        strokePending = false;
        if (oldFg != null) {
            copyInto(fgFbo, oldFg[1]);
            copyInto(bgFbo, oldBg[1]);
            ShadersHelper.deleteFramebuffer(oldFg);
            ShadersHelper.deleteFramebuffer(oldBg);
        }
        drawBitmapInto(fgFbo, cachedFG);
        drawBitmapInto(bgFbo, cachedBG);
        cachedFG = null;
        cachedBG = null;
    }

    @Override
    protected void draw() {
        if (fgFbo == null) {
            return;
        }
        if (shouldLoadFrame) {
            drawBitmapInto(fgFbo, BitmapFactory.decodeFile(cachePath("brushTempFG.png")));
            drawBitmapInto(bgFbo, BitmapFactory.decodeFile(cachePath("brushTempBG.png")));
            shouldLoadFrame = false;
        }
        if (needsFirstSnapshot) {
            needsFirstSnapshot = false;
            saveSnapshot(step);
        }
        if (sketchChanged) {
            sketchChanged = false;
            Bitmap sketch = pendingSketch;
            if (sketch != null && !sketch.isRecycled()) {
                sketchTexture = ShadersHelper.loadTexture(sketchTexture, sketch);
                sketchAspect = (float) sketch.getWidth() / Math.max(1, sketch.getHeight());
            } else if (sketchTexture != 0) {
                GLES20.glDeleteTextures(1, new int[]{sketchTexture}, 0);
                sketchTexture = 0;
            }
        }

        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        Stroke stroke;
        while ((stroke = strokes.poll()) != null) {
            paint(stroke);
        }
        if (clearBuffer) {
            if (strokePending) {
                commitStroke();
            } else if (!shouldSaveFrame) {
                saveLayers(false);
            }
            clearBuffer = false;
        }
        int target = loadStep;
        if (target >= 0) {
            loadStep = -1;
            step = target;
            drawBitmapInto(fgFbo, BitmapFactory.decodeFile(cachePath("Step" + target + "FG.png")));
            drawBitmapInto(bgFbo, BitmapFactory.decodeFile(cachePath("Step" + target + "BG.png")));
        }
        if (shouldSaveFrame) {
            commitStroke();
            saveLayers(true);
            shouldSaveFrame = false;
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        float scale = currentScale;
        compose(scale, scale * resultX / Math.max(1, surfaceWidth), scale * resultY / Math.max(1, surfaceHeight), true);

        float[] pick = pickPoint;
        if (pick != null) {
            pickPoint = null;
            ByteBuffer pixel = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
            GLES20.glReadPixels((int) pick[0], (int) pick[1], 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixel);
            BrushActivity.OnColorSelectedListener listener = colorListener;
            if (listener != null) {
                listener.colorSelected(pixel.get(0) & 0xFF, pixel.get(1) & 0xFF, pixel.get(2) & 0xFF);
            }
        }
    }

    /**
     * The whole canvas with the sketch on white, for the time-lapse.
     */
    @Override
    protected void drawForRecord() {
        compose(1f, 0f, 0f, true);
    }

    private void paint(Stroke stroke) {
        if (stroke.newStroke || currentStroke == null) {
            commitStroke();
            currentStroke = stroke;
        }
        FloatBuffer vertices = ShadersHelper.buffer(stroke.vertices);
        int stamp = stroke.brushIndex == ERASER ? 2 : stroke.brushIndex == 4 ? 3 : stroke.brushIndex;
        if (stamp < 0 || stamp >= stampTextures.length) {
            return;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        if (currentStroke.brushIndex == ERASER) {
            GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            stamp(fgFbo, vertices, stampTextures[stamp]);
            stamp(bgFbo, vertices, stampTextures[stamp]);
        } else {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            stamp(strokeFbo, vertices, stampTextures[stamp]);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
        strokePending = true;
    }

    private void stamp(int[] fbo, FloatBuffer vertices, int texture) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        GLES20.glUseProgram(stampProgram);
        ShadersHelper.bindTexture(stampProgram, "uStamp", 0, GLES20.GL_TEXTURE_2D, texture);
        int stride = FLOATS_PER_VERTEX * 4;
        int position = GLES20.glGetAttribLocation(stampProgram, "aPosition");
        int alpha = GLES20.glGetAttribLocation(stampProgram, "aAlpha");
        int texCoord = GLES20.glGetAttribLocation(stampProgram, "aTexCoord");
        vertices.position(0);
        GLES20.glVertexAttribPointer(position, 4, GLES20.GL_FLOAT, false, stride, vertices);
        vertices.position(4);
        GLES20.glVertexAttribPointer(alpha, 1, GLES20.GL_FLOAT, false, stride, vertices);
        vertices.position(5);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, stride, vertices);
        vertices.position(0);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(alpha);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertices.limit() / FLOATS_PER_VERTEX);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(alpha);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /**
     * Joins the stroke buffer to its layer, empties it and writes the next undo snapshot.
     */
    private void commitStroke() {
        if (!strokePending) {
            return;
        }
        strokePending = false;
        if (currentStroke.brushIndex != ERASER) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, strokeLayer()[0]);
            GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
            drawStroke(1f, 0f, 0f);
            GLES20.glDisable(GLES20.GL_BLEND);
            clear(strokeFbo);
        }
        currentStroke = null;
        final int newStep = ++step;
        activity.mainHandler.post(() -> {
            activity.undoCurrentStep = newStep;
            activity.undoStepTotal = newStep;
        });
        saveSnapshot(newStep);
    }

    private int[] strokeLayer() {
        return currentStroke.mode == Brush.BRUSHMODE_PAINT ? bgFbo : fgFbo;
    }

    private void saveSnapshot(int n) {
        activity.saveLayerOnDisk(read(fgFbo), "Step" + n + "FG.png", false);
        activity.saveLayerOnDisk(read(bgFbo), "Step" + n + "BG.png", false);
    }

    /**
     * The layers and the thumbnail, and with all set also the drawing on transparency.
     */
    private void saveLayers(boolean all) {
        activity.saveLayerOnDisk(read(fgFbo), "brushTempFG.png", false);
        activity.saveLayerOnDisk(read(bgFbo), "brushTempBG.png", false);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, composeFbo[0]);
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        compose(1f, 0f, 0f, true);
        activity.saveLayerOnDisk(read(composeFbo), "brushTempTHUMB.png", true);
        if (all) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, composeFbo[0]);
            compose(1f, 0f, 0f, false);
            activity.saveLayerOnDisk(read(composeFbo), "brushTempRES.png", true);
        }
    }

    /**
     * Draws into the bound framebuffer: with the background, white and the sketch, then the
     * layers and the stroke in progress, zoomed by scale and moved by (dx, dy) in clip space.
     */
    private void compose(float scale, float dx, float dy, boolean background) {
        if (background) {
            GLES20.glClearColor(1f, 1f, 1f, 1f);
        } else {
            GLES20.glClearColor(0f, 0f, 0f, 0f);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        if (background && sketchTexture != 0) {
            // The sketch fits inside the canvas with its own proportions.
            float canvasAspect = (float) surfaceWidth / Math.max(1, surfaceHeight);
            float fitX = sketchAspect > canvasAspect ? 1f : sketchAspect / canvasAspect;
            float fitY = sketchAspect > canvasAspect ? canvasAspect / sketchAspect : 1f;
            drawTexture(sketchTexture, scale * fitX, scale * fitY, dx, dy, BITMAP_TEX_COORDS, null, currentOpacity);
        }
        drawTexture(bgFbo[1], scale, scale, dx, dy, ShadersHelper.TEX_COORDS, null, 1f);
        if (strokePending && currentStroke.brushIndex != ERASER && strokeLayer() == bgFbo) {
            drawStroke(scale, dx, dy);
        }
        drawTexture(fgFbo[1], scale, scale, dx, dy, ShadersHelper.TEX_COORDS, null, 1f);
        if (strokePending && currentStroke.brushIndex != ERASER && strokeLayer() == fgFbo) {
            drawStroke(scale, dx, dy);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    private void drawStroke(float scale, float dx, float dy) {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        drawTexture(strokeFbo[1], scale, scale, dx, dy, ShadersHelper.TEX_COORDS,
                new float[]{currentStroke.red, currentStroke.green, currentStroke.blue}, 1f);
    }

    private void drawTexture(int texture, float scaleX, float scaleY, float dx, float dy, FloatBuffer texCoords,
                             float[] tint, float opacity) {
        GLES20.glUseProgram(layerProgram);
        ShadersHelper.bindTexture(layerProgram, "uTexture", 0, GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(layerProgram, "uScale"), scaleX, scaleY);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(layerProgram, "uOffset"), dx, dy);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(layerProgram, "uTint"),
                tint == null ? 0f : tint[0], tint == null ? 0f : tint[1], tint == null ? 0f : tint[2], tint == null ? 0f : 1f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(layerProgram, "uOpacity"), opacity);
        ShadersHelper.drawQuad(layerProgram, "aPosition", ShadersHelper.FULL_QUAD, texCoords, "aTexCoord");
    }

    /**
     * Replaces the layer with a cached image (rows bottom first); null leaves the layer as it is.
     */
    private void drawBitmapInto(int[] fbo, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        int texture = ShadersHelper.loadTexture(0, bitmap);
        copyInto(fbo, texture);
        GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        bitmap.recycle();
    }

    private void copyInto(int[] fbo, int texture) {
        GLES20.glDisable(GLES20.GL_BLEND);
        clear(fbo);
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        drawTexture(texture, 1f, 1f, 0f, 0f, ShadersHelper.TEX_COORDS, null, 1f);
    }

    private void clear(int[] fbo) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * The framebuffer's pixels as an RGBA Mat, bottom row first.
     */
    private Mat read(int[] fbo) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        ByteBuffer pixels = ByteBuffer.allocateDirect(surfaceWidth * surfaceHeight * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, surfaceWidth, surfaceHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        byte[] data = new byte[surfaceWidth * surfaceHeight * 4];
        pixels.get(data);
        Mat mat = new Mat(surfaceHeight, surfaceWidth, CvType.CV_8UC4);
        mat.put(0, 0, data);
        return mat;
    }

    private String cachePath(String name) {
        return activity.getCacheDir().getPath() + File.separator + name;
    }
}
