/*
 * Hosts a continuously rendering GLES 2 surface drawn by MainRenderer, and ties that renderer's
 * camera and the activity's recorder to the view's pause, resume and surface-destroy events.
 */
package tech.valnodor.huawei.draw.crosses;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.util.ArrayList;

import tech.valnodor.huawei.view.L;

public class SimpleView extends GLSurfaceView {
  public MainRenderer mainRenderer;
  String sketchPath;

  public SimpleView(Context context, String picsPath, boolean flipCamera) {
    super(context);
    L.d("GpuImagelifecycle","MainView constructor");
    sketchPath = picsPath;
    mainRenderer = new MainRenderer(context, picsPath, flipCamera, false, false);
    setPreserveEGLContextOnPause(true);
    setEGLContextClientVersion(2);
    // Requests 8-bit RGBA with a 16-bit depth buffer and an 8-bit stencil buffer; the EGL context
    // is kept across pause where the device allows it.
    setEGLConfigChooser(8, 8, 8, 8, 16, 8);
    setRenderer(mainRenderer);
    setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

  }

  @Override
  public void onPause() {
    L.d("GpuImagelifecycle","MainView onPause");
    super.onPause();
    // Runs after super.onPause, so the GL thread is already paused. The context must be a
    // DrawCrossesActivity for the recorder release to work.
    mainRenderer.close();
    ((DrawCrossesActivity) getContext()).recordVideoHelper.releaseMediaRecorder(true, mainRenderer.mCamera2Helper);
  }

  @Override
  public void onResume() {
    L.d("GpuImagelifecycle","MainView onResume");
    super.onResume();

    // resumeDone is set before open, so open already sees the resumed state.
    mainRenderer.resumeDone = true;
    mainRenderer.open();

  }

  public void updateHintsParams(ArrayList<Integer> currentPositions, ArrayList<Float> xp, ArrayList<Float> yp, ArrayList<Float> zs, ArrayList<Float> hintAngle, int originalHintSize) {
    // The runnable runs on the GL thread through queueEvent, and all it does is log.
    this.queueEvent(new Runnable() {
      @Override
      public void run() {
        L.d("time", "updateHints");

      }
    });

  }


  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    L.d("GpuImagelifecycle","MainView surfaceChanged");
    super.surfaceChanged(holder, format, w, h);


  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    L.d("GpuImagelifecycle","MainView surfaceDestroyed");
    // The camera and recorder are released before super tears the surface down.
    mainRenderer.close();
    ((DrawCrossesActivity) getContext()).recordVideoHelper.releaseMediaRecorder(true, mainRenderer.mCamera2Helper);
    super.surfaceDestroyed(holder);
  }
}
