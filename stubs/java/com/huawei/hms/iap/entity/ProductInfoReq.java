package com.huawei.hms.iap.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for HMS IAP's request of product details.
 */
public class ProductInfoReq {
    private List<String> productIds = new ArrayList<>();

    /**
     * Ignored here; HMS IAP queries by this price type.
     */
    public void setPriceType(int priceType) {
    }

    public void setProductIds(List<String> productIds) {
        this.productIds = productIds;
    }

    public List<String> getProductIds() {
        return productIds;
    }
}
