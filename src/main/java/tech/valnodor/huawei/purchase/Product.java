/*
 * Holds one purchasable item's SKU, display price and purchase flag; the Products catalog builds
 * these from store data or plain values and flips the flag when a purchase arrives. Identity is
 * the SKU alone, so equals and hashCode agree, and two entries with the same SKU but different
 * prices compare equal.
 */
package tech.valnodor.huawei.purchase;

public class Product {
    String sku;
    double price;
    String priceString;
    String currencyCode;
    /**
     * Starts false; only the constructors and setPurchased change it.
     */
    boolean purchased = false;
    String currencyUnit;
    com.android.billingclient.api.SkuDetails skuDetails;
    String introPriceString;
    String No;
    double introPrice;

    public Product(String sku, String priceString, boolean purchased) {
        this.sku = sku;
        this.priceString = priceString;
        this.purchased = purchased;
    }

    /**
     * Takes the price already in currency units, unlike the constructors that take micros.
     */
    public Product(String sku, String priceString, String currencyCode, double price, String currencyUnit, boolean purchased) {
        this.sku = sku;
        this.currencyCode = currencyCode;
        this.priceString = priceString;
        this.price = price;
        this.purchased = purchased;
        this.currencyUnit = currencyUnit;
    }

    public Product(com.android.billingclient.api.SkuDetails
                           skudetails, String sku, String priceString, String currencyCode, long priceInMicros, String currencyUnit, String IntroPriceString, boolean purchased) {
        this.sku = sku;
        this.currencyCode = currencyCode;
        this.priceString = priceString;
        // priceInMicros is a long divided by the double 1E06, so the division is floating point:
        // 4990000 micros gives 4.99, where integer division would lose the fraction.
        this.price = priceInMicros / 1E06;
        this.purchased = purchased;
        this.currencyUnit = currencyUnit;
        this.skuDetails = skudetails;
        this.introPriceString = IntroPriceString;
    }

    public Product(String sku, String priceString, String currencyCode, long priceInMicros, String currencyUnit, boolean purchased, String IntroPriceString) {
        this.sku = sku;
        this.currencyCode = currencyCode;
        this.priceString = priceString;
        this.price = priceInMicros / 1E06;
        this.purchased = purchased;
        this.currencyUnit = currencyUnit;
        this.introPriceString = IntroPriceString;
    }


    /**
     * Compares SKUs only and needs this.sku to be non-null; a null SKU on the other object gives
     * false.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Product)) {
            return false;
        }

        Product product = (Product) o;
        return sku.equals(product.getSku());
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getCurrencyUnit() {
        return currencyUnit;
    }

    public String getIntroPriceString() {
        return introPriceString;
    }

    public String getNo() {
        return No;
    }

    public double getPrice() {
        return price;
    }

    public String getPriceString() {
        return priceString;
    }

    public String getSku() {
        return sku;
    }

    public com.android.billingclient.api.SkuDetails getSkuDetails() {
        return skuDetails;
    }

    /**
     * Built from the SKU alone to stay consistent with equals; like equals, it requires a non-null
     * SKU.
     */
    @Override
    public int hashCode() {
        return 37 + sku.hashCode();
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean state) {
        this.purchased = state;
    }


}
