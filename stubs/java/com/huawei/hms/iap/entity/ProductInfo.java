package com.huawei.hms.iap.entity;

import java.util.Locale;

/**
 * Stand-in for HMS IAP's details of one product: id and price. No product has a promotional
 * price.
 */
public class ProductInfo {
    private final String productId;
    private final long microsPrice;
    private final String currency;

    public ProductInfo(String productId, long microsPrice, String currency) {
        this.productId = productId;
        this.microsPrice = microsPrice;
        this.currency = currency;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return String.format(Locale.US, "%s %.2f", currency, microsPrice / 1e6);
    }

    public String getCurrency() {
        return currency;
    }

    public long getMicrosPrice() {
        return microsPrice;
    }

    public String getSubSpecialPrice() {
        return null;
    }
}
