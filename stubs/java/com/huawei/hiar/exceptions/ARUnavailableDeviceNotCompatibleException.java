package com.huawei.hiar.exceptions;

/**
 * Stand-in for HUAWEI AR Engine's ARUnavailableDeviceNotCompatibleException: AR Engine cannot run because the device has no AR Engine.
 */
public class ARUnavailableDeviceNotCompatibleException extends RuntimeException {
    public ARUnavailableDeviceNotCompatibleException() {
        super("the device has no AR Engine");
    }
}
