package com.samsung.android.sdk.iap.lib.vo;

/**
 * Stand-in for Samsung IAP's OwnedProductVo: an item the user owns.
 */
public class OwnedProductVo {
    private final String itemId;

    public OwnedProductVo(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemId;
    }
}
