package tech.valnodor.huawei.purchase;

/**
 * One purchase, as the in-app billing helpers (see Security) report it: the SKU that was bought.
 */
public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
