/*
 * Paywall screen where the user picks one of three subscription plans (monthly, yearly, or a
 * yearly special offer), must tick a terms checkbox, and then passes the chosen plan to a
 * store-specific subclass through the abstract buy methods. The static entry points choose that
 * subclass from the Samsung and AppGallery flags, falling back to Google Play, and start it for a
 * result only while the products are not unlocked. onCreate attaches one shared click listener to
 * every plan view and the continue button, fills in prices through updatePrice (which preselects
 * the yearly plan), sets the title from the origin code, and shows a horizontally cycling feature
 * carousel. Restoring purchases reuses the same store dispatch and closes the screen once the
 * products report unlocked.
 */
package tech.valnodor.huawei.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.OnClick;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.settings.SettingsActivity;
import tech.valnodor.huawei.view.CheckableTextView;
import tech.valnodor.huawei.view.L;

/**
 * Subclasses supply buyYear, buyHolidayYear and buyMonth; the continue handler calls them only
 * while setupisOk is true.
 */
public abstract class BuyProVersionActivity extends BaseActivity {
    /**
     * Request codes passed to startActivityForResult; the first-start code is used only when a
     * random-lesson launch comes from FROM_FIRST_START.
     */
    public static final int BUY_PRO_RESULT = 1001;
    public static final int BUY_PRO_RESULT_FIRST_START = 1002;
    public static final String UNCHECK_PAYREQUESTID_FILE = "prefs_payrequest";
    /**
     * Origin codes carried in EXTRA_FROM. onCreate maps library and both sketch banners to the
     * library title, storage to the photos title, and every other value, including a missing extra
     * (read as FROM_LESSONS), to the all-lessons title.
     */
    public static final int FROM_LESSONS = 0;
    public static final int FROM_STORAGE = 1;
    public static final int FROM_LIBRARY = 2;
    public static final int FROM_FIRST_START = 3;
    public static final int FROM_NO_MORE_LESSONS = 4;
    public static final int FROM_BANNER_GALLERY = 5;
    public static final int FROM_BANNER_COURSES = 6;
    public static final int FROM_BANNER_LESSONS = 7;
    public static final int FROM_BANNER_SKETCHES = 8;
    public static final int FROM_BANNER_SKETCHES_DETAILED = 9;
    public static final int FROM_BANNER_PROJECTS = 10;
    static final int RC_REQUEST = 10001;
    private static final String EXTRA_IMAGE = "extra_image";
    private static final String EXTRA_FROM = "extra_from";
    private static final String EXTRA_IMAGE_ONLINE = "extra_image_online";
    boolean subscriptionIsAvailable = true;
    /**
     * While false, pressing continue logs a failed purchase, shows the connect toast and hides the
     * wait indicator instead of buying.
     */
    protected boolean setupisOk = false;
    /**
     * Substituted into the first placeholder of the yearly disclaimer and into the yearly continue
     * title.
     */
    protected int trialDays = 3;

    /**
     * Set from EXTRA_FROM in onCreate.
     */
    public int from;
    /**
     * Its checked and activated state mirror the terms checkbox, and the buy path runs only while
     * it is checked.
     */
    @BindView(R.id.purchase_continue)
    CheckableTextView continueButton;
    @BindView(R.id.continue_checkbox)
    CheckBox termsCheckbox;
    @BindView(R.id.continue_checkbox_text)
    TextView termsCheckboxText;
    @BindView(R.id.purchases_main_scrollview)
    ScrollView mainScrollView;
    @BindView(R.id.center_block_price_2)
    TextView annualPrice2;

    @BindView(R.id.top_block_price)
    TextView holidayPrice;
    @BindView(R.id.bottom_block_price)
    TextView monthPrice;
    @BindView(R.id.proversion_popup_subtitle)
    TextView title;
    @BindView(R.id.proversion_popup_title)
    TextView subtitle;
    @BindView(R.id.continue_uptitle)
    TextView uptitle;
    @BindView(R.id.purchase_already)
    TextView purchaseAlreadyButton;
    /**
     * Each plan card is a group of views; a click on any of them selects the plan, and all
     * Checkable members of the group are checked together. updatePrice clicks the first element
     * programmatically.
     */
    @BindViews({R.id.center_block, R.id.center_block_title, R.id.center_block_selected, R.id.purchase_checkbox_2})
    List<View> buyYearButton;
    @BindViews({R.id.top_block, R.id.top_block_price, R.id.top_block_title, R.id.top_block_subtitle,
            R.id.top_block_selected, R.id.purchase_checkbox_1, R.id.purchase_special_offer,
            R.id.purchase_discount2, R.id.purchases_gift})
    List<View> buyProButton;
    @BindViews({R.id.bottom_block, R.id.bottom_block_price, R.id.bottom_block_subtitle,
            R.id.bottom_block_selected, R.id.purchase_checkbox_3})
    List<View> buyMonthButton;
    @BindView(R.id.purchase_feature_recyclerview)
    RecyclerView featureRecycle;
    /**
     * Parallel arrays of seven entries: the same index pairs a title with its image. The adapter
     * reduces positions modulo the text array's length, so the image array must be at least as
     * long.
     */
    int[] featuresTextIds = {R.string.feature1_title,
            R.string.feature2_title,
            R.string.feature3_title,
            R.string.feature4_title,
            R.string.feature5_title,
            R.string.feature6_title,
            R.string.feature8_title};

