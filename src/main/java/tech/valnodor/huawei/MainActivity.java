/*
 * Hosts the feed, profile and school tabs, swapping their fragments in R.id.body. Tab clicks go
 * through onHeaderClick, which updates the checked tab, analytics and header and then opens the
 * fragment by tag. currentCheck is saved with instance state, and previousTab is the tab
 * onPostResume reselects. onResume picks at most one popup unless it is returning from one, as
 * flagged in onActivityResult. createNewProjectLesson converts step images into cached sketches on
 * an io thread before starting a drawing activity, and Rx subscriptions collect in
 * currentObservables for onDestroy to cancel.
 */
package tech.valnodor.huawei;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.OnClick;

import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatCallbackStatus;
import com.freshchat.consumer.sdk.UnreadCountCallback;

import icepick.State;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tech.valnodor.huawei.account.SyncHelper;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.BaseApplication;
import tech.valnodor.huawei.application.PreventMemoryLeakActivity;
import tech.valnodor.huawei.brush.BrushActivity;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.draw.DrawBaseActivity;
import tech.valnodor.huawei.draw.crosses.DrawCrossesActivity;
import tech.valnodor.huawei.draw.gpu.CVJNINative;
import tech.valnodor.huawei.feed.FeedFragment;
import tech.valnodor.huawei.feed.FeedInterface;
import tech.valnodor.huawei.hints.LaunchHintActivity;
import tech.valnodor.huawei.hints.MainHintHelper;
import tech.valnodor.huawei.hints.PopupManager;
import tech.valnodor.huawei.pictureedit.BrushResultActivity;
import tech.valnodor.huawei.pictureedit.GamePopupActivity;
import tech.valnodor.huawei.profile.ProfileFragment;
import tech.valnodor.huawei.profile.ProfileMyProjectsAdapter;
import tech.valnodor.huawei.profile.ProfileMyProjectsFragment;
import tech.valnodor.huawei.profile.photogallery.ProfileGalleryFragment;
import tech.valnodor.huawei.purchase.BuyProVersionActivity;
import tech.valnodor.huawei.purchase.Products;
import tech.valnodor.huawei.school.SchoolFragment;
import tech.valnodor.huawei.selectgallery.SelectGalleryActivity;
import tech.valnodor.huawei.server.response.auth.AuthResponse;
import tech.valnodor.huawei.server.response.schoolnet.Step;
import tech.valnodor.huawei.server.service.ValnoDorApi;
import tech.valnodor.huawei.settings.SettingsActivity;
import tech.valnodor.huawei.settings.page.SettingsMainPage;
import tech.valnodor.huawei.view.CheckableImageView;
import tech.valnodor.huawei.view.L;
import tech.valnodor.huawei.view.OnSyncFinishedListener;
import tech.valnodor.huawei.view.SelectingProjectsListener;
import tech.valnodor.huawei.view.openProjectsListener;

@RuntimePermissions
public class MainActivity extends BaseActivity implements openProjectsListener, SelectingProjectsListener, FeedInterface {
    public static final String TAG = "taggggg";
    private static final int PICK_PICTURE_CODE = 123;
    public static final int MAKE_PHOTO_CODE = 124;
    public static final int TRANSPARENCY_LIMIT = 230;
    public static final String PREF_HINT_SHOWN = "hint_shown";

    /**
     * Key in the default SharedPreferences for the stored auth token. updateCurrentUser treats a
     * missing value as a signed-out user.
     */
    public static final String EXTRA_AUTH_TOKEN = "extra_auth_token";
    /**
     * Each tag is both the FragmentManager tag and the selector openFragment uses to decide which
     * fragment class to create.
     */
    public final static String FEED_FRAGMENT_TAG = "feed_fragment_tag";
    public final static String PROFILE_FRAGMENT_TAG = "profile_fragment_tag";
    public final static String SCHOOL_FRAGMENT_TAG = "school_fragment_tag";
    /**
     * Tab indices held in currentCheck and matched by the onCreate switch. They are instance
     * fields, but because they are final and set from constants they still work as case labels.
     */
    public final int FEED_CHECKED = 0;
    public final int PROFILE_CHECKED = 1;
    public final int SCHOOL_CHECKED = 2;

    /**
     * Joined with a space into the toast shown when the user answers no to the rating banner.
     */
    @BindString(R.string.rateus_no)
    String rateUsNo;
    @BindString(R.string.rateus_no_message)
    String rateUsNoMessage;

    @BindView(R.id.feed)
    CheckableImageView feed;

    @BindView(R.id.profile)
    CheckableImageView profile;

    @BindView(R.id.school)
    CheckableImageView school;

    @BindView(R.id.settings)
    CheckableImageView settings;

    @BindView(R.id.header_logo)
    ImageView headerLogo;

    @BindView(R.id.header_title)
    TextView headerTitle;

    @BindView(R.id.header_select_group)
    Group selectGroup;

    @BindView(R.id.gallery_button)
    View galleryButton;

    @BindView(R.id.header_select_close)
    View cancelSelectButton;

    @BindView(R.id.header_select_delete)
    View selectDeleteButton;

    @BindView(R.id.header_select_title)
    TextView selectingHeader;

    @BindView(R.id.chat_button)
    CheckableImageView chatButton;

    @BindView(R.id.message_subtitle)
    public TextView rateUsSubtitle;

    @BindView(R.id.message_container)
    public View rateUsContainer;

    /**
     * Gets the auth token in updateCurrentUser before the current-user request is made.
     */
    public ValnoDorApi valnoDorApi = new ValnoDorApi();
    /**
     * Runs project and media synchronisation. onDestroy stops it and drops the reference.
     */
    SyncHelper syncHelper = new SyncHelper(this);
    /**
     * Set to true only once a user response has been applied to a visible ProfileFragment. While
     * it is false, each onResume calls updateCurrentUser again.
     */
    public boolean authorised;
    private MainHintHelper mainHintHelper;
    private PopupManager popupManager;
    boolean freeLessonPopupShowed;

