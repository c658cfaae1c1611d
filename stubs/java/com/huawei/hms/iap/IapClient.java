package com.huawei.hms.iap;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for HMS IAP's IapClient: a billing stand-in that answers unpaid. It owns nothing,
 * lists the products of its placeholder catalogue with their prices, and every purchase is
 * cancelled (status 60000).
 */
public class IapClient {
    /** Status code of a purchase that the user cancelled. */
    private static final int ORDER_STATE_CANCEL = 60000;

    /**
     * Product ids that the store reports as owned, valid subscriptions. Empty: the app is unpaid.
     * Only test code may fill it, to try the paid app.
     */
    public static final List<String> TEST_ONLY_OWNED_PRODUCT_IDS = new ArrayList<>();

    /** The placeholder catalogue: product id -> price in micros of USD. */
    private static final Map<String, Long> CATALOGUE = new LinkedHashMap<>();

    static {
        CATALOGUE.put("tech.valnodor.subscription.v2", 4990000L);
        CATALOGUE.put("tech.valnodor.subscription.annual", 29990000L);
        CATALOGUE.put("tech.valnodor.subscription.annual.holiday", 19990000L);
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        List<String> purchases = new ArrayList<>();
        for (String productId : TEST_ONLY_OWNED_PRODUCT_IDS) {
            try {
                purchases.add(new JSONObject().put("productId", productId).put("trialFlag", "0")
                        .put("subIsvalid", true).toString());
            } catch (JSONException e) {
                return Task.failed(e);
            }
        }
        return Task.succeeded(new OwnedPurchasesResult(purchases));
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> products = new ArrayList<>();
        for (String productId : req.getProductIds()) {
            Long micros = CATALOGUE.get(productId);
            if (micros != null) {
                products.add(new ProductInfo(productId, micros, "USD"));
            }
        }
        return Task.succeeded(new ProductInfoResult(products));
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        return Task.failed(new IapApiException(ORDER_STATE_CANCEL, "the purchase of " + req.getProductId() + " was cancelled"));
    }
}
