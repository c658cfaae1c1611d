package tech.valnodor.huawei.draw.gpu.video;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.File;

import tech.valnodor.huawei.view.L;

/**
 * GL render thread behind a SurfaceView. It owns the EGL context, runs a Looper that takes the
 * RenderHandler's messages, draws one frame per doFrame through draw(), and while recording draws
 * the frame again through drawForRecord() into a VideoEncoderCore. Recording is a time-lapse:
 * one frame is taken every CAPTURE_PERIOD_NS and played at VideoEncoderCore.FRAME_RATE.
 * When no EGL context can be made, no handler is created and getHandler() stays null.
 */
public abstract class BaseRenderThread extends Thread implements RenderThreadInterface {

    private static final String TAG = "BaseRenderThread";
    private static final long CAPTURE_PERIOD_NS = 200000000L;
    private static final int BIT_RATE = 4000000;

    protected Context mContext;
    protected float[] mIdentityMatrix = new float[16];
    protected int VIDEO_WIDTH = 1280;
    protected int VIDEO_HEIGHT = 720;
    protected WindowSurface mInputWindowSurface;

    private final SurfaceHolder mSurfaceHolder;
    private final Object mStartLock = new Object();
    private boolean mReady = false;
    private volatile RenderHandler mHandler;
    private EglCore mEglCore;
    private WindowSurface mWindowSurface;
    private int mWidth, mHeight;

    private VideoEncoderCore mVideoEncoder;
    private File mOutputFile;
    private long mLastRecordedNanos;
    private long mRecordedFrames;

    /**
     * refreshPeriodNs is the display's refresh period; frames are paced by the screen's
     * Choreographer, which sends one doFrame per vsync, so it is not used for timing here.
     */
    public BaseRenderThread(Context context, SurfaceHolder holder, long refreshPeriodNs) {
        mContext = context;
        mSurfaceHolder = holder;
    }

    protected abstract void draw();

    protected abstract void drawForRecord();

    @Override
    public void run() {
        Looper.prepare();
        try {
            mEglCore = new EglCore();
            mHandler = new RenderHandler(this);
        } catch (RuntimeException e) {
            L.e(TAG, "EGL is unavailable: " + e.getMessage());
        }
        synchronized (mStartLock) {
            mReady = true;
            mStartLock.notifyAll();
        }
        if (mHandler != null) {
            Looper.loop();
        }
        L.d(TAG, "looper quit");
        mHandler = null;
        releaseGl();
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
    }

    /**
     * Blocks the caller until run() has set up EGL and the handler, or found it cannot.
     */
    public void waitUntilReady() {
        synchronized (mStartLock) {
            while (!mReady) {
                try {
                    mStartLock.wait();
                } catch (InterruptedException ie) {
                    // not expected
                }
            }
        }
    }

    public RenderHandler getHandler() {
        return mHandler;
    }

    public void setOutputFile(File file) {
        mOutputFile = file;
    }

    public File getOutputFile() {
        return mOutputFile;
    }

    @Override
    public void surfaceCreated() {
        mWindowSurface = new WindowSurface(mEglCore, mSurfaceHolder.getSurface(), false);
        mWindowSurface.makeCurrent();
    }

    @Override
    public void surfaceChanged(int width, int height) {
        mWidth = width;
        mHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void doFrame(long timeStampNanos) {
        doFrame(timeStampNanos, true);
    }

    /**
     * Draws one frame on the screen and, while recording, at most one video frame per
     * CAPTURE_PERIOD_NS. record=false leaves the frame out of the video.
     */
    protected void doFrame(long timeStampNanos, boolean record) {
        if (mWindowSurface == null) {
            return;
        }
        mWindowSurface.makeCurrent();
        GLES20.glViewport(0, 0, mWidth, mHeight);
        draw();
        mWindowSurface.swapBuffers();

        if (record && mVideoEncoder != null && timeStampNanos - mLastRecordedNanos >= CAPTURE_PERIOD_NS) {
            mLastRecordedNanos = timeStampNanos;
            mVideoEncoder.drainEncoder(false);
            mInputWindowSurface.makeCurrent();
            GLES20.glViewport(0, 0, VIDEO_WIDTH, VIDEO_HEIGHT);
            drawForRecord();
            mInputWindowSurface.setPresentationTime(mRecordedFrames++ * 1000000000L / VideoEncoderCore.FRAME_RATE);
            mInputWindowSurface.swapBuffers();
            mWindowSurface.makeCurrent();
            GLES20.glViewport(0, 0, mWidth, mHeight);
        }
    }

    /**
     * Starts or stops the encoder. The output goes to getOutputFile(); an encoder that cannot be
     * made leaves recording off.
     */
    @Override
    public void setRecordingEnabled(boolean enabled) {
        if (enabled == (mVideoEncoder != null)) {
            return;
        }
        if (enabled) {
            try {
                mVideoEncoder = new VideoEncoderCore(VIDEO_WIDTH, VIDEO_HEIGHT, BIT_RATE, mOutputFile);
                mInputWindowSurface = new WindowSurface(mEglCore, mVideoEncoder.getInputSurface(), true);
                mLastRecordedNanos = 0;
                mRecordedFrames = 0;
            } catch (Exception e) {
                L.e(TAG, "recording could not start: " + e);
                stopEncoder(false);
            }
        } else {
            stopEncoder(true);
        }
    }

    private void stopEncoder(boolean drain) {
        if (mVideoEncoder != null) {
            try {
                if (drain) mVideoEncoder.drainEncoder(true);
                mVideoEncoder.release();
            } catch (Exception e) {
                L.e(TAG, "encoder release failed: " + e);
            }
            mVideoEncoder = null;
        }
        if (mInputWindowSurface != null) {
            mInputWindowSurface.release();
            mInputWindowSurface = null;
        }
        if (mWindowSurface != null) {
            mWindowSurface.makeCurrent();
        }
    }

    /**
     * Ends recording, lets the surface go and quits the looper; run() then releases EGL.
     */
    @Override
    public void shutdown() {
        stopEncoder(true);
        Looper looper = Looper.myLooper();
        if (looper != null) {
            looper.quit();
        }
    }

    private void releaseGl() {
        if (mWindowSurface != null) {
            mWindowSurface.release();
            mWindowSurface = null;
        }
    }
}
