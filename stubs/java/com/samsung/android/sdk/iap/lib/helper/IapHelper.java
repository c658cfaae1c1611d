package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import java.util.ArrayList;

/**
 * Stand-in for Samsung IAP's IapHelper (Samsung IAP SDK 6.x): a billing stand-in that answers
 * unpaid. It lists no products, owns nothing, and every payment is cancelled. Answers come on
 * the main thread.
 */
public class IapHelper {
    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_PAYMENT_IS_CANCELED = 1;

    public static IapHelper getInstance(Context context) {
        return new IapHelper();
    }

    /**
     * The mode is ignored, whereas Samsung IAP uses it to choose test or live purchases.
     */
    public void setOperationMode(HelperDefine.OperationMode mode) {
    }

    /**
     * The ids are ignored, where Samsung IAP looks up each one listed.
     */
    public void getProductsDetails(String productIds, final OnGetProductsDetailsListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onGetProducts(new ErrorVo(IAP_ERROR_NONE, ""), new ArrayList<ProductVo>());
            }
        });
    }

    public void getOwnedList(String productType, final OnGetOwnedListListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onGetOwnedProducts(new ErrorVo(IAP_ERROR_NONE, ""), new ArrayList<OwnedProductVo>());
            }
        });
    }

    /**
     * The arguments before the listener are ignored, unlike in Samsung IAP.
     */
    public boolean startPayment(String itemId, String passThroughParam, boolean showErrorDialog, final OnPaymentListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPayment(new ErrorVo(IAP_PAYMENT_IS_CANCELED, "Payment cancelled"), null);
            }
        });
        return true;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
