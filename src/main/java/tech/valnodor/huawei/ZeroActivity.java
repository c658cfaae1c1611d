/*
 * Runs the launch screen. It records device capabilities (ARCore support, and a HiAI platform
 * version check on arm64 devices) into default shared preferences. When a network is up, it
 * downloads sections, news, lessons and lesson packs into the local database while advancing a
 * progress bar. startMainActivity is reached from whichever comes first: the lesson-pack load
 * finishing, a lesson or pack load failing, or a 5-second timer posted in onCreate; the shared
 * done flag lets only the first purchase-setup result act. That result either forwards to
 * CheckSslActivity or, on first run, shows a left/right-hand chooser whose choice is saved before
 * forwarding, while the first unfinished free lesson's step images are turned into cached sketch
 * PNGs on an IO thread.
 */
package tech.valnodor.huawei;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindDrawable;
import butterknife.BindView;

import com.google.ar.core.ArCoreApk;
import com.huawei.hianalytics.hms.HiAnalyticsTools;
import com.huawei.hms.api.HuaweiApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.BaseApplication;
import tech.valnodor.huawei.application.CheckSslActivity;
import tech.valnodor.huawei.application.EnvironmentStatics;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.draw.gpu.CVJNINative;
import tech.valnodor.huawei.purchase.BuyGooglePlayActivityV2;
import tech.valnodor.huawei.purchase.BuyProVersionActivity;
import tech.valnodor.huawei.server.response.news.NewsResponse;
import tech.valnodor.huawei.server.response.schoolnet.Datum;
import tech.valnodor.huawei.server.response.schoolnet.LessonsResponse;
import tech.valnodor.huawei.server.response.schoolnet.Step;
import tech.valnodor.huawei.server.response.schoolpack.LessonpackResponse;
import tech.valnodor.huawei.server.response.sections.SectionsResponse;
import tech.valnodor.huawei.server.service.ValnoDorApi;
import tech.valnodor.huawei.view.CheckableTextView;
import tech.valnodor.huawei.view.L;

/**
 * Marked for runtime-permission handling: loadSections is reached through ZeroActivityPermissions,
 * and permission results are handed back to that helper in onRequestPermissionsResult.
 */
@RuntimePermissions
public class ZeroActivity extends BaseActivity {

    public static final String PREF_CHECKSUM = "checksum";
    public static final String EXTRA_CROSSES = "is_crosses";
    /**
     * Written by checkArCoreAvailability once ARCore availability is no longer transient; true
     * means the device reports ARCore as supported.
     */
    public static final String PREF_ARCORE = "is_arcore";
    public static final String PREF_ESSL3_SUPPORTED = "essl3_supported";
    /**
     * Used in the shown code as a shared-preference key written by the go button, not as an intent
     * extra; true means the user picked the left hand.
     */
    public static final String EXTRA_LEFTHANDED = "lefthanded";
    public static final String EXTRA_SHOWED_NEWS = "showed_news_list";
    /**
     * Written by checkHuaweiAvailability on every launch, reset to false first and set to true
     * only for the matching platform versions.
     */
    public static final String PREF_HUAWEI = "huawei_is_supported";
    @Nullable
    @BindView(R.id.left_handed_button)
    public CheckableTextView leftButton;
    @Nullable
    @BindView(R.id.right_handed_button)
    public CheckableTextView rightButton;
    @BindView(R.id.left_handed_image)
    public View leftImage;
    @BindView(R.id.right_handed_image)
    public View rightImage;
    @BindView(R.id.zero_let_s_go)
    public CheckableTextView goButton;

    @BindView(R.id.zero_logo)
    public ImageView logo;
    @BindView(R.id.zero_lefthand)
    public View leftHandContainer;

    @BindView(R.id.circular_progress_bar_long)
    public ProgressBar progressBar;

    @BindDrawable(R.drawable.blue_progress_drawable)
    public Drawable samsungProgressDrawable;
    /**
     * Static, so the latest news response outlives this activity instance; it stays unchanged if
     * the news request fails.
     */
    public static NewsResponse newsToShow;
    private ValnoDorDatabaseHelper mDbHelper;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper; it carries
     * the 5-second fallback start and the preload error toast.
     */
    Handler mainHandler = new Handler();
    /**
     * Set by the first purchase-setup result in startMainActivity so that later calls (timer, load
     * errors, pack load) don't open a second screen.
     */
    boolean done = false;
    /**
     * Kept in a field so startMainActivity can remove the same Runnable from mainHandler once a
     * screen has been chosen.
     */
    private Runnable startActivityRunnable;
    public static final int REQUEST_SIGN_IN_AUTH = 10040;
    public static HuaweiApiClient huaweiSignInClient;

