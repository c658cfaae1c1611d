/*
 * Keeps the app-wide catalog of store products and the SKUs the user owns in the single enum
 * constant PRODUCTS, so every caller shares one pair of lists. Store queries feed the catalog
 * through the addProduct overloads, purchases arrive through newPurchase and updatePurchase, and
 * the getters pick a SKU by variant before looking it up. isUnlocked and getPurchasedSku read only
 * the owned-SKU list, so unlocking depends on which SKUs were recorded as purchased, not on what
 * the catalog holds. getProducts and getPurchases return the lists themselves, so callers' changes
 * show up here.
 */
package tech.valnodor.huawei.purchase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.BaseApplication;
import tech.valnodor.huawei.draw.gpu.CVJNINative;

public enum Products {
    PRODUCTS;


    public static final String SUBSCRIPTION_SKU = "tech.valnodor.subscription.v2";
    public static final String SUBSCRIPTION_SKU_SAMSUNG = "tech.valnodor.subscription.v2.samsung.v1";
    public static final String PRO_VERSION_SKU = "tech.valnodor.proversion";
    public static final String ANNUAL_SUBSCRIPTION_SKU = "tech.valnodor.subscription.annual";
    public static final String ANNUAL_SUBSCRIPTION_SKU_HOLIDAY = "tech.valnodor.subscription.annual.holiday";
    public static final String ANNUAL_SUBSCRIPTION_SKU_SAMSUNG = "tech.valnodor.subscription.annual.samsung.v1";
    /**
     * Groups of SKUs that count as the same plan; isPurchased(ArrayList) checks each group as a
     * whole.
     */
    public static final ArrayList<String> monthSubs = new ArrayList<>(Arrays.asList(
            SUBSCRIPTION_SKU, SUBSCRIPTION_SKU_SAMSUNG));
    public static final ArrayList<String> yearSubs = new ArrayList<>(Arrays.asList(
            ANNUAL_SUBSCRIPTION_SKU,  ANNUAL_SUBSCRIPTION_SKU_SAMSUNG));
    public static final ArrayList<String> yearHSubs = new ArrayList<>(Arrays.asList(
            ANNUAL_SUBSCRIPTION_SKU_HOLIDAY));

    private ArrayList<Product> mProducts = new ArrayList<>();
    /**
     * Owned SKUs. No add call checks for duplicates, so a SKU can appear more than once, which the
     * contains-based checks tolerate.
     */
    private ArrayList<String> mPurchases = new ArrayList<>();

    /**
     * Records the purchase only; the product itself is not put into the catalog.
     */
    private void addProduct(Product product) {
        if (product.isPurchased()) {
            mPurchases.add(product.getSku());
        }
    }

    /**
     * The context argument is unused; the result is whatever CVJNINative.getA returns.
     */
    public static String getName(Context context) {
        return CVJNINative.getA();
    }

