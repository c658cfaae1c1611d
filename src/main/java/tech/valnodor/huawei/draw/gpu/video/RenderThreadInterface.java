package tech.valnodor.huawei.draw.gpu.video;

/**
 * Renderer thread interface
 */
public interface RenderThreadInterface{
    /**
     * Tells the render thread to stop.
     */
    void shutdown();

    /**
     * Notifies the renderer thread that the activity's surface was created.
     */
    void surfaceCreated();

    /**
     * Notifies the renderer thread that the activity's surface has a new size.
     *
     * @param width  The new width, in pixels.
     * @param height The new height, in pixels.
     */
    void surfaceChanged(int width, int height);

    /**
     * Notifies the renderer thread that a frame worth of animation has elapsed.
     */
    void doFrame(long timeStampNanos);

    /**
     * Enables or disables video recording.
     */
    void setRecordingEnabled(boolean enabled);
}
