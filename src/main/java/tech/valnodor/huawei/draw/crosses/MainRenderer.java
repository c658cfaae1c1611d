package tech.valnodor.huawei.draw.crosses;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.huawei.hiar.ARFrame;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;

import tech.valnodor.huawei.draw.camera2.Camera2Helper;
import tech.valnodor.huawei.draw.gpu.CVJNINative;
import tech.valnodor.huawei.draw.gpu.ShadersHelper;
import tech.valnodor.huawei.view.L;

/**
 * Paper mode of the marks ("crosses") drawing screen, in GLES 2. Each frame it draws the camera
 * image and, once the native tracker has found the marks, the sketch warped onto the sheet with
 * the screen's opacity. Before that it runs the crosses passes of this package's Shader through
 * ShadersHelper on a small upright copy of the camera image (gray, box blur, dark-stroke mask,
 * the sketch warped to where it is expected, mask and channels), reads them back with
 * LoadFrameHelper and hands them to CVJNINative.processCoreCrosses. Results go back to the screen
 * through its callbacks. In debug builds selectedPosition shows one pass instead of the camera.
 * <p>
 * In a GLSurfaceView (ownedByRenderThread false) it owns a Camera2Helper that feeds the camera
 * texture; inside the AR render thread the ARCore session writes into cameraTexture instead.
 */
