package com.samsung.android.sdk.iap.lib.vo;

/**
 * Stand-in for Samsung IAP's ErrorVo: the outcome of a store request. The stand-in store shows
 * no dialogs of its own.
 */
public class ErrorVo {
    private final int errorCode;
    private final String errorString;

    public ErrorVo(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    public boolean isShowDialog() {
        return false;
    }
}
