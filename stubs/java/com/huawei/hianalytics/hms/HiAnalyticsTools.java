package com.huawei.hianalytics.hms;

/**
 * Stand-in for the older HMS Analytics SDK's HiAnalyticsTools (com.huawei.hianalytics.hms):
 * turns on the SDK's logging, which here is the same as the newer SDK's.
 */
public class HiAnalyticsTools {
    public static void enableLog() {
        com.huawei.hms.analytics.HiAnalyticsTools.enableLog();
    }
}
