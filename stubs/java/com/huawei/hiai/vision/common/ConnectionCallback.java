package com.huawei.hiai.vision.common;

/**
 * Stand-in for HiAI Engine's (vision) service connection callback.
 */
public interface ConnectionCallback {
    void onServiceConnect();

    void onServiceDisconnect();
}
