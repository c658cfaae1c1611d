/*
 * Marks the geometry as stale when onSurfaceChanged gives a new size or the display listener
 * reports a change. updateSessionIfNeeded then sends the rotation and size to an ARCore Session or
 * an AREngine ARSession and clears the mark. The listener is active only between onResume and
 * onPause, which must be paired.
 */
package tech.valnodor.huawei.draw.arcore;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.WindowManager;

import com.google.ar.core.Session;
import com.huawei.hiar.ARSession;

/**
 * Tells the AR session the display rotation and viewport size, whenever the surface size or the
 * display's rotation has changed since the last update.
 */
public class DisplayRotationHelper implements DisplayManager.DisplayListener {

    /**
     * Stays true until a non-null session takes the update, so calls with null keep it pending.
     */
    private boolean viewportChanged;
    private int viewportWidth;
    private int viewportHeight;
    private final Display display;
    private final DisplayManager displayManager;

    public DisplayRotationHelper(Context context) {
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    public void onResume() {
        // A null handler delivers the callbacks on the calling thread's looper.
        displayManager.registerDisplayListener(this, null);
    }

    public void onPause() {
        displayManager.unregisterDisplayListener(this);
    }

    /**
     * Called on the GL thread with the new surface size.
     */
    public void onSurfaceChanged(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
        viewportChanged = true;
    }

    public void updateSessionIfNeeded(Session session) {
        if (viewportChanged && session != null) {
            // The rotation is read now, not when the change was reported.
            session.setDisplayGeometry(display.getRotation(), viewportWidth, viewportHeight);
            viewportChanged = false;
        }
    }

    public void updateSessionIfNeeded(ARSession session) {
        if (viewportChanged && session != null) {
            session.setDisplayGeometry(display.getRotation(), viewportWidth, viewportHeight);
            viewportChanged = false;
        }
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }

    @Override
    public void onDisplayChanged(int displayId) {
        // A change on any display, whatever its id, sets the mark.
        viewportChanged = true;
    }
}
