/*
 * Drives an AR drawing session, using either Huawei AR Engine or ARCore as chosen by the
 * constructor flag, and steps through numbered stages: plane search, a plane found, an anchor
 * placed and, in wall mode, a sketch fixed on the wall. The calls must come in order:
 * onSurfaceCreated builds loadFrameHelper, onSurfaceChanged sizes it and loads the sketch texture,
 * and each frame updateCamera fetches the frame and camera before onDrawFrame reads them. The
 * stage and needToChangeStage are changed under the object's monitor by nextStage, previousStage
 * and the drawing code, and onDrawFrame applies a pending change through updateStageUI. Taps reach
 * the drawing code through a bounded queue, and a photo is read back into resultPhoto whenever
 * shouldMakePhoto is set.
 */
package tech.valnodor.huawei.draw.crosses;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES10;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.PointCloud;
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
import tech.valnodor.huawei.draw.arcore.BackgroundRenderer;
import tech.valnodor.huawei.draw.arcore.ObjectRenderer;
import tech.valnodor.huawei.draw.arcore.PlaneRenderer;
import tech.valnodor.huawei.draw.arcore.PointCloudRenderer;
import tech.valnodor.huawei.draw.arengine.EnginePlaneRenderer;
import tech.valnodor.huawei.draw.gpu.CVJNINative;
import tech.valnodor.huawei.view.L;

public class ArCoreRenderer {
    /**
     * ARCore anchor for the wall, created in updateStageUI stage 3 from a centre hit on an
     * upward-facing plane and detached on going back to stage 1 or 2; mWallEngineAnchor plays the
     * same role for AR Engine.
     */
    Anchor wallAnchor;
    private ARAnchor mWallEngineAnchor;
    /**
     * Anchors the floor sketch on the AR Engine path; set by a tap in stage 2 and read in stage 3,
     * as mSketchAnchor is for ARCore.
     */
    private ARAnchor mSketchEngineAnchor;

    private static final String TAG = tech.valnodor.huawei.draw.arcore.ArCoreRenderer.class.getSimpleName();

    // Rendering. The renderers are created here.
    private final BackgroundRenderer mBackgroundRenderer = new BackgroundRenderer();

    public final tech.valnodor.huawei.draw.arengine.BackgroundRenderer mArEngineBackgroundRenderer = new tech.valnodor.huawei.draw.arengine.BackgroundRenderer();
    private final ObjectRenderer mSketch = new ObjectRenderer();
    private final ObjectRenderer mWallLine = new ObjectRenderer();
    private final ObjectRenderer mWall = new ObjectRenderer();
    private Context context;
    private final ObjectRenderer mAndy = new ObjectRenderer();
    /**
     * Set whenever stage changes; updateStageUI clears it and runs the transition for the new
     * stage once, so every write to stage also sets this flag under the monitor.
     */
    public boolean needToChangeStage = false;
    private Anchor mSketchAnchor;

    /**
     * Handled values are 1 to 4: 1 while searching, 2 once any plane is tracked, 3 after the
     * anchor is placed, 4 after the wall is fixed in wall mode; onSurfaceCreated resets it to 1.
     */
    public int stage = 1;
    /**
     * Capture request; onDrawFrame clears it after the read and getPhoto returns null until then.
     * isWhole selects a read right after the background draw or one after all scene objects.
     */
    public boolean shouldMakePhoto;
    public Bitmap resultPhoto;
    /**
     * Placement being edited: shift, rotation and scale for the wall in stage 3 or for the sketch
     * in stages 3 and 4; the shifts are doubled before reaching setShift.
     */
    public float currentX = 0f;
    public float currentY = 0f;
    public float currentRotate = 0f;
    public float currentScale = 1f;
    public float opacity = 0.5f;
    public float savedX = 0f;
    public float savedY = 0f;
    /**
     * Wall placement frozen from the current values when stage 4 begins, so later edits move only
     * the sketch relative to the wall.
     */
    protected float wallScale;
    protected float wallRotate;
    protected float wallShiftX;
    protected float wallShiftY;
    public ARCamera engineCamera;
    public ARFrame engineFrame;
    public boolean isWhole = false;

    Frame frame;
    Camera camera;
    /**
     * Surface size in pixels from onSurfaceChanged, used for centre hit tests, pixel conversion
     * and the photo size.
     */
    public int w;
    public int h;
    private LoadFrameHelper loadFrameHelper;
    private final float[] mAnchorMatrix = new float[16];
    /**
     * Copies of touch events from wallMove waiting for the drawing code; holds at most 16, and
     * onDrawFrame takes one per frame.
     */
    final ArrayBlockingQueue<MotionEvent> mQueuedSingleTaps = new ArrayBlockingQueue<>(16);
    private final PlaneRenderer mPlaneRenderer = new PlaneRenderer();
    private final EnginePlaneRenderer mEnginePlaneRenderer = new EnginePlaneRenderer();
    private final PointCloudRenderer mPointCloud = new PointCloudRenderer();
    /**
     * Flat list of normalized x,y pairs; when pointsFromCoreUpdated is set,
     * arCorePointsLoadAndSend turns each pair into an anchor.
     */
    public ArrayList<Float> pointsFromCore;
    public boolean pointsFromCoreUpdated;
    public boolean AREngineSupported = false;

