/*
 * Drives per-frame GL drawing for the draw screen by combining two renderers. MainRenderer owns
 * the camera and sketch textures, and ArCoreRenderer receives those textures when the surface is
 * created or changed. draw picks its path from arCoreEngineMode, which setArCoreEngineMode
 * switches, and drawForRecord picks its path from arEngineSupported. When a frame fails with
 * TextureNotSetException, the camera texture is handed back to whichever AR session the activity
 * holds.
 */
package tech.valnodor.huawei.draw;

import android.content.Context;
import android.opengl.Matrix;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.ar.core.exceptions.TextureNotSetException;

import tech.valnodor.huawei.draw.arcore.ArCoreRenderer;
import tech.valnodor.huawei.draw.gpu.CVJNINative;
import tech.valnodor.huawei.draw.gpu.MainRenderer;
import tech.valnodor.huawei.draw.gpu.video.BaseRenderThread;
import tech.valnodor.huawei.draw.gpu.video.GlUtil;
import tech.valnodor.huawei.view.L;

public class RenderThread extends BaseRenderThread {

    public ArCoreRenderer arRenderer;
    /**
     * Starts false, so frames go through MainRenderer's own path until setArCoreEngineMode(true)
     * is called.
     */
    private boolean arCoreEngineMode = false;
    private boolean arEngineSupported = false;


    public MainRenderer mainRenderer;

    public RenderThread(Context context, SurfaceHolder holder, long sketchId, String hotLink,
                        boolean photoCameraEnabled, boolean showRecordButton, boolean arEngineSupported) {
        super(context, holder, sketchId);

        Matrix.setIdentityM (mIdentityMatrix, 0);
        this.arEngineSupported = arEngineSupported;

        mainRenderer = new MainRenderer(context, hotLink, true);


        // The recording size comes from MainRenderer's HD dimensions, and drawForRecord passes it
        // on.
        VIDEO_WIDTH = MainRenderer.hdWidth;
        VIDEO_HEIGHT = MainRenderer.hdHeight;

        arRenderer = new ArCoreRenderer(context, hotLink, arEngineSupported);
    }

    @Override
    protected void draw() {
        L.d("GpuImagelifecycle", " R draw");
        GlUtil.checkGlError("draw start");
        try {

            arRenderer.updateCamera(mainRenderer);
            GlUtil.checkGlError("draw updateCamera");
            // In AR mode, MainRenderer draws the camera only when the AR engine is unsupported;
            // ArCoreRenderer then draws its frame after that.
            if (arCoreEngineMode) {
                if (!arEngineSupported) {
                    mainRenderer.drawCameraForAr();
                    GlUtil.checkGlError("draw drawCameraForAr");

                }
                arRenderer.onDrawFrame();
                GlUtil.checkGlError("draw onDrawFrame");

            }
            else {
                mainRenderer.onDrawFrame(null);

                // Outside AR mode, points from native code are handed to arRenderer, and the
                // updated flag is set only when the native call returns a non-null list. A null
                // result leaves the previous points and flag as they were.
                arRenderer.pointsFromCore = CVJNINative.getARCorePoints();
                if (arRenderer.pointsFromCore != null) {
                    for (Float t : arRenderer.pointsFromCore) {
                    }
                    arRenderer.pointsFromCoreUpdated = true;
                    Log.d("pontst", "in java!");
                }

                arRenderer.drawPointsFromCore();

            }

            GlUtil.checkGlError("draw end");

        }
        catch (TextureNotSetException e) {
            L.d("GpuImagelifecycle", "error:" + e.getMessage());

            // Hand the camera texture back to the active AR session
            if (arEngineSupported) {
                // mContext is cast to DrawBaseActivity, so this thread must be created with that
                // activity as its context.
                if (((DrawBaseActivity) mContext).mEngineSession != null)
                    ((DrawBaseActivity) mContext).mEngineSession.setCameraTextureName(
                            mainRenderer.cameraTexture);
            } else {
                if (((DrawBaseActivity) mContext).mSession != null)
                    ((DrawBaseActivity) mContext).mSession.setCameraTextureName(
                            mainRenderer.cameraTexture);

            }
        }
    }

    @Override
    protected void drawForRecord() {
        // When arEngineSupported is true, the engine background renderer draws the last engine
        // frame instead of MainRenderer's camera copy.
        if (!arEngineSupported)
            mainRenderer.drawCameraForRecord(VIDEO_WIDTH, VIDEO_HEIGHT);
        else {
            arRenderer.mArEngineBackgroundRenderer.draw(arRenderer.engineFrame);
        }
    }

    public void setArCoreEngineMode(boolean newMode) {
        // Acts only when the mode actually changes, so repeated calls with the same mode neither
        // tear down the native core nor reopen analysis.
        if (arCoreEngineMode != newMode) {
            arCoreEngineMode = newMode;
            if (arCoreEngineMode) {
                // Entering AR mode shuts down the native core and clears the found-position flag,
                // so the sketch position has to be found again later.
                CVJNINative.teardownCore();

                mainRenderer.sketchPositionOnceFound = false;
            }
            else {
                mainRenderer.openAnalyse();
            }
        }
    }

    @Override
    public void surfaceChanged(int width, int height) {
        L.d("GpuImagelifecycle"," R surfaceChanged");
        // MainRenderer is resized first because arRenderer is then given its sketch texture and
        // camera texture.
        mainRenderer.onSurfaceChanged(null, width, height);
        arRenderer.onSurfaceChanged(width, height, mainRenderer.sketchTex[0],
                mainRenderer.cameraTexture);
        super.surfaceChanged(width, height);
    }

    @Override
    public void surfaceCreated() {

        // The base class sets up the surface before either renderer creates GL objects, and
        // MainRenderer must create cameraTexture before it is passed to arRenderer.
        super.surfaceCreated();
        mainRenderer.onSurfaceCreated(null,null);
        arRenderer.onSurfaceCreated(mainRenderer.cameraTexture);
        L.d("GpuImagelifecycle"," R surfaceCreated");


    }


}
