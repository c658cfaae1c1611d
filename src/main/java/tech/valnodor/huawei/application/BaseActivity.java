/*
 * Gives the app's activities a shared base: a layout taken from layoutId, view and string binding,
 * saved-state handling, two progress indicators and analytics reporting. onCreate binds views,
 * sets the static store flags from the bound store name, and creates the analytics instance that
 * every event method relies on. onResume and onPause choose a screen name from the runtime
 * subclass, then start or end a timed screen event. Each event helper fills one String map for
 * Flurry and one Bundle for HMS analytics with the same pairs, then hands both to a single private
 * sendEvent. The long progress bar is animated from a shared counter, updated in tasks posted to
 * the main thread.
 */
package tech.valnodor.huawei.application;

import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.freshchat.consumer.sdk.ConversationOptions;
import com.freshchat.consumer.sdk.Freshchat;
import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.analytics.HiAnalyticsInstance;
import com.huawei.hms.analytics.HiAnalyticsTools;

import icepick.Icepick;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.brush.BrushActivity;
import tech.valnodor.huawei.draw.DrawBaseActivity;
import tech.valnodor.huawei.draw.crosses.DrawCrossesActivity;
import tech.valnodor.huawei.hints.LaunchHintActivity;
import tech.valnodor.huawei.pictureedit.BrushResultActivity;
import tech.valnodor.huawei.pictureedit.GamePopupActivity;
import tech.valnodor.huawei.pictureedit.PictureEditActivity;
import tech.valnodor.huawei.pictureedit.SketchEditActivity;
import tech.valnodor.huawei.purchase.BuyProVersionActivity;
import tech.valnodor.huawei.selectgallery.SelectGalleryActivity;
import tech.valnodor.huawei.selectgallery.camera.CameraActivity;
import tech.valnodor.huawei.settings.SettingsActivity;
import tech.valnodor.huawei.view.L;

