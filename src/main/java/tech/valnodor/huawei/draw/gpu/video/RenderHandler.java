package tech.valnodor.huawei.draw.gpu.video;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Forwards state change requests to the render thread.
 */
public class RenderHandler extends Handler {

    private static final int MSG_SURFACE_CREATED = 0;
    private static final int MSG_SURFACE_CHANGED = 1;
    private static final int MSG_DO_FRAME = 2;
    private static final int MSG_RECORDING_ENABLED = 3;
    private static final int MSG_RECORD_METHOD = 4;
    private static final int MSG_SHUTDOWN = 5;

    /**
     * A weak reference lets the render thread be collected while messages are still queued.
     */
    private WeakReference<BaseRenderThread> mWeakRenderThread;

    public RenderHandler(BaseRenderThread rt) {
        mWeakRenderThread = new WeakReference<BaseRenderThread>(rt);
    }

    /**
     * Sends the "surface created" message.
     */
    public void sendSurfaceCreated() {
        sendMessage(obtainMessage(RenderHandler.MSG_SURFACE_CREATED));
    }

    /**
     * Sends the "surface changed" message with the new width and height.
     */
    public void sendSurfaceChanged(@SuppressWarnings("unused") int format, int width, int height) {
        // ignore format
        sendMessage(obtainMessage(RenderHandler.MSG_SURFACE_CHANGED, width, height));
    }

    /**
     * Sends the "do frame" message, splitting the timestamp into two ints.
     */
    public void sendDoFrame(long frameTimeNanos) {
        // A Message has two int args, so the 64-bit time is split. For 0x100000005 arg1 is 1 and
        // arg2 is 5.
        sendMessage(obtainMessage(MSG_DO_FRAME,
                (int) (frameTimeNanos >> 32), (int) frameTimeNanos));
    }

    /**
     * Sends the "start recording" or "stop recording" message.
     */
    public void setRecordingEnabled(boolean enabled) {
        sendMessage(obtainMessage(MSG_RECORDING_ENABLED, enabled ? 1 : 0, 0));
    }

    public void setRecordMethod(int methodId) {
        sendMessage(obtainMessage(MSG_RECORD_METHOD, methodId, 0));
    }

    /**
     * Sends the "shutdown" message, which tells the render thread to halt.
     */
    public void sendShutdown() {
        sendMessage(obtainMessage(MSG_SHUTDOWN));
    }


    @Override
    public void handleMessage(Message msg) {
        int what = msg.what;

        // Messages that arrive after the render thread is gone are dropped with a warning.
        BaseRenderThread renderThread = mWeakRenderThread.get();
        if (renderThread == null) {
            Log.w("taggggg", "RenderHandler.handleMessage: weak ref is null");
            return;
        }

        switch (what) {
            case MSG_SURFACE_CREATED:
                renderThread.surfaceCreated();
                break;
            case MSG_SURFACE_CHANGED:
                renderThread.surfaceChanged(msg.arg1, msg.arg2);
                break;
            case MSG_DO_FRAME:
                // The mask stops arg2's sign from being extended. A low half of 0x80000000 would
                // otherwise set all upper 32 bits.
                long timestamp = (((long) msg.arg1) << 32) |
                        (((long) msg.arg2) & 0xffffffffL);
                renderThread.doFrame(timestamp);
                break;
            case MSG_RECORDING_ENABLED:
                renderThread.setRecordingEnabled(msg.arg1 != 0);
                break;
            case MSG_RECORD_METHOD:
                // The render thread records in one way only, so the method id is not used.
                break;
            case MSG_SHUTDOWN:
                renderThread.shutdown();
                break;
            default:
                // Every code sent by this class must have a case here; any other code throws.
                throw new RuntimeException("unknown message " + what);
        }
    }
}
