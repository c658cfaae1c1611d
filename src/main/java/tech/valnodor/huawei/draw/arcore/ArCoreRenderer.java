/*
 * Draws an AR sketch-placement session on the GL thread, using either Huawei AR Engine types or
 * ARCore types depending on the flag passed to the constructor. A stage counter (1 search for a
 * plane, 2 plane found, 3 sketch or wall placed, 4 sketch set on the wall) decides what each frame
 * draws. The stage is changed only under this object's lock together with needToChangeStage, and
 * updateStageUI later applies the anchor and UI side of a change. updateCamera pulls the current
 * frame and camera into fields, and onDrawFrame then reads them, so updateCamera has to run first
 * each frame. Taps arrive through a bounded queue from wallMove. Photos are requested by setting
 * shouldMakePhoto and are read back from the framebuffer inside onDrawFrame.
 */
package tech.valnodor.huawei.draw.arcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES10;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.SessionPausedException;
import com.huawei.hiar.ARAnchor;
import com.huawei.hiar.ARCamera;
import com.huawei.hiar.ARFrame;
import com.huawei.hiar.ARHitResult;
import com.huawei.hiar.ARLightEstimate;
import com.huawei.hiar.ARPlane;
import com.huawei.hiar.ARPointCloud;
import com.huawei.hiar.ARSession;
import com.huawei.hiar.ARTrackable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import tech.valnodor.huawei.MainActivity;
import tech.valnodor.huawei.application.BaseApplication;
import tech.valnodor.huawei.draw.DrawBaseActivity;
import tech.valnodor.huawei.draw.arengine.EnginePlaneRenderer;
import tech.valnodor.huawei.draw.gpu.CVJNINative;
import tech.valnodor.huawei.draw.gpu.LoadFrameHelper;
import tech.valnodor.huawei.draw.gpu.MainRenderer;
import tech.valnodor.huawei.view.L;

public class ArCoreRenderer {

    /**
     * Tag passed to the L logger for errors raised on the GL thread and during mesh loading.
     */
    private static final String TAG = "ArCoreRenderer";
    private Context context;

    // stage = 1    sketch looking for plane
    // stage = 2    plane found
    // stage = 3    model set or touched
    // stage = 4    sketch set if horizontal, ask for wall if vertical
    public int stage = 1;

    /**
     * Selects the backend everywhere in this class: when true, the ARSession, ARFrame, ARAnchor
     * and engine renderers are used, otherwise the ARCore Session, Frame and Anchor types.
     */
    public boolean AREngineSupported = false;


    /**
     * Refreshed by updateCamera in AR Engine mode and read by onDrawFrame, updateStageUI and the
     * point exchange, so they hold the frame from the latest update call.
     */
    public ARFrame engineFrame;
    public ARCamera engineCamera;

    //wall move data
    public float currentX = 0f;
    public float currentY = 0f;
    /**
     * Passed to the renderers as an angle and added to Math.PI in stage 4, so it is in radians.
     */
    public float currentRotate = 0f;
    public float currentScale = 1f;
    /**
     * Applied to the sketch through setOpacity each frame in stages 3 and 4.
     */
    public float opacity = 0.5f;
    /**
     * Zeroed together with the current offsets on every stage reset in updateStageUI and on each
     * surface change.
     */
    public float savedX = 0f;
    public float savedY = 0f;


    // sketch wall place
    private ARAnchor mSketchEngineAnchor;
    /**
     * Wall anchor in AR Engine mode: created from the screen-centre hit when stage 3 is applied
     * and detached again when stage 1 or 2 is applied.
     */
    private ARAnchor mWallEngineAnchor;

    /**
     * ARCore anchor created from a tap in floor mode at stage 2; stage 3 draws the sketch at its
     * pose.
     */
    private Anchor mSketchAnchor;
    /**
     * ARCore counterpart of mWallEngineAnchor, with the same create and detach rules.
     */
    Anchor wallAnchor;

    // Rendering.

    private final BackgroundRenderer mBackgroundRenderer = new BackgroundRenderer();

    /**
     * Drawn first in every onDrawFrame, and its texture id is handed to the engine session in each
     * updateCamera call.
     */
    public final tech.valnodor.huawei.draw.arengine.BackgroundRenderer mArEngineBackgroundRenderer =
            new tech.valnodor.huawei.draw.arengine.BackgroundRenderer();
    /**
     * Sketch mesh, built in initSketchTexture with the texture name supplied through
     * onSurfaceChanged and sized from the sketch bitmap's proportions.
     */
    private final ObjectRenderer mSketch = new ObjectRenderer();
    /**
     * Line marker drawn at each qualifying centre-screen hit while stage 2 is active in wall mode.
     */
    private final ObjectRenderer mWallLine = new ObjectRenderer();
    private final ObjectRenderer mWall = new ObjectRenderer();
    /**
     * Set by the constructor but replaced by the activity's sketch path on every surface change.
     */
    String sketchPath;

    /**
     * Marker model drawn at each ARCore anchor in anchorsFromCore by drawPointsFromCore in debug
     * builds.
     */
    private final ObjectRenderer mAndy = new ObjectRenderer();
    /**
     * Plane grid for ARCore mode; the engine renderer below draws planes in AR Engine mode.
     */
    private final PlaneRenderer mPlaneRenderer = new PlaneRenderer();

    private final EnginePlaneRenderer mEnginePlaneRenderer = new EnginePlaneRenderer();


    /**
     * Updated and drawn only on the AR Engine path of onDrawFrame.
     */
    private final PointCloudRenderer mPointCloud = new PointCloudRenderer();

    private final float[] mAnchorMatrix = new float[16];

    // Tap handling and UI.
    final ArrayBlockingQueue<MotionEvent> mQueuedSingleTaps = new ArrayBlockingQueue<>(16);


