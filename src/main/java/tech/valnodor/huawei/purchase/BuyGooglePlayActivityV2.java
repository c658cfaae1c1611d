/*
 * Sells the pro version through Google Play Billing. init builds and connects one static
 * BillingClient, and its purchase listener records and acknowledges completed purchases, sends
 * analytics events and closes this screen. onCreate connects first and then calls loadPrices,
 * which stores the subscription SkuDetails in Products.PRODUCTS and refreshes the shown prices.
 * The buy methods launch the billing flow from those stored details, so they depend on prices
 * having loaded. loadPurchasedItemsPlay reuses init from other screens to restore owned items, and
 * restoreRevenueCat asks RevenueCat to restore purchases when no entitlement is active.
 */
package tech.valnodor.huawei.purchase;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;

import java.util.ArrayList;
import java.util.List;

import tech.valnodor.huawei.application.BaseActivity;

public class BuyGooglePlayActivityV2 extends BuyProVersionActivity {
    private static final String TAG = "PlayBillind";
    /**
     * Shared by every instance and by the static helpers; each init call replaces it, so the buy
     * methods and loadPrices use whichever client was built last.
     */
    private static BillingClient billingClient;
    protected int trialDays=3;

    /**
     * Only the PURCHASED state is recorded, so a pending purchase is skipped until a later update
     * reports it as purchased. Only the first SKU of the purchase is passed to Products, and
     * acknowledgment is requested only when the purchase is not yet acknowledged.
     */
    static void handlePurchase(Purchase purchase, BillingClient client) {
        Log.d(TAG,"handlePurchase,"+purchase.getPurchaseState());

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Products.PRODUCTS.updatePurchase(purchase.getSkus().get(0));
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                client.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

                    }
                });
            }
        }

    }

    /**
     * The context must be both a BaseActivity and a BuyProVersionActivity, because the purchase
     * listener casts it to each. The billing library requires enablePendingPurchases before build.
     */
    private static BillingClient init(final Context activity, final onPlayStoreResult result) {

        billingClient = BillingClient.newBuilder(activity)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
                        Log.d(TAG,"onPurchasesUpdated,"+billingResult.getResponseCode());
                        // Each purchase in the list sends its own success event tagged with
                        // selectedBuyType. The screen finishes only after the whole list is
                        // handled, and only when the context is this activity.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                            for (Purchase purchase : list) {
                                handlePurchase(purchase,billingClient);
                                ((BaseActivity)activity).sendPurchaseEvent("purchase_success", ((BuyProVersionActivity)activity).selectedBuyType);
                            }
                            if(activity instanceof BuyGooglePlayActivityV2)
                                ((BuyGooglePlayActivityV2)activity).finish();
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            Log.d(TAG,"onPurchasesUpdated,"+billingResult.getResponseCode());
                            ((BaseActivity)activity).sendPurchaseEvent("purchase_cancelled", ((BuyProVersionActivity)activity).selectedBuyType);
                        }
                    }
                })
                .enablePendingPurchases()
                .build();

        // Start the setup.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG,"onBillingSetupFinished,"+billingResult.getResponseCode());
                // This callback can fire more than once. A later disconnect reports false even
                // after a successful setup, so callers must tolerate repeated results.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    result.onSetupResult(true);
                } else {
                    result.onSetupResult(false);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG,"onBillingServiceDisconnected");
                result.onSetupResult(false);
            }
        });
        return billingClient;
    }


    /**
     * Once connected, this reads the purchases the client already knows about, in-app items first
     * and then subscriptions. It does this synchronously inside the setup callback and does not
     * query prices.
     */
    public static void loadPurchasedItemsPlay(BaseActivity activity, final onPlayStoreResult listener) {
        init(activity, new onPlayStoreResult() {
            @Override
            public void onSetupResult(boolean success) {
                if (success) {
                    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    if(result.getPurchasesList() != null) {
                        for (Purchase purchase : result.getPurchasesList()) {
                            Log.d(TAG,"purchase found,"+purchase.getOriginalJson());
                            // Among one-time products only the pro version SKU counts, and only
                            // after acknowledgment. Unacknowledged purchases are not recorded
                            // here.
                            if(purchase.isAcknowledged() && purchase.getSkus().get(0).equals("tech.valnodor.proversion") )
                                Products.PRODUCTS.updatePurchase(purchase.getSkus().get(0));
                        }
                    }
                    result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if(result.getPurchasesList() != null) {
                        for (Purchase purchase : result.getPurchasesList()) {
                            Log.d(TAG,"purchase found,"+purchase.getOriginalJson());
                            // Any acknowledged subscription SKU is recorded, whichever plan it is.
                            if(purchase.isAcknowledged() )
                                Products.PRODUCTS.updatePurchase(purchase.getSkus().get(0));
                        }
                    }
                    // onPricesLoaded always fires before onSetupResult(true).
                    listener.onPricesLoaded();
                    listener.onSetupResult(true);
                } else {
                    listener.onSetupResult(false);
                }
            }

            @Override
            public void onPricesLoaded() {

            }
        });
    }

    /**
     * Restoration is requested only when RevenueCat reports no active entitlement. An existing
     * entitlement therefore triggers no restore call.
     */
    public static void restoreRevenueCat() {
        Purchases.getSharedInstance().getPurchaserInfo(new ReceivePurchaserInfoListener() {
            @Override
            public void onReceived(@NonNull PurchaserInfo purchaserInfo) {
                // Restore purchases when no entitlement is active
                if (purchaserInfo.getEntitlements().getActive().isEmpty()) {
                    Purchases.getSharedInstance().restorePurchases(new ReceivePurchaserInfoListener() {
                        @Override
                        public void onReceived(@NonNull PurchaserInfo purchaserInfo) {

                        }

                        @Override
                        public void onError(@NonNull PurchasesError error) { }
                    });
                }
            }

            @Override
            public void onError(@NonNull PurchasesError error) { }
        });
    }

    /**
     * Each buy method needs the matching product to have been added by loadPrices. If it is
     * missing, getSkuDetails has nothing to launch from, so buying must wait for a successful
     * price load.
     */
    @Override
    void buyHolidayYear() {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(Products.PRODUCTS.getProductYearH().getSkuDetails())
                .build();
        billingClient.launchBillingFlow(this, flowParams);
    }

    @Override
    void buyMonth() {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(Products.PRODUCTS.getProductMonth().getSkuDetails())
                .build();
        // The response code only reports whether the flow launched. The purchase outcome arrives
        // later through the listener set up in init.
        int responseCode = billingClient.launchBillingFlow(this, flowParams).getResponseCode();
        Log.d(TAG,"buyMonth,"+responseCode);
    }

    @Override
    void buyYear() {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(Products.PRODUCTS.getProductYear().getSkuDetails())
                .build();
        billingClient.launchBillingFlow(this, flowParams);
    }


    /**
     * A single callback type serves both connection setup and price loading; each caller decides
     * which of the two methods it acts on.
     */
    public interface onPlayStoreResult {

        void onPricesLoaded();

        void onSetupResult(boolean setupOK);

    }


    /**
     * The three subscription IDs go out in one asynchronous request. Each returned SkuDetails is
     * added to Products, and that is where the buy methods later read them from.
     */
    public void loadPrices(final onPlayStoreResult listener) {


        final SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // An OK response with a null or empty list calls neither listener method, so
                    // the caller's setup flag stays as it was.
                    if (list != null && list.size() > 0) {
                        for (SkuDetails skuDetail : list) {
                            Log.d(TAG,"price found,"+skuDetail);
                            Products.PRODUCTS.addProduct(skuDetail);
                        }
                        // Prices are refreshed before setup success is reported, matching the
                        // order used in loadPurchasedItemsPlay.
                        listener.onPricesLoaded();
                        listener.onSetupResult(true);
                    }
                } else {
                    listener.onSetupResult(false);
                }
            }
        };

        List<String> skuList = new ArrayList<>();
        skuList.add("tech.valnodor.subscription.v2");
        skuList.add("tech.valnodor.subscription.annual");
        skuList.add("tech.valnodor.subscription.annual.holiday");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(),skuDetailsResponseListener);

        skuList.clear();
        skuList.add("tech.valnodor.proversion");
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If setup fails, prices are never requested. setupisOk changes only through the
        // loadPrices result, not through this connection result.
        init(this, new onPlayStoreResult() {
            @Override
            public void onPricesLoaded() {
                updatePrice();
            }

            @Override
            public void onSetupResult(boolean success) {
                if(success){
                    loadPrices(new onPlayStoreResult() {
                        @Override
                        public void onPricesLoaded() {
                            updatePrice();
                        }

                        @Override
                        public void onSetupResult(boolean setupisOk) {
                            // Stores the outcome in the flag inherited from BuyProVersionActivity,
                            // which the parent class can check before allowing a purchase.
                            BuyGooglePlayActivityV2.this.setupisOk=setupisOk;
                        }
                    });
                }
            }
        });
    }
}