public class MainRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = "CrossesRenderer";

    /**
     * Size of the camera image on screen relative to the screen, per axis; the image covers the
     * screen.
     */
    public static float scaleX = 1f, scaleY = 1f;

    private static final int ANALYSIS_LONG = 640, ANALYSIS_SHORT = 360;
    private static final int XXS_WIDTH = 45, XXS_HEIGHT = 80;
    private static final long SHEET_FOUND = 1;
    private static final long POSITION_FOUND = 2;
    private static final int LOST_FRAMES_SHOWN = 15;
    /**
     * A pixel darker than this share of its blurred surroundings is a stroke.
     */
    private static final float STROKE_BRIGHTNESS = 0.85f;

    public Context mContext;
    public int cameraTexture;
    public int[] sketchTex = new int[1];
    public boolean resumeDone = false;
    /**
     * This renderer never records itself: on the camera path the MediaRecorder does.
     */
    public boolean isRecording = false;
    public boolean sketchPositionOnceFound = false;
    public boolean initDone = true;
    public int cpuIsWorking = 0;
    public boolean hintVideoIsPlaying = false;
    public boolean huaweiButtonOn = true;
    public boolean isWhole = false;
    public boolean shouldMakePhoto = false;
    public float opacity = 0.5f;
    /**
     * Blur size of the debug stage "blur_mask".
     */
    public int toBlur5 = 5;
    public Camera2Helper mCamera2Helper;

    private final boolean flipCamera;
    private final boolean ownedByRenderThread;
    private String sketchPath;
    private volatile String pendingSketchPath;
    private Bitmap sketchBitmap;

    private ShadersHelper shaders;
    private LoadFrameHelper frames;
    private SurfaceTexture surfaceTexture;
    private volatile boolean frameAvailable = false;
    private int width, height;
    private int analysisWidth, analysisHeight;
    private boolean surfaceReady = false;
    private Bitmap photo;

    private int[] cameraFbo, grayFbo, blurTmpFbo, blurFbo, maskFbo, warpFbo, maskGrayFbo, channelsFbo, xxsFbo;
    /**
     * Textures handed to initCoreCrosses for the tracker's own passes.
     */
    private int[][] coreFbos;
    private volatile int shownStage = 0, blurSize = 1, shownChannel = -1;

    private final Object coreLock = new Object();
    private boolean coreInited = false;
    private float[] borders;

    /**
     * arEngineSupported needs nothing here: with the AR Engine its background renderer draws the
     * camera.
     */
    public MainRenderer(Context context, String sketchPath, boolean flipCamera, boolean ownedByRenderThread,
                        boolean arEngineSupported) {
        mContext = context;
        this.sketchPath = sketchPath;
        this.flipCamera = flipCamera;
        this.ownedByRenderThread = ownedByRenderThread;
        sketchBitmap = tech.valnodor.huawei.draw.gpu.MainRenderer.decodeSketch(sketchPath);
        if (!ownedByRenderThread) {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            mCamera2Helper = new Camera2Helper(cameraManager,
                    tech.valnodor.huawei.draw.gpu.MainRenderer.backCameraId(cameraManager));
        }
    }

    private DrawCrossesActivity activity() {
        return (DrawCrossesActivity) mContext;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        shaders = new ShadersHelper();
        cameraTexture = shaders.initCamera();
        shaders.initScreen();
        shaders.initStandart(1f, 1f);
        String version = GLES20.glGetString(GLES20.GL_VERSION);
        int major = version != null && version.startsWith("OpenGL ES ") && version.length() > 10
                ? Character.digit(version.charAt(10), 10) : 2;
        frames = new LoadFrameHelper(major, 0);
        sketchTex[0] = 0;
        surfaceReady = false;
        cameraFbo = grayFbo = blurTmpFbo = blurFbo = maskFbo = warpFbo = maskGrayFbo = channelsFbo = xxsFbo = null;
        coreFbos = null;
        if (!ownedByRenderThread) {
            if (surfaceTexture != null) {
                surfaceTexture.setOnFrameAvailableListener(null);
                surfaceTexture.release();
            }
            surfaceTexture = new SurfaceTexture(cameraTexture);
            surfaceTexture.setOnFrameAvailableListener(texture -> frameAvailable = true);
            mCamera2Helper.setTexture(surfaceTexture);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        onSurfaceChanged(gl, width, height, width, height);
    }

    /**
     * screenWidth and screenHeight are the display's size, which the camera image is scaled to
     * cover.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height, int screenWidth, int screenHeight) {
        this.width = width;
        this.height = height;
        GLES20.glViewport(0, 0, width, height);

        boolean portrait = rotation() % 180 != 0;
        analysisWidth = portrait ? ANALYSIS_SHORT : ANALYSIS_LONG;
        analysisHeight = portrait ? ANALYSIS_LONG : ANALYSIS_SHORT;
        float cover = Math.max((float) screenWidth / analysisWidth, (float) screenHeight / analysisHeight);
        scaleX = analysisWidth * cover / screenWidth;
        scaleY = analysisHeight * cover / screenHeight;
        // In the 0 and 180 quads the second factor scales x; the 90 and 270 quads swap them.
        if (rotation() % 180 == 0) {
            shaders.initStandartHD(scaleY, scaleX);
        } else {
            shaders.initStandartHD(scaleX, scaleY);
        }

        loadSketchTexture();
        if (cameraFbo != null && frames.PBOisSupported) {
            // A new size on the same context: the read-back buffers of the old size go.
            for (int[] buffers : new int[][]{frames.pboIndex, frames.pboIndexL, frames.pboIndexS, frames.pboIndexXXS}) {
                GLES20.glDeleteBuffers(buffers.length, buffers, 0);
            }
        }
        frames.initPBO(width, height);
        frames.initPBOLarge(analysisWidth, analysisHeight);
        frames.initPBOSmall(analysisWidth, analysisHeight);
        frames.initPBOXXSmall(XXS_WIDTH, XXS_HEIGHT);
        for (int[] fbo : new int[][]{cameraFbo, grayFbo, blurTmpFbo, blurFbo, maskFbo, warpFbo, maskGrayFbo,
                channelsFbo, xxsFbo}) {
            ShadersHelper.deleteFramebuffer(fbo);
        }
        for (int i = 0; coreFbos != null && i < coreFbos.length; i++) {
            ShadersHelper.deleteFramebuffer(coreFbos[i]);
        }
        cameraFbo = analysisFbo();
        grayFbo = analysisFbo();
        blurTmpFbo = analysisFbo();
        blurFbo = analysisFbo();
        maskFbo = analysisFbo();
        warpFbo = analysisFbo();
        maskGrayFbo = analysisFbo();
        channelsFbo = analysisFbo();
        xxsFbo = ShadersHelper.createFramebuffer(XXS_WIDTH, XXS_HEIGHT, 1);
        coreFbos = new int[][]{analysisFbo(), analysisFbo(), ShadersHelper.createFramebuffer(XXS_WIDTH, XXS_HEIGHT, 1),
                ShadersHelper.createFramebuffer(XXS_WIDTH, XXS_HEIGHT, 1), analysisFbo()};
        synchronized (coreLock) {
            coreInited = false;
        }
        surfaceReady = true;
        if (resumeDone) {
            open();
        }
    }

    private int[] analysisFbo() {
        return ShadersHelper.createFramebuffer(analysisWidth, analysisHeight, 1);
    }

    /**
     * The camera is turned by the screen angle, and by another half turn with flipCamera.
     */
    private int rotation() {
        return ((int) activity().screenRotation + (flipCamera ? 180 : 0)) % 360;
    }

    /**
     * Uploads the sketch into sketchTex[0]; without a sketch the screen closes with an error.
     */
    private void loadSketchTexture() {
        String online = sketchPath != null && !new File(sketchPath).exists() ? activity().getOnlineSketchPath() : null;
        sketchBitmap = tech.valnodor.huawei.draw.gpu.MainRenderer.loadSketch(sketchPath, online);
        if (sketchBitmap.getWidth() <= 1 && sketchBitmap.getHeight() <= 1) {
            activity().mMainHandler.post(() -> activity().closeWithError("Sketch image not found"));
        }
        sketchTex[0] = ShadersHelper.loadTexture(sketchTex[0], sketchBitmap);
    }

    /**
     * Called from a worker thread; the texture is replaced on the next frame.
     */
    public void changeTexture(String path) {
        pendingSketchPath = path;
    }

    /**
     * Opens the camera once the GL surface exists; until then onSurfaceChanged does it.
     */
    public void open() {
        if (mCamera2Helper == null || !surfaceReady) {
            return;
        }
        mCamera2Helper.setSurfaceSize(width, height);
        activity().mMainHandler.post(() -> {
            try {
                if (!mCamera2Helper.isOpen()) mCamera2Helper.openCamera();
            } catch (SecurityException | IllegalArgumentException e) {
                L.e(TAG, "camera: " + e.getMessage());
                activity().closeWithError("Camera is unavailable");
            }
        });
    }

    /**
     * Closes the camera and the tracker; both start again with open() and the next frame.
     */
    public void close() {
        resumeDone = false;
        if (mCamera2Helper != null) {
            mCamera2Helper.closeCamera();
        }
        closeAnalyse();
    }

    public void closeAnalyse() {
        synchronized (coreLock) {
            if (coreInited) {
                CVJNINative.teardownCore();
                coreInited = false;
            }
            borders = null;
        }
    }

    /**
     * Debug: the screen shows pass `mode` instead of the camera (0 camera, 1 gray, 2 blur, 4 blur
     * mask, 6 warped sketch, 8 mask and gray, 10 channels; others show the camera). blurSize picks
     * the box blur (above 7 the 11-tap one); channel 0..3 shows one channel of the channels pass.
     */
    public void selectedPosition(int mode, int blurSize, int channel) {
        shownStage = mode;
        this.blurSize = blurSize;
        shownChannel = channel;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!surfaceReady) {
            return;
        }
        if (surfaceTexture != null && frameAvailable) {
            frameAvailable = false;
            surfaceTexture.updateTexImage();
        }
        String path = pendingSketchPath;
        if (path != null) {
            pendingSketchPath = null;
            sketchPath = path;
            sketchBitmap = tech.valnodor.huawei.draw.gpu.MainRenderer.decodeSketch(path);
            sketchTex[0] = ShadersHelper.loadTexture(sketchTex[0], sketchBitmap);
            CVJNINative.updateSketchSize(sketchBitmap.getHeight(), sketchBitmap.getWidth());
        }
        if (initDone && !hintVideoIsPlaying && cpuIsWorking == 0) {
            analyse();
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, width, height);
        int shown = shownTexture();
        if (shown != 0) {
            showStage(shown);
        } else {
            drawCameraForAr(null);
        }
        if (shouldMakePhoto && !isWhole) {
            takePhoto();
        }
        float[] sketchBorders = borders;
        if (sketchBorders != null && activity().sheetLostSinceFound < LOST_FRAMES_SHOWN) {
            ShadersHelper.drawWarpedSketch(ShadersHelper.loadShader(Shader.vert_sketch, Shader.frag_sketch),
                    sketchTex[0], sketchBorders, opacity);
        }
        if (shouldMakePhoto && isWhole) {
            takePhoto();
        }
    }

    /**
     * Clears the screen and draws the camera image. The AR Engine frame is not needed: its own
     * background renderer draws the AR Engine's camera.
     */
    public void drawCameraForAr(ARFrame frame) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        shaders.drawCameraTo(0, rotation(), true, cameraTexture);
    }

    /**
     * The camera image over the whole bound surface, for the video.
     */
    public void drawCamera() {
        shaders.drawCameraStandart(0, 0, false, cameraTexture);
    }

    private int shownTexture() {
        switch (shownStage) {
            case 1: return grayFbo == null ? 0 : grayFbo[1];
            case 2: return blurFbo == null ? 0 : blurFbo[1];
            case 4: return maskFbo == null ? 0 : maskFbo[1];
            case 6: return warpFbo == null ? 0 : warpFbo[1];
            case 8: return maskGrayFbo == null ? 0 : maskGrayFbo[1];
            case 10: return channelsFbo == null ? 0 : channelsFbo[1];
            default: return 0;
        }
    }

    private void showStage(int texture) {
        if (shownStage == 10 && shownChannel >= 0 && shownChannel <= 3) {
            String component = "rgba".substring(shownChannel, shownChannel + 1);
            shaders.useShader(texture, 0, String.format(Locale.US,
                    "precision highp float;\n" +
                    "uniform sampler2D sTexture;\n" +
                    "varying vec2 texCoord;\n" +
                    "void main() {\n" +
                    "  float v = texture2D(sTexture, texCoord).%s;\n" +
                    "  gl_FragColor = vec4(v, v, v, 1.0);\n" +
                    "}", component));
        } else {
            shaders.drawToScreen(texture);
        }
    }

    private void analyse() {
        cpuIsWorking = 1;
        long result;
        long hiaiMs = 0, coreMs;
        try {
            synchronized (coreLock) {
                if (!coreInited) {
                    CVJNINative.initCoreCrosses(analysisWidth, analysisHeight, grayFbo[1],
                            coreFbos[0][1], coreFbos[1][1], maskFbo[1], coreFbos[2][1], coreFbos[3][1], coreFbos[4][1]);
                    CVJNINative.setScreenOrientation(rotation());
                    CVJNINative.updateSketchSize(sketchBitmap.getHeight(), sketchBitmap.getWidth());
                    coreInited = true;
                }
                runPasses();

                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, xxsFbo[0]);
                Mat page = frames.getMatXXSmall(XXS_WIDTH, XXS_HEIGHT);
                if (huaweiButtonOn && page != null) {
                    long start = SystemClock.elapsedRealtime();
                    boolean sheet = activity().isSheetFoundViaHuawei(page);
                    hiaiMs = SystemClock.elapsedRealtime() - start;
                    if (!sheet) {
                        tech.valnodor.huawei.draw.gpu.MainRenderer.release(page);
                        activity().sketchPositionLost();
                        return;
                    }
                }
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, channelsFbo[0]);
                Mat anchor = frames.getMatSmall(analysisWidth, analysisHeight);
                Mat image = null;
                if (CVJNINative.isRequestedFrameForFrameRGB() && frames.PBOisSupported) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, cameraFbo[0]);
                    image = frames.getMatLarge(analysisWidth, analysisHeight);
                }
                long start = SystemClock.elapsedRealtime();
                result = CVJNINative.processCoreCrosses(anchor, page, image);
                tech.valnodor.huawei.draw.gpu.MainRenderer.release(anchor, page, image);
                coreMs = SystemClock.elapsedRealtime() - start;
            }
            activity().setInfoTime((int) coreMs, (int) (coreMs + hiaiMs));
            handleResult(result);
        } finally {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            cpuIsWorking = 0;
        }
    }

    /**
     * camera → gray → blur → mask of dark strokes; the sketch warped to the last known borders;
     * mask with gray; channels (g warped sketch, b gray, a mask); gray → the small page frame.
     */
    private void runPasses() {
        GLES20.glViewport(0, 0, analysisWidth, analysisHeight);
        shaders.drawCameraTo(cameraFbo[0], rotation(), false, cameraTexture);
        shaders.useShader(cameraFbo[1], grayFbo[0], Shader.fssGray);
        if (blurSize > 7) {
            shaders.useBoxBlur11(grayFbo[1], blurTmpFbo[1], blurTmpFbo[0], blurFbo[0], analysisWidth, analysisHeight);
        } else {
            shaders.useBoxBlur7(grayFbo[1], blurTmpFbo[1], blurTmpFbo[0], blurFbo[0], analysisWidth, analysisHeight);
        }
        shaders.useShader2Inputs(grayFbo[1], blurFbo[1], maskFbo[0], Shader.fssblurMask(STROKE_BRIGHTNESS));
        float[] sketchBorders = borders;
        if (sketchBorders != null) {
            ArrayList<Float> controlPoints = new ArrayList<>();
            for (int i = 0; i < 12; i++) controlPoints.add(sketchBorders[i]);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sketchTex[0]);
            shaders.useProgrWarp(warpFbo[0], controlPoints);
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, warpFbo[0]);
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        shaders.useShader2Inputs(grayFbo[1], maskFbo[1], maskGrayFbo[0], Shader.fssCrossesMaskAndGray);
        shaders.useShader2Inputs(maskGrayFbo[1], warpFbo[1], channelsFbo[0], Shader.fssCrossesChannels);
        GLES20.glViewport(0, 0, XXS_WIDTH, XXS_HEIGHT);
        shaders.useShader(grayFbo[1], xxsFbo[0], Shader.fssTexture);
    }

    private void handleResult(long result) {
        DrawCrossesActivity activity = activity();
        if ((result & SHEET_FOUND) != 0) {
            activity.sheetFound();
            activity.loadCache();
            ArrayList<Integer> x = new ArrayList<>();
            ArrayList<Float> y = new ArrayList<>(), w = new ArrayList<>(), h = new ArrayList<>(), angle = new ArrayList<>();
            tech.valnodor.huawei.draw.gpu.MainRenderer.hintLists(CVJNINative.getAnchorsHint(), x, y, w, h, angle);
            activity.updateHintParams(x, y, w, h, angle, CVJNINative.getFlagCount());
        }
        if ((result & POSITION_FOUND) != 0) {
            float[] drawingBorders = CVJNINative.getDrawingBorders();
            if (drawingBorders != null && drawingBorders.length >= 12) {
                borders = drawingBorders;
            }
            activity.sketchPositionFound();
        } else {
            activity.sketchPositionLost();
        }
    }

    private void takePhoto() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        Mat mat = frames.getMat(width, height);
        if (mat != null) {
            Core.flip(mat, mat, 0);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(mat, bitmap);
            mat.release();
            photo = bitmap;
        }
        shouldMakePhoto = false;
    }

    /**
     * null while a photo is pending.
     */
    public Bitmap getPhoto() {
        return shouldMakePhoto ? null : photo;
    }
}
