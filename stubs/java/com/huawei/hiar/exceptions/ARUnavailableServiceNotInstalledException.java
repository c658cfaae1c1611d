package com.huawei.hiar.exceptions;

/**
 * Stand-in for HUAWEI AR Engine's ARUnavailableServiceNotInstalledException: AR Engine cannot run because the AR Engine service is not installed.
 */
public class ARUnavailableServiceNotInstalledException extends RuntimeException {
    public ARUnavailableServiceNotInstalledException() {
        super("the AR Engine service is not installed");
    }
}