    /**
     * Copied from the current transform when stage 4 is applied in wall mode, so the wall stays
     * fixed while the current values are reset and reused to move the sketch on it.
     */
    protected float wallScale;
    protected float wallRotate;
    protected float wallShiftX;
    protected float wallShiftY;

    /**
     * Set, together with any stage change, while holding this object's lock; updateStageUI clears
     * it and performs the matching work once.
     */
    public boolean needToChangeStage = false;

    /**
     * Holds Anchor or ARAnchor instances depending on the backend, hence Object; it gains at most
     * one anchor per point pair loaded from pointsFromCore.
     */
    ArrayList<Object> anchorsFromCore = new ArrayList<>();

    /**
     * Reused between captures and reallocated only when the surface size differs from the
     * bitmap's.
     */
    public Bitmap resultPhoto;
    /**
     * Flat list of normalized x,y pairs; setting pointsFromCoreUpdated makes the next camera
     * update turn them into anchors.
     */
    public ArrayList<Float> pointsFromCore;

    /**
     * ARCore frame and camera from the latest updateCamera; they keep the previous values when the
     * session is paused.
     */
    Frame frame;
    Camera camera;

    /**
     * Surface size in pixels from onSurfaceChanged; used for centre hit tests, point mapping and
     * photo size.
     */
    public int w, h;
    public boolean pointsFromCoreUpdated;
    /**
     * Request flag cleared by photo(); getPhoto returns null while it is set.
     */
    public boolean shouldMakePhoto;
    /**
     * Chooses when the capture happens: false captures right after the camera background, true
     * captures after all stage content for the frame.
     */
    public boolean isWhole = false;
    /**
     * Class constructor.
     *
     * @param context Context object
     */
    public ArCoreRenderer(Context context, String sketchPath, boolean isEngine) {
        // Only stores values; GL objects are built later on the GL thread in onSurfaceCreated and
        // onSurfaceChanged.
        this.context = context;
        this.sketchPath = sketchPath;

        this.AREngineSupported = isEngine;
    }

    /**
     * The bitmap is decoded only to pass its proportions to the sketch mesh, then all four meshes
     * are created in order. An IOException from any of them is logged, and the meshes after it
     * stay uncreated.
     */
    private void initSketchTexture(String path, int cameraTextureName) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Premultiplied ARGB_8888 decoding together with setHasAlpha keeps the sketch's
            // transparent areas when its proportions are read.
            options.inPremultiplied = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap sketchBMP = BitmapFactory.decodeFile(path, options);
            sketchBMP.setHasAlpha(true);
            mSketch.setProportion(sketchBMP);
            // Only the proportions are needed from the bitmap here, so its pixels are released at
            // once.
            sketchBMP.recycle();

            mSketch.createOnGlThread(context, "andy_shadow.obj", cameraTextureName);
            mSketch.setMaterialProperties(0.0f, 3.5f, 1.0f, 6.0f);
            mSketch.setBlendMode(ObjectRenderer.BlendMode.Grid);

            mWall.createOnGlThread(context, "wall.obj", "wall_blue.png", "wall_gray.png", "wall_gray.png");
            mWall.setMaterialProperties(0.0f, 3.5f, 1.0f, 6.0f);
            mWall.setBlendMode(ObjectRenderer.BlendMode.Grid);

            mAndy.createOnGlThread(context, "andy.obj", "andy_green.png");
            mAndy.setMaterialProperties(0.0f, 3.5f, 1.0f, 6.0f);
            mAndy.setBlendMode(ObjectRenderer.BlendMode.Grid);

