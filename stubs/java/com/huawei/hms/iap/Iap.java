package com.huawei.hms.iap;

import android.app.Activity;

/**
 * Stand-in for HMS IAP's entry point (com.huawei.hms:iap). The store is not rebuilt: see
 * IapClient for what the stand-in answers.
 */
public class Iap {
    public static IapClient getIapClient(Activity activity) {
        return new IapClient();
    }
}
