package com.huawei.hms.analytics;

/**
 * Stand-in for HMS Analytics' HiAnalyticsTools: turns on the logging of analytics events.
 */
public class HiAnalyticsTools {
    static boolean logEnabled;

    public static void enableLog() {
        logEnabled = true;
    }
}
