/*
 * Runs the purchase screen on Samsung's in-app purchase library. loadPurchasedItemsGalaxy sets
 * test or production mode from BaseApplication.DEBUG, requests details for six product ids and
 * stores each one in Products.PRODUCTS, then asks for owned items and marks each as purchased.
 * onCreate sets up the helper the same way, loads purchases, relabels the terms text for the
 * Galaxy Store and hides the buyProButton views. Each buy action starts payment for one id, and
 * onPayment records the result and closes the screen on success.
 */
package tech.valnodor.huawei.purchase;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseApplication;

public class BuyGalaxyStoreActivity extends BuyProVersionActivity implements OnPaymentListener {

	protected int trialDays = 7;


	/**
	 * Set in onCreate and read by the buy actions, so those must not run before onCreate.
	 */
	private IapHelper mIapHelper;

	@BindView(R.id.purchase_terms) TextView terms;

	/**
	 * Loads products and purchases with a listener that ignores both callbacks, for callers that
	 * only need Products.PRODUCTS filled.
	 */
	public static void loadPurchasedItems(final Activity activity) {
		loadPurchasedItemsGalaxy(activity, new BuyGooglePlayActivityV2.onPlayStoreResult() {
			@Override
			public void onSetupResult(boolean setupOk) {

			}

			@Override
			public void onPricesLoaded() {

			}
		});
	}

