/*
 * Runs the purchase screen on Huawei In-App Purchases. onCreate asks the store for details of
 * three subscription ids, stores each in Products.PRODUCTS, refreshes the shown prices and reloads
 * owned purchases; separately it checks owned purchases at once and leaves the screen if Products
 * reports the app unlocked. Each buy action hands one product id to gotoPay, which requests a
 * purchase intent and opens the store's payment page. loadPurchasedItemsAppGallery reads owned
 * subscriptions, keeps a trial flag in default shared preferences to spot a trial turning paid,
 * and marks each valid one as purchased.
 */
package tech.valnodor.huawei.purchase;

import android.app.Activity;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;

public class BuyAppGalleryStoreActivity extends BuyProVersionActivity {
	private static final String TAG = "IapRequestHelper";

	/**
	 * Preference key, set once a trial of the annual subscription is seen, and read later to
	 * detect that the trial has ended.
	 */
	private static final String EXTRA_WAS_TRIAL = "extra_trial";

	/**
	 * Request code sent with the payment page launch so its result can be told apart from other
	 * activity results.
	 */
	public final static int REQ_CODE_BUY = 4005;

	@BindView(R.id.bottom_block) View buyLifetimeBlock;

	/**
	 * Builds the owned-purchases query for one price type; the only caller here passes 2.
	 */
	public static OwnedPurchasesReq createGetPurchaseReq(int priceType) {
		OwnedPurchasesReq req = new OwnedPurchasesReq();
		req.setPriceType(priceType);
		return req;
	}

 	/**
 	 * Lists the same three ids the buy actions pay for, all under price type 2; an id added to a
 	 * buy action must also be added here for its price to load.
 	 */
 	private ProductInfoReq createProductInfoReq() {
		ProductInfoReq req = new ProductInfoReq();

		req.setPriceType(2);
		ArrayList<String> productIds = new ArrayList<>();
		productIds.add("tech.valnodor.subscription.v2");
		productIds.add("tech.valnodor.subscription.annual");
		productIds.add("tech.valnodor.subscription.annual.holiday");

		req.setProductIds(productIds);
		return req;
	}

	private PurchaseIntentReq createPurchaseIntentReq(int priceType, String productId) {
		PurchaseIntentReq req = new PurchaseIntentReq();
		req.setProductId(productId);

		req.setPriceType(priceType);
		req.setDeveloperPayload("test");
		return req;
	}

