/*
 * Sets up one EGL display, config and context in the constructor and keeps them for the object's
 * lifetime. createWindowSurface builds surfaces with the stored config, and makeCurrent binds them
 * to the stored context. swapBuffers, setPresentationTime, querySurface and releaseSurface act on
 * those surfaces through the same display. release must come after every surface has been
 * released.
 */
package tech.valnodor.huawei.draw.gpu.video;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * EGL display and context of a render thread. The config is recordable, so the same context can
 * draw into a MediaCodec input surface. GLES 3 is tried first, as the gpu shaders need it, then
 * GLES 2. The constructor throws a RuntimeException when EGL cannot be set up.
 */
public class EglCore {

    /**
     * Attribute key for the recordable flag, given by value and set to 1 in the config list below.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay mEGLDisplay;
    /**
     * Stays EGL_NO_CONTEXT until a version succeeds; the loop condition and the final check both
     * test this.
     */
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    /**
     * Kept because every window surface must use the same config as the context it is made current
     * with.
     */
    private EGLConfig mEGLConfig;

    public EglCore() {
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mEGLDisplay == null || mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        // Tries version 3 and then version 2, stopping at the first success. If version 3 yields a
        // context, the condition ends the loop and version 2 is never tried.
        for (int glVersion = 3; glVersion >= 2 && mEGLContext == EGL14.EGL_NO_CONTEXT; glVersion--) {
            int renderable = glVersion == 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
            int[] configAttribs = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, renderable,
                    EGL_RECORDABLE_ANDROID, 1,
                    EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            // Asks for at most one matching config. A failed call or zero matches moves on to the
            // next lower version.
            if (!EGL14.eglChooseConfig(mEGLDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0)
                    || numConfigs[0] < 1 || configs[0] == null) {
                continue;
            }
            int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, glVersion, EGL14.EGL_NONE};
            EGLContext context = EGL14.eglCreateContext(mEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
            // The context is kept only when the handle is real and no EGL error is pending.
            if (context != null && context != EGL14.EGL_NO_CONTEXT
                    && EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                mEGLContext = context;
                mEGLConfig = configs[0];
            }
        }
        if (mEGLContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("unable to create an EGL context");
        }
    }

    /**
     * surface is a Surface, e.g. the SurfaceHolder's or a MediaCodec input surface.
     */
    public EGLSurface createWindowSurface(Object surface) {
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, surface, surfaceAttribs, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        return eglSurface;
    }

    public void makeCurrent(EGLSurface eglSurface) {
        // The same surface serves for both drawing and reading.
        if (!EGL14.eglMakeCurrent(mEGLDisplay, eglSurface, eglSurface, mEGLContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public boolean swapBuffers(EGLSurface eglSurface) {
        // Returns EGL's result instead of throwing, so the caller decides what a failed swap
        // means.
        return EGL14.eglSwapBuffers(mEGLDisplay, eglSurface);
    }

    public void setPresentationTime(EGLSurface eglSurface, long nsecs) {
        // BaseRenderThread passes the frame index times 1e9 / FRAME_RATE, so frame 3 at 25 fps
        // gets 120,000,000 ns.
        EGLExt.eglPresentationTimeANDROID(mEGLDisplay, eglSurface, nsecs);
    }

    public int querySurface(EGLSurface eglSurface, int what) {
        int[] value = new int[1];
        EGL14.eglQuerySurface(mEGLDisplay, eglSurface, what, value, 0);
        return value[0];
    }

    public void releaseSurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(mEGLDisplay, eglSurface);
    }

    /**
     * Destroys the context and lets the display go. Safe to call twice.
     */
    public void release() {
        if (mEGLDisplay != null && mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            // Unbinds the context from this thread before destroying it.
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(mEGLDisplay);
        }
        // With the display reset, a second call skips the teardown block.
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
    }
}
