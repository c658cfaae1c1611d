package com.huawei.hiar.exceptions;

/**
 * Stand-in for HUAWEI AR Engine's ARUnavailableClientSdkTooOldException: AR Engine cannot run because the app's AR Engine SDK is too old.
 */
public class ARUnavailableClientSdkTooOldException extends RuntimeException {
    public ARUnavailableClientSdkTooOldException() {
        super("the app's AR Engine SDK is too old");
    }
}
