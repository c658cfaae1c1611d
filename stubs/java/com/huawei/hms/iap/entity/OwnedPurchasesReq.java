package com.huawei.hms.iap.entity;

/**
 * Stand-in for HMS IAP's request of the owned purchases.
 */
public class OwnedPurchasesReq {

    public void setPriceType(int priceType) {
    }
}
