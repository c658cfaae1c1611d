/*
 * A launch step that probes the device's OpenGL support, saves the result to shared preferences,
 * then hands off to MainActivity. onCreate builds a GLSurfaceView with an ES 3 context and a probe
 * renderer. The renderer reads GL strings and limits on the GL thread, logs them and writes the
 * preference flags. It then posts to the main thread to start MainActivity and finish this
 * activity.
 */
package tech.valnodor.huawei.application;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;

import androidx.annotation.Nullable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import tech.valnodor.huawei.MainActivity;
import tech.valnodor.huawei.view.L;

public class CheckSslActivity extends Activity {
    private GLSurfaceView mGLView;
    /**
     * Created while the activity is being constructed on the main thread, so it posts to the main
     * looper.
     */
    Handler mainHandler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkOpenGLExtensions();
    }


    private void checkOpenGLExtensions() {
        // Display size is read here on the main thread and passed to the renderer, which runs on
        // the GL thread.
        Display display = getWindowManager().getDefaultDisplay();
        final int viewWidth = display.getWidth();
        final int viewHeight = display.getHeight();
        mGLView = new GLSurfaceView(this);
        mGLView.setPreserveEGLContextOnPause(true);
        // Asks for an OpenGL ES 3 context with 8 bits per RGBA channel, a 16-bit depth buffer and
        // an 8-bit stencil buffer.
        mGLView.setEGLContextClientVersion(3);
        mGLView.setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        mGLView.setRenderer(new GlProbeRenderer(this,viewWidth,viewHeight));
        // Frames keep being drawn, each one just a clear, until the activity finishes.
        mGLView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        setContentView(mGLView);
    }

    class GlProbeRenderer implements GLSurfaceView.Renderer {
        final int viewWidth;
        final int viewHeight;
        Activity activity;

        public GlProbeRenderer( Activity a,int viewWidth,int viewHeight ) {
            activity = a;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            gl.glViewport(0, 0, width, height);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // The probe, including the preference writes and the hand-off, runs from surface
            // creation rather than from drawing, so it does not repeat every frame.
            logGlCapabilities(gl);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        }


        public void logGlCapabilities(GL10 gl) {
            String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
            String renderer = gl.glGetString(GL10.GL_RENDERER);
            boolean softRenderer = renderer.contains("PixelFlinger");
            boolean drawTextureSupport = extensions.contains("draw_texture");
            int[] maxTextureSize = new int[1];
            gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
            // The result only picks a word in the log message. Example: a hardware renderer with
            // draw_texture, a 720x1280 view and a 4096 texture limit gives true. A 480x800 view
            // still passes, since each bound is inclusive.
            boolean goodEnoughHW =
                    !softRenderer
                            && drawTextureSupport
                            && viewWidth >= 480
                            && viewHeight >= 800
                            && maxTextureSize[0] >= 2048;
            Log.i("pinball",
                    "Graphics using "
                            + (goodEnoughHW ? "OpenGL EOS draw texture" : "Canvas")
                            + ". OpenGL renderer: " + renderer
                            + ". Software renderer: " + softRenderer
                            + ". Support draw texture: " + drawTextureSupport
                            + ". Texture max size: " + maxTextureSize[0]
                            + ". Resolution: " + viewWidth + "x" + viewHeight);
            // The presence of this extension becomes the stored essl3_supported flag.
            boolean essl3Supported = extensions.contains("GL_OES_EGL_image_external_essl3");
            L.i("opengl", "essl3Supported: " + essl3Supported);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            sharedPreferences.edit().putBoolean("essl3_supported", essl3Supported).apply();
            // is_crosses is only ever set to true here. When the extension is present, any earlier
            // value is left as it was.
            if (!essl3Supported)
            {
                sharedPreferences.edit().putBoolean("is_crosses", true).apply();
            }
            // startActivity is posted to the main thread because this code runs on the GL thread.
            // The probe then finishes, so back from the main screen does not return to it.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    Intent intent = new Intent(CheckSslActivity.this, MainActivity.class);
                    // Extras from the launching intent are forwarded, so MainActivity gets
                    // whatever this activity was started with.
                    intent.putExtras(getIntent());
                    startActivity(intent);
                    finish();
                }
            });

        }
    }

}