    int[] featuresImageIds = {R.drawable.feature1_image,
            R.drawable.feature2_image,
            R.drawable.feature3_image,
            R.drawable.feature4_image,
            R.drawable.feature5_image,
            R.drawable.feature6_image,
            R.drawable.feature8_image};
    /**
     * Shared by the continue button and every plan view. Continue buys the selected plan; any
     * other view switches the selection and rewrites the disclaimer and button text. A view
     * outside all three groups only unchecks everything and leaves selectedBuyType unchanged.
     */
    View.OnClickListener onBuyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == continueButton) {
                // This is only true after the user ticks the terms checkbox; otherwise a toast
                // asks them to accept.
                if (continueButton.isChecked()) {
                    // The wait indicator is shown before the store check. The failure branches here
                    // and in the store's flow hide it, and otherwise onResume hides it when the
                    // activity comes back.
                    showWait();
                    if (setupisOk) {
                        sendPurchaseEvent("purchase_attempt", selectedBuyType);
                        // These strings are exactly the values the selection branch below writes
                        // into selectedBuyType.
                        if (selectedBuyType.equals("month")) {
                            buyMonth();
                        } else if (selectedBuyType.equals("year_special_offer")) {
                            buyHolidayYear();
                        } else if (selectedBuyType.equals("year")) {
                            buyYear();
                        }

                    } else {
                        sendPurchaseEvent("purchase_failed", selectedBuyType);
                        Toast.makeText(BuyProVersionActivity.this, "Cant connect to " + storeTitle, Toast.LENGTH_SHORT).show();
                        hideWait();
                    }

                } else {
                    Toast.makeText(BuyProVersionActivity.this, getText(R.string.purchase_checkbox_text), Toast.LENGTH_SHORT).show();
                }


            } else {

                // Every group is cleared first, so only the newly chosen plan's views end up
                // checked.
                for (View smth : buyYearButton
                ) {
                    if (smth instanceof Checkable)
                        ((Checkable) smth).setChecked(false);

                }
                for (View smth : buyMonthButton
                ) {
                    if (smth instanceof Checkable)
                        ((Checkable) smth).setChecked(false);
                }
                for (View smth : buyProButton
                ) {
                    if (smth instanceof Checkable)
                        ((Checkable) smth).setChecked(false);
                }
                if (buyYearButton.contains(view)) {
                    selectedBuyType = "year";
                    for (View smth : buyYearButton
                    ) {
                        if (smth instanceof Checkable)
                            ((Checkable) smth).setChecked(true);
                    }
                    Product product = Products.PRODUCTS.getProductYear();
                    // The template holds two literal placeholders: the first gets trialDays and
                    // the second the yearly price. For a template like "Free for %@ days, then %@"
                    // with trialDays 3 and price "$9.99", the result is "Free for 3 days, then
                    // $9.99". quoteReplacement stops a "$" in the price being read as a group
                    // reference.
                    String newText = getString(R.string.purchase_year_price_disclaimer_text)
                            .replaceFirst(Pattern.quote("%@"), Matcher.quoteReplacement(String.valueOf(trialDays)))
                            .replaceFirst(Pattern.quote("%@"), Matcher.quoteReplacement(product != null ? product.getPriceString() : ""));
                    uptitle.setText(newText);
                    // Unquoted here: "%@" has no special meaning in a regex, and the digits of
                    // trialDays contain no "$" or backslash.
                    String continueButtonText = getString(R.string.purchase_year_continue_title)
                            .replaceFirst("%@", String.valueOf(trialDays));
                    uptitle.setText(newText);
                    continueButton.setText(continueButtonText);
                } else if (buyMonthButton.contains(view)) {
                    selectedBuyType = "month";
                    for (View smth : buyMonthButton
                    ) {
                        if (smth instanceof Checkable)
                            ((Checkable) smth).setChecked(true);
                    }
                    // The monthly disclaimer has a single placeholder, the price. It becomes empty
                    // when the product is not loaded yet.
                    Product product = Products.PRODUCTS.getProductMonth();
                    String newText = getString(R.string.purchase_month_price_disclaimer_text)
                            .replaceFirst(Pattern.quote("%@"), Matcher.quoteReplacement(product != null ? product.getPriceString() : ""));
                    uptitle.setText(newText);
                    continueButton.setText(R.string.purchase_continue_title);
                } else if (buyProButton.contains(view)) {
                    selectedBuyType = "year_special_offer";

                    for (View smth : buyProButton
                    ) {
                        if (smth instanceof Checkable)
                            ((Checkable) smth).setChecked(true);
                    }
                    // The first placeholder gets the intro price, or an empty string when there is
                    // no intro price or no product. The second gets the regular price.
                    Product product = Products.PRODUCTS.getProductYearH();
                    String newText = getString(R.string.purchase_year_offer_price_disclaimer_text)
                            .replaceFirst(Pattern.quote("%@"), Matcher.quoteReplacement(product != null ? product.getIntroPriceString() == null ? "" : product.getIntroPriceString() : ""))
                            .replaceFirst(Pattern.quote("%@"), Matcher.quoteReplacement(product != null ? product.getPriceString() : ""));
                    uptitle.setText(newText);
                    continueButton.setText(R.string.purchase_year_offer_continue_title);
                }


            }
        }
    };
    /**
     * Holds "month", "year" or "year_special_offer". It stays null until a plan is selected, which
     * updatePrice does for the yearly plan once that product is available.
     */
    public String selectedBuyType;
    /**
     * Overwritten by each product branch of updatePrice, so it ends up holding the last available
     * product's price.
     */
    String price = "";

    /**
     * The store is checked in the order Samsung, then AppGallery, then Google Play. The callback
     * interface declared on the Play class serves all three stores.
     */
    public static void loadPurchasedItems(BaseActivity c, BuyGooglePlayActivityV2.onPlayStoreResult actionResult) {
        if (isSamsungVersion)
            BuyGalaxyStoreActivity.loadPurchasedItemsGalaxy(c, actionResult);
        else if (isAppGalleryVersion)
            BuyAppGalleryStoreActivity.loadPurchasedItemsAppGallery(c, actionResult);
        else BuyGooglePlayActivityV2.loadPurchasedItemsPlay(c, actionResult);
    }

    /**
     * For callers that need no result: both callbacks do nothing.
     */
    public static void loadPurchasedItems(BaseActivity c) {
        loadPurchasedItems(c, new BuyGooglePlayActivityV2.onPlayStoreResult() {
            @Override
            public void onPricesLoaded() {

            }

            @Override
            public void onSetupResult(boolean setupIsOk) {

            }
        });
    }

    /**
     * Does nothing once the products are unlocked. Despite its name, resultCode is stored as
     * EXTRA_FROM, the origin code, and logCode as "extra_sketch_id". The request code is always
     * BUY_PRO_RESULT.
     */
    public static void startActivity(Activity context, String imageUrl, int resultCode, int logCode) {
        L.e("BuyProVersionActivity", imageUrl);
        if (!Products.PRODUCTS.isUnlocked()) {
            Class buyActivity;
            if (isSamsungVersion) {
                buyActivity = BuyGalaxyStoreActivity.class;
            } else if (isAppGalleryVersion)
                buyActivity = BuyAppGalleryStoreActivity.class;
            else buyActivity = BuyGooglePlayActivityV2.class;

            Intent i = new Intent(context, buyActivity);
            i.putExtra(EXTRA_IMAGE, imageUrl);
            i.putExtra(EXTRA_FROM, resultCode);
            i.putExtra("extra_sketch_id", logCode);
            context.startActivityForResult(i, BUY_PRO_RESULT);

        }
    }

    public static void startActivity(Activity context, Uri imageUri, int sketchId, int resultCode) {
        if (!Products.PRODUCTS.isUnlocked()) {
            L.e("BuyProVersionActivity", "http://" + imageUri.getHost() + imageUri.getPath());
            Class buyActivity;
            if (isSamsungVersion) {
                buyActivity = BuyGalaxyStoreActivity.class;
            } else if (isAppGalleryVersion)
                buyActivity = BuyAppGalleryStoreActivity.class;
            else buyActivity = BuyGooglePlayActivityV2.class;
            Intent i = new Intent(context, buyActivity);
            i.putExtra(EXTRA_IMAGE_ONLINE, "http://" + imageUri.getHost() + imageUri.getPath());
            i.putExtra(EXTRA_FROM, resultCode);
            i.putExtra("extra_sketch_id", sketchId);

            context.startActivityForResult(i, BUY_PRO_RESULT);

        }
    }

    /**
     * Opens the paywall only when the random-file query returns at least one row. It reads that
     * row's "url" and "_id" columns and delegates to the Uri overload.
     */
    public static void startActivityRandomFile(Activity context, int resultCode) {
        if (!Products.PRODUCTS.isUnlocked()) {
            ValnoDorDatabaseHelper Db = new ValnoDorDatabaseHelper(context);
            Cursor c = Db.getRandomFile();
            if (c.getCount() > 0) {
                c.moveToFirst();
                String url = c.getString(c.getColumnIndex("url"));
                int sketchId = c.getInt(c.getColumnIndex("_id"));
                startActivity(context, Uri.parse(url), sketchId, resultCode);
            }


        }
    }

    /**
     * Works like startActivityRandomFile but reads "image_url" from a random lesson and launches
     * directly. A FROM_FIRST_START origin gets BUY_PRO_RESULT_FIRST_START so the caller can tell
     * the first-start paywall apart.
     */
    public static void startActivityRandomLessom(Activity context, int resultCode) {
        if (!Products.PRODUCTS.isUnlocked()) {
            ValnoDorDatabaseHelper Db = new ValnoDorDatabaseHelper(context);
            Cursor c = Db.getRandomLesson();
            if (c.getCount() > 0) {
                c.moveToFirst();
                String imageUrl = c.getString(c.getColumnIndex("image_url"));
                int sketchId = c.getInt(c.getColumnIndex("_id"));

                L.e("BuyProVersionActivity", "http://" + Uri.parse(imageUrl).getHost() + Uri.parse(imageUrl).getPath());
                Class buyActivity;
                if (isSamsungVersion) {
                    buyActivity = BuyGalaxyStoreActivity.class;
                } else if (isAppGalleryVersion)
                    buyActivity = BuyAppGalleryStoreActivity.class;
                else buyActivity = BuyGooglePlayActivityV2.class;
                Intent i = new Intent(context, buyActivity);
                i.putExtra(EXTRA_IMAGE_ONLINE, "http://" + Uri.parse(imageUrl).getHost() + Uri.parse(imageUrl).getPath());
                i.putExtra(EXTRA_FROM, resultCode);
                i.putExtra("extra_sketch_id", sketchId);
                if (resultCode == FROM_FIRST_START) {
                    context.startActivityForResult(i, BUY_PRO_RESULT_FIRST_START);
                } else {
                    context.startActivityForResult(i, BUY_PRO_RESULT);
                }

            }


        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @OnClick(R.id.purchase_close)
    public void onCloseClick() {
        onBackPressed();
    }

    /**
     * layoutId is assigned before super.onCreate, and the bound view fields are used only after
     * that call returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutId = R.layout.activity_buyproversion;
        super.onCreate(savedInstanceState);
        // When already unlocked, finish() is called, but it does not return early: the action bar,
        // transition and checkbox setup below still run.
        if (!Products.PRODUCTS.isUnlocked()) {
            continueButton.setOnClickListener(onBuyClickListener);
            for (View smth : buyYearButton
            ) {
                smth.setOnClickListener(onBuyClickListener);
            }
            for (View smth : buyProButton
            ) {
                smth.setOnClickListener(onBuyClickListener);
            }
            for (View smth : buyMonthButton
            ) {
                smth.setOnClickListener(onBuyClickListener);
            }
            // When the yearly product is known, this also preselects the yearly plan by invoking
            // the shared listener on the first yearly view.
            updatePrice();
            from = getIntent().getIntExtra(EXTRA_FROM, FROM_LESSONS);
            switch (from) {
                case FROM_LIBRARY:
                case FROM_BANNER_SKETCHES:
                case FROM_BANNER_SKETCHES_DETAILED:
                    title.setText(R.string.proversion_library);
                    break;
                case FROM_STORAGE:
                    title.setText(R.string.proversion_buy_your_photos);
                    break;
                default:
                    title.setText(R.string.proversion_buy_all_lessons);
                    break;
            }
            sendPurchaseEvent("purchase_view", "");

            // OR-ing the flag keeps the existing paint flags and adds only the underline.
            purchaseAlreadyButton.setPaintFlags(purchaseAlreadyButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            RecyclerView.Adapter adapter = new FeatureRecyclerViewAdapter(this, featuresTextIds, featuresImageIds);
            featureRecycle.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            featureRecycle.setAdapter(adapter);
            // start in the middle of the endless list so it can be scrolled both ways
            featureRecycle.getLayoutManager().scrollToPosition((Integer.MAX_VALUE / 2));
        } else finish();
        getSupportActionBar().hide();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // Both the continue button and the terms checkbox start unchecked. The checkbox is reset
        // before its listener is attached, so that reset does not fire the listener.
        continueButton.setChecked(false);
        continueButton.setActivated(false);
        termsCheckbox.setChecked(false);
        termsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                continueButton.setChecked(isChecked);
                continueButton.setActivated(isChecked);
            }
        });
        termsCheckboxText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ScrollView clamps scrollTo to its scrollable range, so this very large offset
                // simply scrolls to the bottom.
                mainScrollView.scrollTo(0, 1000000);
            }
        });

    }

    @OnClick(R.id.privacy_button)
    public void onPrivacyClick() {
        // Opens settings at the page given by the "start_page" extra; the terms button does the
        // same with a different page number.
        Intent activity = new Intent(this, SettingsActivity.class);
        activity.putExtra("start_page", 5);
        this.startActivity(activity);

    }

    @Override
    protected void onResume() {
        super.onResume();
        hideWait();
    }

    @OnClick(R.id.terms_button)
    public void onTermsClick() {
        Intent activity = new Intent(this, SettingsActivity.class);
        activity.putExtra("start_page", 6);
        this.startActivity(activity);

    }

    /**
     * The setup flag passed to the callback is ignored; success is judged only by whether the
     * products are now unlocked. On success the screen closes and then shows the restore toast.
     */
    @OnClick(R.id.purchase_already)
    public void restorePurchase() {

        loadPurchasedItems(this, new BuyGooglePlayActivityV2.onPlayStoreResult() {
            @Override
            public void onPricesLoaded() {

            }

            @Override
            public void onSetupResult(boolean setupIsOk) {
                if (Products.PRODUCTS.isUnlocked()) {
                    onBackPressed();
                    Toast.makeText(BuyProVersionActivity.this, R.string.purchase_restore_successful, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(BuyProVersionActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Called only from the continue path, after setupisOk was checked and the wait indicator was
     * shown.
     */
    abstract void buyYear();

    abstract void buyHolidayYear();

    abstract void buyMonth();

    /**
     * Each product is handled separately, and a product that is not loaded leaves its price view
     * unchanged. The special offer shows its intro price when there is one. For a yearly price of
     * 23.99, the per-month figure is Math.round(23.99 / 12.0) = Math.round(1.999) = 2.
     */
    public void updatePrice() {
        Product product = Products.PRODUCTS.getProductMonth();
        if (product != null) {
            price = product.getPriceString();
            monthPrice.setText(price);
        }

        product = Products.PRODUCTS.getProductYearH();
        if (product != null) {
            price = product.getIntroPriceString() == null ? product.getPriceString() : product.getIntroPriceString();
            holidayPrice.setText(price);
        }

        product = Products.PRODUCTS.getProductYear();
        if (product != null) {
            price = product.getPriceString();
            annualPrice2.setText(String.format("%s / %s ( ~%s%s/%s)", getString(R.string.purchase_yearly_title), price, Math.round(product.getPrice() / 12.0), product.getCurrencyUnit(), getString(R.string.purchase_month_title)));
            onBuyClickListener.onClick(buyYearButton.get(0));
        }
    }

    /**
     * Cyclic adapter: a huge item count combined with a position modulo makes the seven features
     * repeat endlessly in both directions.
     */
    public class FeatureRecyclerViewAdapter
            extends RecyclerView.Adapter<FeatureRecyclerViewAdapter.ViewHolder> {

        private int[] mDataTexts;
        private int[] mDataImages;
        private LayoutInflater mInflater;


        FeatureRecyclerViewAdapter(Context context, int[] data, int[] dataImages) {
            this.mInflater = LayoutInflater.from(context);
            this.mDataTexts = data;
            this.mDataImages = dataImages;
        }



        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // Maps the huge adapter position back into the arrays; for example, position 10
            // becomes 10 % 7 = 3, the fourth feature.
            position = position % mDataTexts.length;
            holder.title.setText(mDataTexts[position]);
            holder.image.setImageResource(mDataImages[position]);

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.purchase_feature_item, parent, false);
            return new ViewHolder(view);
        }

        // endless list: items repeat cyclically
        @Override
        public int getItemCount() {
            // The very large count lets the list start near its middle and scroll in both
            // directions without reaching an end.
            return Integer.MAX_VALUE;
        }


        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            ImageView image;

            /**
             * The title and image views are looked up once per holder and reused on every bind.
             */
            ViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.feature_text);
                image = itemView.findViewById(R.id.feature_image);
            }


        }

    }
}