public class BaseActivity extends AppCompatActivity
{
    /**
     * Static, so every activity shares these flags. Each onCreate overwrites them from the same
     * bound store-name string.
     */
    public static boolean isPlayVersion;
    public static boolean isSamsungVersion;
    public static boolean isAmazonVersion;
    public static boolean isAppGalleryVersion;
    public static String DEFAULT_PROJECTFOLDER;
    /**
     * Subclasses must assign this before calling super.onCreate, because onCreate passes it
     * straight to setContentView.
     */
    protected int layoutId = 0;
    /**
     * Preference key that onSaveInstanceState writes an internal-storage folder path under when
     * external storage is unusable.
     */
    public static final String PREF_PHOTOFOLDER = "photofolder";
    public static final String PREF_PROJECTFOLDER = "projectfolder";
    /**
     * Same text as the Log tag that the private sendEvent writes every event line under.
     */
    public static final String EVENT_TAG = "global_event";
    /**
     * Values sent as content_type. Several of them match the literal labels that sendPurchaseEvent
     * picks from the caller's origin code.
     */
    public static final String EV_TYPE_firstStart = "first_start";
    public static final String EV_TYPE_startHint = "try_start_hint";
    public static final String EV_TYPE_previewDrawingTool = "preview_drawing_tool";
    public static final String EV_TYPE_project = "project";
    public static final String EV_TYPE_sketch = "sketch";
    public static final String EV_TYPE_lesson = "lesson";
    public static final String EV_TYPE_noMoreLessons = "no_more_free_lessons";
    public static final String EV_TYPE_banner_courses = "banner_courses";
    public static final String EV_TYPE_banner_gallery = "banner_gallery";
    public static final String EV_TYPE_banner_lessons = "banner_lessons";
    public static final String EV_TYPE_banner_sketches = "banner_sketches";
    public static final String EV_TYPE_banner_sketches_detailed = "banner_sketches_detailed";
    public static final String EV_TYPE_banner_projects = "banner_projects";
    /**
     * Event name for sendHandEvent. The two values below are what it sends under the "hand" key.
     */
    public static final String EV_HAND_SELECTED = "hand_selected";
    public static final String EV_HAND_LEFT = "left";
    public static final String EV_HAND_RIGHT = "right";
    /**
     * Plain event names for settings actions and sharing. They go through sendEvent(String) with
     * no parameters.
     */
    public static final String EV_RATE_US = "settings_rate_us";
    public static final String EV_SHARE = "share_photo";
    public static final String EV_SUPPORT_CHAT = "support_chat_started";
    public static final String EV_TUTORIAL = "settings_tutorial";
    public static final String EV_CONTACT_US = "settings_contact_us";
    public static final String EV_TERMS = "settings_terms_of_use";
    public static final String EV_PRIVACY = "settings_privacy_policy";
    public static final String EV_ABOUT_APP = "settings_about_app";
    public static final String EV_TYPE_upload = "upload";
    public static final String EV_TYPE_trial_conversion = "trial_conversion";
    /**
     * Purchase funnel event names. The three-argument sendPurchaseEvent only forwards
     * EV_PUR_success.
     */
    public static final String EV_PUR_view = "purchase_view";
    public static final String EV_PUR_attempt = "purchase_attempt";
    public static final String EV_PUR_cancelled = "purchase_cancelled";
    public static final String EV_PUR_failed = "purchase_failed";
    public static final String EV_PUR_success = "purchase_success";
    public static final String EV_PUR_trial_activated = "purchase_trial_activated";
    /**
     * Same labels that sendPurchaseEventTrialEnd derives from a product id and sends as
     * purchase_name.
     */
    public static final String EV_PTYPE_month = "month";
    public static final String EV_PTYPE_year = "year";
    public static final String EV_PTYPE_holiday = "year_special_offer";
    /**
     * Values that sendDrawingEvent maps from DrawBaseActivity's MODE_PAPER, MODE_WALL and
     * MODE_FLOOR into the "mode" parameter.
     */
    public static final String EV_MODE_PAPER = "paper";
    public static final String EV_MODE_WALL = "wall";
    public static final String EV_MODE_FLOOR = "floor";
    /**
     * Event names for the camera-based drawing screens, passed to sendDrawingEvent or sendEvent by
     * the subclasses.
     */
    public static final String EV_AR_NEEDHELP = "ar_project_need_help_tapped";
    public static final String EV_AR_PREV = "ar_project_lesson_previous_tapped";
    public static final String EV_AR_NEXT = "ar_project_lesson_next_tapped";
    public static final String EV_AR_INFO_HIDE = "ar_project_lesson_info_hidden";
    public static final String EV_AR_INFO_SHOW = "ar_project_lesson_info_shown";
    public static final String EV_AR_ZOOM = "ar_project_zoom_rotate";
    public static final String EV_AR_TAKE_PHOTO = "ar_project_take_photo";
    public static final String EV_AR_TRANS_TAP = "ar_project_transparency_tapped";
    public static final String EV_AR_TRANS_CHANGE = "ar_project_transparency_changed";
    public static final String EV_AR_STARTED = "ar_project_started";
    public static final String EV_AR_MARKS_LOST = "ar_project_marks_lost";
    public static final String EV_AR_MARKERLESS_LOST = "ar_project_markerless_lost";
    public static final String EV_AR_PAPER = "ar_project_paper_mode_selected";
    public static final String EV_AR_WALL = "ar_project_wall_mode_selected";
    public static final String EV_AR_FLOOR = "ar_project_floor_mode_selected";
    public static final String EV_AR_SAVED = "ar_project_saved";
    public static final String EV_AR_STOPPED = "ar_project_stopped";
    public static final String EV_AR_SKETCH_ADDED_PAPER = "ar_project_sketch_added_on_paper";
    public static final String EV_AR_RECORD_VIDEO = "ar_project_record_video";
    public static final String EV_AR_WALL_SET = "ar_project_wall_set";
    public static final String EV_AR_FLOOR_FOUND = "ar_project_floor_found";
    public static final String EV_AR_SKETCH_ADDED_WALL = "ar_project_sketch_added_on_wall";
    public static final String EV_AR_SKETCH_ADDED_FLOOR = "ar_project_sketch_added_on_floor";

