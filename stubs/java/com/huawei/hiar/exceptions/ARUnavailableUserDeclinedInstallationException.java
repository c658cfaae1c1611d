package com.huawei.hiar.exceptions;

/**
 * Stand-in for HUAWEI AR Engine's ARUnavailableUserDeclinedInstallationException: AR Engine cannot run because the user declined to install AR Engine.
 */
public class ARUnavailableUserDeclinedInstallationException extends RuntimeException {
    public ARUnavailableUserDeclinedInstallationException() {
        super("the user declined to install AR Engine");
    }
}