	/**
	 * onSetupResult(true) is reported at once, before any store call, so it says nothing about
	 * whether the queries succeed. onPricesLoaded follows the product-details reply whether it
	 * succeeded or not, and the owned-list reply calls no listener method.
	 */
	public static void loadPurchasedItemsGalaxy(final Activity activity, final BuyGooglePlayActivityV2.onPlayStoreResult listener) {
		listener.onSetupResult(true);

		IapHelper mIapHelper = IapHelper.getInstance(activity);

		if (BaseApplication.DEBUG)
			mIapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_TEST);
		else
			mIapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);

		OnGetProductsDetailsListener mGetProductsDetailsListener = new OnGetProductsDetailsListener() {
			@Override
			public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> productItemList) {
				// When the library shows its own dialog for the error, no toast is added.
				if (errorVo.getErrorCode() != IapHelper.IAP_ERROR_NONE) {
					if (!errorVo.isShowDialog()) {
						// Fail to bring the product information.
						// Alert the user and perform the corresponding operation.
						Toast.makeText(activity, errorVo.getErrorString(), Toast.LENGTH_SHORT).show();
					}
				} else {
					for (ProductVo mInboxVo : productItemList) {
						Log.d("GalaxyStoreSketch", mInboxVo.getItemName() + " here");
						if (BaseApplication.DEBUG) {
							Toast.makeText(activity, "Samsung:" + mInboxVo.getItemName() + " here", Toast.LENGTH_SHORT).show();
						}

						// Each product is stored with its id, price text, currency code, numeric
						// price and currency unit.
						Products.PRODUCTS.addProduct(mInboxVo.getItemId(), mInboxVo.getItemPriceString(), mInboxVo.getCurrencyCode(), mInboxVo.getItemPrice().doubleValue(), mInboxVo.getCurrencyUnit(), false);
					}
				}

				listener.onPricesLoaded();
			}
		};


		// Comma-separated ids; the two .samsung.v1 ids are the ones buyMonth and buyYear pay for,
		// and the plain subscription ids are queried as well.
		String productIds = "tech.valnodor.proversion"
				+ "," + "tech.valnodor.subscription.v2"
				+ "," + "tech.valnodor.subscription.annual"
				+ "," + "tech.valnodor.subscription.annual" + ".samsung.v1"
				+ "," + "tech.valnodor.subscription.v2" + ".samsung.v1"
				+ "," + "tech.valnodor.subscription.annual.holiday";

		mIapHelper.getProductsDetails(productIds, mGetProductsDetailsListener);

		OnGetOwnedListListener mGetOwnedListListener = new OnGetOwnedListListener() {
			@Override
			public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> ownedItemList) {
				if (errorVo.getErrorCode() != IapHelper.IAP_ERROR_NONE) {
					if (!errorVo.isShowDialog()) {
						// Fail to bring the my purchase information.
						// Alert the user and perform the corresponding operation.
						Toast.makeText(activity, errorVo.getErrorString(), Toast.LENGTH_SHORT).show();
					}
				} else {
					Log.d("GalaxyStoreSketch", ownedItemList != null ? String.valueOf(ownedItemList.size()) : "null");
					for (OwnedProductVo mInboxVo : ownedItemList) {
						Log.d("GalaxyStoreSketch", mInboxVo.getItemName() + " bought");
						if (BaseApplication.DEBUG) {
							Toast.makeText(activity, mInboxVo.getItemName() + " bought", Toast.LENGTH_SHORT).show();
						}
						// Each owned id is marked purchased; the item name serves only the log and
						// the debug toast.
						Products.PRODUCTS.updatePurchase(mInboxVo.getItemId());
					}
				}
			}
		};
		// Sent without waiting for the product-details reply; the filter "all" asks for owned
		// items of every kind.
		mIapHelper.getOwnedList("all", mGetOwnedListListener);
	}

	@Override
	void buyHolidayYear() {
		// The pass-through string and the true flag go to the library unchanged, and the outcome
		// arrives in onPayment on this activity.
		mIapHelper.startPayment(
				"tech.valnodor.subscription.annual.holiday",
				"PASS_THROUGH_PARAM",
				true,
				this);
	}

	@Override
	void buyMonth() {
		// Month and year pay for the .samsung.v1 variants of the subscription ids.
		mIapHelper.startPayment(
				"tech.valnodor.subscription.v2" + ".samsung.v1",
				"PASS_THROUGH_PARAM",
				true,
				this);
	}

	@Override
	void buyYear() {
		mIapHelper.startPayment(
				"tech.valnodor.subscription.annual" + ".samsung.v1",
				"PASS_THROUGH_PARAM",
				true,
				this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mIapHelper = IapHelper.getInstance(this);

		if (BaseApplication.DEBUG)
			mIapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_TEST);
		else
			mIapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);

		// Starts true and is then overwritten by whatever onSetupResult reports.
		setupisOk = true;

		BuyProVersionActivity.loadPurchasedItems(this, new BuyGooglePlayActivityV2.onPlayStoreResult() {
			@Override
			public void onSetupResult(boolean setupOk) {
				setupisOk = setupOk;
			}

			@Override
			public void onPricesLoaded() {
				// Prices are redrawn each time the product-details reply is reported.
				updatePrice();
			}
		});

		// The replacements run in order: "Play Store" first, then "PlayStore", then any remaining
		// "Play", so "Play-Store" already reads "Galaxy-Store" after the third step.
		String text = terms.getText().toString().replace("Play Store", "Galaxy Store").replace("PlayStore", "GalaxyStore").replace("Play", "Galaxy").replace("Play-Store", "Galaxy-Store");
		terms.setText(text);

		// Every buyProButton view is hidden for this store.
		for (View v : buyProButton)
			v.setVisibility(View.GONE);
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {

	}

	/**
	 * Handles the reply to startPayment. A cancel sends a cancelled event; any other error only
	 * reads isShowDialog. Success sends a success event, marks purchaseVo's item id as purchased
	 * and finishes the activity.
	 */
	@Override
	public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
		if (errorVo.getErrorCode() != IapHelper.IAP_ERROR_NONE) {
			if(errorVo.getErrorCode() == IapHelper.IAP_PAYMENT_IS_CANCELED) {
				sendPurchaseEvent("purchase_cancelled", selectedBuyType);
			}
			errorVo.isShowDialog();
		} else {
			// Purchase the product.
			sendPurchaseEvent("purchase_success", selectedBuyType);
			Products.PRODUCTS.updatePurchase(purchaseVo.getItemId());
			finish();
		}
	}
}