    /**
     * Event names for the brush drawing screen. The texts start with "project_", not with the
     * constant prefix.
     */
    public static final String EV_BR_PENCIL_TAPPED = "project_pencil_tapped";
    public static final String EV_BR_MARKER_TAPPED = "project_marker_tapped";
    public static final String EV_BR_ERASER_TAPPED = "project_eraser_tapped";
    public static final String EV_BR_BRUSH_TAPPED = "project_brush_tapped";
    public static final String EV_BR_TRANS_TAP = "project_transparency_tapped";
    public static final String EV_BR_TRANS_CHANGE = "project_transparency_changed";
    public static final String EV_BR_DONE_CLICKED = "project_view_timelapse_tapped";
    public static final String EV_BR_VIEW_IN_BR_TAPPED = "project_view_in_ar_tapped";
    public static final String EV_BR_NEXT = "project_lesson_next_tapped";
    public static final String EV_BR_PREV = "project_lesson_previous_tapped";
    public static final String EV_BR_STARTED = "project_started";
    public static final String EV_BR_SELECTED = "project_selected";
    public static final String EV_BR_SAVED = "project_saved";
    public static final String EV_BR_STOPPED = "project_stopped";



    /**
     * Screen names sent as view_screen_name by sendScreenEvent. The lifecycle methods use a subset
     * of them.
     */
    public static final String EV_SCREEN_sketches = "sketches_detailed_list";
    public static final String EV_SCREEN_sketchesLibrary = "sketches_library";
    public static final String EV_SCREEN_courses = "courses_list";
    public static final String EV_SCREEN_gallery = "new_project_gallery";
    public static final String EV_SCREEN_camera = "new_project_camera";
    public static final String EV_SCREEN_profile = "profile";
    public static final String EV_SCREEN_profileGallery = "gallery_list";
    public static final String EV_SCREEN_profileProjects = "projects_list";
    public static final String EV_SCREEN_settings = "settings";
    public static final String EV_SCREEN_hands = "hand_settings";
    public static final String EV_SCREEN_lesson = "lesson";
    public static final String EV_SCREEN_lessonsList = "lessons_list";
    public static final String EV_SCREEN_school = "school";
    public static final String EV_SCREEN_drawing = "drawing";
    public static final String EV_SCREEN_arDrawing = "ar_drawing";
    public static final String EV_SCREEN_sketchify = "sketch_editor";
    public static final String EV_SCREEN_artists = "sketches_artists_list";
    public static final String EV_SCREEN_themes = "sketches_themes_list";
    public static final String EV_SCREEN_handsStart = "hands_start";
    public static final String EV_SCREEN_purchasePopup = "purchase_popup";
    public static final String EV_SCREEN_purchaseLock = "purchase_lock";
    public static final String EV_SCREEN_photoBrowser = "photo_browser";
    public static final String EV_SCREEN_webView = "web_view";
    public static final String EV_SCREEN_freeLessonPopup = "award_free_lesson_popup";
    public static final String EV_SCREEN_awardBrushTimelapsePopup = "award_timelapse_popup";
    public static final String EV_SCREEN_firstTimelapsePopup = "first_timelapse_popup";
    public static final String EV_SCREEN_tryStartHint = "try_start_hint";


    /**
     * Created in onCreate only when BaseApplication.isInTest is false, so it stays null under
     * tests.
     */
    private AppEventsLogger FBLogger;
    /**
     * Nullable bindings let ButterKnife leave a field null when the layout has no such view. Every
     * method that touches these views checks for null first.
     */
    @Nullable
    @BindView(R.id.waiting_progress)
    public View waitingBar;
    @Nullable
    @BindView(R.id.back_button)
    protected View backButton;
    @Nullable
    @BindView(R.id.waiting_progress_long)
    View longProgressContainer;

    @BindString(R.string.storeTitle)
    public String storeTitle;
    /**
     * The empty default is replaced during ButterKnife.bind. The store flags are computed only
     * after that bind.
     */
    @BindString(R.string.storeName)
    public String storeName = "";

    @Nullable
    @BindView(R.id.circular_progress_bar_long)
    ProgressBar longProgressBar;

    public Handler mainHandler = new Handler();
    public boolean waitIsShowing = false;

    /**
     * Created while the activity is constructed on the UI thread, so posted tasks run on the main
     * looper. The progress methods use it so they can be called from worker threads.
     */
    Handler handler = new Handler();

    /**
     * Current start value of the long progress bar animation. Only the posted tasks change it, so
     * they all run on one thread.
     */
    int from = 0;

    //для отслеживания repeat-событий
    String lastScreenEvent = "";

    /**
     * Set in onCreate and used by every event and by onDestroy, so no event method may be called
     * before onCreate.
     */
    HiAnalyticsInstance instance;

