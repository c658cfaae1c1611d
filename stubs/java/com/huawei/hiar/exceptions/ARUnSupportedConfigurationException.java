package com.huawei.hiar.exceptions;

/**
 * Stand-in for HUAWEI AR Engine's ARUnSupportedConfigurationException: AR Engine cannot run because the configuration is not supported.
 */
public class ARUnSupportedConfigurationException extends RuntimeException {
    public ARUnSupportedConfigurationException() {
        super("the configuration is not supported");
    }
}