    /**
     * Subscriptions started by this activity. onDestroy unsubscribes each one and then sets the
     * list to null, and createNewProjectLesson and SketchConversionRunnable check for null before
     * adding.
     */
    ArrayList<Subscription> currentObservables = new ArrayList<>();
    /**
     * Stores the chat library's restore id under uniqIdRestore in the default preferences whenever
     * the restore-id broadcast arrives. It is registered on the local broadcast manager in
     * onCreate and removed in onDestroy.
     */
    BroadcastReceiver freshChatIdBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String restoreId = Freshchat.getInstance(getApplicationContext()).getUser().getRestoreId();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("uniqIdRestore", restoreId).apply();
        }
    };
    /**
     * Registered in onResume and removed in onPause, so unread counts update the chat button only
     * while the activity is in the foreground. Any non-zero count marks the button checked.
     */
    BroadcastReceiver freshChatUnreadCountChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Freshchat.getInstance(getApplicationContext()).getUnreadCountAsync(new UnreadCountCallback() {
                @Override
                public void onResult(FreshchatCallbackStatus freshchatCallbackStatus, int unreadCount) {
                    chatButton.setChecked(unreadCount != 0);
                }
            });
        }
    };

    /**
     * Defaults to SCHOOL_CHECKED, so a first launch with no saved state opens the school tab.
     */
    @State
    public int currentCheck = SCHOOL_CHECKED;
    /**
     * The last real tab opened. It picks which screen-end event to log and is the tab onPostResume
     * reselects. It starts null because feed has no value yet while field initialisers run, and
     * onCreate assigns it.
     */
    private CheckableImageView previousTab = feed;
    /**
     * All four tab views share this listener. It unchecks every tab, checks the clicked one and
     * shows the gallery button. The branch for the view id then logs the end of the previous
     * screen, sends the new screen event, shows that tab's hint if unseen, sets the header and
     * opens the fragment.
     */
    private View.OnClickListener onHeaderClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            feed.setChecked(false);
            profile.setChecked(false);
            settings.setChecked(false);
            school.setChecked(false);

            // onPostResume also calls this listener directly with previousTab, so the view is
            // checked here rather than relying on the touch state.
            if (v instanceof CheckableImageView) {
                ((CheckableImageView) v).setChecked(true);
            }

            showMainButtons();

            // When previousTab is already feed, no screen end is logged and only the event is
            // sent. The profile and school branches follow the same pattern.
            if (v.getId() == R.id.feed) {
                if (previousTab == profile) {
                    logScreenEnd("profile");
                    sendEvent("sketches_library");
                } else if (previousTab == school) {
                    logScreenEnd("school");
                    sendEvent("sketches_library");
                } else
                    sendEvent("sketches_library");
                if (!mainHintHelper.isHintShown(MainHintHelper.HINT_FEED)){
                    mainHintHelper.showMainHint(MainHintHelper.HINT_FEED);
                }
                headerLogo.setVisibility(View.VISIBLE);
                headerTitle.setVisibility(View.INVISIBLE);
                openFragment(FEED_FRAGMENT_TAG);
                currentCheck = FEED_CHECKED;
                previousTab = feed;
            } else if (v.getId() == R.id.profile) {
                if (previousTab == feed) {
                    logScreenEnd("sketches_library");
                    sendEvent("profile");
                } else if (previousTab == school) {
                    logScreenEnd("school");
                    sendEvent("profile");
                } else
                    sendEvent("profile");
                if (!mainHintHelper.isHintShown(MainHintHelper.HINT_PROFILE)){
                    mainHintHelper.showMainHint(MainHintHelper.HINT_PROFILE);
                }
                headerLogo.setVisibility(View.INVISIBLE);
                headerTitle.setVisibility(View.VISIBLE);
                headerTitle.setText(R.string.header_profile);
                openFragment(PROFILE_FRAGMENT_TAG);
                currentCheck = PROFILE_CHECKED;
                previousTab = profile;
                // Refreshes the user on every profile visit. Its callbacks look up the current
                // fragment, so they act only once the ProfileFragment is in place.
                updateCurrentUser();
            } else if (v.getId() == R.id.settings) {
                if (previousTab == feed) {
                    logScreenEnd("sketches_library");
                } else if (previousTab == school) {
                    logScreenEnd("school");
                } else if (previousTab == profile) {
                    logScreenEnd("profile");
                }
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            } else if (v.getId() == R.id.school) {
                if (previousTab == feed) {
                    logScreenEnd("sketches_library");
                    sendEvent("school");
                } else if (previousTab == profile) {
                    logScreenEnd("profile");
                    sendEvent("school");
                } else
                    sendEvent("school");
                if (!mainHintHelper.isHintShown(MainHintHelper.HINT_SCHOOL)){
                    mainHintHelper.showMainHint(MainHintHelper.HINT_SCHOOL);
                }
                headerLogo.setVisibility(View.INVISIBLE);
                headerTitle.setVisibility(View.VISIBLE);
                headerTitle.setText(R.string.header_school);
                openFragment(SCHOOL_FRAGMENT_TAG);
                currentCheck = SCHOOL_CHECKED;
                previousTab = school;
            }
        }
    };

    private View.OnClickListener mOnCancelButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Leaves selection mode without reporting a deletion.
            changeSelectingMode(false, false);
        }
    };

    private View.OnClickListener mOnDeleteButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Goes through MainActivityPermissions, which runs deleteProjects under the storage
            // permission declared on it.
            MainActivityPermissions.deleteProjectsWithPermission(MainActivity.this);
        }
    };

    private View.OnClickListener mOnChatButtonClick = new View.OnClickListener() {
        @SuppressLint("CheckResult")
        @Override
        public void onClick(View v) {
            showChat();
        }
    };
    private BroadcastReceiver localeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On a system locale change, reloads the feed from the network if the feed tab is
            // showing. Other tabs are left as they are.
            Fragment fragment = getCurrentNavigationFragment();
            if (fragment != null && fragment instanceof FeedFragment) {
                FeedFragment feedFragment = (FeedFragment) fragment;
                feedFragment.loadFromInternet();
            }
            L.d("LOCALE", "LOCALE CHANGED to " + Locale.getDefault().getCountry());
        }
    };

    /**
     * Downloads and decodes an image while holding SyncHelper.downloadSem, so downloads that lock
     * the same object run one at a time. The connection uses the application's SSL context. Any
     * IOException is logged and yields null, and BitmapFactory also returns null for data it
     * cannot decode. The stream and connection are closed in the finally block even when decoding
     * throws.
     */
    public static Bitmap getBitmapFromURL(String url) {
        Bitmap bitmap;
        synchronized (SyncHelper.downloadSem) {
            try {
                HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
                connection.setSSLSocketFactory(BaseApplication.sslContext.getSocketFactory());
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                try {
                    bitmap = BitmapFactory.decodeStream(input);
                } finally {
                    input.close();
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("syncProj", "download problem:" + e.getMessage());
                return null;
            }
        }
        return bitmap;
    }

    /**
     * Same download without the shared lock, except that an IOException goes to the caller instead
     * of becoming null.
     */
    public static Bitmap getBitmapFromURLThrowing(String url) throws IOException {
        Log.d("GEtURL", url);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setSSLSocketFactory(BaseApplication.sslContext.getSocketFactory());
        connection.setDoInput(true);
        connection.connect();
        return BitmapFactory.decodeStream(connection.getInputStream());
    }

    public static LocalBroadcastManager getLocalBroadcastManager(@NonNull Context context) {
        // Always resolves through the application context, so callers get the same manager
        // whatever context they pass. This lets register and unregister calls made with different
        // contexts match.
        return LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The bound views are used as soon as super.onCreate returns, so the layout id has to be
        // set before that call.
        layoutId = R.layout.activity_main;
        super.onCreate(savedInstanceState);

        school.setOnClickListener(onHeaderClick);
        feed.setOnClickListener(onHeaderClick);
        profile.setOnClickListener(onHeaderClick);
        settings.setOnClickListener(onHeaderClick);
        cancelSelectButton.setOnClickListener(mOnCancelButtonClick);
        selectDeleteButton.setOnClickListener(mOnDeleteButtonClick);

        // Opens the restored tab directly and makes it previousTab, which onPostResume checks
        // again after Settings. Unlike a tab click, this logs no screen end and shows no hint.
        switch (currentCheck) {
            case FEED_CHECKED:
                sendEvent("sketches_library");
                openFragment(FEED_FRAGMENT_TAG);
                feed.setChecked(true);
                previousTab = feed;
                break;
            case PROFILE_CHECKED:
                sendEvent("profile");
                openFragment(PROFILE_FRAGMENT_TAG);
                profile.setChecked(true);
                previousTab = profile;
                break;
            case SCHOOL_CHECKED:
                sendEvent("school");
                openFragment(SCHOOL_FRAGMENT_TAG);
                school.setChecked(true);
                previousTab = school;
                break;
        }

        // The locale receiver listens for a system broadcast on the activity context, while the
        // restore-id receiver uses the local broadcast manager. onDestroy removes each one from
        // the same registry it was added to.
        IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(localeChangeReceiver, filter);
        getLocalBroadcastManager(this).registerReceiver(freshChatIdBroadcastReceiver,
                new IntentFilter(Freshchat.FRESHCHAT_USER_RESTORE_ID_GENERATED));

        // OpenCV is loaded for the native sketch conversion, except in tests. initDebug uses the
        // library packaged with the app. When that fails, initAsync requests version 3.0.0 through
        // the external manager with no callback, so nothing here waits for it.
        if (!BaseApplication.isInTest) {
            if (!OpenCVLoader.initDebug()) {
                L.d("opencv", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
                OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, null);
            } else {
                L.d("opencv", "OpenCV library found inside package. Using it!");
            }
        }

        if (BaseApplication.testFairyIsOn) {
            MainActivityPermissions.setTestFairyIdWithPermission(this);
        }

        // Must exist before the first tab or gallery click, because onHeaderClick and
        // onGalleryButtonClick query it. onDestroy destroys it.
        mainHintHelper = new MainHintHelper(this);

        Intent billingIntent  = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billingIntent .setPackage("com.android.vending");
        chatButton.setOnClickListener(mOnChatButtonClick);
        // The chat button starts GONE. showMainButtons restores only the gallery button, so
        // nothing in this class makes the chat button visible again.
        chatButton.setVisibility(View.GONE);
        if (BaseActivity.isSamsungVersion)
            headerLogo.setImageResource(R.drawable.feed_logo_samsung);
        else headerLogo.setImageResource(R.drawable.feed_logo);
        // storeTitle fills the placeholder in the rating subtitle. The banner stays hidden until
        // onResume picks the rating popup.
        rateUsSubtitle.setText(getString(R.string.rateus_subtitle, storeTitle));
        rateUsContainer.setVisibility(View.INVISIBLE);
        popupManager = new PopupManager(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        // Teardown runs roughly in reverse of setup. Listeners are detached and view fields
        // nulled, and each live subscription is unsubscribed before the list becomes null. The
        // locale and restore-id receivers are then unregistered and sync is stopped, with
        // super.onDestroy last.
        feed.setOnClickListener(null);
        feed = null;
        profile.setOnClickListener(null);
        profile = null;
        school.setOnClickListener(null);
        school = null;
        settings.setOnClickListener(null);
        settings = null;
        headerLogo = null;
        headerTitle = null;
        cancelSelectButton.setOnClickListener(null);
        cancelSelectButton = null;
        selectDeleteButton.setOnClickListener(null);
        selectDeleteButton = null;
        chatButton.setOnClickListener(null);
        chatButton = null;
        onHeaderClick = null;
        mOnCancelButtonClick = null;
        mOnDeleteButtonClick = null;
        mOnChatButtonClick = null;
        selectingHeader = null;

        // This receiver was already unregistered in onPause, so here it is only dropped.
        freshChatUnreadCountChangeReceiver = null;
        mainHintHelper.destroy();
        mainHintHelper = null;
        for (Subscription subscription : currentObservables) {
            subscription.unsubscribe();
        }
        currentObservables.clear();
        currentObservables = null;
        unregisterReceiver(localeChangeReceiver);
        localeChangeReceiver = null;

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(freshChatIdBroadcastReceiver);
        freshChatIdBroadcastReceiver = null;
        syncHelper.stopSync();
        syncHelper = null;

        super.onDestroy();
    }

    /**
     * Until the gallery hint is marked shown, a click only shows the hint. After that, clicks open
     * the picker under the storage and camera permissions.
     */
    @OnClick(R.id.gallery_button)
    public void onGalleryButtonClick() {
        if (mainHintHelper.isHintShown(MainHintHelper.HINT_GALLERY)) {
            MainActivityPermissions.pickPhotoWithPermission(this);
        } else {
            mainHintHelper.showMainHint(MainHintHelper.HINT_GALLERY);
        }
    }

    @OnClick(R.id.message_no_button)
    public void onRateUsNoClick() {
        // Both rate answers store -1 under show_count in valnodorPrivatePrefs and hide the banner.
        // This one also opens a chooser for an email draft carrying the no-message.
        getSharedPreferences("valnodorPrivatePrefs", Context.MODE_PRIVATE).edit().putInt("show_count", -1).apply();
        rateUsContainer.setVisibility(View.INVISIBLE);
        Toast.makeText(this, rateUsNo + " " + rateUsNoMessage, Toast.LENGTH_SHORT).show();
        // A chooser is shown instead of a direct send, so the user picks the mail app. The draft
        // has a fixed subject and the no-message text as its body.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Error from user");
        intent.putExtra(Intent.EXTRA_TEXT, rateUsNoMessage);
        intent.setType("vnd.android.cursor.dir/email");
        startActivity(Intent.createChooser(intent, "Send e-mail"));
    }

    @OnClick(R.id.message_yes_button)
    public void onRateUsYesClick() {
        getSharedPreferences("valnodorPrivatePrefs", Context.MODE_PRIVATE).edit().putInt("show_count", -1).apply();
        rateUsContainer.setVisibility(View.INVISIBLE);
        // After storing the same -1 as the no answer, this opens the store page through
        // SettingsMainPage.
        SettingsMainPage.openMarket(this);
    }

    /**
     * Returns a stable id. A call that finds the stored value empty or missing creates a random
     * UUID and saves it under uniqIdFreshChat, and later calls return the saved one.
     */
    private String getUniqId(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String uniqId = sharedPreferences.getString("uniqIdFreshChat", "");

        if (uniqId == null || uniqId.equals("")) {
            uniqId = UUID.randomUUID().toString();
            sharedPreferences.edit().putString("uniqIdFreshChat", uniqId).apply();
        }
        return uniqId;
    }

    /**
     * Brings the profile in line with the stored token, along one of three paths. With a token and
     * network, the current user is fetched on a new thread, cached to the private file
     * Authresponse and applied on the main thread. With a token but no network, the cached
     * response is read instead. With no token, the user is treated as signed out.
     */
    private void updateCurrentUser() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String authToken = sharedPreferences.getString(EXTRA_AUTH_TOKEN, null);
        if (authToken != null) {
            valnoDorApi.addToken(authToken);
            if (ZeroActivity.isNetworkAvailable(this)) {
                currentObservables.add(valnoDorApi.getCurrentUser(authToken)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<AuthResponse>() {
                            @Override
                            public void call(AuthResponse authResponse) {
                                try {
                                    // The serialized response is what the offline branch reads
                                    // back. A write failure is only logged, and the profile is
                                    // still updated.
                                    FileOutputStream fos = MainActivity.this.openFileOutput("Authresponse", MODE_PRIVATE);
                                    ObjectOutputStream os = new ObjectOutputStream(fos);
                                    os.writeObject(authResponse);
                                    os.close();
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Setting authorised and starting sync both require the profile
                                // tab to be current. A response that arrives while another tab
                                // shows is cached but not applied, and the next onResume requests
                                // it again.
                                Fragment curFragment = getCurrentNavigationFragment();
                                if (curFragment instanceof ProfileFragment) {
                                    ProfileFragment profileFragment = (ProfileFragment) curFragment;
                                    profileFragment.updateUser(MainActivity.this, authResponse);
                                    MainActivity.this.authorised = true;
                                    syncHelper.syncProjects(true);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                L.d("ValnoDorApi", "ERROR:" + throwable.getMessage());
                            }
                        }));
            } else {
                // Posted 500 ms later on mainHandler, so the fragment lookup runs after
                // main-thread work already queued, such as a pending fragment commit. If the cache
                // file is missing or unreadable, the exception is only logged and nothing changes.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FileInputStream fis = openFileInput("Authresponse");
                            ObjectInputStream is = new ObjectInputStream(fis);
                            AuthResponse authResponse = (AuthResponse) is.readObject();
                            is.close();
                            fis.close();

                            Fragment curFragment = getCurrentNavigationFragment();
                            if (curFragment instanceof ProfileFragment) {
                                ProfileFragment profileFragment = (ProfileFragment) curFragment;
                                profileFragment.updateUser(MainActivity.this, authResponse);
                                MainActivity.this.authorised = true;
                                syncHelper.syncProjects(true);
                            }
                        } catch (IOException | ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);
            }
        } else {
            // With no token, authorised is cleared and, if the profile is showing, it performs its
            // light logout.
            authorised = false;
            Fragment curFragment = getCurrentNavigationFragment();
            if (curFragment instanceof ProfileFragment) {
                ProfileFragment profileFragment = (ProfileFragment) curFragment;
                profileFragment.lightLogout();
            }
        }
    }

    //region permission dispatcher
    @OnPermissionDenied({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void showDeniedStorage() {
        Toast.makeText(this, getString(R.string.permission_storage_denied), Toast.LENGTH_SHORT).show();
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    void showDeniedCamera() {
        Toast.makeText(this, getString(R.string.permission_camera_denied), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards the result to MainActivityPermissions, which runs the waiting
        // permission-annotated method or the matching denied handler.
        MainActivityPermissions.onPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // hideWait runs for every result before the request code is examined. This clears the wait
        // shown by onPickPhoto and goToLesson.
        hideWait();
        switch (requestCode) {
            case PICK_PICTURE_CODE:
                // Nothing is needed here beyond the hideWait above.
                break;
            case BuyProVersionActivity.BUY_PRO_RESULT:
            case BuyProVersionActivity.BUY_PRO_RESULT_FIRST_START:
                // Only BUY_PRO_RESULT marks the next onResume as a return from a popup;
                // BUY_PRO_RESULT_FIRST_START does not.
                if (requestCode != BuyProVersionActivity.BUY_PRO_RESULT_FIRST_START)
                    onResumeFromPopup = true;

                if (resultCode == Activity.RESULT_OK) {
                    if (Products.PRODUCTS.isUnlocked()) {
                        // After a confirmed purchase with products unlocked, every key already
                        // stored in prefs_payrequest is overwritten with true, whatever its
                        // earlier type. For example, a=false and b=false both become true. Keys
                        // that are not yet present are not created.
                        SharedPreferences sharedPreferences = getSharedPreferences("prefs_payrequest", Context.MODE_PRIVATE);
                        Map <String, ?> prefsMap = sharedPreferences.getAll();
                        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
                            sharedPreferences.edit().putBoolean(entry.getKey(), true).apply();
                        }
                    }}
                break;
            case GamePopupActivity.REQUEST_CODE:
                onResumeFromPopup = true;
                if (data != null) {
                        // 0 is the default when the extra is absent and means there is no lesson
                        // to open.
                        int lessonIndex = data.getIntExtra("extra_school_lesson_id", 0);
                        if (lessonIndex != 0){
                            goToLesson(lessonIndex);
                        }
                }
                break;
            default:
                // Other results, including request code 0 used by createNewProjectLesson, may
                // carry an error_text extra. It is shown as a toast when non-empty.
                if (data != null) {
                    String errorText = data.getStringExtra("error_text");
                    if (errorText != null && !errorText.isEmpty())
                        Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    //endregion

    //region Main buttons
    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA})
    public void onPickPhoto() {
        // onActivityResult hides this wait indicator when the picker returns.
        showWait();
        Intent intent = new Intent(this, SelectGalleryActivity.class);
        startActivityForResult(intent, PICK_PICTURE_CODE);
    }

    public void showMainButtons() {
        // Only the gallery button is restored; the chat button keeps whatever visibility it has.
        galleryButton.setVisibility(View.VISIBLE);
    }

    public void hideMainButtons() {
        galleryButton.setVisibility(View.INVISIBLE);
        chatButton.setVisibility(View.INVISIBLE);
    }

    //endregion

    @Override
    public void onBackPressed() {
        // The feed or school fragment gets the back press first, and backPage returns true when it
        // handled it. Otherwise default back handling runs, PreventMemoryLeakActivity is started
        // and this activity finishes.
        Fragment fragment = getCurrentNavigationFragment();
        boolean wasCanceledSelection = false;
        if (fragment instanceof FeedFragment) {
            FeedFragment feedFragment = (FeedFragment) fragment;
            wasCanceledSelection = feedFragment.backPage();
        }
        if (!wasCanceledSelection && fragment instanceof SchoolFragment) {
            SchoolFragment schoolFragment = (SchoolFragment) fragment;
            wasCanceledSelection = schoolFragment.backPage();
        }

            if (!wasCanceledSelection)  {
                super.onBackPressed();
                Intent mainIntent = new Intent(this, PreventMemoryLeakActivity.class);
                startActivity(mainIntent);
                this.finish();
            }
    }

    /**
     * Reuses the fragment already registered under tag, or else creates one. The feed and school
     * tags map to their own fragments, and any other tag yields a ProfileFragment.
     * commitAllowingStateLoss lets a commit made after onSaveInstanceState go through without
     * throwing, and the transaction runs later on the main thread.
     */
    public void openFragment(String tag) {
        FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
        Fragment foundTag = getSupportFragmentManager().findFragmentByTag(tag);
        if (foundTag != null)
            t.replace(R.id.body, foundTag, tag);
        else
            t.replace(R.id.body, tag.equals(FEED_FRAGMENT_TAG) ? new FeedFragment() : (tag.equals(SCHOOL_FRAGMENT_TAG)) ? new SchoolFragment() : new ProfileFragment(), tag);
        t.commitAllowingStateLoss();
    }

    /**
     * Checks the feed, profile and school tags in that order and returns the first fragment found,
     * or null. Because commits run later, a call made right after openFragment can still see the
     * fragment being replaced.
     */
    public Fragment getCurrentNavigationFragment() {
        Fragment fragment;

        fragment = getSupportFragmentManager().findFragmentByTag(FEED_FRAGMENT_TAG);
        if (fragment == null) {
            fragment = getSupportFragmentManager().findFragmentByTag(PROFILE_FRAGMENT_TAG);
            if (fragment == null)
                fragment = getSupportFragmentManager().findFragmentByTag(SCHOOL_FRAGMENT_TAG);
        }
        return fragment;
    }

    @Override
    public void addFeedPage(int previewCount, int downloadCount) {
        // Passes page additions to the feed only while it is the current fragment; otherwise the
        // call is dropped. addSchoolPage does the same for the school tab.
        Fragment fragment = getCurrentNavigationFragment();
        if (fragment instanceof FeedFragment) {
            FeedFragment feedFragment = (FeedFragment) fragment;
            feedFragment.addFeedPage(previewCount, downloadCount);
        }
    }

    @Override
    public void addSchoolPage(int previewCount, int downloadCount){
        Fragment fragment = getCurrentNavigationFragment();
        if (fragment instanceof SchoolFragment) {
            SchoolFragment schoolFragment = (SchoolFragment) fragment;
            schoolFragment.addSchoolPage(previewCount, downloadCount);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume leaves selection mode, clears both wait indicators and refreshes the unread
        // marker on the chat button.
        changeSelectingMode(false, false);
        hideWait();
        hideProgressWait();

        Freshchat.getInstance(getApplicationContext()).getUnreadCountAsync(new UnreadCountCallback() {
            @Override
            public void onResult(FreshchatCallbackStatus freshchatCallbackStatus, int i) {
                // chatButton is nulled in onDestroy and this callback may arrive later. The view
                // is looked up again here and skipped if it is gone.
                if (chatButton == null) {
                    chatButton = findViewById(R.id.chat_button);
                }
                if (chatButton != null) {
                    chatButton.setChecked(i != 0);
                }
            }
        });

        IntentFilter filter = new IntentFilter("com.freshchat.consumer.sdk.MessageCountChanged");
        LocalBroadcastManager localBroadcastManager = getLocalBroadcastManager(getApplicationContext());
        // Paired with the unregister in onPause.
        localBroadcastManager.registerReceiver(freshChatUnreadCountChangeReceiver, filter);
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Repeats the user refresh on each resume until a profile update has set authorised.
        if (!BaseApplication.isInTest && !authorised) {
            updateCurrentUser();
        }

        // Reset on each resume and shown again only for POPUP_RATEUS.
        rateUsContainer.setVisibility(View.INVISIBLE);

        // onActivityResult runs before onResume, so a popup that returns with code BUY_PRO_RESULT
        // or GamePopupActivity.REQUEST_CODE sets onResumeFromPopup. This resume then skips
        // choosing a new popup once, and the else branch clears the flag.
        if(!onResumeFromPopup) {
            // popupManager picks the popup type from the launch intent. Only the cases below act,
            // and any other value does nothing.
            int popupType = popupManager.popupOnCreate(getIntent());
            switch (popupType){
                case PopupManager.POPUP_NONE:
                    Log.d("popupType", popupType + " none");
                    break;
                case PopupManager.POPUP_RATEUS:
                    Log.d("popupType", popupType + " rate");
                    rateUsContainer.setVisibility(View.VISIBLE);
                    break;
                case PopupManager.POPUP_FREELESSON:
                    Log.d("popupType", popupType + " free");
                    // The free-lesson popup opens 10,000 ms later through mainHandler.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GamePopupActivity.start(MainActivity.this);
                        }
                    }, 10000);
                    break;
                case PopupManager.POPUP_NEWS:
                    Log.d("popupType", popupType + " news");
                    // POPUP_NEWS relies on ZeroActivity.newsToShow having been set.
                    NewsActivity.startActivity(this,
                            String.valueOf(ZeroActivity.newsToShow.getData().getId()),
                            ZeroActivity.newsToShow.getData().getMessage().getTitle(),
                            ZeroActivity.newsToShow.getData().getMessage().getText(),
                            ZeroActivity.newsToShow.getData().getMessage().getImage());
                    break;
                case PopupManager.POPUP_PAY_FIRST_START:
                    Log.d("popupType", popupType + " start");
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BuyProVersionActivity.startActivityRandomLessom(MainActivity.this, BuyProVersionActivity.FROM_FIRST_START);
                        }
                    }, 500);
                    break;
                case PopupManager.POPUP_PAY:
                    Log.d("popupType", popupType + " pay");
                    BuyProVersionActivity.startActivityRandomLessom(this, 4);
                    break;
                case PopupManager.POPUP_VIDEOHINT:
                    Log.d("popupType", popupType + " video");
                    LaunchHintActivity.start(this);
                    break;
            }
        }
        else {
            onResumeFromPopup = false;
            Log.d("popupType", "returned from popup");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops unread-count updates while the activity is in the background; onResume registers
        // the receiver again.
        getLocalBroadcastManager(getApplicationContext()).unregisterReceiver(freshChatUnreadCountChangeReceiver);
        Log.d("popuptest", "cancel showing!!!");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Replays the tab click when previousTab is not checked. For example, tapping Settings
        // from profile unchecks profile and checks settings. Back on this screen, profile is
        // unchecked, so its branch runs again, sends the profile event and reopens the profile
        // fragment.
        if (previousTab != null && !previousTab.isChecked()) {
            onHeaderClick.onClick(previousTab);
        }
    }

    //region Projects options
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void deleteProjects() {
        // Each project file selected in ProfileMyProjectsAdapter is marked, with its media, for
        // removal by file name and then deleted. A failure on one project is logged and the loop
        // moves on. Leaving selection mode with itemsDeleted true then lets the child lists react
        // to the removal.
        for (File project : ProfileMyProjectsAdapter.selectedProjects) {
            ValnoDorDatabaseHelper valnoDorDatabaseHelper = new ValnoDorDatabaseHelper(this);
            try {
                valnoDorDatabaseHelper.markProjectToRemove(project.getName());
                valnoDorDatabaseHelper.markMediaToRemove(project.getName());
                project.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        changeSelectingMode(false, true);
    }
    //endregion

    //region Listeners
    @Override
    public void refreshSelectingTitle() {
        // Hides the selection title whenever a refresh is requested.
        selectingHeader.setVisibility(View.GONE);
    }

    public void refreshGalleryList() {
        // Reloads the gallery list only when the profile tab is current and its gallery fragment
        // exists. refreshProjectsList does the same for the projects list.
        Fragment fragment = getCurrentNavigationFragment();
        if (fragment instanceof ProfileFragment) {
            ProfileFragment profileFragment = (ProfileFragment) fragment;
            ProfileGalleryFragment galleryFragment = profileFragment.getGalleryFragment();
            if (galleryFragment != null) {
                galleryFragment.getPhotosList(false);
            }
        }
    }

    public void refreshProjectsList() {
        Fragment fragment = getCurrentNavigationFragment();
        if (fragment instanceof ProfileFragment) {
            ProfileFragment profileFragment = (ProfileFragment) fragment;
            ProfileMyProjectsFragment projectsFragment = profileFragment.getProjectsFragment();
            if (projectsFragment != null) {
                projectsFragment.getProjectsList(false);
            }
        }
    }

    @Override
    public void changeSelectingMode(boolean isInSelectMode, boolean itemsDeleted) {
        // Shows or hides the selection header group. When leaving selection mode, both profile
        // child fragments cancel their selection and are told whether items were deleted.
        selectGroup.setVisibility(isInSelectMode ? View.VISIBLE : View.INVISIBLE);
        if (!isInSelectMode) {
            Fragment fragment = getCurrentNavigationFragment();
            if (fragment instanceof ProfileFragment) {
                ProfileFragment profileFragment = (ProfileFragment) fragment;
                ProfileMyProjectsFragment projectsFragment = profileFragment.getProjectsFragment();
                if (projectsFragment != null) {
                    projectsFragment.cancelSelecting(itemsDeleted);
                }
                ProfileGalleryFragment galleryFragment = profileFragment.getGalleryFragment();
                if (galleryFragment != null) {
                    galleryFragment.cancelSelecting(itemsDeleted);
                }
            }
        }
    }

    //region Edit project
    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA})
    public void createNewProjectFromAsset(final Bitmap bitmap, final int index) {
        // The runnable starts the conversion chain from the UI thread, and the chain moves the
        // heavy work to the io scheduler.
        runOnUiThread(
                new SketchConversionRunnable(this, bitmap, index)
        );
    }

    @Override
    public void createNewProjectFromAssetWithCheck(final Bitmap bitmap, final int index) {
        // Routes through MainActivityPermissions, so createNewProjectFromAsset runs only with the
        // storage and camera permissions.
        MainActivityPermissions.createProjectFromAsset(this, bitmap, index);
    }
    //endregion

    @SuppressLint("CheckResult")
    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA})
    public void createNewProjectLesson(final int lessonId, final int position, final boolean isFreePractice, final boolean isFreeFirst) {
        // Builds a lesson project in two stages on one io subscription. The onNext action
        // downloads each uncached step image and writes its sketch to the cache. The completion
        // action then copies the chosen step's sketch into the project folder, records the project
        // and starts the drawing activity with all step data. Progress runs from 0 to 80 during
        // conversion and from 80 to 100 afterwards.
        showProgressWait();
        // Share of the progress bar given to step conversion; the completion stage fills the rest.
        final int MAX_PRICENT = 80;
        ValnoDorDatabaseHelper gameScoreSQLHelper = new ValnoDorDatabaseHelper(getApplicationContext());
        try {
            if (currentObservables != null) {
                showProgressWait();
                // Steps come from the local database; a lesson with no stored steps starts
                // nothing.
                final ArrayList<Step> steps = gameScoreSQLHelper.getAllSteps(lessonId);

                if (steps.size() > 0) {
                    currentObservables.add(
                            Observable.just((Object) null)
                                    .subscribeOn(Schedulers.io())
                                    .doOnSubscribe(new Action0() {
                                        @Override
                                        public void call() {
                                            showProgressWait();
                                        }
                                    })
                                    .doOnCompleted(new Action0() {
                                        @Override
                                        public void call() {
                                            // Runs after the conversion loop has finished. The
                                            // loop writes each missing cache file under the same
                                            // path pattern used to build stepsList.
                                            changeProgress(MAX_PRICENT);
                                            ArrayList<String> stepsList = new ArrayList<>();
                                            ArrayList<String> urlOnlineList = new ArrayList<>();
                                            ArrayList<String> descriptionList = new ArrayList<>();
                                            ArrayList<Integer> ids = new ArrayList<>();
                                            for (Step step : steps) {
                                                stepsList.add(MainActivity.this.getCacheDir().getPath() + File.separator + "temp" + step.getId() + "_" + step.getPosition() + ".png");
                                                descriptionList.add(step.getDescription().getText());
                                                urlOnlineList.add(step.getImage().getImageUrl());
                                                ids.add(step.getInstrumentIds());
                                            }
                                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                                // Free practice opens BrushActivity. Otherwise the
                                                // is_crosses preference chooses between the crosses
                                                // and the basic drawing activity.
                                                Class<?> activity;
                                                if (isFreePractice) {
                                                    activity = BrushActivity.class;
                                                } else {
                                                    activity = sharedPreferences.getBoolean("is_crosses", false) ? DrawCrossesActivity.class : DrawBaseActivity.class;
                                                }

                                            Intent intent = new Intent(MainActivity.this, activity);

                                            String fileName;
                                            Date currentTime = new Date();
                                            // The 14-digit timestamp includes seconds, so names
                                            // differ once per second. Free-practice projects get
                                            // their own prefix.
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                                            if (isFreePractice)
                                                fileName = "valnodor_brush_" + sdf.format(currentTime) + ".png";
                                            else
                                                fileName = "valnodor_" + sdf.format(currentTime) + ".png";

                                                    // Сохранить рисунок, нужно получить папку
                                            String path = sharedPreferences.getString("projectfolder", BaseActivity.DEFAULT_PROJECTFOLDER);
                                                        // mkdir creates only the last folder level. If a
                                                        // parent is missing, the folder stays absent and the
                                                        // write below fails with FileNotFoundException.
                                                        File folder = new File(path);
                                                        if (!folder.exists()) {
                                                            folder.mkdir();
                                                        }

                                            File file = new File(path + "/" + fileName);
                                            if (isFreePractice) {
                                                BrushActivity.clearBrushCache(MainActivity.this, sharedPreferences);
                                            }
                                            changeProgress(MAX_PRICENT + 5);
                                            // position indexes the steps list, so it must be below
                                            // steps.size(). That step's cached sketch becomes the
                                            // project's starting image. When decoding fails, no
                                            // project is saved and no activity starts.
                                            Bitmap bitmap = BitmapFactory.decodeFile(stepsList.get(position));
                                            if (bitmap != null) {
                                                FileOutputStream out = null;
                                                try {
                                                    out = new FileOutputStream(file.getPath());
                                                    // Alpha is enabled before PNG compression so
                                                    // transparent areas of the sketch are kept in the
                                                    // saved file.
                                                    bitmap.setHasAlpha(true);
                                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                                } catch (FileNotFoundException e) {
                                                    e.printStackTrace();
                                                    hideProgressWait();
                                                    // Ends the completion action early; the finally
                                                    // block still closes the stream.
                                                    return;
                                                } finally {
                                                    if (out != null) {
                                                        try {
                                                            out.close();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                                try {
                                                    // Database errors are only logged, so the drawing
                                                    // activity still starts.
                                                    gameScoreSQLHelper.addProject(fileName, gameScoreSQLHelper.isLockedLesson(lessonId), isFreePractice);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                changeProgress(100 - 5);
                                                intent.putExtra("extra_school_mode", true);
                                                intent.putExtra("image_existing", fileName);
                                                intent.putExtra("extra_school_steps", descriptionList);
                                                intent.putExtra("extra_school_images_local", stepsList);
                                                intent.putExtra("extra_school_images_online", urlOnlineList);
                                                intent.putExtra("extra_school_instruments", ids);
                                                intent.putExtra("extra_school_lesson_id", lessonId);
                                                intent.putExtra("extra_school_current_step", position);
                                                // extra_free carries the same isLockedLesson result
                                                // that was stored with the project.
                                                intent.putExtra("extra_free", gameScoreSQLHelper.isLockedLesson(lessonId));
                                                if (isFreeFirst)
                                                    intent.putExtra("extra_origin", "try_start_hint");
                                                else
                                                    intent.putExtra("extra_origin", "lesson");
                                                changeProgress(100);
                                                // Started with request code 0, which falls into the
                                                // default branch of onActivityResult.
                                                MainActivity.this.startActivityForResult(intent, 0);
                                            }
                                        }})
                                    .doOnError(new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            L.e("error", "error occured: " + throwable.getMessage());
                                            hideProgressWait();
                                        }
                                    })
                                    .subscribe(new Action1<Object>() {
                                        @Override
                                        public void call(Object o) {
                                            // screenShot carries the last downloaded image into
                                            // the next iteration. For steps A, B and C with
                                            // nothing cached, A is downloaded and sketched, then B
                                            // is compared with A, then C with B. If only A is
                                            // cached, iteration 0 is skipped and iteration 1
                                            // downloads A before B.
                                            Bitmap screenShot = null;
                                            for (int s = 0; s < steps.size(); s++) {
                                                // With 4 steps and MAX_PRICENT 80, the iterations
                                                // report 0, 20, 40 and 60.
                                                changeProgress((int) (1.0 * MAX_PRICENT / steps.size() * s));
                                                Step step = steps.get(s);
                                                // This path must match the pattern used for
                                                // stepsList in the completion action, which reads
                                                // these files.
                                                String filePath = MainActivity.this.getCacheDir().getPath() + File.separator + "temp" + step.getId() + "_" + step.getPosition() + ".png";
                                                File localFile = new File(filePath);
                                                // Steps already in the cache are skipped, so nothing
                                                // is downloaded for them.
                                                if (!localFile.exists()) {
                                                    // the first step is converted on its own, later steps are compared with the previous step's image
                                                    if (s == 0) {
                                                        screenShot = getBitmapFromURL(step.getImage().getImageUrl());
                                                        Mat rgbaScreen = new Mat(screenShot.getHeight(), screenShot.getWidth(),
                                                                CvType.CV_8UC4);
                                                        Mat render = new Mat(screenShot.getHeight(), screenShot.getWidth(), CvType.CV_8UC4);
                                                        Utils.bitmapToMat(screenShot, rgbaScreen);
                                                        CVJNINative.convertSketch(rgbaScreen.getNativeObjAddr(), render.getNativeObjAddr());
                                                        // imwrite expects BGR order, so the RGBA render is
                                                        // swapped before the PNG is written.
                                                        Imgproc.cvtColor(render, render, Imgproc.COLOR_RGBA2BGRA);
                                                        Imgcodecs.imwrite(filePath, render);
                                                    }
                                                    else {
                                                        // The compare branch uses screenShot from the
                                                        // previous iteration. When no image was downloaded
                                                        // earlier in this loop, the previous step's image is
                                                        // downloaded first.
                                                        if (screenShot == null) {
                                                            screenShot = getBitmapFromURL(steps.get(s - 1).getImage().getImageUrl());
                                                        }
                                                        Mat rgbaRender = new Mat(screenShot.getHeight(), screenShot.getWidth(), CvType.CV_8UC4);
                                                        Utils.bitmapToMat(screenShot, rgbaRender);

                                                        // screenShot now holds the current step, which the
                                                        // next iteration uses as its previous image.
                                                        screenShot = getBitmapFromURL(step.getImage().getImageUrl());
                                                        Mat rgbaScreen = new Mat(screenShot.getHeight(), screenShot.getWidth(),
                                                                CvType.CV_8UC4);
                                                        Utils.bitmapToMat(screenShot, rgbaScreen);

                                                        // The output Mat is sized from the current step's
                                                        // image; the previous image goes in first and the
                                                        // current one second.
                                                        Mat sketch = new Mat(screenShot.getHeight(), screenShot.getWidth(), CvType.CV_8UC4);
                                                        CVJNINative.convertCompareSketch(rgbaRender.getNativeObjAddr(),
                                                                rgbaScreen.getNativeObjAddr(), sketch.getNativeObjAddr());
                                                        Imgproc.cvtColor(sketch, sketch, Imgproc.COLOR_RGBA2BGRA);
                                                        Imgcodecs.imwrite(filePath, sketch);
                                                    }
                                                }
                                            }
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            // A throw in the conversion loop ends here. This
                                            // action runs on the io thread, so the toast and
                                            // hiding the progress indicator are posted to the main
                                            // thread.
                                            MainActivity.this.mainHandler.post(new Runnable() {
                                                              @Override
                                                              public void run() {
                                                                  Toast.makeText(MainActivity.this, R.string.alert_message_no_internet, Toast.LENGTH_SHORT).show();
                                                                  hideProgressWait();
                                                              }
                                                          }
                                            );
                                        }
                                    })
                    );
                }
            }
        } catch (Exception e) {
            // Catches failures raised before the subscription starts, such as reading steps from
            // the database.
            e.printStackTrace();
            L.e("error", "error occured: " + e.getMessage());
            hideProgressWait();
        }
    }

    @Override
    public void createNewProjectLessonWithCheck(final int lessonId, final int position, final boolean isFreePractice, final boolean isFreeFirst) {
        // Routes through MainActivityPermissions, so createNewProjectLesson runs only with the
        // storage and camera permissions.
        MainActivityPermissions.createProjectLesson(this, lessonId, position, isFreePractice, isFreeFirst);
    }

    public void goToLesson(int lessonId){
        // Starts the lesson at step 0 as a regular lesson with isFreeFirst set, so the drawing
        // activity receives extra_origin try_start_hint. This wait indicator is hidden by
        // onActivityResult or the next onResume.
        showWait();
        createNewProjectLessonWithCheck(lessonId,0, false, true);
    }

    public void reloadSchool(){
        // Resets the school adapter only while the school tab is current.
        Fragment fragment = getCurrentNavigationFragment();
        if (fragment instanceof SchoolFragment) {
            final SchoolFragment schoolFragment = (SchoolFragment) fragment;
            schoolFragment.setAdapter();
        }
    }

    @NeedsPermission(Manifest.permission.GET_ACCOUNTS)
    public void setTestFairyId() {
    }
    //endregion

    boolean onResumeFromPopup = false;

    public void syncEnded() {
        // Called when syncing ends: clears the wait indicator and updates the sync icon if the
        // profile tab is current.
        Toast.makeText(this, "sync ended!", Toast.LENGTH_SHORT).show();
        hideWait();
        Fragment currentFrament = getCurrentNavigationFragment();
        if (currentFrament instanceof ProfileFragment) {
            ((ProfileFragment) currentFrament).updateIconSync();
        }
    }

    public void syncOneMedia(int mediaId, final String filePath) {
        // The wait indicator stays until SyncHelper reports the media synced, then
        // BrushResultActivity opens on filePath.
        showWait();
        syncHelper.syncOneMedia(mediaId, new OnSyncFinishedListener() {
            @Override
            public void onFinish() {
                hideWait();
                Intent intent = new Intent(MainActivity.this, BrushResultActivity.class);
                intent.putExtra("extra_filepath", filePath);
                startActivity(intent);
            }
        });
    }

    public void syncProject(int projectId, OnSyncFinishedListener onSyncFinishedListener){
        // Nothing here hides the wait indicator. That is left to the listener, or to hideWait in
        // onResume and onActivityResult.
        showWait();
        syncHelper.syncProject(projectId, onSyncFinishedListener);
    }
}
