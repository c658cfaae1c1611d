/*
 * Hosts MainRenderer in a GLSurfaceView with an OpenGL ES 3 context that redraws continuously.
 * When the view pauses or its surface is destroyed, the renderer is told to finish. The hosting
 * activity's video recorder is then released, if one exists, along with the renderer's camera
 * helper.
 */
package tech.valnodor.huawei.draw;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.util.ArrayList;

import tech.valnodor.huawei.draw.gpu.MainRenderer;
import tech.valnodor.huawei.draw.gpu.video.RecordVideoHelper;
import tech.valnodor.huawei.view.L;

public class SimpleView extends GLSurfaceView{
    public MainRenderer mainRenderer;
    String sketchPath;

    public SimpleView(Context context, String drawPath, boolean useAutoHints ) {
        super(context);
        L.d("GpuImagelifecycle", "MainView constructor");
        this.sketchPath=drawPath;
        mainRenderer = new MainRenderer(context,drawPath,false);
        // Keeps the EGL context across pauses where the device allows it, so GL resources need not
        // be rebuilt on resume.
        setPreserveEGLContextOnPause(true);
        setEGLContextClientVersion(3);
        setEGLConfigChooser(8, 8, 8, 8, 16, 8);// RGBA 8888, 16-bit depth, 8-bit stencil
        // GLSurfaceView requires the context version and config chooser to be set before
        // setRenderer, which starts the GL thread.
        setRenderer(mainRenderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    @Override
    public void onPause() {

        L.d("GpuImagelifecycle", "MainView onPause");
        super.onPause();
        mainRenderer.finish();
        // Casting assumes the view was created with a DrawBaseActivity as its context; any other
        // context throws ClassCastException.
        RecordVideoHelper r=((DrawBaseActivity)getContext()).recordVideoHelper;
        if(r!=null)
            r.releaseMediaRecorder(true,mainRenderer.mCamera2Helper);
    }

    @Override
    public void onResume() {
        L.d("GpuImagelifecycle", "MainView onResume");
        super.onResume();
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        L.d("GpuImagelifecycle", "MainView surfaceChanged");
        super.surfaceChanged(holder, format, w, h);

    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        L.d("GpuImagelifecycle", "MainView surfaceDestroyed");
        // This runs before the superclass handles the surface loss, so cleanup happens while the
        // surface still exists.
        mainRenderer.finish();
        RecordVideoHelper r=((DrawBaseActivity)getContext()).recordVideoHelper;
        if(r!=null)
            r.releaseMediaRecorder(true,mainRenderer.mCamera2Helper);

        super.surfaceDestroyed(holder);
    }


    public void updateHintsParams(ArrayList<Integer> colors, ArrayList<Float> a, ArrayList<Float> b, ArrayList<Float> c, ArrayList<Float> d, int numberHints){
        // queueEvent runs the task on the renderer's GL thread rather than the caller's thread.
        queueEvent(new Runnable() {
            @Override
            public void run() {

                L.d("time", "updateHints");

            }
        });


    }


}
