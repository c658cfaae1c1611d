package com.huawei.hms.analytics;

import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for HMS Analytics' instance: events go to the log when collection is enabled and
 * logging is on (HiAnalyticsTools.enableLog); nothing is sent anywhere.
 */
public class HiAnalyticsInstance {
    private boolean enabled;

    public void setAnalyticsEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void onEvent(String eventId, Bundle params) {
        if (enabled && HiAnalyticsTools.logEnabled) {
            Log.d("HiAnalytics", eventId + " " + params);
        }
    }

    /** Stops listening to HMS service events; the stand-in listens to none. */
    public void unRegHmsSvcEvent() {
    }
}
