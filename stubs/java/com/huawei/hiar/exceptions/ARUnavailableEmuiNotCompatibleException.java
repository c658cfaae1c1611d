package com.huawei.hiar.exceptions;

/**
 * Stand-in for HUAWEI AR Engine's ARUnavailableEmuiNotCompatibleException: AR Engine cannot run because the system is too old for AR Engine.
 */
public class ARUnavailableEmuiNotCompatibleException extends RuntimeException {
    public ARUnavailableEmuiNotCompatibleException() {
        super("the system is too old for AR Engine");
    }
}
