package com.samsung.android.sdk.iap.lib.vo;

/**
 * Stand-in for Samsung IAP's PurchaseVo: a finished purchase. The stand-in store cancels every
 * payment, so it never makes one.
 */
public abstract class PurchaseVo {
    public abstract String getItemId();
}
