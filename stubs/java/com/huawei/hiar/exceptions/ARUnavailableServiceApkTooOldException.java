package com.huawei.hiar.exceptions;

/**
 * Stand-in for HUAWEI AR Engine's ARUnavailableServiceApkTooOldException: AR Engine cannot run because the AR Engine service is too old.
 */
public class ARUnavailableServiceApkTooOldException extends RuntimeException {
    public ARUnavailableServiceApkTooOldException() {
        super("the AR Engine service is too old");
    }
}
