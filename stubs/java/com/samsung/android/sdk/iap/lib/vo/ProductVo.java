package com.samsung.android.sdk.iap.lib.vo;

/**
 * Stand-in for Samsung IAP's ProductVo: an item of the store with its price. The stand-in store
 * lists none, so it never makes one.
 */
public abstract class ProductVo {
    public abstract String getItemId();

    public abstract String getItemName();

    public abstract String getItemPriceString();

    public abstract String getCurrencyCode();

    public abstract Double getItemPrice();

    public abstract String getCurrencyUnit();
}
