package com.huawei.hiai.vision.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for HiAI Engine's (vision) service connection. This host has no HiAI service: the
 * callback is told, on the main thread, that there is no connection.
 */
public class VisionBase {
    public static void init(Context context, final ConnectionCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onServiceDisconnect();
            }
        });
    }
}
