package tech.valnodor.huawei.draw.gpu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import tech.valnodor.huawei.MainActivity;
import tech.valnodor.huawei.draw.DrawBaseActivity;
import tech.valnodor.huawei.draw.camera2.Camera2Helper;
import tech.valnodor.huawei.view.L;

/**
 * Paper mode of the markerless drawing screen (GLES 3). Each frame it draws the camera image
 * and, once the native tracker has placed it, the sketch warped onto the sheet with the screen's
 * opacity. Before that it runs the analysis passes of gpu.Shader on the camera image (a copy,
 * the Gaussian difference masks, small frames for the page detector and the HiAI classifier),
 * reads back what the tracker asks for with LoadFrameHelper and hands it to
 * CVJNINative.processCore. Results go back to the screen through its callbacks.
 * <p>
 * In a GLSurfaceView (ownedByRenderThread false) it owns a Camera2Helper that feeds the camera
 * texture; inside the AR render thread the ARCore session writes into cameraTexture instead.
 */
public class MainRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = "MainRenderer";

    /**
     * Size of the camera frames that are analysed and recorded.
     */
    public static int hdWidth = 1280;
    public static int hdHeight = 720;

    /**
     * Size of the small frames: 80 rows of 45 pixels, the classifier's input.
     */
    private static final int XXS_WIDTH = 45;
    private static final int XXS_HEIGHT = 80;
    /**
     * Bits of processCore's result.
     */
    private static final long SHEET_FOUND = 1;
    private static final long POSITION_FOUND = 2;
    /**
     * The sketch stays on screen for this many analysed frames after the tracker lost it.
     */
    private static final int LOST_FRAMES_SHOWN = 15;
    /**
     * Radius and taps of the wide (H) and narrow (L) Gaussian blurs.
     */
    private static final int BLUR_H_RADIUS = 15, BLUR_H_TAPS = 8;
    private static final int BLUR_L_RADIUS = 3, BLUR_L_TAPS = 3;

    public int cameraTexture;
    public int[] sketchTex = new int[1];
    public Bitmap sketchBitmap;
    /**
     * Size of the camera image on screen relative to the screen, per axis. The image covers the
     * screen, so one of them is 1 and the other at least 1.
     */
    public float scaleX = 1f, scaleY = 1f;
    public boolean sketchPositionOnceFound = false;
    public float opacity = 0.5f;
    public boolean initDone = true;
    /**
     * 1 while a frame is being analysed; no analysis starts until it is 0 again.
     */
    public int cpuIsWorking = 0;
    public boolean hintVideoIsPlaying = false;
    public boolean huaweiButtonOn = true;
    public boolean isWhole = false;
    public boolean shouldMakePhoto = false;
    public Camera2Helper mCamera2Helper;

    private final Context context;
    private final boolean ownedByRenderThread;
    private String sketchPath;
    private volatile String pendingSketchPath;

    private SurfaceTexture surfaceTexture;
    private volatile boolean frameAvailable = false;
    private LoadFrameHelper loadFrameHelper;
    private LoadFrameHelper pageFrameHelper;
    private int screenWidth, screenHeight;
    private FloatBuffer cameraQuad = ShadersHelper.FULL_QUAD;
    private Bitmap photo;

    /**
     * Framebuffers as {framebuffer, texture...}. The analysis ones are made in onSurfaceChanged.
     */
    private int[] passFbo, blurFbo, maskFbo, xxsFbo, xxsPageFbo;
    /**
     * Textures handed to initCore for the tracker's own passes: homography, repeater, recent
     * median, reverse median, found crosses and found crosses local.
     */
    private int[][] coreFbos;
    private String[] blurSources;

    private final Object coreLock = new Object();
    private boolean coreInited = false;
    private boolean placed = false;
    private float[] borders;

    public MainRenderer(Context context, String sketchPath, boolean ownedByRenderThread) {
        this.context = context;
        this.sketchPath = sketchPath;
        this.ownedByRenderThread = ownedByRenderThread;
        sketchBitmap = decodeSketch(sketchPath);
        if (!ownedByRenderThread) {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            mCamera2Helper = new Camera2Helper(cameraManager, backCameraId(cameraManager));
        }
    }

    /**
     * The first back-facing camera, else the first camera, else "0".
     */
    public static String backCameraId(CameraManager cameraManager) {
        try {
            String[] ids = cameraManager.getCameraIdList();
            for (String id : ids) {
                Integer facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    return id;
                }
            }
            if (ids.length > 0) {
                return ids[0];
            }
        } catch (CameraAccessException e) {
            L.e(TAG, "camera list: " + e.getMessage());
        }
        return "0";
    }

    /**
     * The sketch image, or a 1×1 transparent bitmap while the file is missing.
     */
    public static Bitmap decodeSketch(String path) {
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        return bitmap != null ? bitmap : Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    private DrawBaseActivity activity() {
        return (DrawBaseActivity) context;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        L.d("GpuImagelifecycle", "MainRenderer onSurfaceCreated");
        cameraTexture = new ShadersHelper().initCamera();
        sketchTex[0] = 0;
        passFbo = blurFbo = maskFbo = xxsFbo = xxsPageFbo = null;
        coreFbos = null;
        blurSources = null;
        coreInited = false;
        loadFrameHelper = new LoadFrameHelper();
        pageFrameHelper = new LoadFrameHelper();
        if (!ownedByRenderThread) {
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }
            surfaceTexture = new SurfaceTexture(cameraTexture);
            surfaceTexture.setOnFrameAvailableListener(texture -> frameAvailable = true);
            mCamera2Helper.setTexture(surfaceTexture);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        L.d("GpuImagelifecycle", "MainRenderer onSurfaceChanged " + width + "x" + height);
        screenWidth = width;
        screenHeight = height;
        GLES20.glViewport(0, 0, width, height);

        // The camera image is turned upright for portrait screens (rotation 90 or 270).
        boolean portrait = ((int) activity().screenRotation) % 180 != 0;
        float cameraWidth = portrait ? hdHeight : hdWidth;
        float cameraHeight = portrait ? hdWidth : hdHeight;
        float cover = Math.max(width / cameraWidth, height / cameraHeight);
        scaleX = cameraWidth * cover / width;
        scaleY = cameraHeight * cover / height;
        cameraQuad = ShadersHelper.quad(scaleX, scaleY);

        loadSketchTexture();

        if (passFbo != null) {
            // A new size on the same context: the read-back buffers of the old size go.
            GLES20.glDeleteBuffers(loadFrameHelper.pboIndexL.length, loadFrameHelper.pboIndexL, 0);
            GLES20.glDeleteBuffers(loadFrameHelper.pboIndexXXS.length, loadFrameHelper.pboIndexXXS, 0);
            GLES20.glDeleteBuffers(pageFrameHelper.pboIndexXXS.length, pageFrameHelper.pboIndexXXS, 0);
        }
        loadFrameHelper.initPBO(Math.max(width, hdWidth), Math.max(height, hdHeight), loadFrameHelper.pboIndexL);
        loadFrameHelper.initPBO(XXS_WIDTH, XXS_HEIGHT, loadFrameHelper.pboIndexXXS);
        pageFrameHelper.initPBO(XXS_WIDTH, XXS_HEIGHT, pageFrameHelper.pboIndexXXS);
        for (int[] fbo : new int[][]{passFbo, blurFbo, maskFbo, xxsFbo, xxsPageFbo}) {
            ShadersHelper.deleteFramebuffer(fbo);
        }
        for (int i = 0; coreFbos != null && i < coreFbos.length; i++) {
            ShadersHelper.deleteFramebuffer(coreFbos[i]);
        }
        passFbo = ShadersHelper.createFramebuffer(hdWidth, hdHeight, 1);
        blurFbo = ShadersHelper.createFramebuffer(hdWidth, hdHeight, 1);
        maskFbo = ShadersHelper.createFramebuffer(hdWidth, hdHeight, 2);
        xxsFbo = ShadersHelper.createFramebuffer(XXS_WIDTH, XXS_HEIGHT, 1);
        xxsPageFbo = ShadersHelper.createFramebuffer(XXS_WIDTH, XXS_HEIGHT, 1);
        coreFbos = new int[6][];
        for (int i = 0; i < coreFbos.length; i++) {
            coreFbos[i] = ShadersHelper.createFramebuffer(hdWidth, hdHeight, 1);
        }
        synchronized (coreLock) {
            coreInited = false;
        }

        if (!ownedByRenderThread) {
            mCamera2Helper.setSurfaceSize(width, height);
            // Camera callbacks need a Looper thread, which the GL thread is not.
            activity().mMainHandler.post(() -> {
                try {
                    if (!mCamera2Helper.isOpen()) mCamera2Helper.openCamera();
                } catch (SecurityException | IllegalArgumentException e) {
                    L.e(TAG, "camera: " + e.getMessage());
                    activity().closeWithError("Camera is unavailable");
                }
            });
        }
    }

    /**
     * The sketch at path. A missing school step image is fetched from onlinePath (when given) and
     * converted to a sketch first, as the AR renderer does; runs on the GL thread.
     */
    public static Bitmap loadSketch(String path, String onlinePath) {
        if (onlinePath != null && path != null && !new File(path).exists()) {
            Bitmap bitmap = MainActivity.getBitmapFromURL(onlinePath);
            if (bitmap != null) {
                Mat image = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC4);
                Mat sketch = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC4);
                Utils.bitmapToMat(bitmap, image);
                CVJNINative.convertSketch(image.getNativeObjAddr(), sketch.getNativeObjAddr());
                Imgproc.cvtColor(sketch, sketch, Imgproc.COLOR_RGBA2BGRA);
                Imgcodecs.imwrite(path, sketch);
                release(image, sketch);
            }
        }
        return decodeSketch(path);
    }

    /**
     * Uploads the sketch into sketchTex[0]; without a sketch the screen closes with an error.
     */
    private void loadSketchTexture() {
        String online = sketchPath != null && !new File(sketchPath).exists() ? activity().getOnlineSketchPath() : null;
        sketchBitmap = loadSketch(sketchPath, online);
        if (sketchBitmap.getWidth() <= 1 && sketchBitmap.getHeight() <= 1) {
            activity().mMainHandler.post(() -> activity().closeWithError("Sketch image not found"));
        }
        sketchTex[0] = ShadersHelper.loadTexture(sketchTex[0], sketchBitmap);
    }

    /**
     * Switches the sketch, e.g. to another school step. Called from a worker thread; the texture
     * is replaced on the next frame.
     */
    public void changeTexture(String path) {
        pendingSketchPath = path;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (passFbo == null) {
            return;
        }
        // finish may release the texture from the UI thread meanwhile.
        synchronized (this) {
            if (surfaceTexture != null && frameAvailable) {
                frameAvailable = false;
                surfaceTexture.updateTexImage();
            }
        }
        String path = pendingSketchPath;
        if (path != null) {
            pendingSketchPath = null;
            sketchPath = path;
            sketchBitmap = decodeSketch(path);
            sketchTex[0] = ShadersHelper.loadTexture(sketchTex[0], sketchBitmap);
            CVJNINative.updateSketchSize(sketchBitmap.getHeight(), sketchBitmap.getWidth());
        }

        if (initDone && !hintVideoIsPlaying && cpuIsWorking == 0) {
            analyse();
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, screenWidth, screenHeight);
        drawCameraForAr();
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
     * Clears the screen and draws the camera image over it, turned to the screen's rotation.
     */
    public void drawCameraForAr() {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        String fragment;
        switch ((int) activity().screenRotation) {
            case 0:
                fragment = Shader.frag_OEStoScreenLand;
                break;
            case 180:
                fragment = Shader.frag_OEStoScreenLandInv;
                break;
            default:
                fragment = Shader.frag_OEStoScreen;
        }
        drawCamera(Shader.vert_OEStoFBO, fragment, cameraQuad, 0);
    }

    /**
     * The camera image as the camera delivers it, filling the w×h video frame.
     */
    public void drawCameraForRecord(int w, int h) {
        GLES20.glViewport(0, 0, w, h);
        drawCamera(Shader.vert_OEStoFBO, Shader.frag_OEStoFBO, ShadersHelper.FULL_QUAD, 0);
    }

    /**
     * Draws with an OEStoFBO/OEStoScreen shader pair. A non-zero texture2D is drawn through the
     * shaders' mock-frame input instead of the camera.
     */
    private void drawCamera(String vertex, String fragment, FloatBuffer quad, int texture2D) {
        int program = ShadersHelper.loadShader(vertex, fragment);
        GLES20.glUseProgram(program);
        ShadersHelper.bindTexture(program, "sTexture_cam", 0, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture);
        ShadersHelper.bindTexture(program, "sTexture", 1, GLES20.GL_TEXTURE_2D, texture2D);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uUseMockFrame"), texture2D != 0 ? 1 : 0);
        String position = vertex.equals(Shader.vert_OEStoFBOScreen) ? "vPosition_OES" : "vPosition";
        ShadersHelper.drawQuad(program, position, quad, ShadersHelper.TEX_COORDS, "vTexCoord_OES", "vTexCoord_2D");
    }

    /**
     * One analysis step: the passes, the read-backs the tracker asked for, the classifier check
     * and processCore, then the screen's callbacks.
     */
    private void analyse() {
        cpuIsWorking = 1;
        long result;
        try {
            synchronized (coreLock) {
                if (placed && !sketchPositionOnceFound) {
                    // The screen dropped the placement (e.g. on rotation): search again.
                    coreInited = false;
                    borders = null;
                }
                placed = sketchPositionOnceFound;
                if (!coreInited) {
                    CVJNINative.initCore(hdWidth, hdHeight, passFbo[1],
                            coreFbos[0][1], coreFbos[1][1], coreFbos[2][1], coreFbos[3][1],
                            maskFbo[2], coreFbos[4][1], coreFbos[5][1]);
                    CVJNINative.setScreenOrientation((int) activity().screenRotation);
                    CVJNINative.updateSketchSize(sketchBitmap.getHeight(), sketchBitmap.getWidth());
                    coreInited = true;
                }
                runPasses();

                Mat anchorXXS = readFrame(xxsFbo, 0, XXS_WIDTH, XXS_HEIGHT, true, loadFrameHelper);
                if (huaweiButtonOn && anchorXXS != null && !activity().isSheetFoundViaHuawei(anchorXXS)) {
                    release(anchorXXS);
                    activity().sketchPositionLost();
                    return;
                }
                Mat pageXXS = readFrame(xxsPageFbo, 0, XXS_WIDTH, XXS_HEIGHT, true, pageFrameHelper);
                Mat anchor = CVJNINative.isRequestedFrameForFrameRGB()
                        ? readFrame(passFbo, 0, hdWidth, hdHeight, false, loadFrameHelper) : null;
                Mat page = CVJNINative.isRequestedFrameForPageDetector()
                        ? readFrame(maskFbo, 0, hdWidth, hdHeight, false, loadFrameHelper) : null;
                Mat crosses = CVJNINative.isRequestedFrameForCrossesMask()
                        ? readFrame(maskFbo, 1, hdWidth, hdHeight, false, loadFrameHelper) : null;
                result = CVJNINative.processCore(anchor, anchorXXS, page, pageXXS, crosses);
                release(anchor, anchorXXS, page, pageXXS, crosses);
            }
            handleResult(result);
        } finally {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            cpuIsWorking = 0;
        }
    }

    /**
     * Camera → pass (copy); pass → blur → masks (Gaussian difference of red into the page mask,
     * of green into the crosses mask); pass and page mask → small frames, turned upright.
     */
    private void runPasses() {
        GLES20.glViewport(0, 0, hdWidth, hdHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, passFbo[0]);
        drawCamera(Shader.vert_OEStoFBO, Shader.frag_OEStoFBO, ShadersHelper.FULL_QUAD, 0);

        if (blurSources == null) {
            blurSources = new String[]{blurSource(Shader.vert_blur_1st_pass), blurSource(Shader.frag_blur_1st_pass),
                    blurSource(Shader.vert_blur_2nd_pass), blurSource(Shader.frag_blur_2nd_pass_and_mask)};
        }
        if (!blurSources[0].isEmpty() && !blurSources[1].isEmpty()) {
            blurPass(blurFbo[0], blurSources[0], blurSources[1], passFbo[1]);
            blurPass(maskFbo[0], blurSources[2], blurSources[3], blurFbo[1]);
        }

        GLES20.glViewport(0, 0, XXS_WIDTH, XXS_HEIGHT);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, xxsFbo[0]);
        drawCamera(Shader.vert_OEStoFBOScreen, Shader.frag_OEStoFBO, ShadersHelper.FULL_QUAD, passFbo[1]);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, xxsPageFbo[0]);
        drawCamera(Shader.vert_OEStoFBOScreen, Shader.frag_OEStoFBO, ShadersHelper.FULL_QUAD, maskFbo[1]);
    }

    private String blurSource(String template) {
        String narrow = Shader.replaceGaussianBlurShaderPart(BLUR_L_RADIUS, BLUR_L_TAPS, template, "L", "sTexture");
        return Shader.replaceGaussianBlurShaderPart(BLUR_H_RADIUS, BLUR_H_TAPS, narrow, "H", "sTexture");
    }

    private void blurPass(int fbo, String vertex, String fragment, int input) {
        int program = ShadersHelper.loadShader(vertex, fragment);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
        GLES20.glUseProgram(program);
        ShadersHelper.bindTexture(program, "sTexture", 0, GLES20.GL_TEXTURE_2D, input);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uSize_HD"), hdWidth, hdHeight);
        ShadersHelper.drawQuad(program, "vPosition", ShadersHelper.FULL_QUAD, ShadersHelper.TEX_COORDS, "vTexCoord_2D");
    }

    /**
     * Reads colour attachment `attachment` of fbo into an RGBA Mat; small frames go through the
     * helper's double-buffered slot.
     */
    /**
     * Frees the native memory of the frames read back for one analysis.
     */
    public static void release(Mat... mats) {
        for (Mat mat : mats) {
            if (mat != null) {
                mat.release();
            }
        }
    }

    private Mat readFrame(int[] fbo, int attachment, int w, int h, boolean small, LoadFrameHelper helper) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        GLES30.glReadBuffer(GLES20.GL_COLOR_ATTACHMENT0 + attachment);
        Mat mat = small ? helper.getMatXXSmall(w, h) : helper.getMatLarge(w, h);
        GLES30.glReadBuffer(GLES20.GL_COLOR_ATTACHMENT0);
        return mat;
    }

    private void handleResult(long result) {
        DrawBaseActivity activity = activity();
        if ((result & SHEET_FOUND) != 0) {
            activity.sheetFound();
            activity.loadCache();
            ArrayList<Integer> x = new ArrayList<>();
            ArrayList<Float> y = new ArrayList<>(), width = new ArrayList<>(), height = new ArrayList<>(),
                    angle = new ArrayList<>();
            hintLists(CVJNINative.getAnchorsHint(), x, y, width, height, angle);
            activity.updateHintParams(x, y, width, height, angle, CVJNINative.getFlagCount());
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

    /**
     * Splits the tracker's hints, five floats each (x in pixels, y, width, height, angle), into
     * the lists the screens' updateHintParams take.
     */
    public static void hintLists(float[] hints, ArrayList<Integer> x, ArrayList<Float> y, ArrayList<Float> width,
                                 ArrayList<Float> height, ArrayList<Float> angle) {
        for (int i = 0; hints != null && i + 4 < hints.length; i += 5) {
            x.add(Math.round(hints[i]));
            y.add(hints[i + 1]);
            width.add(hints[i + 2]);
            height.add(hints[i + 3]);
            angle.add(hints[i + 4]);
        }
    }

    /**
     * Reads the screen into a new bitmap, top row first.
     */
    private void takePhoto() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        Mat mat = loadFrameHelper.getMatLarge(screenWidth, screenHeight);
        if (mat != null) {
            Core.flip(mat, mat, 0);
            Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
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

    /**
     * (Re)starts the native analysis: the tracker is initialised on the next analysed frame.
     */
    public void openAnalyse() {
        synchronized (coreLock) {
            coreInited = false;
        }
    }

    /**
     * Stops the native analysis. A running screen starts it again on its next frame.
     */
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
     * Drops the current sheet and searches for it again.
     */
    public void forceFindPaper() {
        closeAnalyse();
    }

    /**
     * Lets the camera and the tracker go; the screen may call it more than once.
     */
    public void finish() {
        if (mCamera2Helper != null) {
            mCamera2Helper.closeCamera();
        }
        synchronized (this) {
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
        }
        closeAnalyse();
    }
}