	/**
	 * Asks the IAP client for a purchase intent for id under price type subscription; both
	 * listeners run later. On success it sends a trial-activated event, then opens the payment
	 * page and finishes this activity. On failure it shows the message, hides the wait indicator
	 * and sends a cancel event for the cancel status. activity must be both a BaseActivity and a
	 * BuyProVersionActivity, since both listeners cast it.
	 */
	private void gotoPay(Activity activity, String id, int subscription) {
		Log.i(TAG, "call createPurchaseIntent");
		Task<PurchaseIntentResult> task = Iap.getIapClient(activity).createPurchaseIntent(createPurchaseIntentReq(subscription, id));
		task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
			@Override
			public void onSuccess(PurchaseIntentResult result) {
				BaseActivity b = (BaseActivity) activity;
				// The event is sent before result and status are checked, so it goes out even when
				// either one is null.
				b.sendPurchaseEvent("purchase_trial_activated", ((BuyProVersionActivity) activity).selectedBuyType);
				Log.i(TAG, "createPurchaseIntent, onSuccess");
				if (result == null) {
					Log.e(TAG, "result is null");
					return;
				}

				Status status = result.getStatus();
				if (status == null) {
					Log.e(TAG, "status is null");
					return;
				}

				// you should pull up the page to pay according to the status code
				if (status.hasResolution()) {
					try {
						status.startResolutionForResult(activity, REQ_CODE_BUY);
						// Finishing right after the launch means this screen is gone when the
						// payment page returns.
						activity.finish();
					} catch (IntentSender.SendIntentException exp) {
						Log.e(TAG, exp.getMessage());
					}
				} else {
					Log.e(TAG, "intent is null");
				}
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				Log.e(TAG, e.getMessage());
				Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
				((BaseActivity) activity).hideWait();
				// Only an IapApiException carries a store status code; any other failure ends
				// after the toast.
				if (e instanceof IapApiException) {
					IapApiException apiException = (IapApiException) e;
					int returnCode = apiException.getStatusCode();
					// the user cancelled the purchase
					if (returnCode == 60000) {
						BaseActivity b = (BaseActivity) activity;
						b.sendPurchaseEvent("purchase_cancelled", ((BuyProVersionActivity) activity).selectedBuyType);
					}
					Log.e(TAG, "createPurchaseIntent, returnCode: " + returnCode);
				}
			}
		});
	}

	@Override
	void buyHolidayYear() {
		gotoPay(this, "tech.valnodor.subscription.annual.holiday", 2);
	}

	@Override
	void buyMonth() {
		gotoPay(this, "tech.valnodor.subscription.v2", 2);
	}

	@Override
	void buyYear() {
		gotoPay(this, "tech.valnodor.subscription.annual", 2);
	}

	/**
	 * Queries owned purchases under price type 2 and reports through listener: onSetupResult(true)
	 * after the whole list is walked, or false on failure. A null result returns without calling
	 * the listener at all. A row whose JSON fails to parse is skipped after a stack trace, so one
	 * bad row does not stop the rest.
	 */
	public static void loadPurchasedItemsAppGallery(final BaseActivity activity, final BuyGooglePlayActivityV2.onPlayStoreResult listener) {
		// obtain the purchased product
		Log.i(TAG, "call getPurchase");
		Task<OwnedPurchasesResult> task = Iap.getIapClient(activity).obtainOwnedPurchases(createGetPurchaseReq(2));
		task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
			@Override
			public void onSuccess(OwnedPurchasesResult result) {
				// Obtain the execution result
				if (result == null) {
					Log.i(TAG, "result is null");
					return;
				}
				Log.i(TAG, "getPurchases, success " + result.getInAppPurchaseDataList().size());
				List<String> inAppPurchaseDataList = result.getInAppPurchaseDataList(); // JSON format; for details, please refer to the InAppPurchaseData parameter table
				result.getInAppSignature();

				for (int i = 0; i < inAppPurchaseDataList.size(); i++) {
					try {
						JSONObject jsonObject = new JSONObject(inAppPurchaseDataList.get(i));
						String productId = jsonObject.getString("productId"); // A merchant specific product ID

						Log.i(TAG, "getPurchases, success " + productId);
						Log.i(TAG, "getPurchases, " + inAppPurchaseDataList.get(i));

						// Trial tracking applies to the annual id only. For example, one load sees
						// trialFlag "1" and saves EXTRA_WAS_TRIAL; a later load sees another
						// trialFlag with subIsvalid true and sends the trial-ended success event.
						if (productId.equals("tech.valnodor.subscription.annual")) {

							boolean isTrialNow = false;

							// getString throws when trialFlag is absent, which skips the whole
							// row, including the purchase update below.
							if (jsonObject.getString("trialFlag").equals("1"))
								isTrialNow = true;


							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

							Log.i(TAG, "getPurchases, isTrialNow " + isTrialNow);

							if ((preferences.getBoolean(EXTRA_WAS_TRIAL, false) && !isTrialNow) && jsonObject.getBoolean("subIsvalid")) {
								Log.i(TAG, "getPurchases, trial ended!");
								activity.sendPurchaseEventTrialEnd("purchase_success", productId);
							} else if ( isTrialNow) {
								preferences.edit().putBoolean(EXTRA_WAS_TRIAL, true).apply();
							}
						}

						// Any product id with subIsvalid true is marked purchased, whatever its
						// trial state.
						if (jsonObject.getBoolean("subIsvalid")) {
							Products.PRODUCTS.updatePurchase(productId);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				listener.onSetupResult(true);
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				if (e instanceof IapApiException) {
					Log.i(TAG, "getPurchase, returnCode: " + ((IapApiException) e).getStatusCode());
					e.printStackTrace();
				} else {
					Log.e(TAG, e.getMessage());
				}
				listener.onSetupResult(false);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// obtain the price of the subscription product
		Task<ProductInfoResult> task = Iap.getIapClient(this).obtainProductInfo(createProductInfoReq());
		// An empty product list leaves prices unshown and setupisOk untouched. A non-empty one
		// stores each product, refreshes the prices, marks setup as done and reloads owned
		// purchases.
		task.addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
			@Override
			public void onSuccess(ProductInfoResult result) {
				// Obtain the execution result
				Log.i(TAG, "getSkuDetail, success");
				if (result == null) {
					return;
				}
				Log.i(TAG, "getSkuDetail, success not null");
				if (!result.getProductInfoList().isEmpty()) {
					Log.i(TAG, "getSkuDetail, success not null " + result.getProductInfoList());

					for (ProductInfo productInfo: result.getProductInfoList()) {
						// The store's currency value fills both currency arguments; the micros
						// price and the special subscription price are passed straight through.
						Products.PRODUCTS.addProduct(productInfo.getProductId(),
								productInfo.getPrice(),
								productInfo.getCurrency(),//ISO 4217
								productInfo.getMicrosPrice(),
								productInfo.getCurrency(),
								productInfo.getSubSpecialPrice(),
								false);
						Log.i(TAG, "getSkuDetail " + productInfo.getProductId() +
								productInfo.getPrice() +
								productInfo.getCurrency() +
								productInfo.getMicrosPrice() +
								productInfo.getCurrency() +
								productInfo.getSubSpecialPrice() );
					}

					updatePrice();
					// setupisOk is set only here, once prices have arrived.
					setupisOk = true;
					BuyProVersionActivity.loadPurchasedItems(BuyAppGalleryStoreActivity.this);
				}
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				Log.e(TAG, e.getMessage());
				if (e instanceof IapApiException) {
					IapApiException apiException = (IapApiException) e;
					// the user is not signed in with a HUAWEI ID
					if (apiException.getStatusCode() == 60050) {
						Toast.makeText(BuyAppGalleryStoreActivity.this, "Please sign in to the app with a HUAWEI ID.", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(BuyAppGalleryStoreActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				} else {
					// Errors that are not store errors get a generic toast with no detail.
					Toast.makeText(BuyAppGalleryStoreActivity.this, "error", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// This check starts now, without waiting for the product query above. setupOk is not read;
		// only the unlock state in Products.PRODUCTS decides whether the screen closes through
		// onBackPressed.
		BuyProVersionActivity.loadPurchasedItems(this, new BuyGooglePlayActivityV2.onPlayStoreResult() {

			@Override
			public void onSetupResult(boolean setupOk) {
				if (Products.PRODUCTS.isUnlocked()) {
					BuyAppGalleryStoreActivity.this.onBackPressed();
				}
			}

			@Override
			public void onPricesLoaded() {

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