    /**
     * Builds the drawing-event parameters. content_type is always added. content_id, mode and
     * algorithm are left out when null or empty, so an event from the brush screen carries no mode
     * or algorithm.
     */
    private void sendDrawingEvent(String event, String type, String event_id, String mode, String algorithm) {

        HashMap<String, String> eventMap = new HashMap<String, String>();
        Bundle param = new Bundle();
        setParam(eventMap, param, "content_type", type);

        if (event_id!=null) {
            if (!event_id.equals("")) {
                setParam(eventMap, param, "content_id", event_id);
            }
        }

        if (mode != null) {
            if (!mode.equals("")) {
                setParam(eventMap, param, "mode", mode);
            }
        }

        if (algorithm != null) {
            if (!algorithm.equals("")) {
                setParam(eventMap, param, "algorithm", algorithm);
            }
        }

        sendEvent(event, eventMap, param, false);
    }

    /**
     * Keeps the Flurry map and the HMS Bundle in step: each parameter goes into both under the
     * same key.
     */
    private void setParam(Map<String, String> eventMap, Bundle param, String par, String val) {
        param.putString(par, val);
        eventMap.put(par, val);
    }

    /**
     * Animates the long bar forward by a delta. For example, from 0, addProgress(20) animates 0→20
     * and sets from to 20; a following addProgress(30) animates 20→50.
     */
    public void addProgress(int progress) {
        if (longProgressContainer != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ObjectAnimator anim = ObjectAnimator.ofInt(longProgressBar, "progress", from, from + progress);
                    anim.setDuration(500);
                    anim.setInterpolator(new DecelerateInterpolator());
                    anim.start();

                    // The counter moves as soon as the animation starts, not when it ends. A
                    // second call made within 500 ms starts from the new target while the first
                    // animation is still running.
                    from += progress;
                }
            });
        }
    }

    /**
     * Animates to an absolute value instead of adding a delta. After the 20→50 example above,
     * changeProgress(70) animates 50→70, and changeProgress(10) would animate backwards 70→10.
     */
    public void changeProgress(int progress) {
        if (longProgressContainer != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("syncProgress", String.valueOf(progress));
                    ObjectAnimator anim = ObjectAnimator.ofInt(longProgressBar, "progress", from, progress);
                    anim.setDuration(500);
                    anim.setInterpolator(new DecelerateInterpolator());
                    anim.start();

                    from = progress;
                }
            });
        }
    }

    /**
     * Posted like showProgressWait, so a show and a hide called in order run in that order on the
     * main thread.
     */
    public void hideProgressWait() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (longProgressContainer != null) {
                    longProgressContainer.setVisibility(View.INVISIBLE);
                    longProgressContainer.bringToFront();
                }
            }
        });
    }

    /**
     * Unlike the long-progress methods, this runs directly rather than posting, so callers must
     * already be on the UI thread. waitIsShowing changes only when the view exists.
     */
    public void hideWait() {
        if (waitingBar != null) {
            waitIsShowing = false;
            waitingBar.setVisibility(View.INVISIBLE);
            waitingBar.bringToFront();
        }
    }

    /**
     * Counts a read-only mount as readable, so this returns true in more states than the writable
     * check.
     */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Only a fully mounted state counts. A read-only mount returns false here.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Ends the timed "view_screen" event that sendScreenEvent starts with the timed flag set. The
     * screen name given is not part of the call.
     */
    public void logScreenEnd(String event) {
        FlurryAgent.endTimedEvent("view_screen");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores Icepick-annotated fields from the saved Bundle before the layout is inflated.
        Icepick.restoreInstanceState(this, savedInstanceState);

        if (!BaseApplication.isInTest) {
            FBLogger = AppEventsLogger.newLogger(this);
        }

        setContentView(layoutId);
        // Must come after setContentView so the @BindView fields find their views. It also fills
        // storeName, which the flag lines below read.
        ButterKnife.bind(this);

        isPlayVersion = storeName.equals("Play");
        isSamsungVersion = storeName.equals("Samsung");
        isAmazonVersion = storeName.equals("Amazon");
        isAppGalleryVersion = storeName.equals("AppGallery");
        // Layouts that include a back_button get system back behaviour with no code in the
        // subclass.
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }


        //Analytics HMS Core
        HiAnalyticsTools.enableLog();
        // Generate the Analytics Instance
        instance = HiAnalytics.getInstance(this);
        // Enable analytics collection
        instance.setAnalyticsEnabled(true);


    }


    @Override
    protected void onDestroy() {
        waitingBar = null;

        // Runs before super.onDestroy while the instance created in onCreate is still set.
        instance.unRegHmsSvcEvent();
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();

        // The first matching branch wins, so a subclass that extends another listed class gets the
        // earlier name. The chain mirrors onResume so each started screen event is ended.
        if ((this instanceof PictureEditActivity) || (this instanceof SketchEditActivity))
            logScreenEnd(EV_SCREEN_sketchify);
        else if (this instanceof SettingsActivity)
            logScreenEnd(EV_SCREEN_settings);
        else if (this instanceof DrawBaseActivity)
            logScreenEnd(EV_SCREEN_arDrawing);
        else if (this instanceof SelectGalleryActivity)
            logScreenEnd(EV_SCREEN_gallery);
        else if (this instanceof CameraActivity)
            logScreenEnd(EV_SCREEN_camera);
        else if (this instanceof BrushResultActivity)
            logScreenEnd(EV_SCREEN_photoBrowser);
        else if (this instanceof GamePopupActivity)
            logScreenEnd(EV_SCREEN_freeLessonPopup);
        else if (this instanceof BrushActivity)
            logScreenEnd(EV_SCREEN_drawing);
        else if (this instanceof BuyProVersionActivity)
            logScreenEnd(EV_SCREEN_purchasePopup);
        else if (this instanceof LaunchHintActivity)
            logScreenEnd(EV_SCREEN_tryStartHint);



    }

    @Override
    protected void onResume() {
        super.onResume();

        // A subclass not listed here sends no screen event. sendScreenEvent also skips the name if
        // it equals the last one this instance sent.
        if ((this instanceof PictureEditActivity) || (this instanceof SketchEditActivity))
            sendScreenEvent(EV_SCREEN_sketchify);
        else if (this instanceof SettingsActivity)
            sendScreenEvent(EV_SCREEN_settings);
        else if (this instanceof DrawBaseActivity)
            sendScreenEvent(EV_SCREEN_arDrawing);
        else if (this instanceof SelectGalleryActivity)
            sendScreenEvent(EV_SCREEN_gallery);
        else if (this instanceof CameraActivity)
            sendScreenEvent(EV_SCREEN_camera);
        else if (this instanceof BrushResultActivity)
            sendScreenEvent(EV_SCREEN_photoBrowser);
        else if (this instanceof GamePopupActivity)
            sendScreenEvent(EV_SCREEN_freeLessonPopup);
        else if (this instanceof BrushActivity)
            sendScreenEvent(EV_SCREEN_drawing);
        else if (this instanceof BuyProVersionActivity)
            sendScreenEvent(EV_SCREEN_purchasePopup);
        else if (this instanceof LaunchHintActivity) {
            sendScreenEvent(EV_SCREEN_tryStartHint);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the Icepick fields first. The storage check below writes only to preferences and
        // adds nothing to outState.
        Icepick.saveInstanceState(this, outState);

        // Runs when external storage is not both writable and readable. It then points the photo
        // folder preference at a folder under the app's internal files directory.
        if (!isExternalStorageWritable() || !isExternalStorageReadable()) {
            SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(this);
            File mediaStorageDir = new File(getFilesDir(), "ValnoDor Captures");
            // mkdirs also returns false when the folder already exists, so this message also
            // appears on every later save. The preference is written in either case.
            if (!mediaStorageDir.mkdirs()) {
                L.e("log", "Directory not created");
            }
            shPref.edit().putString(PREF_PHOTOFOLDER, mediaStorageDir.getAbsolutePath()).apply();
        }
    }


    public void restartProgressWait() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // from is reset too, so the next addProgress or changeProgress animates starting
                // from 0.
                from = 0;
                if (longProgressBar != null)
                    longProgressBar.setProgress(0);
            }
        });
    }

    /**
     * Sends the event with an empty map and Bundle and not timed, so only the event name is
     * recorded.
     */
    public void sendEvent(String event) {
        sendEvent(event, new HashMap<String, String>(), new Bundle(), false);
    }

    /**
     * The value is whatever the caller passes, for example EV_HAND_LEFT, sent under the "hand"
     * key.
     */
    public void sendHandEvent(String hand) {
        HashMap<String, String> eventMap = new HashMap<String, String>();
        Bundle param = new Bundle();
        setParam(eventMap, param, "hand", hand);
        sendEvent(EV_HAND_SELECTED, eventMap, param, false);
    }

    /**
     * The cast means this may only run on a BuyProVersionActivity. On any other subclass it throws
     * ClassCastException. The local from is that activity's origin code and hides the progress
     * counter field.
     */
    public void sendPurchaseEvent(String event, String purchaseName) {
        int sketchId = getIntent().getIntExtra("extra_sketch_id", -1);
        int from = ((BuyProVersionActivity) this).from;

        // Code 1 and any code not listed keep "upload". For example, from 6 with sketch id 42 and
        // purchase name "year" sends content_type:banner_courses, content_id:42,
        // purchase_name:year.
        String type = "upload";
        switch (from){
            case 0:
                type = "lesson";
                break;
            case 2:
                type = "sketch";
                break;
            case 6:
                type = "banner_courses";
                break;
            case 5:
                type = "banner_gallery";
                break;
            case 7:
                type = "banner_lessons";
                break;
            case 8:
                type = "banner_sketches";
                break;
            case 9:
                type = "banner_sketches_detailed";
                break;
            case 3:
                type = "first_start";
                break;
            case 4:
                type = "no_more_free_lessons";
                break;
            case 10:
                type = "banner_projects";
                break;
        }

        HashMap<String, String> eventMap = new HashMap<String, String>();
        Bundle param = new Bundle();
        setParam(eventMap, param, "content_type", type);

        // A missing sketch id extra reads as -1, and then no content_id is sent.
        if (sketchId!=-1)
            setParam(eventMap, param, "content_id", String.valueOf(sketchId));

        if (purchaseName!=null) {
            if (!purchaseName.equals(""))
                setParam(eventMap, param, "purchase_name", purchaseName);
        }

        sendEvent(event, eventMap, param, false);
    }

    /**
     * Maps only origin codes 0 and 2. Every other code is reported as "upload". price must be
     * non-null because equals is called on it, and it is sent under purchase_name.
     */
    public void sendPurchaseEvent(String event, String price, String priceLocale) {
        int sketchId = getIntent().getIntExtra("extra_sketch_id", -1);
        int from = ((BuyProVersionActivity) this).from;

        String type = "upload";
        switch (from){
            case 0:
                type = "lesson";
                break;
            case 2:
                type = "sketch";
                break;
        }

        HashMap<String, String> eventMap = new HashMap<String, String>();
        Bundle param = new Bundle();
        setParam(eventMap, param, "content_type", type);

        if (sketchId!=-1)
            setParam(eventMap, param, "content_id", String.valueOf(sketchId));

        if (!price.equals(""))
            setParam(eventMap, param, "purchase_name", price);

        // Parameters are built for every event, but only EV_PUR_success is sent. Any other event
        // name returns without recording anything.
        if (event.equals(EV_PUR_success))
            sendEvent(event, eventMap, param, false);
    }

    /**
     * The product id must be non-null. It picks the plan label: the annual id gives "year", the v2
     * id gives "month", and any other id gives "year_special_offer".
     */
    public void sendPurchaseEventTrialEnd(String event, String productId){
        String price = "year_special_offer";
        if (productId.equals("tech.valnodor.subscription.annual")) {
            price = "year";
        } else if (productId.equals("tech.valnodor.subscription.v2")) {
            price = "month";
        }

        int sketchId = getIntent().getIntExtra("extra_sketch_id", -1);

        HashMap<String, String> eventMap = new HashMap<String, String>();
        Bundle param = new Bundle();
        setParam(eventMap, param, "content_type", EV_TYPE_trial_conversion);

        if (sketchId!=-1)
            setParam(eventMap, param, "content_id", String.valueOf(sketchId));

        if (!price.equals(""))
            setParam(eventMap, param, "purchase_name", price);

        // content_type is always trial_conversion, whatever event name the caller passes.
        sendEvent(event, eventMap, param, false);
    }

    /**
     * Gathers school mode, draw mode and tracking algorithm from the runtime subclass.
     * DrawCrossesActivity is tested before DrawBaseActivity, so it reports "marks" rather than
     * "markerless". BrushActivity supplies only school mode, and other activities keep the
     * defaults.
     */
    public void sendDrawingEvent(String event){
        boolean schoolMode = false;
        int drawMode = -1;
        String algorithm = "";

        if (this instanceof DrawCrossesActivity){
            schoolMode = DrawCrossesActivity.schoolMode;
            drawMode = ((DrawCrossesActivity)this).drawMode;
            algorithm = "marks";
        } else if (this instanceof DrawBaseActivity){
            schoolMode = DrawBaseActivity.schoolMode;
            drawMode = ((DrawBaseActivity)this).drawMode;
            algorithm = "markerless";
        } else if (this instanceof BrushActivity){
            schoolMode = ((BrushActivity)this).schoolMode;
        }

        // The origin extra is read without a null check, so callers need to put extra_origin in
        // the intent.
        String from = getIntent().getStringExtra("extra_origin");

        // In school mode the lesson id is used, otherwise the sketch id. A missing extra gives the
        // string "-1", which is not empty, so it is still sent as content_id.
        String event_id = schoolMode ? String.valueOf(getIntent().getIntExtra("extra_school_lesson_id", -1)) : String.valueOf(getIntent().getIntExtra("extra_sketch_id", -1));
        // An upload or preview origin replaces the numeric id with the origin label. For example,
        // origin "upload" sends content_id:upload.
        if (from.equals(EV_TYPE_upload)) {
            event_id = EV_TYPE_upload;
        }else if (from.equals(EV_TYPE_previewDrawingTool)) {
            event_id = EV_TYPE_previewDrawingTool;
        }


        // Any other drawMode, including the -1 default for BrushActivity, leaves mode empty, so
        // the private sendDrawingEvent omits it.
        String mode = "";
        if (drawMode == DrawBaseActivity.MODE_PAPER) {
            mode = EV_MODE_PAPER;
        } else if (drawMode == DrawBaseActivity.MODE_WALL) {
            mode = EV_MODE_WALL;
        } else if (drawMode == DrawBaseActivity.MODE_FLOOR) {
            mode = EV_MODE_FLOOR;
        }

        // the origin extra is sent as the content type
        sendDrawingEvent(event, from, event_id, mode, algorithm);
    }

    /**
     * Only consecutive repeats are suppressed. The last name is kept per activity instance, so
     * resuming the same screen sends nothing, but a new instance sends again.
     */
    public void sendScreenEvent(String event) {
        if (!lastScreenEvent.equals(event)) {
            lastScreenEvent = event;

            HashMap<String, String> eventMap = new HashMap<String, String>();
            Bundle param = new Bundle();
            setParam(eventMap, param, "view_screen_name", event);

            // The timed flag makes Flurry measure the screen's duration until logScreenEnd is
            // called from onPause.
            sendEvent("view_screen", eventMap, param, true);
        }
    }

    /**
     * Records the chat event before opening the conversation list with default options.
     */
    public void showChat() {
        sendEvent(EV_SUPPORT_CHAT);
        ConversationOptions convOptions = new ConversationOptions();
        Freshchat.showConversations(getApplicationContext(), convOptions);
    }

    /**
     * Posted to the main thread, so this can be called from background work. It does nothing if
     * the layout lacks the long progress container.
     */
    public void showProgressWait() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (longProgressContainer != null) {

                    longProgressContainer.setVisibility(View.VISIBLE);
                    longProgressContainer.bringToFront();
                }
            }
        });
    }

    /**
     * Sets waitIsShowing only when the bar exists, so the flag stays false for layouts without a
     * waiting_progress view.
     */
    public void showWait() {
        if (waitingBar != null) {
            waitIsShowing = true;
            waitingBar.setVisibility(View.VISIBLE);
            waitingBar.bringToFront();
        }
    }

    /**
     * The boolean is Flurry's timed-event flag. HMS receives only the name and Bundle. The map is
     * then flattened for the debug log, for example "content_type:lesson;content_id:5;".
     */
    private void sendEvent(String event, Map<String, String> map, Bundle bundle, boolean b){

        FlurryAgent.logEvent(event, map, b);
        instance.onEvent(event, bundle);

        String s = "";
        for (Map.Entry pair : map.entrySet()) {
            s += pair.getKey() + ":" + pair.getValue() + ";";
        }
        Log.d("global_event", event + " " + s);
    }


}