    ValnoDorApi valnoDorApi = new ValnoDorApi();

    private void initHuawei() {
    }

    /**
     * Shows a non-cancelable dialog whose only button finishes the activity, so acknowledging the
     * error also closes the launch screen.
     */
    private void alertError(String error) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ZeroActivity.this);
        dialog.setTitle("ERROR");
        dialog.setMessage(error).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        AlertDialog ad = dialog.create();
        ad.show();
    }


    /**
     * Writes false before any check so that a device failing the API-level or ABI test never keeps
     * a true value from an earlier launch.
     */
    private void checkHuaweiAvailability() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(PREF_HUAWEI, false).apply();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only the primary ABI is checked, so a device that lists arm64-v8a in a later
            // position keeps the flag false.
            if (Build.SUPPORTED_ABIS[0].contains("arm64-v8a")) {
                //Check for android HUAWEI supporting
                String systemVersion = getProperty("ro.config.hiaiversion", "kirin960");
                L.i("ZeroActivity", "platformversion : " + systemVersion);

                // Versions starting with 100.100 or 100.150 are supported but get the older model:
                // the model name is prefixed with old_model/ once, and the startsWith guard stops
                // repeated launches in one process from stacking the prefix, e.g. x becomes
                // old_model/x and stays that way.
                if (systemVersion.startsWith("100.100") || systemVersion.startsWith("100.150")) {

                    preferences.edit().putBoolean(PREF_HUAWEI, true).apply();
                    if (!BaseApplication.HUAWEI_MODEL_NAME.startsWith("old_model/")) {
                        BaseApplication.HUAWEI_MODEL_NAME = "old_model/" + BaseApplication.HUAWEI_MODEL_NAME;
                    }
                } else if (systemVersion.startsWith("100.200")) {
                    preferences.edit().putBoolean(PREF_HUAWEI, true).apply();
                } else {

                    preferences.edit().putBoolean(PREF_HUAWEI, false).apply();
                }
            }
        }
    }

    // Reads a system property through the hidden SystemProperties class
    private String getProperty(String key, String defaultValue) {

        // Starts as the default so that a non-Exception Throwable still returns it; an Exception
        // returns an empty string instead, and a null property becomes empty too, and either way
        // none of the version prefixes above match.
        String value = defaultValue;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // SystemProperties.get is static, so the first argument to invoke is ignored; the
            // single-argument overload is looked up, so the value comes from the platform, not
            // from defaultValue.
            value = (String) get.invoke(c, key);
            L.i("ZeroActivity", "original verison is : " + value);
        } catch (Exception e) {
            L.e("ZeroActivity", "error info : " + e.getMessage());
            return "";
        } catch (Throwable t) {
            return value;
        }
        return value == null ? "" : value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutId = R.layout.activity_zero;
        super.onCreate(savedInstanceState);
        checkArCoreAvailability();
        // Data is loaded only when a network is up; offline, nothing calls startMainActivity until
        // the 5-second timer fires.
        if (isNetworkAvailable(this)) {
            // Goes through the permission helper, which runs loadSections once the INTERNET
            // permission is held.
            ZeroActivityPermissions.loadSectionsWithPermission(this);
        }
        boolean testFairyIsOn = BaseApplication.testFairyIsOn;
        initHuawei();
        checkHuaweiAvailability();

        startActivityRunnable = new Runnable() {
            @Override
            public void run() {
                startMainActivity();
            }
        };

        // Fallback start: if the downloads neither finish nor fail within 5000 ms, the app moves
        // on anyway; the first setup result in startMainActivity removes this callback.
        mainHandler.postDelayed(startActivityRunnable, 5000);
        // The Samsung variant swaps in its own splash image stretched to fill the parent and its
        // own progress drawable.
        if (BaseActivity.isSamsungVersion) {
            logo.setImageResource(R.drawable.zero_splash_for_samsung);
            ViewGroup.LayoutParams params = logo.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            logo.setLayoutParams(params);
            progressBar.setProgressDrawable(samsungProgressDrawable);
        }
        HiAnalyticsTools.enableLog();
    }


    /**
     * Despite the parameter name, the value is compared with the device's system shared library
     * names; a null or empty name, or a null name list, gives false.
     */
    public static boolean hasSystemSharedLibraryInstalled(Context context, String permName) {
        if (!TextUtils.isEmpty(permName)) {
            String[] libraryNames = context.getPackageManager().getSystemSharedLibraryNames();
            if (libraryNames != null) {
                for (String s : libraryNames) {
                    if (permName.equals(s)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A missing ConnectivityManager counts as online so that loading is still tried; otherwise a
     * network counts when it is connected or still connecting.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return true;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Re-checks every 200 ms while ARCore availability is transient (still being determined), then
     * stores the settled result under PREF_ARCORE; each retry creates a new Handler on the calling
     * thread.
     */
    public void checkArCoreAvailability() {
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(this);
        if (availability.isTransient()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkArCoreAvailability();
                }
            }, 200);
        } else {
            if (availability.isSupported()) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_ARCORE, true).apply();
            } else {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_ARCORE, false).apply();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @NeedsPermission(android.Manifest.permission.INTERNET)
    public void loadSections() {
        Configuration configuration = this.getResources().getConfiguration();
        Locale locale = configuration.locale;
        String lang = "";
        // Maps the UI locale to one of three content languages by language code only, so zh_TW and
        // zh_CN both request zh, and a locale such as de_DE falls through to en.
        if (locale.getLanguage().equals("ru")) {
            lang = "ru";
        } else if (locale == Locale.CHINESE || locale.getLanguage().equals("zh")) {
            lang = "zh";
        } else {
            lang = "en";
        }
        showProgressWait();
        changeProgress(10);

        // Shared by all callbacks below; they run on the main thread through observeOn, so the
        // database writes happen there.
        mDbHelper = new ValnoDorDatabaseHelper(getApplicationContext());
        // Sections 26 and 27 are fetched as independent requests that may finish in any order;
        // each first deletes the stored sections for its id and then inserts the response, and
        // neither one starts the next screen.
        valnoDorApi.getSectionObservable(lang, 26).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<SectionsResponse>() {
            @Override
            public void call(final SectionsResponse sectionsResponse) {
                try {
                    mDbHelper.deleteSections(sectionsResponse, 26);
                    mDbHelper.putSections(sectionsResponse);
                    changeProgress(20);
                } catch (Throwable throwable) {
                    // Rethrowing from onNext sends the failure to the error action below, because
                    // RxJava routes subscriber exceptions to onError, and that action hides the
                    // progress indicator.
                    throw Exceptions.propagate(throwable);
                }
                L.d("ValnoDorApi", "SECTIONS IN DB!");
            }
        }, new Action1<Throwable>() {

            @Override
            public void call(Throwable throwable) {
                hideProgressWait();
                L.d("ValnoDorApi", "ERROR:" + throwable.getMessage());
            }
        });

        valnoDorApi.getSectionObservable(lang, 27).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<SectionsResponse>() {

            @Override
            public void call(final SectionsResponse sectionsResponse) {
                try {
                    mDbHelper.deleteSections(sectionsResponse, 27);
                    mDbHelper.putSections(sectionsResponse);
                    changeProgress(30);
                } catch (Throwable throwable) {
                    throw Exceptions.propagate(throwable);
                }
                L.d("ValnoDorApi", "SECTIONS IN DB!");
            }

        }, new Action1<Throwable>() {

            @Override
            public void call(Throwable throwable) {
                hideProgressWait();
                L.d("ValnoDorApi", "ERROR:" + throwable.getMessage());
            }
        });

        // A news failure only hides the progress and logs; it does not start the next screen.
        valnoDorApi.getNews(lang).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<NewsResponse>() {

            @Override
            public void call(NewsResponse newsResponse) {
                changeProgress(10);
                newsToShow = newsResponse;
            }
        }, new Action1<Throwable>() {

            @Override
            public void call(Throwable throwable) {
                hideProgressWait();
                L.d("ValnoDorApi", "ERROR:" + throwable.getMessage());
            }
        });

        // The lessons request drives navigation: on success it stores lessons, starts the image
        // preload and then chains the lesson-pack request; on failure it goes straight to
        // startMainActivity.
        valnoDorApi.getLessons(lang).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<LessonsResponse>() {
            @Override
            public void call(final LessonsResponse lessonsResponse) {
                try {
                    // In test mode only, the whole response is serialized to a file named
                    // LessonsResponse in the photo folder; a write error is printed and the
                    // database write still runs.
                    if (BaseApplication.isInTest) {
                        try {
                            FileOutputStream fout = new FileOutputStream(EnvironmentStatics.DEFAULT_PHOTOFOLDER + "/" + "LessonsResponse");
                            ObjectOutputStream oos = new ObjectOutputStream(fout);
                            oos.writeObject(lessonsResponse);
                            oos.close();
                            fout.close();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // An error while storing or preloading is only printed, so the product-id pass
                    // and the pack request below still run.
                    mDbHelper.putLessons(lessonsResponse);
                    // Reads the free lessons that putLessons has just stored, so it has to follow
                    // that call.
                    preLoadLastFreeLesson();
                    changeProgress(80);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final ArrayList<String> productIds = new ArrayList<>();
                for (Datum datum : lessonsResponse.getData()) {
                    String productId = datum.getProductId();
                    if (productId != null && !productId.isEmpty())
                        productIds.add(productId);
                }
                // Packs are requested only after the lessons have arrived; both success and
                // failure end in startMainActivity.
                valnoDorApi.getLessonsSetObservable().subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<LessonpackResponse>() {
                    @Override
                    public void call(final LessonpackResponse lessonsPackResponse) {
                        for (tech.valnodor.huawei.server.response.schoolpack.Datum datum : lessonsPackResponse.getData()) {
                            String productId = datum.getProductId();
                            if (productId != null && !productId.isEmpty())
                                productIds.add(productId);
                        }
                        try {
                            // A failure to store the packs is printed and does not block progress
                            // reaching 100 and the move to the next screen.
                            mDbHelper.putLessonsSets(lessonsPackResponse);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        changeProgress(100);
                        startMainActivity();
                    }
                }, new Action1<Throwable>() {

                    @Override
                    public void call(Throwable throwable) {
                        hideProgressWait();
                        L.d("ValnoDorApi", "ERROR:" + throwable.getMessage());
                        startMainActivity();
                    }
                });
            }
        }, new Action1<Throwable>() {

            @Override
            public void call(Throwable throwable) {
                hideProgressWait();
                L.d("ValnoDorApi", "ERROR:" + throwable.getMessage());
                startMainActivity();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ZeroActivityPermissions.onPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the wait indicator that the go button shows before starting CheckSslActivity,
        // e.g. when the user returns to this screen.
        hideWait();
    }

    /**
     * Called once the lesson packs are stored, from the 5-second timer and from load errors, so it
     * may run more than once. Only the first setup result does anything.
     */
    private void startMainActivity() {
        // The progress indicator is hidden at once; the choice of screen waits for onSetupResult,
        // whose boolean is not read, so a failed purchase setup still moves on.
        hideProgressWait();
        BuyProVersionActivity.loadPurchasedItems(this, new BuyGooglePlayActivityV2.onPlayStoreResult() {
            @Override
            public void onSetupResult(boolean result) {
                synchronized (this) {
                    // The first result wins: later ones, from the timer, a load error or the pack
                    // load, find done already true and return.
                    if (!done) {
                        done = true;
                        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ZeroActivity.this);
                        // hint_shown is only set by the go button, so it picks the handedness
                        // chooser on first run and direct forwarding on later launches.
                        if (mPrefs.getBoolean("hint_shown", false)) {
                            Intent mainActivityIntent = new Intent(ZeroActivity.this, CheckSslActivity.class);
                            mainHandler.removeCallbacks(startActivityRunnable);
                            // Extras of the intent that launched this screen are copied so that
                            // data passed in reaches CheckSslActivity.
                            mainActivityIntent.putExtras(getIntent());
                            startActivity(mainActivityIntent);
                        } else {
                            mainHandler.removeCallbacks(startActivityRunnable);
                            showLeftHandHints();
                        }
                    }
                }
            }

            @Override
            public void onPricesLoaded() { }
        });
    }

    /**
     * Swaps the logo for the hand chooser. The go button stays hidden until a hand is picked, and
     * each choice unchecks the other button so that at most one is checked.
     */
    private void showLeftHandHints() {
        sendScreenEvent("hands_start");
        leftHandContainer.setVisibility(View.VISIBLE);
        logo.setVisibility(View.INVISIBLE);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rightButton.setChecked(false);
                leftButton.setChecked(true);
                // The go button fades in only on the first choice; switching hands later leaves it
                // as it is.
                if (goButton.getVisibility() == View.INVISIBLE) {
                    goButton.setVisibility(View.VISIBLE);
                    Animation fadeAnimation = AnimationUtils.loadAnimation(ZeroActivity.this, R.anim.lastphotolandrev_fadein);
                    goButton.setAnimation(fadeAnimation);
                    fadeAnimation.start();

                }
                leftImage.setVisibility(View.VISIBLE);
                Animation fadeAnimation = AnimationUtils.loadAnimation(ZeroActivity.this, R.anim.lastphoto_fadein);
                leftImage.setAnimation(fadeAnimation);
                fadeAnimation.start();
                rightImage.setVisibility(View.INVISIBLE);

            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rightButton.setChecked(true);
                leftButton.setChecked(false);
                if (goButton.getVisibility() == View.INVISIBLE) {
                    goButton.setVisibility(View.VISIBLE);
                    Animation fadeAnimation = AnimationUtils.loadAnimation(ZeroActivity.this, R.anim.lastphotolandrev_fadein);
                    goButton.setAnimation(fadeAnimation);
                    fadeAnimation.start();
                }
                leftImage.setVisibility(View.INVISIBLE);
                rightImage.setVisibility(View.VISIBLE);
                Animation fadeAnimation = AnimationUtils.loadAnimation(ZeroActivity.this, R.anim.lastphoto_fadein_rev);
                rightImage.setAnimation(fadeAnimation);
                fadeAnimation.start();

            }
        });
        goButton.setVisibility(View.INVISIBLE);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logScreenEnd("hands_start");
                showWait();
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ZeroActivity.this);
                // Left-handed is stored as true unless the right button is checked; hint_shown is
                // set in the same edit, so later launches skip this chooser.
                if (rightButton.isChecked()) {
                    sendHandEvent("right");
                    mPrefs.edit().putBoolean(ZeroActivity.EXTRA_LEFTHANDED, false).putBoolean("hint_shown", true).apply();
                } else {
                    sendHandEvent("left");
                    mPrefs.edit().putBoolean(ZeroActivity.EXTRA_LEFTHANDED, true).putBoolean("hint_shown", true).apply();
                }
                Intent mainActivityIntent = new Intent(ZeroActivity.this, CheckSslActivity.class);
                mainActivityIntent.putExtras(getIntent());
                startActivity(mainActivityIntent);
            }
        });

    }

    /**
     * Finds the first free lesson whose id is not in the extra_done_lessons set and preloads its
     * images. With free lessons 3, 5, 8 and done set {"3","5"}, the walk stops at 8; if every
     * lesson is done, game_popup_needed is set to false and nothing is loaded.
     */
    public void preLoadLastFreeLesson() {
        ValnoDorDatabaseHelper mDbHelper = new ValnoDorDatabaseHelper(getApplicationContext());
        SharedPreferences pref = getApplicationContext().getSharedPreferences("valnodorPrivatePrefs", Context.MODE_PRIVATE);
        // Done ids are stored as strings, so each cursor id is converted with String.valueOf
        // before lookup; a missing set means no lesson counts as done.
        Set<String> lessonIds = pref.getStringSet("extra_done_lessons", null);
        final Cursor lessonsCursor = mDbHelper.getFreeLessonsList();
        if (lessonsCursor != null) {
            // On an empty cursor, moveToFirst leaves it after the last row, so the loop is skipped
            // and the all-done branch below runs.
            lessonsCursor.moveToFirst();
            int lessonId = 0;
            while (!lessonsCursor.isAfterLast()) {
                lessonId = lessonsCursor.getInt(lessonsCursor.getColumnIndex("_id"));
                if (lessonIds != null && lessonIds.contains(String.valueOf(lessonId))) {
                    lessonsCursor.moveToNext();
                    continue;
                }
                break;
            }
            if (lessonsCursor.isAfterLast()) {
                lessonsCursor.close();
                pref.edit().putBoolean("game_popup_needed", false).apply();
                return;
            }
            lessonsCursor.close();
            preloadLesson(lessonId);
        }
    }

    /**
     * Builds one PNG per step in the cache directory on an IO thread and skips steps whose file
     * already exists; step id 12 at position 0, for example, is saved as temp12_0.png.
     */
    public void preloadLesson(final int lessonId) {
        ValnoDorDatabaseHelper mDbHelper = new ValnoDorDatabaseHelper(getApplicationContext());
        try {
            final ArrayList<Step> steps = mDbHelper.getAllSteps(lessonId);
            // A lesson with no steps starts no background work.
            if (steps.size() > 0) {
                // Emits a single item only so that the conversion loop runs once on
                // Schedulers.io().
                Observable<Object> fileObserve = Observable.just(null);
                fileObserve.subscribeOn(Schedulers.io()).doOnSubscribe(new Action0() {

                    @Override
                    public void call() {

                    }
                }).doOnError(new Action1<Throwable>() {

                    @Override
                    public void call(Throwable throwable) {
                        L.e("error", "error occured: " + throwable.getMessage());

                    }
                }).subscribe(new Action1<Object>() {

                    @Override
                    public void call(Object arg0) {
                        Bitmap image = null;
                        for (int step = 0; step < steps.size(); step++) {
                            Step stp = steps.get(step);
                            File f = new File(getCacheDir().getPath() + File.separator + "temp" + stp.getId() + "_" + stp.getPosition() + ".png");
                            if (!f.exists()) {
                                // The first step is converted on its own by convertSketch; each
                                // later step is compared with the previous step's image through
                                // convertCompareSketch.
                                if (step == 0) {
                                    image = MainActivity.getBitmapFromURL(stp.getImage().getImageUrl());
                                    Mat src = new Mat(image.getHeight(), image.getWidth(), CvType.CV_8UC4);
                                    Mat tsl = new Mat(image.getHeight(), image.getWidth(), CvType.CV_8UC4);
                                    Utils.bitmapToMat(image, src);
                                    CVJNINative.convertSketch(src.getNativeObjAddr(), tsl.getNativeObjAddr());
                                    // bitmapToMat yields RGBA, while OpenCV's imwrite expects BGR
                                    // channel order, so the channels are swapped before saving.
                                    Imgproc.cvtColor(tsl, tsl, Imgproc.COLOR_RGBA2BGRA);
                                    Imgcodecs.imwrite(f.getPath(), tsl);
                                } else {
                                    // Depends on image holding the previous step's bitmap; if no
                                    // download set it earlier in this run, it is fetched here.
                                    if (image == null) {
                                        image = MainActivity.getBitmapFromURL(steps.get(step - 1).getImage().getImageUrl());
                                    }
                                    Mat tmp = new Mat(image.getHeight(), image.getWidth(), CvType.CV_8UC4);
                                    Utils.bitmapToMat(image, tmp);
                                    // image now holds this step's bitmap, which the next iteration
                                    // uses as its previous image.
                                    image = MainActivity.getBitmapFromURL(stp.getImage().getImageUrl());
                                    Mat sketch = new Mat(image.getHeight(), image.getWidth(), CvType.CV_8UC4);
                                    Utils.bitmapToMat(image, sketch);
                                    Mat tsl = new Mat(image.getHeight(), image.getWidth(), CvType.CV_8UC4);
                                    CVJNINative.convertCompareSketch(tmp.getNativeObjAddr(), sketch.getNativeObjAddr(), tsl.getNativeObjAddr());
                                    Imgproc.cvtColor(tsl, tsl, Imgproc.COLOR_RGBA2BGRA);
                                    Imgcodecs.imwrite(f.getPath(), tsl);
                                }

                            }
                        }
                    }
                }, new Action1<Throwable>() {

                    @Override
                    public void call(Throwable arg0) {
                        // The error action runs off the main thread, so the no-internet toast is
                        // posted through mainHandler.
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(ZeroActivity.this, R.string.alert_message_no_internet, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            // Errors while reading the steps from the database are only printed, and no preload
            // runs.
            e.printStackTrace();
        }
    }


    public void checkUpdate() {
    }

}