            mWallLine.createOnGlThread(context, "wallline.obj", "wall_line.png");
            mWallLine.setMaterialProperties(0.0f, 3.5f, 1.0f, 6.0f);
            mWallLine.setBlendMode(ObjectRenderer.BlendMode.Grid);
        } catch (IOException e) {
            L.e(TAG, "Failed to read obj file");
            e.printStackTrace();
        }
    }
    private LoadFrameHelper loadFrameHelper;


    /**
     * GL surface created callback. Will be called on the GL thread.
     */
    public int onSurfaceCreated(int textureName) {

        stage = 1;

        L.w("opengl", "Version: " + GLES10.glGetString(GLES10.GL_VERSION));
        loadFrameHelper = new LoadFrameHelper();

        // Set the background frame color.
        GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f);

        try {
            mPlaneRenderer.createOnGlThread(context, "trigrid_blue.png");
            mEnginePlaneRenderer.createOnGlThread(context, "trigrid.png");
        } catch (IOException e) {
            L.e(TAG, "Failed to read plane texture");
        }
        //texture is set for mSketch later
        return 0;
    }

    /**
     * Runs only while shouldMakePhoto is set. It reads the bound framebuffer at w×h into a Mat,
     * flips it vertically because GL rows start at the bottom, and copies it into resultPhoto. Up
     * to five reads are made: the first read plus four retries while the result is almost
     * transparent, and the fifth is used whatever it holds.
     */
    private void photo() {
        if (shouldMakePhoto) {


            // The PBO is prepared for the current surface size on each capture, so a size change
            // since the last photo is picked up here.
            loadFrameHelper.initPBO(w, h, loadFrameHelper.pboIndexL);
            // Allocated at the first capture's w×h and again whenever that size changes.
            if (resultPhoto == null || resultPhoto.getWidth() != w || resultPhoto.getHeight() != h) resultPhoto = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);


            // retry reading the frame while it comes back almost transparent
            Mat mat = loadFrameHelper.getMatLarge(w, h);
            // When the read returns null, no pixels are copied but the request is still cleared
            // below, so getPhoto then returns the previous or a blank bitmap.
            if (mat != null) {
                if (loadFrameHelper.matIsAlmostTransparent(mat)) {
                    mat = loadFrameHelper.getMatLarge(w, h);
                    if (loadFrameHelper.matIsAlmostTransparent(mat)) {
                        mat = loadFrameHelper.getMatLarge(w, h);
                        if (loadFrameHelper.matIsAlmostTransparent(mat)) {
                            mat = loadFrameHelper.getMatLarge(w, h);
                            if (loadFrameHelper.matIsAlmostTransparent(mat)) {
                                mat = loadFrameHelper.getMatLarge(w, h);
                                Core.flip(mat, mat, 0);
                                Utils.matToBitmap(mat, resultPhoto);
                            } else {
                                Core.flip(mat, mat, 0);
                                Utils.matToBitmap(mat, resultPhoto);
                            }
                        } else {
                            Core.flip(mat, mat, 0);
                            Utils.matToBitmap(mat, resultPhoto);
                        }
                    } else {
                        Core.flip(mat, mat, 0);
                        Utils.matToBitmap(mat, resultPhoto);
                    }
                } else {
                    Core.flip(mat, mat, 0);
                    Utils.matToBitmap(mat, resultPhoto);
                }

            }


            // Clearing the flag is what lets getPhoto return the bitmap.
            shouldMakePhoto = false;
        }
    }

    /**
     * Shares the lock with updateStageUI. Only the counter and flag change here; anchors and UI
     * follow on the next updateStageUI. There is no range check, and a value outside 1..4 matches
     * no case there and no draw branch.
     */
    public void previousStage() {
        synchronized (this) {
            stage--;
            needToChangeStage = true;
        }
    }

    /**
     * Same rule as previousStage, in the other direction.
     */
    public void nextStage() {
        synchronized (this) {
            stage++;
            needToChangeStage = true;
        }
    }

    /**
     * Works in one of two modes per call. When new points are flagged, it replaces the anchors
     * with one per hit-tested point. Otherwise, once exactly four anchors exist, it projects them
     * back to normalized screen positions and sends those together with their world positions to
     * the native code. The matrices passed in come from the same updateCamera call.
     */
    public void arCorePointsLoadAndSend(float[] viewmtx, float[] prjmtx, MainRenderer renderer) {
        if (pointsFromCoreUpdated) { //updating points from core
            Log.d("pontst", "update");

            if (pointsFromCore != null && pointsFromCore.size() > 0) {
                // Reads the first eight values, so a non-empty list is expected to hold at least
                // four pairs.
                Log.d("pontst", "from core22:" + String.valueOf(pointsFromCore.get(0)) + " " + String.valueOf(pointsFromCore.get(1)) + String.valueOf(pointsFromCore.get(2)) + " " + String.valueOf(pointsFromCore.get(3)) + String.valueOf(pointsFromCore.get(4)) + " " + String.valueOf(pointsFromCore.get(5)) + String.valueOf(pointsFromCore.get(6)) + " " + String.valueOf(pointsFromCore.get(7)));
                // Cleared only for a non-empty list; an empty or null list leaves the flag set, so
                // later calls keep taking this branch and never send.
                pointsFromCoreUpdated = false;

                if (anchorsFromCore != null && anchorsFromCore.size() > 0) {
                    for (Object anchor : anchorsFromCore) {
                        // Old anchors are detached so the session stops tracking them before the
                        // new set is built.
                        if (anchor instanceof Anchor) ((Anchor) anchor).detach();
                        if (anchor instanceof ARAnchor) ((ARAnchor) anchor).detach();
                    }
                    anchorsFromCore.clear();
                }

                // Steps by pairs; with an odd count, the trailing value is skipped by the size - 1
                // bound.
                for (int i = 0; i < pointsFromCore.size() - 1; i += 2) {
                    Float sketchX = 0f;
                    Float sketchY = 0f;

                    // Maps a normalized pair to pixels per screen rotation. At 90 the axes swap
                    // and y is mirrored; at 180 nothing is mirrored; otherwise both axes are
                    // mirrored. Example for 0: x=0.25, scaleX=1, w=1080 gives (0.5-1)*1+1=0.5,
                    // /2=0.25, *1080=270, then 1080-270=810.
                    if ((int) ((DrawBaseActivity) context).screenRotation == 90) {
                        sketchX = (((pointsFromCore.get(i + 1) * 2f - 1f) * renderer.scaleY) + 1) / 2 * w;
                        sketchY = (((pointsFromCore.get(i) * 2f - 1f) * renderer.scaleX) + 1) / 2 * h;
                        sketchY = h - sketchY;
                        L.d("sketchData after", sketchX + " " + sketchY);
                    } else if ((int) ((DrawBaseActivity) context).screenRotation == 180) {
                        sketchX = (((pointsFromCore.get(i) * 2f - 1f) * renderer.scaleX) + 1) / 2 * w;
                        sketchY = (((pointsFromCore.get(i + 1) * 2f - 1f) * renderer.scaleY) + 1) / 2 * h;
                    } else {
                        sketchX = (((pointsFromCore.get(i) * 2f - 1f) * renderer.scaleX) + 1) / 2 * w;
                        sketchY = (((pointsFromCore.get(i + 1) * 2f - 1f) * renderer.scaleY) + 1) / 2 * h;

                        sketchX = w - sketchX;
                        sketchY = h - sketchY;
                    }

                    if (AREngineSupported) {
                        // Only the first non-null hit is anchored. A point with no hit adds
                        // nothing, so fewer than four anchors can result, and the send branch then
                        // stays idle.
                        for (ARHitResult result : engineFrame.hitTest(sketchX, sketchY)) {

                            if (result != null) {
                                anchorsFromCore.add(result.createAnchor());
                                break;
                            }

                        }
                    } else {
                        for (HitResult result : frame.hitTest(sketchX, sketchY)) {
                            if (result != null) {
                                anchorsFromCore.add(result.createAnchor());
                                break;
                            }

                        }
                    }
                }
            }
        } else { //sending points to core
            Log.d("pontst", "send");

            // Exactly four anchors are required, matching four point pairs.
            if (anchorsFromCore.size() == 4) {
                ArrayList<Float> sketchData22 = new ArrayList<>();
                ArrayList<Float> arCoordinatesData = new ArrayList<>();
                for (Object object : anchorsFromCore) {
                    // Normalized position of the anchor's origin on screen, in the space the
                    // loading branch reads.
                    double[] calculatedPoints = world2Screen(renderer.scaleX, renderer.scaleY, object, viewmtx, prjmtx);

                    sketchData22.add((float) calculatedPoints[0]);
                    sketchData22.add((float) calculatedPoints[1]);
                    if (object instanceof Anchor) {

                        // Sends the anchor's world translation only; its rotation is not included.
                        arCoordinatesData.add(((Anchor) object).getPose().tx());
                        arCoordinatesData.add(((Anchor) object).getPose().ty());
                        arCoordinatesData.add(((Anchor) object).getPose().tz());


                    } else if (object instanceof ARAnchor) {

                        arCoordinatesData.add(((ARAnchor) object).getPose().tx());
                        arCoordinatesData.add(((ARAnchor) object).getPose().ty());
                        arCoordinatesData.add(((ARAnchor) object).getPose().tz());


                    }

                }
                Log.d("pontst", "core22 sending points:" + sketchData22.toString());
                // The native call is made inside the log statement, so it runs whenever this
                // branch is reached.
                Log.d("pontst", "sending points:" + CVJNINative.putARCorePoints(sketchData22, arCoordinatesData).toString());
            }
        }
    }

    /**
     * Debug-only view of the loaded anchors. It uses the ARCore camera and frame and draws only
     * ARCore Anchor instances, and only when more than one anchor exists. A paused camera skips
     * drawing.
     */
    public void drawPointsFromCore() {
        if (!BaseApplication.DEBUG) return;

        float[] m = new float[16];
        float[] viewmtx = new float[16];

        if (camera.getTrackingState() == TrackingState.PAUSED) {
            return;
        }

        // Get projection matrix.
        camera.getProjectionMatrix(m, 0, 0.1f, 100.0f);
        // Get camera matrix and draw.
        camera.getViewMatrix(viewmtx, 0);

        final float lightIntensity = frame.getLightEstimate().getPixelIntensity();
        // The point cloud is acquired and released at once, so it is not kept across frames.
        frame.acquirePointCloud().release();


        Log.d("pontst", "anchors count:" + anchorsFromCore.size());

        if (anchorsFromCore != null && anchorsFromCore.size() > 1) {
            for (Object object : anchorsFromCore) {
                if (object instanceof Anchor) {
                    mAndy.draw(viewmtx, m, lightIntensity, 0.2f, (Anchor) object);
                }
            }
        }
    }


    /**
     * Returns null while a capture is pending; otherwise the shared bitmap, which is null before
     * the first capture and overwritten by later ones.
     */
    public Bitmap getPhoto() {
        if (shouldMakePhoto) return null;
        return resultPhoto;
    }


    /**
     * Draws one frame from the fields set by updateCamera: background, optional early capture,
     * matrices and lighting, planes, pending stage work, stage content, then an optional late
     * capture. Every Throwable is logged instead of propagating.
     */
    public void onDrawFrame() {
        ARSession mEngineSession = ((DrawBaseActivity) context).mEngineSession;
        Session mSession = ((DrawBaseActivity) context).mSession;

        mArEngineBackgroundRenderer.draw(engineFrame);

        try {

            // Polled before any early return, so a tap taken while tracking is paused is dropped.
            MotionEvent tap = mQueuedSingleTaps.poll();

            // Binding framebuffer 0 makes the readback take the on-screen buffer, which at this
            // point holds only the camera background.
            if (!this.isWhole && shouldMakePhoto) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                photo();
            }



            float[] m = new float[16];
            float[] viewmtx = new float[16];
            float lightIntensity = 1.0f;
            // A paused camera ends the frame here, so no planes, stage content or late capture are
            // drawn.
            if (AREngineSupported) {
                if (engineCamera.getTrackingState() == ARTrackable.TrackingState.PAUSED) {
                    return;
                }

                // Get projection matrix.
                engineCamera.getProjectionMatrix(m, 0, 0.1f, 100.0f);

                // Get camera matrix and draw.
                engineCamera.getViewMatrix(viewmtx, 0);

                ARLightEstimate lightEstimate = engineFrame.getLightEstimate();
                // Defaults to 1 when the estimate is not valid, so content stays lit.
                lightIntensity = 1;
                if (lightEstimate.getState() != ARLightEstimate.State.NOT_VALID) {
                    lightIntensity = lightEstimate.getPixelIntensity();
                }

                ARPointCloud pointCloud = engineFrame.acquirePointCloud();
                mPointCloud.update(pointCloud);
                mPointCloud.draw(viewmtx, m);
                pointCloud.release();
            } else {
                if (camera.getTrackingState() == TrackingState.PAUSED) {
                    return;
                }

                camera.getProjectionMatrix(m, 0, 0.1f, 100.0f);
                // Get camera matrix and draw.
                camera.getViewMatrix(viewmtx, 0);

                lightIntensity = frame.getLightEstimate().getPixelIntensity();
                frame.acquirePointCloud().release();


            }

            if (AREngineSupported) {
                Collection<ARPlane> planes = mEngineSession.getAllTrackables(ARPlane.class);
                // Visualize planes.
                if (((DrawBaseActivity) context).drawMode == DrawBaseActivity.MODE_WALL) {
                    if (stage < 3) {
                        Collection<ARPlane> wallPlanes = new ArrayList<>();
                        for (ARPlane plane : planes) {
                            if (plane.getType() == ARPlane.PlaneType.HORIZONTAL_UPWARD_FACING) {
                                wallPlanes.add(plane);

                            }
                        }
                        mEnginePlaneRenderer.drawPlanes(wallPlanes, engineCamera.getDisplayOrientedPose(), m);
                    }
                } else {
                    if (stage < 3) mEnginePlaneRenderer.drawPlanes(planes, engineCamera.getDisplayOrientedPose(), m);
                }

                // Any plane returned by the session moves stage 1 to 2 once, flags the change and
                // reports the event; once the stage is 2 or more, the loop runs through the planes
                // without effect.
                for (ARPlane plane : planes) {
                    synchronized (this) {
                        if (stage < 2) {
                            stage = 2;
                            needToChangeStage = true;
                            ((DrawBaseActivity) context).sendDrawingEvent("ar_project_floor_found");
                            break;
                        }
                    }
                }
            } else {
                Collection<Plane> planes = mSession.getAllTrackables(Plane.class);
                // Visualize planes.
                if (((DrawBaseActivity) context).drawMode == DrawBaseActivity.MODE_WALL) {
                    if (stage < 3) {
                        Collection<Plane> wallPlanes = new ArrayList<>();
                        for (Plane plane : planes) {
                            if (plane.getType() == Plane.Type.HORIZONTAL_UPWARD_FACING) {
                                wallPlanes.add(plane);

                            }
                        }
                        mPlaneRenderer.drawPlanes(wallPlanes, camera.getDisplayOrientedPose(), m);
                    }
                } else {
                    if (stage < 3) mPlaneRenderer.drawPlanes(planes, camera.getDisplayOrientedPose(), m);
                }


                for (Plane plane : planes) {
                    synchronized (this) {
                        if (stage < 2) {
                            stage = 2;
                            needToChangeStage = true;
                            ((DrawBaseActivity) context).sendDrawingEvent("ar_project_floor_found");
                            break;
                        }
                    }
                }
            }


            // Applied before the stage branches so this frame draws with the anchors created or
            // cleared by the pending change.
            updateStageUI();

            // Wall mode previews the base line at each centre-screen hit on an upward horizontal
            // plane inside its polygon. The loop does not break, so each qualifying hit draws a
            // line.
            if (stage == 2) {
                if (((DrawBaseActivity) context).drawMode == DrawBaseActivity.MODE_WALL) {
                    if(AREngineSupported){
                        for (ARHitResult hit : engineFrame.hitTest(this.w / 2, this.h / 2)) {
                            // Check if any plane was hit, and if it was hit inside the plane polygon.
                            ARTrackable trackable = hit.getTrackable();
                            if ((trackable instanceof ARPlane)
                                    && (((ARPlane) trackable).isPoseInPolygon(hit.getHitPose()))
                            ) {
                                if (((ARPlane) trackable).getType() == ARPlane.PlaneType.HORIZONTAL_UPWARD_FACING) {
                                    mWallLine.draw(viewmtx, m, lightIntensity, 1, 0.0, 0.0, currentRotate,  hit.getHitPose());
                                }
                            }

                        }
                    }
                    else {
                        for (HitResult hit : frame.hitTest(this.w / 2, this.h / 2)) {
                            // Check if any plane was hit, and if it was hit inside the plane polygon.
                            Trackable trackable = hit.getTrackable();
                            if ((trackable instanceof Plane)
                                    && (((Plane) trackable).isPoseInPolygon(hit.getHitPose()))
                            ) {
                                if (((Plane) trackable).getType() == Plane.Type.HORIZONTAL_UPWARD_FACING) {
                                    mWallLine.draw(viewmtx, m, lightIntensity, 1, 0.0, 0.0, currentRotate, hit.getHitPose());
                                }
                            }

                        }
                    }

                } else {
                    // Floor mode anchors the sketch at the first tapped hit inside a plane polygon
                    // and advances to stage 3, which updateStageUI applies on the next frame.
                    if (tap != null) {
                        if(AREngineSupported){
                            for (ARHitResult hit : engineFrame.hitTest(tap)) {
                                // Check if any plane was hit, and if it was hit inside the plane polygon.
                                ARTrackable trackable = hit.getTrackable();
                                // Creates an anchor if a plane was hit.
                                if ((trackable instanceof ARPlane)
                                        && (((ARPlane) trackable).isPoseInPolygon(hit.getHitPose()))
                                ) {

                                    mSketchEngineAnchor = mEngineSession.createAnchor(hit.getHitPose());
                                    synchronized (this) {
                                        stage += 1;
                                        needToChangeStage = true;
                                    }
                                    break;
                                }

                            }
                        }
                        else {
                            for (HitResult hit : frame.hitTest(tap)) {
                                // Check if any plane was hit, and if it was hit inside the plane polygon.
                                Trackable trackable = hit.getTrackable();
                                // Creates an anchor if a plane was hit.
                                if ((trackable instanceof Plane)
                                        && (((Plane) trackable).isPoseInPolygon(hit.getHitPose()))
                                ) {

                                    mSketchAnchor = mSession.createAnchor(hit.getHitPose());
                                    synchronized (this) {
                                        stage += 1;
                                        needToChangeStage = true;
                                    }
                                    break;
                                }

                            }
                        }

                    }
                }


            } else if (stage == 3) { // set the wall or look for the wall
                // Shift values are doubled and applied on the x and z axes, so currentX 0.1 moves
                // 0.2 along x; the wall is drawn from the anchor's pose with currentRotate.
                if (((DrawBaseActivity) context).drawMode == DrawBaseActivity.MODE_WALL) {
                    mWall.setShift(currentX * 2f, 0f, currentY * 2f);

                    if(AREngineSupported){
                        mWall.draw(viewmtx, m, lightIntensity, 1, 0.0, 0.0, currentRotate, mWallEngineAnchor.getPose());
                    }else {
                        mWall.draw(viewmtx, m, lightIntensity, 1, 0.0, 0.0, currentRotate, wallAnchor.getPose());
                    }



                } else {
                    // The sketch uses the floor anchor chosen by the tap, the current scale,
                    // rotation and opacity.
                    mSketch.setShift(currentX * 2f, 0f, currentY * 2f);
                    mSketch.setOpacity(opacity);
                    if(AREngineSupported){
                        mSketch.draw(viewmtx,
                                m,
                                lightIntensity,
                                currentScale,
                                Math.PI / 2.0,
                                currentRotate,
                                0.0,
                                mSketchEngineAnchor
                                        .getPose());
                    }else {
                        mSketch.draw(viewmtx,
                                m,
                                lightIntensity,
                                currentScale,
                                Math.PI / 2.0,
                                currentRotate,
                                0.0,
                                mSketchAnchor
                                        .getPose());
                    }


                }
            } else if (stage == 4) {
                if (((DrawBaseActivity) context).drawMode == DrawBaseActivity.MODE_WALL) {

                    // The wall stays at the transform saved when stage 4 began, while the current
                    // values now move the sketch relative to it.
                    mWall.setShift(wallShiftX * 2f, 0, wallShiftY * 2f);

                    if(AREngineSupported){
                        mWall.draw(viewmtx, m, lightIntensity, 1, wallRotate, 0.0, mWallEngineAnchor);
                    }else {
                        mWall.draw(viewmtx, m, lightIntensity, 1, wallRotate, 0.0, wallAnchor);
                    }


                    L.d("shifttt", "currentY: " + currentY);
                    // The sketch is offset by the saved wall shift plus the current offset; its
                    // height is (-currentY+0.5)*2, so currentY 0 gives 1.0 and currentY 0.25 gives
                    // 0.5.
                    mSketch.setShift(wallShiftX * 2f + currentX * 2f, (-currentY + 0.5f) * 2f, wallShiftY * 2f);
                    mSketch.setOpacity(opacity);

                    if(AREngineSupported){
                        mSketch.draw(viewmtx,
                                m,
                                lightIntensity,
                                currentScale * 3f,
                                wallRotate,
                                currentRotate + Math.PI,
                                mWallEngineAnchor);
                    }else {
                        mSketch.draw(viewmtx,
                                m,
                                lightIntensity,
                                currentScale * 3f,
                                wallRotate,
                                currentRotate + Math.PI,
                                wallAnchor);
                    }


                }

            }


            // The late capture includes every overlay drawn above.
            if (this.isWhole && shouldMakePhoto) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                photo();
            }




        } catch (Throwable t) {
            // Avoid crashing the application due to unhandled exceptions.
            L.e(TAG, "Exception on the OpenGL thread", t);
        }
    }

    /**
     * GL surface changed callback. Will be called on the GL thread.
     *
     * @param width  display width
     * @param height display height
     */
    public void onSurfaceChanged(int width, int height, int cameraTextureName, int sessionTextureName) {
        // Stores the surface size and resets the saved offsets. It ensures a sketch file exists,
        // building the meshes from it, and hands the session its camera texture name.
        L.d("GpuImagelifecycle", "MainView onSurfaceChanged");
        w = width;
        h = height;
        savedX = 0f;
        savedY = 0f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((DrawBaseActivity) context).mDisplayRotationHelper.onSurfaceChanged(width, height);
        }

        GLES20.glViewport(0, 0, width, height);

        // Replaces the path given to the constructor with the activity's current one.
        sketchPath = ((DrawBaseActivity) context).getSketchPath();

            File file = new File(sketchPath);
            // When the file is missing, the online sketch is downloaded, converted by native code,
            // channel-swapped from BGRA to RGBA order and written to the path; the exists check
            // below reads the disk again, so a successful write is seen.
            if (!file.exists()) {
                Bitmap bitmap = MainActivity.getBitmapFromURL(((DrawBaseActivity) context).getOnlineSketchPath());
                if (bitmap != null) {
                    Mat sketch = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC4);
                    Mat newSketch = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC4);
                    Utils.bitmapToMat(bitmap, sketch);
                    CVJNINative.convertSketch(sketch.getNativeObjAddr(), newSketch.getNativeObjAddr());
                    Imgproc.cvtColor(newSketch, newSketch, Imgproc.COLOR_BGRA2RGBA);
                    Imgcodecs.imwrite(sketchPath, newSketch);
                }

            }
            // If neither the file nor the download is available, initSketchTexture is skipped, and
            // no sketch, wall, marker or line meshes are created.
            if(file.exists()) initSketchTexture(sketchPath, cameraTextureName);


        // Only the active backend's session receives the texture name, and only when that session
        // exists.
        if(AREngineSupported){
            if (((DrawBaseActivity) context).mEngineSession != null)
                ((DrawBaseActivity) context).mEngineSession.setCameraTextureName(sessionTextureName);
        }
        else {
            if (((DrawBaseActivity) context).mSession != null)
                    ((DrawBaseActivity) context).mSession.setCameraTextureName(sessionTextureName);
        }
        L.d("GpuImagelifecycle", " setCameraTextureName");





    }

    /**
     * Fetches the latest frame and camera for the active backend and runs the point exchange with
     * fresh matrices. In AR Engine mode, the session texture is set to the background renderer's
     * texture on every call. In ARCore mode, a missing or paused session leaves the previous frame
     * in place, and camera or pause exceptions are only printed.
     */
    public void updateCamera(MainRenderer renderer) {
        if (AREngineSupported) {
            ARSession mEngineSession = ((DrawBaseActivity) context).mEngineSession;
            // Notify the session that the view size changed so that the perspective matrix and
            // the video background can be properly adjusted.
            ((DrawBaseActivity) context).mDisplayRotationHelper.updateSessionIfNeeded(mEngineSession);

            // Set before update so the frame fetched next is written into the texture that the
            // background renderer draws.
            mEngineSession.setCameraTextureName(mArEngineBackgroundRenderer.getTextureId());

            // Obtain the current frame from ARSession.
            engineFrame = mEngineSession.update();
            engineCamera = engineFrame.getCamera();

            float[] m = new float[16];
            float[] viewmtx = new float[16];
            // Get projection matrix.
            engineCamera.getProjectionMatrix(m, 0, 0.1f, 100.0f);

            // Get camera matrix and draw.
            engineCamera.getViewMatrix(viewmtx, 0);
            arCorePointsLoadAndSend(viewmtx,  m, renderer);

        } else {
            Session session = ((DrawBaseActivity) context).mSession;
            if (session == null) {
                return;
            }

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Notify ARCore session that the view size changed so that the perspective matrix and
                // the video background can be properly adjusted.
                ((DrawBaseActivity) context).mDisplayRotationHelper.updateSessionIfNeeded(session);
            }

            try {
                if (!((DrawBaseActivity) context).sessionPaused) {
                    frame = session.update();
                    camera = frame.getCamera();

                    float[] m = new float[16];
                    float[] viewmtx = new float[16];
                    // Get projection matrix.
                    camera.getProjectionMatrix(m, 0, 0.1f, 100.0f);

                    // Get camera matrix and draw.
                    camera.getViewMatrix(viewmtx, 0);
                    arCorePointsLoadAndSend(viewmtx,  m, renderer);
                }

            } catch (CameraNotAvailableException | SessionPausedException e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Runs under the same lock as the stage setters and acts once per flagged change. Case 4 saves
     * the wall transform and resets the current one; case 3 anchors the wall or falls back to
     * stage 2; cases 2 and 1 remove the wall anchor and reset transforms. Each case then moves the
     * activity's UI.
     */
    public void updateStageUI() {
        synchronized (this) {
            if (needToChangeStage) {
                needToChangeStage = false;
                switch (stage) {
                    case 4:
                        if (((DrawBaseActivity) context).drawMode == DrawBaseActivity.MODE_WALL) {
                            ((DrawBaseActivity) context).sendEvent("ar_project_sketch_added_on_wall");
                            ((DrawBaseActivity) context).setSheetSearchingEnd();
                            // Snapshot used by stage 4 drawing so the wall keeps its place while
                            // the current values are reused for the sketch.
                            wallScale = currentScale;
                            wallRotate = currentRotate;
                            wallShiftX = currentX;
                            wallShiftY = currentY;

                            currentScale = 1f;
                            currentRotate = 0f;
                            currentX = 0f;
                            currentY = 0f;
                            savedX = 0f;
                            savedY = 0f;

                            // Texture index 1 marks the wall as set; cases 2 and 3 use index 0.
                            mWall.setCurrentTexture(1);


                        }
                        ((DrawBaseActivity) context).toStageFive();
                        break;
                    case 3:
                        if (((DrawBaseActivity) context).drawMode == DrawBaseActivity.MODE_WALL) {
                            ((DrawBaseActivity) context).sendEvent("ar_project_wall_set");
                            if(AREngineSupported){
                                for (ARHitResult hit : engineFrame.hitTest(this.w / 2, this.h / 2)) {
                                    // Check if any plane was hit, and if it was hit inside the plane polygon.
                                    ARTrackable trackable = hit.getTrackable();
                                    // Anchors the wall only once, at the centre hit. Only an
                                    // upward-facing horizontal plane anchors it. A hit on any
                                    // other plane type returns stage to 2.
                                    if ((mWallEngineAnchor == null) && (trackable instanceof ARPlane)
                                            && ((ARPlane) trackable).isPoseInPolygon(hit.getHitPose())) {
                                        // A hit on another plane type sets stage 2 and flags it
                                        // again, so the next call runs case 2 and detaches any
                                        // anchor that a later hit made in this loop.
                                        if (((ARPlane) trackable).getType() == ARPlane.PlaneType.HORIZONTAL_UPWARD_FACING) {
                                            mWallEngineAnchor = hit.createAnchor();
                                        } else {
                                            stage = 2;
                                            needToChangeStage = true;
                                        }
                                    }
                                }
                            }
                            else {
                                for (HitResult hit : frame.hitTest(this.w / 2, this.h / 2)) {
                                    // Check if any plane was hit, and if it was hit inside the plane polygon.
                                    Trackable trackable = hit.getTrackable();
                                    if ((wallAnchor == null) && (trackable instanceof Plane)
                                            && ((Plane) trackable).isPoseInPolygon(hit.getHitPose())) {
                                        if (((Plane) trackable).getType() == Plane.Type.HORIZONTAL_UPWARD_FACING) {
                                            wallAnchor = hit.createAnchor();
                                        } else {
                                            stage = 2;
                                            needToChangeStage = true;
                                        }
                                    }
                                }
                            }
                            // No anchor after the centre hit test means no wall could be placed,
                            // so the stage returns to 2 to keep searching.
                            if (AREngineSupported ? mWallEngineAnchor == null : wallAnchor == null) {
                                stage = 2;
                                needToChangeStage = true;
                            }


                            mWall.setCurrentTexture(0);

                            currentScale = 1f;
                            currentRotate = 0f;
                            currentX = 0f;
                            currentY = 0f;
                            savedX = 0f;
                            savedY = 0f;

                        } else {


                            ((DrawBaseActivity) context).setSheetSearchingEnd();
                            ((DrawBaseActivity) context).sendEvent("ar_project_sketch_added_on_floor");
                        }
                        // The UI moves on only when the stage is still 3 after the checks above.
                        if (stage == 3) ((DrawBaseActivity) context).toStageFour();
                        break;
                    case 2:
                        if (((DrawBaseActivity) context).drawMode == DrawBaseActivity.MODE_WALL) {


                            // Detaching drops the wall so the next stage 3 can anchor a new one at
                            // the centre hit.
                            if(AREngineSupported){
                                if (mWallEngineAnchor != null) {
                                    mWallEngineAnchor.detach();
                                    mWallEngineAnchor = null;
                                }
                            }
                            else {
                                if (wallAnchor != null) {
                                    wallAnchor.detach();
                                    wallAnchor = null;
                                }
                            }



                            //wall mesh init with no texture
                            mWall.setCurrentTexture(0);
                            currentScale = 1f;
                            currentRotate = 0f;
                            currentX = 0f;
                            currentY = 0f;
                            savedX = 0f;
                            savedY = 0f;


                        }
                        ((DrawBaseActivity) context).toStageTwo();

                        break;

                    // Same reset as case 2, then the UI returns to the plane search.
                    case 1:
                        if (((DrawBaseActivity) context).drawMode == DrawBaseActivity.MODE_WALL) {
                            if(AREngineSupported){
                                if (mWallEngineAnchor != null) {
                                    mWallEngineAnchor.detach();
                                    mWallEngineAnchor = null;
                                }
                            }
                            else {
                                if (wallAnchor != null) {
                                    wallAnchor.detach();
                                    wallAnchor = null;
                                }
                            }


                            //wall mesh init with no texture
                            mWall.setCurrentTexture(0);

                            currentScale = 1f;
                            currentRotate = 0f;
                            currentX = 0f;
                            currentY = 0f;
                            savedX = 0f;
                            savedY = 0f;
                        }
                        ((DrawBaseActivity) context).toStageOne();
                        break;
                }
            }
        }
    }


    /**
     * Copies the event because the caller may recycle the original; when 16 events are waiting,
     * offer rejects the copy. Always returns true.
     */
    public boolean wallMove(MotionEvent e) {
        MotionEvent event = MotionEvent.obtain(e);
        mQueuedSingleTaps.offer(event);
        return true;
    }





    /**
     * Projects the anchor's origin through projection, view and model matrices, divides by w, and
     * maps clip coordinates to 0..1 per screen rotation. Each branch decides which clip axis feeds
     * each output, divided by which scale, and whether it is mirrored. Example for rotation 0:
     * result[0]=0.2 and scaleX=1 give 1-(1.2/2)=0.4.
     */
    double[] world2Screen(float scaleX, float scaleY, Object anchor, float[] viewmtx, float[] prjmtx) {
        float[] modelmtx = new float[16];
        if (anchor instanceof Anchor) {

            ((Anchor) anchor).getPose().toMatrix(modelmtx, 0);

        } else if (anchor instanceof ARAnchor) {

            ((ARAnchor) anchor).getPose().toMatrix(modelmtx, 0);

        }

        // With a factor of 1, the scale matrix is the identity, so the product equals projection ×
        // view × model.
        float scaleFactor = 1.0f;
        float[] modelScalemtx = new float[16];
        float[] modelXmodelScalemtx = new float[16];
        float[] modelViewmtx = new float[16];
        float[] modelXmodelScaleXviewmtx = new float[16];

        android.opengl.Matrix.setIdentityM(modelScalemtx, 0);
        modelScalemtx[0] = scaleFactor;
        modelScalemtx[5] = scaleFactor;
        modelScalemtx[10] = scaleFactor;

        android.opengl.Matrix.multiplyMM(modelXmodelScalemtx, 0, modelmtx, 0, modelScalemtx, 0);
        android.opengl.Matrix.multiplyMM(modelViewmtx, 0, viewmtx, 0, modelXmodelScalemtx, 0);
        android.opengl.Matrix.multiplyMM(modelXmodelScaleXviewmtx, 0, prjmtx, 0, modelViewmtx, 0);

        // The model-space origin, so the result is the anchor's own position and not any mesh
        // point.
        float[] point = new float[]{0f, 0f, 0f, 1f};
        float[] result = new float[4];

        android.opengl.Matrix.multiplyMV(result, 0, modelXmodelScaleXviewmtx, 0, point, 0);

        // Perspective divide turns clip coordinates into normalized device coordinates in -1..1
        // for visible points.
        result[0] /= result[3];
        result[1] /= result[3];
        double[] screenPoint = new double[2];


        screenPoint[0] = (((result[1] / scaleX) + 1.0) / 2);
        screenPoint[1] = (((result[0] / scaleY) + 1.0) / 2);

        if ((int) ((DrawBaseActivity) context).screenRotation == 90) {
            screenPoint[0] = (((result[1] / scaleX) + 1.0) / 2);
            screenPoint[1] = (((result[0] / scaleY) + 1.0) / 2);
        } else if ((int) ((DrawBaseActivity) context).screenRotation == 180) {

            screenPoint[0] = (((result[0] / scaleX) + 1.0) / 2);
            screenPoint[1] = 1.0 - (((result[1] / scaleY) + 1.0) / 2);
        } else {

            screenPoint[0] = 1.0 - (((result[0] / scaleX) + 1.0) / 2);
            screenPoint[1] = (((result[1] / scaleY) + 1.0) / 2);
        }

        return screenPoint;
    }

}
