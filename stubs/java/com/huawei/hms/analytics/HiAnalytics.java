package com.huawei.hms.analytics;

import android.content.Context;

/**
 * Stand-in for HMS Analytics' entry point (com.huawei.hms:hianalytics): hands out a local
 * instance that only logs; nothing is sent anywhere.
 */
public class HiAnalytics {
    public static HiAnalyticsInstance getInstance(Context context) {
        return new HiAnalyticsInstance();
    }
}