    /**
     * A linear scan that returns the first match, or null when the SKU was never added.
     */
    private Product getProduct(String sku) {
        for (Product p : mProducts) {
            if (p.getSku().equals(sku)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns null until the matching SKU has been added to the catalog; the Samsung flag picks
     * the variant.
     */
    public Product getProductMonth() {
        if (BaseActivity.isSamsungVersion) {
            return getProduct(SUBSCRIPTION_SKU_SAMSUNG);
        }
        return getProduct(SUBSCRIPTION_SKU);
    }

    public Product getProductYear() {
        if (BaseActivity.isSamsungVersion) {
            return getProduct(ANNUAL_SUBSCRIPTION_SKU_SAMSUNG);
        }
        return getProduct(ANNUAL_SUBSCRIPTION_SKU);
    }

    public Product getProductYearH() {
        return getProduct(ANNUAL_SUBSCRIPTION_SKU_HOLIDAY);
    }

    public ArrayList<Product> getProducts() {
        return mProducts;
    }

    /**
     * Checks only the regular monthly, regular annual and holiday SKUs, in that order, so a user
     * unlocked by the pro version or a Samsung SKU gets "" just like a locked one.
     */
    public String getPurchasedSku() {
        if (!isUnlocked()) {
            return "";
        }
        if (isPurchased(SUBSCRIPTION_SKU)) {
            return SUBSCRIPTION_SKU;
        }
        if (isPurchased(ANNUAL_SUBSCRIPTION_SKU)) {
            return ANNUAL_SUBSCRIPTION_SKU;
        }
        if (isPurchased(ANNUAL_SUBSCRIPTION_SKU_HOLIDAY)) {
            return ANNUAL_SUBSCRIPTION_SKU_HOLIDAY;
        }
        return "";
    }

    public ArrayList<String> getPurchases() {
        return mPurchases;
    }

    public boolean isPurchased(String sku) {
        return mPurchases.contains(sku);
    }

    public boolean isPurchasesEmpty() {
        return mPurchases.size() == 0;
    }

    public boolean isUnlocked(){
        // In debug builds the app always reports locked, whatever purchases are recorded.
        if (BaseApplication.DEBUG) {
            return false;
        }
        return isPurchased(PRO_VERSION_SKU) || isPurchased(monthSubs)
                    || isPurchased(yearHSubs) || isPurchased(yearSubs);
    }

    /**
     * An unknown SKU is recorded as owned without entering the catalog, so getProduct for it stays
     * null; a known one is both recorded and flagged on its Product.
     */
    public void newPurchase(Purchase purchase) {
        Product product = getProduct(purchase.getSku());
        if (product == null) {
            addProduct(new Product(purchase.getSku(), "", true));
        } else {
            updatePurchase(purchase);
            product.setPurchased(true);
        }
    }

    public void updatePurchase(Purchase purchase) {
        mPurchases.add(purchase.getSku());
    }

    /**
     * True when any SKU in the list is owned; the loop still visits every entry after a hit, and
     * an empty list gives false.
     */
    public boolean isPurchased(ArrayList<String> skus) {
        boolean res = false;
        for (String sku: skus) {
            if (res || isPurchased(sku)) {
                res = true;
            }
        }
        return res;
    }

    public void updatePurchase(String sku) {
        mPurchases.add(sku);
    }

    public void addProduct(String sku, String priceString, boolean purchased) {
        // The literal -1 is an int, so this resolves to the six-argument overload that takes a
        // double price; it stores -1.0 with empty currency fields.
        addProduct(sku, priceString, "", -1, "", purchased);
    }

    public void addProduct(String sku, String priceString, String currencyCode, long priceInMicros, String currencyUnit, String introPriceString, boolean purchased) {
        Product product = new Product(sku, priceString, currencyCode, priceInMicros, currencyUnit, purchased, introPriceString);
        mProducts.add(product);
        if (purchased) {
            mPurchases.add(sku);
        }
    }

    public void addProduct(String sku, String priceString, String currencyCode, double price, String currencyUnit, boolean purchased) {
        Product product = new Product(sku, priceString, currencyCode, price, currencyUnit, purchased);
        mProducts.add(product);
        if (purchased) {
            mPurchases.add(sku);
        }
    }

    /**
     * Store products always enter as not purchased; ownership comes separately through the
     * purchase methods. Adding the same SKU twice leaves two entries, and lookups return the
     * first.
     */
    public void addProduct(com.android.billingclient.api.SkuDetails details) {
        String priceString = details.getPrice();
        String currencyUnit = priceString;
        Product product;
        // the currency unit is the part from the last non-breaking space on
        int i = currencyUnit.lastIndexOf(0xA0);
        // For "4,99" followed by U+00A0 and "€", the last U+00A0 is at index 4, so the unit is the
        // space plus "€"; a price with no such space gets "".
        if (i == -1) {
            currencyUnit = "";
        } else {
            currencyUnit = priceString.substring(i);
        }
        product = new Product(details,
                    details.getSku(),
                    details.getPrice(), details.getPriceCurrencyCode(), details.getPriceAmountMicros(), currencyUnit, details.getIntroductoryPrice(), false);
        mProducts.add(product);
    }

}