    /**
     * Holds ARCore Anchor or AR Engine ARAnchor objects, hence the Object type and the type checks
     * at each use.
     */
    ArrayList<Object> anchorsFromCore = new ArrayList<>();


    /**
     * Only stores the arguments; GL resources are built later in onSurfaceCreated and
     * onSurfaceChanged, which need a current GL context.
     */
    public ArCoreRenderer(Context context, String sketchPath, boolean engineSupported){
        this.context = context;
        this.sketchPath = sketchPath;
        this.AREngineSupported = engineSupported;
    }




    String sketchPath;

    /**
     * Decodes the sketch image only to give mSketch its proportions; the bitmap is recycled at
     * once and the mesh uses the GL texture id passed in. It also builds the wall and wall-line
     * meshes, so these exist only when the sketch file was found. An IOException from any mesh is
     * logged and the remaining setup is skipped.
     */
    private void initSketchTexture(String Path, int current_texture) {
        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
// Если true, декодер вернет изображение с уже умноженными на установленное значение альфа.
            options.inPremultiplied = true;
// Предлагает декодеру создавать 32-битные изображения с 4 каналами.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(Path, options);

            bitmap.setHasAlpha(true);
            mSketch.setProportion(bitmap);
            bitmap.recycle();
            mSketch.createOnGlThread(/*context=*/context, "andy_shadow.obj", current_texture);
            mSketch.setMaterialProperties(0.0f, 3.5f, 1.0f, 6.0f);
            mSketch.setBlendMode(ObjectRenderer.BlendMode.Grid);
            mWall.createOnGlThread(context, "wall.obj", "wall_blue.png", "wall_gray.png", "wall_gray.png");
            mWall.setMaterialProperties(0.0f, 3.5f, 1.0f, 6.0f);
            mWall.setBlendMode(ObjectRenderer.BlendMode.Grid);
            mWallLine.createOnGlThread(context, "wallline.obj", "wall_line.png");
            mWallLine.setMaterialProperties(0.0f, 3.5f, 1.0f, 6.0f);
            mWallLine.setBlendMode(ObjectRenderer.BlendMode.Grid);
        } catch (IOException e) {
            L.e(TAG, "Failed to read obj file");
            e.printStackTrace();
        }

    }

    /**
     * Each call does one of two things. With pointsFromCoreUpdated set, it detaches the old
     * anchors and hit-tests every normalized pair at its pixel position, keeping the first hit as
     * a new anchor; otherwise, once exactly four anchors exist, it projects each back to
     * normalized screen space with world2Screen and passes those points together with the world
     * positions to the native side.
     */
    public void arCorePointsLoadAndSend(float[] projmtx, float[] viewmtx, MainRenderer mainRenderer) {
        if (pointsFromCoreUpdated) {
            Log.d("pontst","update");
            if(pointsFromCore!=null&&pointsFromCore.size()>0){
                // The log reads the first eight values, so an update must carry at least four
                // pairs.
                Log.d("pontst","from core22:"+String.valueOf(pointsFromCore.get(0))+" "+String.valueOf(pointsFromCore.get(1))+
                               String.valueOf(pointsFromCore.get(2))+" "+String.valueOf(pointsFromCore.get(3))+
                               String.valueOf(pointsFromCore.get(4))+" "+String.valueOf(pointsFromCore.get(5))+
                               String.valueOf(pointsFromCore.get(6))+" "+String.valueOf(pointsFromCore.get(7)));
                // Cleared before the hit tests, so the next call goes to the sending branch even
                // if some pairs found no surface.
                pointsFromCoreUpdated = false;

                // Old anchors are detached so the session stops tracking them before the list is
                // rebuilt.
                if(anchorsFromCore!=null&&anchorsFromCore.size()>0){
                    for(Object obj : anchorsFromCore){
                        if(obj instanceof Anchor)
                            ((Anchor)obj).detach();
                        if(obj instanceof ARAnchor)
                            ((ARAnchor)obj).detach();
                    }
                    anchorsFromCore.clear();
                }

                // The i+1 bound ignores a trailing unpaired value.
                for(int i =0; i+1<pointsFromCore.size(); i+=2){
                    // Maps a normalized coordinate to a pixel, mirrored on both axes and scaled
                    // about the centre by MainRenderer.scaleX and scaleY. With scaleX 1 and w
                    // 1080: x 0.5 gives 540, x 0 gives 1080 and x 1 gives 0.
                    Float valX = w - ((pointsFromCore.get(i) * 2 - 1) * MainRenderer.scaleX + 1) / 2 * w;
                    Float valY = h - ((pointsFromCore.get(i + 1) * 2 - 1) * MainRenderer.scaleY + 1) / 2 * h;

                    // Only the first non-null hit for a point becomes an anchor; a point with no
                    // hit adds nothing, leaving fewer than four anchors, and then nothing is sent.
                    if(AREngineSupported) {
                            for (ARHitResult hitResult : engineFrame.hitTest(valX, valY)) {
                                if (hitResult != null) {
                                    anchorsFromCore.add(hitResult.createAnchor());
                                    break;
                                }
                            }
                        }
                    else {   //hittest from core
                        for (HitResult hitResult : frame.hitTest(valX, valY)) {
                            if (hitResult != null) {
                                anchorsFromCore.add(hitResult.createAnchor());
                                break;
                            }
                        }
                    }
                }
            }

        }else{
            Log.d("pontst","send");
        // Sending needs exactly four anchors; any other count sends nothing.
        if(anchorsFromCore.size()==4) {
            // a1 collects the normalized screen x,y of each anchor (eight values) and a2 its world
            // translation (twelve values), both in list order.
            ArrayList<Float> a1 = new ArrayList<>();
            ArrayList<Float> a2 = new ArrayList<>();
            for (Object anchor : anchorsFromCore) {
                double[] point = world2Screen(MainRenderer.scaleX, MainRenderer.scaleY, anchor, projmtx, viewmtx);
                a1.add((float) point[0]);
                a1.add((float) point[1]);
                a2.add(((Anchor) anchor).getPose().tx());
                a2.add(((Anchor) anchor).getPose().ty());
                a2.add(((Anchor) anchor).getPose().tz());
            }
            Log.d("pontst","core22 sending points:"+a1.toString());
            Log.d("pontst","sending points:"+CVJNINative.putARCorePoints(a1, a2).toString());
        }
    }
    }

    /**
     * Draws the mAndy model at each ARCore Anchor in anchorsFromCore, using the ARCore frame and
     * camera from updateCamera. Nothing is drawn while tracking is paused or with fewer than two
     * anchors, and ARAnchor entries are skipped.
     */
    public void drawPointsFromCore(){
        float proj[] = new float[16];
        float view[]  = new float[16];
        TrackingState tracking = camera.getTrackingState();
        // If device is not tracking pose it cannot compute camera pose.
        if (tracking == TrackingState.PAUSED) {
            return;
        }
        // Near and far clip planes at 0.1 and 100 in ARCore world units, which are metres.
        camera.getProjectionMatrix(proj, 0, 0.1f, 100.0f);
        camera.getViewMatrix(view, 0);
        float lightIntensity = frame.getLightEstimate().getPixelIntensity();
        // The point cloud must be released after acquisition to free its resources; here it is
        // released at once without use.
        PointCloud pointCloud = frame.acquirePointCloud();
        pointCloud.release();
        Log.d("pontst","anchors count:"+anchorsFromCore.size());

        if(anchorsFromCore!=null&&anchorsFromCore.size()>1) {
            for(Object r : anchorsFromCore) {
                if(r instanceof Anchor)
                    mAndy.draw(view, proj, lightIntensity, 0.2F, (Anchor) r);
            }
        }

    }
    // Returns the captured photo, or null while a capture is still pending.
    public Bitmap getPhoto(){
        if(shouldMakePhoto)
            return null;
        else
            return resultPhoto;
    }

    /**
     * Advances with no upper bound and marks the change pending; updateStageUI applies it on the
     * next frame, and a value past 4 gets no transition.
     */
    public void nextStage() {
        synchronized (this) {
            stage++;
            needToChangeStage = true;
        }
    }

    /**
     * Renders one frame: camera background, optional early photo, plane display and stage
     * detection, the pending stage transition, the objects for the current stage, then an optional
     * late photo. It relies on updateCamera having just filled the frame and camera for the active
     * backend, and while tracking is paused it returns early, skipping everything after the
     * tracking check.
     */
    public void onDrawFrame() {
        ARSession mEngineSession = ((DrawCrossesActivity)context).mEngineSession;
        Session mSession = ((DrawCrossesActivity)context).mSession;
        mArEngineBackgroundRenderer.draw(engineFrame);
        try {
            // Обработка одиночного нажатия.
            MotionEvent motionEvent = mQueuedSingleTaps.poll();

            // This capture runs right after the background draw and before any scene object,
            // whereas the isWhole capture at the end runs after them.
            if (shouldMakePhoto && !isWhole) {
                // The bitmap is created at the current w by h and again whenever that size
                // changes.
                if (resultPhoto == null || resultPhoto.getWidth() != w || resultPhoto.getHeight() != h) {
                    resultPhoto = Bitmap.createBitmap(w,
                            h,
                            Bitmap.Config.ARGB_8888);
                }
                Mat matLarge;
                matLarge = loadFrameHelper.getMatLarge(w, h);
                if (matLarge != null) {

                    // An almost transparent read is taken a second time; either way the rows are
                    // flipped about the horizontal axis, since GL reads start at the bottom row,
                    // and copied into resultPhoto.
                    if (loadFrameHelper.matIsAlmostTransparent(matLarge)) {
                        matLarge = loadFrameHelper.getMatLarge(w, h);
                        Core.flip(matLarge, matLarge, 0);
                        Utils.matToBitmap(matLarge, resultPhoto);
                    } else {
                        Core.flip(matLarge, matLarge, 0);
                        Utils.matToBitmap(matLarge, resultPhoto);
                    }
                }

                // Cleared even when no Mat came back, so getPhoto then returns the previous
                // resultPhoto.
                shouldMakePhoto = false;
            }
            float projectMatrix[] = new float[16];
            float viewMatrix[] = new float[16];
            float lightIntensity;
if(AREngineSupported){
            ARTrackable.TrackingState engineTracking = engineCamera.getTrackingState();
            // If device is not tracking pose it cannot compute camera pose.
            if (engineTracking == ARTrackable.TrackingState.PAUSED) {
                return;
            } else
                {
                engineCamera.getProjectionMatrix(projectMatrix, 0, 0.1f, 100.0f);
                engineCamera.getViewMatrix(viewMatrix, 0);
                ARLightEstimate lightEstimate = engineFrame.getLightEstimate();
                ARLightEstimate.State state = lightEstimate.getState();
                // With no valid estimate the intensity defaults to 1, so objects are still lit.
                if (state == ARLightEstimate.State.NOT_VALID)
                    lightIntensity = 1;
                else
                    lightIntensity = lightEstimate.getPixelIntensity();

                // Only the AR Engine path draws the point cloud; the ARCore branch acquires and
                // releases it without drawing.
                ARPointCloud pointCloud = engineFrame.acquirePointCloud();
                mPointCloud.update(pointCloud);
                mPointCloud.draw(viewMatrix, projectMatrix);

                pointCloud.release();
            }
        }else{
    TrackingState tracking = camera.getTrackingState();
    // If device is not tracking pose it cannot compute camera pose.
    if (tracking == TrackingState.PAUSED) {
        return;
    } else
    {
            camera.getProjectionMatrix(projectMatrix, 0, 0.1f, 100.0f);
        camera.getViewMatrix(viewMatrix, 0);
        lightIntensity = frame.getLightEstimate().getPixelIntensity();
        PointCloud pointCloud = frame.acquirePointCloud();
        pointCloud .release();

          }

}

            // Отрисовка найденных плоскостей; при первом обнаружении переход на второй этап.
            if (AREngineSupported) {
                Collection<ARPlane> planes = mEngineSession.getAllTrackables(ARPlane.class);
            // In wall mode only upward-facing horizontal planes are shown, since the wall anchor
            // must sit on one; other modes show every plane. From stage 3 on, no planes are drawn.
            if(((DrawCrossesActivity)context).drawMode ==DrawCrossesActivity.MODE_WALL){
            if (stage < 3) {
                Collection<ARPlane> filteredPlanes = new ArrayList<ARPlane>();
                for (ARPlane plane : planes) {
                    if (plane.getType() == ARPlane.PlaneType.HORIZONTAL_UPWARD_FACING) {
                        filteredPlanes.add(plane);
                    }
                }
                mEnginePlaneRenderer.drawPlanes(
                        filteredPlanes, engineCamera.getDisplayOrientedPose(), projectMatrix);
            }
        } else{
                if (stage < 3)
                    mEnginePlaneRenderer.drawPlanes(
                            planes, engineCamera.getDisplayOrientedPose(), projectMatrix);
            }
        // Any tracked plane of any type moves stage 1 to 2 and reports the floor once; the stage
        // check under the monitor keeps it from firing again.
        for (ARPlane plane : planes) {
            synchronized (this) {
                if (stage < 2) {
                    stage = 2;
                    needToChangeStage = true;
                    ((DrawCrossesActivity)context).sendDrawingEvent("ar_project_floor_found");
                }
            }
        } } else{
    Collection<Plane> planes = mSession.getAllTrackables(Plane.class);
    if(((DrawCrossesActivity)context).drawMode ==DrawCrossesActivity.MODE_WALL){
        if (stage < 3) {
            Collection<Plane> filteredPlanes = new ArrayList<Plane>();
            for (Plane plane : planes) {
                if (plane.getType() == Plane.Type.HORIZONTAL_UPWARD_FACING) {
                    filteredPlanes.add(plane);
                }
            }
            mPlaneRenderer.drawPlanes(
                    filteredPlanes, camera.getDisplayOrientedPose(), projectMatrix);
        }
    } else{
        if (stage < 3)
            mPlaneRenderer.drawPlanes(
                    planes, camera.getDisplayOrientedPose(), projectMatrix);
    }
    for (Plane plane : planes) {
        synchronized (this) {
            if (stage < 2) {
                stage = 2;
                needToChangeStage = true;
                ((DrawCrossesActivity)context).sendDrawingEvent("ar_project_floor_found");
            }
        }
    }
}

            // Applies a pending stage change before the stage is read below, so the objects drawn
            // match the transition that has just run.
            updateStageUI();
            if(stage==2){
                // In wall mode stage 2 previews the wall base line, rotated by currentRotate, at
                // each centre-screen hit on an upward-facing plane inside its polygon; the wall
                // itself is anchored later in updateStageUI.
                if(((DrawCrossesActivity)context).drawMode ==DrawCrossesActivity.MODE_WALL) {
                if(AREngineSupported){
                for (ARHitResult hit  : engineFrame.hitTest(w/2, h/2)) {

                    ARTrackable trackable = hit.getTrackable();

                    if (trackable instanceof ARPlane && ((ARPlane) trackable).isPoseInPolygon(hit.getHitPose())
                    &&(((ARPlane)trackable).getType() == ARPlane.PlaneType.HORIZONTAL_UPWARD_FACING)) {

                        mWallLine.draw(viewMatrix, projectMatrix, lightIntensity,1f,0,0,currentRotate,hit.getHitPose());
                    }
                }
            } else{
                for (HitResult hit  : frame.hitTest(w/2, h/2)) {

                    Trackable trackable = hit.getTrackable();

                    if (trackable instanceof Plane && ((Plane) trackable).isPoseInPolygon(hit.getHitPose())
                            &&(((Plane)trackable).getType() == Plane.Type.HORIZONTAL_UPWARD_FACING)) {

                        mWallLine.draw(viewMatrix, projectMatrix, lightIntensity,1f,0,0,currentRotate,hit.getHitPose());
                    }
                }
            }
                }
                else{
                    // In other modes a tap on a plane inside its polygon anchors the sketch and
                    // advances the stage.
                    if (motionEvent != null) {
                        if(AREngineSupported){
                            for (ARHitResult hit : engineFrame.hitTest(motionEvent)) {
                                ARTrackable trackable = hit.getTrackable();
                                // Проверить, находится ли попадание в пределах обнаруженного плоского полигона.
                                if ((trackable instanceof ARPlane)
                                        && ((ARPlane) trackable).isPoseInPolygon(hit.getHitPose())) {
                                    // Закрепить нарисованный нами объект.
                                    mSketchEngineAnchor = mEngineSession.createAnchor(hit.getHitPose());
                                    synchronized (this) {
                                        stage++;
                                        needToChangeStage = true;
                                    }
                                }
                            }
                        } else{
                            for (HitResult hit : frame.hitTest(motionEvent)) {
                                Trackable trackable = hit.getTrackable();
                                // Проверить, находится ли попадание в пределах обнаруженного плоского полигона.
                                if ((trackable instanceof Plane)
                                        && ((Plane) trackable).isPoseInPolygon(hit.getHitPose())) {
                                    // Закрепить нарисованный нами объект.
                                    mSketchAnchor = mSession.createAnchor(hit.getHitPose());

                                    synchronized (this) {
                                        stage++;
                                        needToChangeStage = true;
                                    }
                                    // The ARCore path stops at the first qualifying hit, which is
                                    // the nearest, since ARCore returns hits sorted by distance.
                                    break;
                                }
                            }
                        }
                    }
                }}else
                if(stage == 3){
                        if(((DrawCrossesActivity)context).drawMode ==DrawCrossesActivity.MODE_WALL) {
                            // Stage 3 wall follows the edits from its anchor pose; shifts are
                            // doubled, so currentX 0.25 is passed as 0.5.
                            mWall.setShift(currentX * 2, 0, currentY * 2);
                            if(AREngineSupported){
                            mWall.draw(viewMatrix, projectMatrix, lightIntensity,1f,0,0,currentRotate,mWallEngineAnchor.getPose());
                            }else
                            mWall.draw(viewMatrix, projectMatrix, lightIntensity,1f,0,0,currentRotate,wallAnchor.getPose());
                            }else {
                            // Stage 3 floor sketch is drawn at its tap anchor with the edited
                            // scale, a fixed PI/2 angle, currentRotate and the chosen opacity.
                            mSketch.setShift(currentX * 2, 0, currentY * 2);
                            mSketch.setOpacity(opacity);
                            if(AREngineSupported)
                                mSketch.draw(viewMatrix, projectMatrix, lightIntensity, currentScale, Math.PI / 2, currentRotate, 0,mSketchEngineAnchor.getPose());
                            else
                                mSketch.draw(viewMatrix, projectMatrix, lightIntensity, currentScale, Math.PI / 2, currentRotate, 0,mSketchAnchor.getPose());
                        }

            } else
                    if (stage == 4) {
                    if(((DrawCrossesActivity)context).drawMode ==DrawCrossesActivity.MODE_WALL) {
                        // Stage 4 draws the wall with the values frozen on entering the stage;
                        // only the sketch follows the current edits.
                        mWall.setShift(wallShiftX * 2, 0, wallShiftY * 2);
                        if(AREngineSupported){
                        mWall.draw(viewMatrix, projectMatrix, lightIntensity,1f,wallRotate,0,mWallEngineAnchor);
                        } else
                        mWall.draw(viewMatrix, projectMatrix, lightIntensity,1f,wallRotate,0,wallAnchor);
                        L.d("shifttt","currentY: "+currentY);
                        // The sketch x is the wall shift plus its own, the vertical offset is (0.5
                        // - currentY) * 2 and the depth is the wall's; currentY 0 gives 1 and
                        // currentY 0.5 gives 0.
                        mSketch.setShift(wallShiftX * 2 + currentX * 2, (-currentY + 0.5f) * 2, wallShiftY * 2);
                        mSketch.setOpacity(opacity);
                        // On the wall the sketch is scaled three times and turned PI beyond
                        // currentRotate.
                        if(AREngineSupported)
                            mSketch.draw(viewMatrix, projectMatrix, lightIntensity,currentScale*3,wallRotate,currentRotate+Math.PI,mWallEngineAnchor);
                        else
                            mSketch.draw(viewMatrix, projectMatrix, lightIntensity,currentScale*3,wallRotate,currentRotate+Math.PI,wallAnchor);
                    }
                    }



            // The isWhole capture runs after every scene object has been drawn.
            if (shouldMakePhoto && isWhole) {
                if (resultPhoto == null || resultPhoto.getWidth() != w || resultPhoto.getHeight() != h) {
                    resultPhoto = Bitmap.createBitmap(w,
                            h,
                            Bitmap.Config.ARGB_8888);
                }
                Mat matLarge;
                matLarge = loadFrameHelper.getMatLarge(w, h);
                if (matLarge != null) {

                    if (loadFrameHelper.matIsAlmostTransparent(matLarge)) {
                        matLarge = loadFrameHelper.getMatLarge(w, h);
                        Core.flip(matLarge, matLarge, 0);
                        Utils.matToBitmap(matLarge, resultPhoto);
                    } else {
                        Core.flip(matLarge, matLarge, 0);
                        Utils.matToBitmap(matLarge, resultPhoto);
                    }
                }

                shouldMakePhoto = false;
            }
        }catch (Throwable t) {
            // Avoid crashing the application due to unhandled exceptions.
            L.e(TAG, "Exception on the OpenGL thread", t);
        }

    }

    /**
     * Needs loadFrameHelper from onSurfaceCreated. If the local sketch file is missing it fetches
     * the online sketch, passes it through the native convertSketch, swaps channels and writes it
     * to sketchPath; the sketch texture and wall meshes are then built only if that file exists,
     * so a failed download leaves them unbuilt.
     */
    public void onSurfaceChanged(int width, int height, int current_texture) {
        L.d("GpuImagelifecycle", "MainView onSurfaceChanged");
        w = width;
        h = height;
        loadFrameHelper.initPBOLarge(w, h);
        savedX = 0f;
        savedY = 0f;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((DrawCrossesActivity)context).mDisplayRotationHelper.onSurfaceChanged(width, height);
        }
        GLES20.glViewport(0, 0, width, height);
        // The constructor's sketchPath is replaced by the activity's current path.
        sketchPath = ((DrawCrossesActivity)context).getSketchPath();
        File sketchFile = new File(sketchPath);
        if(!sketchFile.exists()){
            Bitmap drawable = MainActivity.getBitmapFromURL(((DrawCrossesActivity)context).getOnlineSketchPath());
            if(drawable!=null){
                Mat sketchMat1 = new Mat(drawable.getHeight(), drawable.getWidth(), CvType.CV_8UC4);
                Mat sketchMat2 = new Mat(drawable.getHeight(), drawable.getWidth(), CvType.CV_8UC4);
                Utils.bitmapToMat(drawable, sketchMat1);
                CVJNINative.convertSketch(sketchMat1.getNativeObjAddr(), sketchMat2.getNativeObjAddr());
                // Swaps the first and third channels of the native result before it is written.
                Imgproc.cvtColor(sketchMat2, sketchMat2, Imgproc.COLOR_BGRA2RGBA);
                Imgcodecs.imwrite(sketchPath, sketchMat2);
            }

        }


        if (sketchFile.exists())
            initSketchTexture(sketchPath, current_texture);
    }

    /**
     * Resets to stage 1, picks a LoadFrameHelper for the GL ES version, gives the active session
     * the camera texture id and loads the plane textures. Always returns 0.
     */
    public int onSurfaceCreated(int current_texture) {
        stage = 1;
        String openGlVersion = GLES10.glGetString(GLES10.GL_VERSION);
        L.w("opengl", "Version: " + openGlVersion);
        try {
            // Reads single digits from a string such as "OpenGL ES 3.2 ...": index 10 gives major
            // 3 and index 12 gives minor 2; a non-digit there falls back to the default
            // LoadFrameHelper.
            int major = Integer.parseInt(openGlVersion.substring(10, 11));
            int minor = Integer.parseInt(openGlVersion.substring(12, 13));
            L.w("opengl", "Version parsed: " + major + "." + minor);
            loadFrameHelper = new LoadFrameHelper(major, minor);
        } catch (NumberFormatException e) {
            L.e("opengl", "Failed to parse:" + e.getMessage());
            loadFrameHelper = new LoadFrameHelper();
        }
        // Set the background clear color to dark gray.
        GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f);
        // Only the active backend's session gets the texture, and only if it already exists.
        if(AREngineSupported){
            if( ((DrawCrossesActivity)context).mEngineSession!=null)
            ((DrawCrossesActivity)context).mEngineSession.setCameraTextureName(current_texture);
        }else {
        if( ((DrawCrossesActivity)context).mSession!=null)
            ((DrawCrossesActivity)context).mSession.setCameraTextureName(current_texture);
    }
        // Prepare the rendering objects. This involves reading textures, so may throw an IOException.
        try {

            // If the first texture fails to load, the second renderer is not set up; the error is
            // only logged.
            mPlaneRenderer.createOnGlThread(context, "trigrid_blue.png");
            mEnginePlaneRenderer.createOnGlThread(context, "trigrid.png");
        } catch (IOException e) {
            L.e(TAG, "Failed to read plane texture");
        }
        return 0;
    }

    /**
     * Steps back with no lower bound; updateStageUI applies it on the next frame.
     */
    public void previousStage() {
        synchronized (this) {
            stage--;
            needToChangeStage = true;
        }
    }

    /**
     * Advances the active session one frame and stores the frame and camera that onDrawFrame and
     * the hit tests read. The AR Engine path sets the background renderer's texture as camera
     * texture before each update; the ARCore path changes nothing when the session is missing or
     * the activity reports it paused, so the last frame and camera stay in place. ARCore camera
     * and pause exceptions are printed and swallowed.
     */
    public void updateCamera(MainRenderer mainRenderer) {

        if(AREngineSupported) {
            ARSession mEngineSession = ((DrawCrossesActivity)context).mEngineSession;
            ((DrawCrossesActivity)context).mDisplayRotationHelper.updateSessionIfNeeded(mEngineSession);
            mEngineSession.setCameraTextureName(mArEngineBackgroundRenderer.getTextureId());

            engineFrame = mEngineSession.update();

            engineCamera = engineFrame.getCamera();
                float projectMatrix[]=new float[16];
                float viewMatrix[]= new float[16];
                engineCamera.getProjectionMatrix(projectMatrix, 0, 0.1f, 100.0f);
                engineCamera.getViewMatrix(viewMatrix, 0);
            }else{
            Session mSession = ((DrawCrossesActivity)context).mSession;
            if (mSession == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((DrawCrossesActivity)context).mDisplayRotationHelper.updateSessionIfNeeded(mSession);
            }
                try {
                    if (!((DrawCrossesActivity)context).sessionPaused) {
                        frame = mSession.update();
                        camera = frame.getCamera();
                        float projectMatrix[]=new float[16];
                        float viewMatrix[]= new float[16];
                        camera.getProjectionMatrix(projectMatrix, 0, 0.1f, 100.0f);
                        camera.getViewMatrix(viewMatrix, 0);
                    }
                } catch (CameraNotAvailableException e) {
                    e.printStackTrace();
                } catch (SessionPausedException e) {
                    e.printStackTrace();
                }
            }

        }


    /**
     * Runs the one-time transition for the current stage when needToChangeStage is set, under the
     * same monitor as nextStage and previousStage. In wall mode stages 1 and 2 drop the wall
     * anchor and reset edits, stage 3 places the wall and stage 4 freezes its placement; other
     * values only clear the flag.
     */
    public void updateStageUI() {
        synchronized (this) {
            if (needToChangeStage) {
                needToChangeStage = false;
                switch (stage) {
                    case 1:
                        if(((DrawCrossesActivity)context).drawMode == DrawCrossesActivity.MODE_WALL) {
                            if (AREngineSupported) {
                                if (mWallEngineAnchor != null) {
                                    mWallEngineAnchor.detach();
                                    mWallEngineAnchor = null;
                                }
                            } else {
                                if (wallAnchor != null) {
                                    wallAnchor.detach();
                                    wallAnchor = null;
                                }
                            }
                            // Stages 1 to 3 use wall texture 0 and stage 4 switches to 1.
                            mWall.setCurrentTexture(0);
                            currentScale = 1;
                            currentRotate = 0;
                            currentX = 0;
                            currentY = 0;
                            savedX = 0;
                            savedY = 0;
                        }
                        ((DrawCrossesActivity)context).toStageOne();
                        break;
                    case 2:
                        if(((DrawCrossesActivity)context).drawMode == DrawCrossesActivity.MODE_WALL) {
                            if (AREngineSupported) {
                                if (mWallEngineAnchor != null) {
                                    mWallEngineAnchor.detach();
                                    mWallEngineAnchor = null;
                                }
                            } else {
                                if (wallAnchor != null) {
                                    wallAnchor.detach();
                                    wallAnchor = null;
                                }
                            }
                            mWall.setCurrentTexture(0);
                            currentScale = 1;
                            currentRotate = 0;
                            currentX = 0;
                            currentY = 0;
                            savedX = 0;
                            savedY = 0;
                        }
                        ((DrawCrossesActivity)context).toStageTwo();
                        break;
                    case 3:
                        if(((DrawCrossesActivity)context).drawMode == DrawCrossesActivity.MODE_WALL) {
                            ((DrawCrossesActivity)context).sendDrawingEvent("ar_project_wall_set");

                            // Only the first in-polygon plane hit at the screen centre counts
                            // while no anchor exists: an upward-facing plane receives the wall
                            // anchor, any other type steps the stage back and ends the loop.
                            if (AREngineSupported) {
                                for (ARHitResult hit : engineFrame.hitTest(w / 2, h / 2)) {
                                    ARTrackable trackable = hit.getTrackable();
                                    if (mWallEngineAnchor == null && trackable instanceof ARPlane
                                            && ((ARPlane)trackable).isPoseInPolygon(hit.getHitPose())) {
                                        if (((ARPlane) trackable).getType() == ARPlane.PlaneType.HORIZONTAL_UPWARD_FACING) {
                                            mWallEngineAnchor = hit.createAnchor();
                                        } else {
                                            stage-=1;
                                            needToChangeStage = true;
                                            break;
                                        }
                                    }

                                }
                            } else {
                                for (HitResult hit : frame.hitTest(w / 2, h / 2)) {
                                    Trackable trackable = hit.getTrackable();
                                    if (wallAnchor == null && trackable instanceof Plane
                                            && ((Plane) trackable).isPoseInPolygon(hit.getHitPose())) {
                                        if (((Plane) trackable).getType() == Plane.Type.HORIZONTAL_UPWARD_FACING) {
                                            wallAnchor = hit.createAnchor();
                                        } else {
                                            stage-=1;
                                            needToChangeStage = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // With no anchor after the loop the stage is forced to 2 and flagged,
                            // so the next frame returns to plane search; for example, a centre hit
                            // on a vertical plane gives 3 - 1 = 2 and then 2 again here.
                            if (AREngineSupported ? mWallEngineAnchor == null : wallAnchor == null) {
                                stage = 2;
                                needToChangeStage = true;
                            }
                            mWall.setCurrentTexture(0);
                            currentScale = 1;
                            currentRotate = 0;
                            currentX = 0;
                            currentY = 0;
                            savedX = 0;
                            savedY = 0;
                        }
                        else {
                            ((DrawCrossesActivity)context).setSheetSearchingEnd();
                            ((DrawCrossesActivity)context).sendDrawingEvent("ar_project_sketch_added_on_floor");
                        }
                        // toStageFour runs only if the wall was placed or the mode is not wall
                        // mode.
                        if (stage == 3) ((DrawCrossesActivity)context).toStageFour();
                        break;
                    case 4:
                        if(((DrawCrossesActivity)context).drawMode == DrawCrossesActivity.MODE_WALL) {
                            ((DrawCrossesActivity)context).sendDrawingEvent("ar_project_sketch_added_on_wall");
                            ((DrawCrossesActivity)context).setSheetSearchingEnd();
                            // Freezes the wall placement so stage 4 draws it there, while the
                            // current values, reset to defaults, now steer the sketch.
                            wallScale = currentScale;
                            wallRotate = currentRotate;
                            wallShiftX = currentX;
                            wallShiftY = currentY;
                            currentScale = 1;
                            currentRotate = 0;
                            currentX = 0;
                            currentY = 0;
                            savedX = 0;
                            savedY = 0;
                            mWall.setCurrentTexture(1);
                        }
                        ((DrawCrossesActivity)context).toStageFive();
                        break;
                }
            }
        }
    }


    /**
     * Queues a copy because the framework may recycle the original event after dispatch; when 16
     * taps already wait, offer refuses the copy and the tap is dropped. Always reports the event
     * as handled.
     */
    public boolean wallMove(MotionEvent event) {
        // Обработка однократных нажатий на экран.
        MotionEvent copiedFrom = MotionEvent.obtain(event);
        mQueuedSingleTaps.offer(copiedFrom);
        return true;
    }

    /**
     * Projects the anchor's origin through view and projection, divides by w, and maps to
     * normalized coordinates with x mirrored and both axes divided by the scale factors; clip x/w
     * of 0 gives 0.5 and of scaleX gives 0. With pixel x rightward and y downward this undoes the
     * pixel conversion in arCorePointsLoadAndSend, so a pair sent as (0.3, 0.7) comes back near
     * (0.3, 0.7) for the anchor made at that hit.
     */
    double[] world2Screen(float scaleX, float scaleY, Object anchor, float[] projmtx, float[] viewmtx) {
        float mAnchorMatrix[] = new float[16];
        if(anchor instanceof Anchor)
        ((Anchor) anchor).getPose().toMatrix(mAnchorMatrix, 0);
        else if(anchor instanceof ARAnchor)
            ((ARAnchor) anchor).getPose().toMatrix(mAnchorMatrix, 0);

        float[] mModelMatrix = new float[16];
        float[] mWorldMatrix = new float[16];
        float[] mModelViewMatrix = new float[16];
        float[] mModelViewProjectionMatrix = new float[16];

        // Set the position of the model
        Matrix.setIdentityM(mModelMatrix, 0);


        mModelMatrix[0] = 1;
        mModelMatrix[5] = 1;
        mModelMatrix[10] = 1;

        Matrix.multiplyMM(mWorldMatrix, 0, mAnchorMatrix, 0, mModelMatrix, 0);

        // Combine with the projection and view matrices.
        Matrix.multiplyMM(mModelViewMatrix, 0, viewmtx, 0, mWorldMatrix, 0);
        Matrix.multiplyMM(mModelViewProjectionMatrix, 0, projmtx, 0, mModelViewMatrix, 0);

        float[] point2D = {0.f, 0.f, 0.f, 1.f};
        float[] resultPoint = new float[4];
        Matrix.multiplyMV(resultPoint, 0, mModelViewProjectionMatrix, 0, point2D, 0);
        // Perspective divide on x and y; z is not needed for a screen position.
        resultPoint[0] = resultPoint[0] / resultPoint[3];
        resultPoint[1] = resultPoint[1] / resultPoint[3];

        double[] point_normalized = new double[2];

        point_normalized[0] = 1.0 - (resultPoint[0] / scaleX + 1.0) / 2.0;
        point_normalized[1] =  (resultPoint[1] / scaleY + 1.0) / 2.0;

        return point_normalized;
    }





}
