package com.samsung.android.sdk.iap.lib.helper;

/**
 * Stand-in for Samsung IAP's HelperDefine: the operation modes of the store.
 */
public class HelperDefine {
    public enum OperationMode {
        OPERATION_MODE_TEST, OPERATION_MODE_PRODUCTION
    }
}
