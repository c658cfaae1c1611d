package com.huawei.hms.iap;

/**
 * Stand-in for HMS IAP's IapApiException: a store request that failed, with the store's status
 * code (60000: the user cancelled).
 */
public class IapApiException extends Exception {
    private final int statusCode;

    public IapApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
