/*
 * Runs per-frame drawing on a BaseRenderThread by coordinating two renderers: a MainRenderer for
 * the camera and sketch, and an ArCoreRenderer for the AR engine view. Each frame first passes
 * camera state from the main renderer to the AR renderer, then picks a drawing path by
 * arCoreEngineMode. Recording redraws only the camera background. The surface callbacks set up the
 * main renderer first and hand its camera and sketch textures to the AR renderer, so that order
 * must be kept.
 */
package tech.valnodor.huawei.draw.crosses;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.SurfaceHolder;

import tech.valnodor.huawei.draw.gpu.CVJNINative;
import tech.valnodor.huawei.draw.gpu.video.BaseRenderThread;

public class RenderThread extends BaseRenderThread {

  MainRenderer mainRenderer;
  ArCoreRenderer arRenderer;

  /**
   * The recording size comes from the hd dimensions of the gpu package's MainRenderer, which is a
   * different class from the MainRenderer created here.
   */
  public RenderThread(Context context, SurfaceHolder holder,
                      long threadId, String sketchPath, boolean flipCamera, boolean mARCoreSupported, boolean mARCoreEngineSupported) {
    super(context, holder, threadId);
    Matrix.setIdentityM(mIdentityMatrix, 0);
    this.arEngineSupported = mARCoreEngineSupported;
    VIDEO_WIDTH = tech.valnodor.huawei.draw.gpu.MainRenderer.hdWidth;
    VIDEO_HEIGHT = tech.valnodor.huawei.draw.gpu.MainRenderer.hdHeight;
    mainRenderer = new MainRenderer(context, sketchPath, flipCamera, true, mARCoreEngineSupported);
    arRenderer = new ArCoreRenderer(context, sketchPath, mARCoreEngineSupported);


  }


  @Override
  protected void draw() {
    arRenderer.updateCamera(mainRenderer);
    // In engine mode the main renderer draws the camera from the AR renderer's engineFrame only
    // when the engine is not supported, and then the AR renderer draws its frame.
    if (arCoreEngineMode) {
      if (!arEngineSupported) {
        mainRenderer.drawCameraForAr(arRenderer.engineFrame);
      }
      arRenderer.onDrawFrame();
    } else {
      mainRenderer.onDrawFrame(null);
      // Outside engine mode the AR renderer still receives the latest native point set on every
      // frame.
      arRenderer.pointsFromCore = CVJNINative.getARCorePoints();
    }

  }

  @Override
  protected void drawForRecord() {

    // The viewport is set to the record surface's own width and height, since it can differ in
    // size from the display.
    GLES20.glViewport(0, 0, mInputWindowSurface.getWidth(), mInputWindowSurface.getHeight());

    if (!arEngineSupported) {
      mainRenderer.drawCamera();
    } else {
      arRenderer.mArEngineBackgroundRenderer.draw(arRenderer.engineFrame);
    }
  }

  void setArCoreEngineMode(boolean b) {
    arCoreEngineMode = b;
  }

  private boolean arCoreEngineMode = false;
  private boolean arEngineSupported = false;

  @Override
  public void surfaceChanged(int width, int height) {
    // The renderer's context must be a DrawCrossesActivity, or the cast throws. mainRenderer runs
    // first and its sketchTex[0] is then handed to the AR renderer.
    mainRenderer.onSurfaceChanged(null, width, height, ((DrawCrossesActivity) this.mainRenderer.mContext).width, ((DrawCrossesActivity) this.mainRenderer.mContext).height);
    arRenderer.onSurfaceChanged(width, height, mainRenderer.sketchTex[0]);
    super.surfaceChanged(width, height);
  }

  @Override
  public void surfaceCreated() {
    super.surfaceCreated();
    // mainRenderer must run before arRenderer, because its cameraTexture is passed on.
    mainRenderer.onSurfaceCreated(null,null);
    arRenderer.onSurfaceCreated(mainRenderer.cameraTexture);
  }
}
