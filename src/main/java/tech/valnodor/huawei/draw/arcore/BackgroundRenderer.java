package tech.valnodor.huawei.draw.arcore;

/**
 * Background of the ARCore view. The ARCore camera image is drawn by the main renderer
 * (MainRenderer.drawCameraForAr) into the texture handed to the session, so the AR renderers only
 * hold an instance of this class.
 */
public class BackgroundRenderer {
}
