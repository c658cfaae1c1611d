package tech.valnodor.huawei.draw.gpu.video;

import android.app.Activity;
import android.view.Display;

/**
 * Display helpers for the render threads.
 */
public class MiscUtils {

    /**
     * Nanoseconds between two refreshes of the activity's display, e.g. 16,666,666 at 60 Hz.
     */
    public static long getDisplayRefreshNsec(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        float refreshRate = display.getRefreshRate();
        if (refreshRate <= 0) refreshRate = 60.0f;
        return (long) (1000000000L / refreshRate);
    }
}
