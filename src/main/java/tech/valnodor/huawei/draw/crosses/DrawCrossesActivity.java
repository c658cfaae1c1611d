/*
 * Runs the camera drawing screen, which lays a sketch over the live camera image either on
 * detected paper or anchored to a wall or floor through an AR session. onResume calls
 * loadCameraView to choose the back end: with ARCore, this activity becomes the SurfaceHolder
 * callback, so surfaceCreated starts a RenderThread that Choreographer frames drive through
 * doFrame; without it, a SimpleView renderer fills cameraContainer. Touch handlers change the
 * shared fields savedX/savedY, currentScale, currentRotate and opacity, and send them to native
 * code in paper mode or to arRenderer in wall and floor modes. Renderer callbacks such as
 * sketchPositionFound, sketchPositionLost and the stage methods post their view changes through
 * handlers. onPause pauses the sessions and saves the project, and onDestroy drops views,
 * runnables and subscriptions.
 */
package tech.valnodor.huawei.draw.crosses;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.DisplayCutout;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.OnClick;
import butterknife.Setter;
import butterknife.ViewCollections;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Config;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;
import com.huawei.hiar.ARConfigBase;
import com.huawei.hiar.AREnginesApk;
import com.huawei.hiar.AREnginesSelector;
import com.huawei.hiar.ARSession;
import com.huawei.hiar.ARWorldTrackingConfig;
import com.huawei.hiar.exceptions.ARUnSupportedConfigurationException;
import com.huawei.hiar.exceptions.ARUnavailableClientSdkTooOldException;
import com.huawei.hiar.exceptions.ARUnavailableDeviceNotCompatibleException;
import com.huawei.hiar.exceptions.ARUnavailableEmuiNotCompatibleException;
import com.huawei.hiar.exceptions.ARUnavailableServiceApkTooOldException;
import com.huawei.hiar.exceptions.ARUnavailableServiceNotInstalledException;
import com.huawei.hiar.exceptions.ARUnavailableUserDeclinedInstallationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import tech.valnodor.huawei.MainActivity;
import tech.valnodor.huawei.R;
import tech.valnodor.huawei.account.SyncHelper;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.BaseApplication;
import tech.valnodor.huawei.application.EnvironmentStatics;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.draw.arcore.DisplayRotationHelper;
import tech.valnodor.huawei.draw.gpu.CVJNINative;
import tech.valnodor.huawei.draw.gpu.video.MiscUtils;
import tech.valnodor.huawei.draw.gpu.video.RecordVideoHelper;
import tech.valnodor.huawei.draw.gpu.video.RenderHandler;
import tech.valnodor.huawei.draw.huawei.Constant;
import tech.valnodor.huawei.draw.huawei.ModelManager;
import tech.valnodor.huawei.hints.HintMessage;
import tech.valnodor.huawei.hints.PopupManager;
import tech.valnodor.huawei.hints.TopHintHelper;
import tech.valnodor.huawei.hints.VideoHintHelper;
import tech.valnodor.huawei.pictureedit.videoplayer.EasyVideoPlayer;
import tech.valnodor.huawei.profile.photogallery.PhotoGalleryActivity;
import tech.valnodor.huawei.purchase.BuyProVersionActivity;
import tech.valnodor.huawei.purchase.Products;
import tech.valnodor.huawei.view.CheckableImageView;
import tech.valnodor.huawei.view.CheckableTextView;
import tech.valnodor.huawei.view.L;
import tech.valnodor.huawei.view.MessageInterface;

public class DrawCrossesActivity extends BaseActivity implements SurfaceHolder.Callback, Choreographer.FrameCallback {
    /**
     * Used by onCreate when the intent has no "opacity" extra. The transparency gesture later
     * keeps opacity between 0.1 and 1.
     */
    public static final float DEFAULT_OPACITY = 0.5f;
    /**
     * setFreezePosition only shows or hides the photo button when this preference is true.
     */
    public static final String PREFS_MESSAGE_SHOWN = "MESSAGE_SHOWN";
    public static final String PREFS_MESSAGE_SHOWN_VIDEO = "MESSAGE_SHOWN_VIDEO";
    /**
     * The three drawMode values. Paper drives the camera-only renderer and native sketch position,
     * while wall and floor drive arRenderer and its placement stages.
     */
    public static final int MODE_PAPER = 0;
    public static final int MODE_WALL = 1;
    public static final int MODE_FLOOR = 2;
    /**
     * One minute. After setSheetSearchingEnd starts the countdown for a locked free user,
     * payPopupRunnable closes the screen and opens the purchase screen.
     */
    public static final int PAY_POPUP_DELAY_MILLIS = 60000;
    public static final int REQUEST_CODE = 0;

    /**
     * Null until copyProjectFile builds a timestamped name. getSketchPath prefers it over the
     * intent extras, and saveProject only updates the database when it is non-empty.
     */
    protected String outputfilename;
    /**
     * True once the sketch position is frozen. moveSketchByTouch uses it to pick between the
     * two-finger-only gesture set and the full set with drag, transparency and pinch.
     */
    protected boolean positionSet;

    /**
     * Applies one visibility value to every view in a ButterKnife view list through
     * ViewCollections.set, as done for hintPlayerGroup.
     */
    static final Setter<View, Integer> VISIBILITY = new Setter<View, Integer>() {
        @Override
        public void set(View view, Integer value, int index) {
            view.setVisibility(value);
        }
    };

    /**
     * Static, so it is shared by all instances and read in runnables as
     * DrawCrossesActivity.schoolMode. onCreate overwrites it from the "extra_school_mode" extra on
     * each launch.
     */
    public static boolean schoolMode = false;
    public boolean isLeftMode;

    public int drawMode; // 0 == paper, 1 == wall, 2 == floor

    /**
     * Display size in pixels, read once in onCreate. Paper offsets are divided by it to get
     * fractions, transparency drags are measured against height, and the cutout margins use width.
     */
    public int height;
    public int width;

    @BindView(R.id.wall_mode_bg)
    public View switchModeBg;
    @BindView(R.id.wall_add_button)
    public CheckableImageView walladdbutton;
    @BindView(R.id.wall_backstage_button)
    public View wallbackstageButton;
    @BindView(R.id.wall_backstage_button_top)
    public View wallbackstageButtonTop;
    @BindView(R.id.wall_mode_checkbox)
    public CheckableImageView switchModeButton;
    @BindView(R.id.wall_mode_name)
    public TextView switchModeTitle;
    @BindView(R.id.wall_main_message)
    public TextView wallMessage;
    @BindView(R.id.wall_hand_with_phone)
    public View handWithPhone;

    /**
     * The three mode-choice popups. setWallInterfaceVisibility toggles all of them together, and
     * the mode switch button reads the first wall view to decide whether the popup is open.
     */
    @BindViews({R.id.wall_popup_floor_title, R.id.wall_popup_floor_subtitle, R.id.wall_popup_bg_bottom, R.id.wall_popup_floor_icon})
    List<View> buttonFloorList;

    @BindViews({R.id.wall_popup_paper_icon, R.id.wall_popup_bg_left, R.id.wall_popup_paper_subtitle, R.id.wall_popup_paper_title})
    List<View> buttonPaperList;

    @BindViews({R.id.wall_popup_bg_right, R.id.wall_popup_wall_title, R.id.wall_popup_wall_icon, R.id.wall_popup_wall_subtitle})
    List<View> buttonWallList;

    @BindView(R.id.floor_lock)
    View floorLock;
    @BindView(R.id.wall_lock)
    View wallLock;

    /**
     * onCreate hides every view in this group.
     */
    @BindViews({R.id.draw_scaner_above, R.id.draw_scaner_below, R.id.draw_scaner_left, R.id.draw_scaner_right, R.id.draw_scaner_line, R.id.draw_scaner_paper})
    List<View> scanerPaperGroup;

    @BindViews({R.id.hint_player_bg, R.id.hint_player, R.id.hint_player_close})
    List<View> hintPlayerGroup;

    @BindView(R.id.hint_player)
    EasyVideoPlayer hintPlayer;

    /**
     * The mode changes only when floor is not already active, but the popup is hidden on every
     * tap, so tapping the current mode just closes it.
     */
    @OnClick({R.id.wall_popup_floor_title, R.id.wall_popup_floor_subtitle, R.id.wall_popup_bg_bottom, R.id.wall_popup_floor_icon})
    void toFloor() {
        if (drawMode != MODE_FLOOR) {
            sendDrawingEvent("ar_project_floor_mode_selected");
            drawMode = MODE_FLOOR;
            changeToARCoreMode();
        }
        setWallInterfaceVisibility(View.GONE);
    }

    /**
     * Switching to paper runs changeToPaperMode, which leaves AR staging and returns the touch
     * handling to the unfrozen pinch gestures.
     */
    @OnClick({R.id.wall_popup_paper_icon, R.id.wall_popup_bg_left, R.id.wall_popup_paper_subtitle, R.id.wall_popup_paper_title})
    void toPaper() {
        if (drawMode != MODE_PAPER) {
            sendDrawingEvent("ar_project_paper_mode_selected");
            drawMode = MODE_PAPER;
            changeToPaperMode();
        }
        setWallInterfaceVisibility(View.GONE);
    }

    /**
     * Besides switching, a first switch to wall mode may start the wall hint video, which
     * startVideoHint limits to three showings per install.
     */
    @OnClick({R.id.wall_popup_bg_right, R.id.wall_popup_wall_title, R.id.wall_popup_wall_icon, R.id.wall_popup_wall_subtitle})
    void toWall() {
        if (drawMode != MODE_WALL) {
            sendDrawingEvent("ar_project_wall_mode_selected");
            drawMode = MODE_WALL;
            changeToARCoreMode();
            startVideoHint(PreferenceManager.getDefaultSharedPreferences(this), true);
        }
        setWallInterfaceVisibility(View.GONE);
    }

    /**
     * Does nothing when neither AR back end is available. On the first entry into AR it starts
     * placement at stage 1 and sets positionSet, so later touches use the frozen-position
     * gestures; when already in AR, for example going from wall to floor, it moves the renderer to
     * stage 2. needToChangeStage tells the renderer to pick up the new stage.
     */
    private void changeToARCoreMode() {
        if (!ArCoreSupported && !ArEngineSupported) return;
        mRenderThread.setArCoreEngineMode(true);
        errorGroup.setVisibility(View.INVISIBLE);
        errorGroup.bringToFront();
        if (!arcoreMode) {
            L.d("GpuImagelifecycle", "changeToARCoreMode");
            arcoreMode = true;
            // arcoreMode was just set, so this carries the current opacity into the AR renderer.
            if (!arcoreMode)
                mRenderThread.mainRenderer.opacity = opacity;
            else
                mRenderThread.arRenderer.opacity = opacity;
            toStageOne();
            mRenderThread.arRenderer.stage = 1;
            mRenderThread.arRenderer.needToChangeStage = true;
            positionSet = true;
        } else {
            toStageTwo();
            if (mRenderThread != null) {
                mRenderThread.arRenderer.stage = 2;
                mRenderThread.arRenderer.needToChangeStage = true;
            }
        }
        // The switch button is checked for wall and unchecked for floor, and the title names the
        // mode; changeToPaperMode sets the paper title.
        if (drawMode == MODE_WALL) {
            switchModeTitle.setText(R.string.draw_mode_wall_title);
            switchModeButton.setChecked(true);
        } else if (drawMode == MODE_FLOOR) {
            switchModeTitle.setText(R.string.draw_mode_floor_title);
            switchModeButton.setChecked(false);
        }
        // Top hints are hidden while in an AR mode and shown again by changeToPaperMode.
        hintHelper.hideTemp();
    }

    /**
     * The render thread's engine flag is always cleared when the thread exists, but the view
     * changes run only when leaving AR mode. positionSet goes back to false, so touches return to
     * two-finger scale and rotate until the sheet is found again.
     */
    private void changeToPaperMode() {
        if (mRenderThread != null) mRenderThread.setArCoreEngineMode(false);
        if (!arcoreMode) return;
        L.d("GpuImagelifecycle", "changeToPaperMode");
        arcoreMode = false;
        toNoStage();
        // arcoreMode is false at this point, so the switch shows unchecked.
        switchModeButton.setChecked(arcoreMode);
        switchModeTitle.setText(R.string.draw_mode_paper_title);
        positionSet = false;
        hintHelper.showTemp();
    }

    ///////////////////////////////////ARCORE_IMPLEMENTATION////////////////////////////////////////
    private boolean installRequested;
    /**
     * True while drawing goes through the AR renderer. transparency, preparePhoto, getPhoto and
     * onTouchEvent choose their target by it.
     */
    boolean arcoreMode = false;
    /**
     * These two flags decide the back end: getMainRenderer uses the render thread's renderer when
     * either is true, and otherwise the SimpleView renderer.
     */
    boolean ArCoreSupported = false;
    boolean ArEngineSupported = false;
    public DisplayRotationHelper mDisplayRotationHelper;
    public Session mSession;
    /**
     * While true, doFrame stops re-posting itself, so render frames stop until onResume posts a
     * new frame callback.
     */
    public boolean sessionPaused;
    /**
     * Created in surfaceCreated and set to null in surfaceDestroyed, so most callers check it for
     * null first.
     */
    RenderThread mRenderThread;
    private boolean mRecordingEnabled;
    private OrientationEventListener mOrientationListener;

    private Config arcoreConfig;

    @BindView(R.id.error_group)
    protected Group errorGroup;

    /**
     * Empty hook. onCreate calls it with 270.
     */
    protected void onRotationChanged(float rotation) {
    }

    /**
     * Reads the cached "is_arcore" preference and tries ARCore only when it is true. On success it
     * creates a fresh session with autofocus and sets arcoreMode. A too-old SDK, any unexpected
     * exception or an unsupported config clears the preference, so later launches go straight to
     * the camera-only fallback. A missing or outdated ARCore shows a toast and hides the mode
     * switch, while ArCoreSupported keeps the preference value.
     */
    void checkArCoreInstalled() {
        // Resets the wall staging views before any early return below.
        toNoStage();
        videoText.setVisibility(View.INVISIBLE);

        SharedPreferences check = PreferenceManager.getDefaultSharedPreferences(this);
        ArCoreSupported = check.getBoolean("is_arcore", false);
        // After an install has been requested once in this activity instance, later calls check
        // the install again without prompting.
        if (ArCoreSupported) {
            switchModeButton.setVisibility(View.VISIBLE);
            switchModeTitle.setVisibility(View.VISIBLE);
            switchModeBg.setVisibility(View.VISIBLE);
            // Ensure that Google Play Services for AR and ARCore device profile data are
            // installed and up to date.
            UnavailableException exception = null;
            String message = null;
            try {
                // The first call may prompt the user. INSTALL_REQUESTED returns at once with no
                // session and ArCoreSupported still true, and the next onResume runs this check
                // again without prompting.
                switch (ArCoreApk.getInstance().requestInstall(this, !installRequested)) {
                    case INSTALL_REQUESTED:
                        installRequested = true;
                        return;
                    case INSTALLED:
                        break;
                }
                // Create the session.
                if (mSession != null) {
                    mSession.pause();
                    sessionPaused = true;
                    mSession.close();
                    mSession = null;
                }
                mSession = new Session(/* context= */ this);
                sessionPaused = false;

            } catch (UnavailableArcoreNotInstalledException
                    | UnavailableUserDeclinedInstallationException e) {
                arcoreMode = true;
                setWallInterfaceVisibility(View.GONE);
                switchModeButton.setVisibility(View.INVISIBLE);
                switchModeTitle.setVisibility(View.INVISIBLE);
                switchModeBg.setVisibility(View.INVISIBLE);
                message = "Please install ARCore";
                exception = e;
            } catch (UnavailableApkTooOldException e) {
                arcoreMode = true;
                setWallInterfaceVisibility(View.GONE);
                switchModeButton.setVisibility(View.INVISIBLE);
                switchModeTitle.setVisibility(View.INVISIBLE);
                switchModeBg.setVisibility(View.INVISIBLE);
                message = "Please update ARCore";
                exception = e;
            } catch (UnavailableSdkTooOldException e) {
                // Clearing the preference sends this and every later launch to the SimpleView
                // fallback in loadCameraView.
                ArCoreSupported = false;
                check.edit().putBoolean("is_arcore", false).apply();
                return;
            } catch (Exception e) {
                ArCoreSupported = false;
                check.edit().putBoolean("is_arcore", false).apply();
                return;
            }

            // Only the two install-related catches set a message. The other failures have already
            // returned.
            if (message != null) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                L.e("ARCORE error", "Exception creating session", exception);
                return;
            }

            // Create default config and check if supported.
            arcoreConfig = new Config(mSession);
            arcoreConfig.setFocusMode(Config.FocusMode.AUTO);
            if (!mSession.isSupported(arcoreConfig)) {
                check.edit().putBoolean("is_arcore", false).apply();
                ArCoreSupported = false;
                return;
            }
            mSession.configure(arcoreConfig);
            // surfaceCreated later calls changeToPaperMode, which sets arcoreMode back to false,
            // so drawing starts in paper mode on the render thread.
            arcoreMode = true;
            ArCoreSupported = true;
            toNoStage();
        } else {
            ArCoreSupported = false;
        }
    }

    @BindView(R.id.school_step_text)
    protected TextView schoolText;
    @BindView(R.id.cameracpp_gradient)
    protected View schoolTextShadow;
    @BindView(R.id.need_help)
    View needHelp;

    @BindView(R.id.school_nextstep_button)
    protected CheckableTextView schoolNextButton;
    @BindView(R.id.school_prevstep_button)
    protected CheckableTextView schoolPrevButton;
    @BindView(R.id.school_infobutton)
    protected CheckableImageView schoolInfoButton;

    /**
     * These three lists are parallel by step index, holding the step text, the local converted
     * image path and the image URL. initSchool fills them from the intent, and they stay null
     * outside school mode.
     */
    protected ArrayList<String> stepsTexts;
    protected ArrayList<String> stepsImages;
    protected ArrayList<String> stepsImagesOnline;

    /**
     * Serializes the step-image downloads and conversions done by loadAllSteps, updateStepInfo and
     * checkExistance on io threads, so only one thread writes a given step file at a time.
     */
    private final Object stepsLock = new Object();
    /**
     * Index into the step lists. The next and previous buttons keep it between 0 and size-1.
     */
    public int currentStep;

    /**
     * The stage methods below post their view changes here, so renderer code can call them from
     * outside the UI thread.
     */
    public Handler mMainHandler = new Handler();

    /**
     * Wall mode shows the final placement text with a checked add button and the lower back
     * button. Floor mode shows the top back button and the photo and video buttons. Paper mode
     * changes nothing.
     */
    public void toStageFour() {
        if(drawMode==MODE_WALL) {
            mMainHandler.post(() -> {
                handWithPhone.setVisibility(View.INVISIBLE);
                wallMessage.setVisibility(View.VISIBLE);
                wallMessage.setText(R.string.wall_stage_text_3);
                walladdbutton.setVisibility(View.VISIBLE);
                walladdbutton.setChecked(true);
                wallbackstageButton.setVisibility(View.VISIBLE);
                wallbackstageButtonTop.setVisibility(View.INVISIBLE);
                makePhotoButton.setVisibility(View.INVISIBLE);
                videoButton.setVisibility(View.INVISIBLE);
            });
        } else if (drawMode == MODE_FLOOR){
            mMainHandler.post(() -> {
                handWithPhone.setVisibility(View.INVISIBLE);
                wallMessage.setVisibility(View.INVISIBLE);
                walladdbutton.setVisibility(View.INVISIBLE);
                wallbackstageButton.setVisibility(View.INVISIBLE);
                wallbackstageButtonTop.setVisibility(View.VISIBLE);
                wallbackstageButtonTop.bringToFront();
                makePhotoButton.setVisibility(View.VISIBLE);
                videoButton.setVisibility(View.VISIBLE);
            });
        }
    }

    /**
     * Both AR modes show the hand-with-phone scanning prompt and hide every capture and stage
     * button.
     */
    public void toStageOne() {
        if(drawMode==MODE_WALL || drawMode ==MODE_FLOOR) {
            mMainHandler.post(() -> {
                handWithPhone.setVisibility(View.VISIBLE);
                wallMessage.setVisibility(View.VISIBLE);
                wallMessage.setText(R.string.wall_stage_text_1);
                walladdbutton.setVisibility(View.INVISIBLE);
                walladdbutton.setChecked(false);
                wallbackstageButton.setVisibility(View.INVISIBLE);
                wallbackstageButtonTop.setVisibility(View.INVISIBLE);
                makePhotoButton.setVisibility(View.INVISIBLE);
                videoButton.setVisibility(View.INVISIBLE);
            });
        }
    }

    /**
     * Wall mode shows the stage-two text with an unchecked add button. Floor mode shows only its
     * own stage-two text.
     */
    public void toStageTwo() {
        if(drawMode==MODE_WALL) {
            mMainHandler.post(() -> {
                handWithPhone.setVisibility(View.INVISIBLE);
                wallMessage.setVisibility(View.VISIBLE);
                wallMessage.setText(R.string.wall_stage_text_2);
                walladdbutton.setVisibility(View.VISIBLE);
                walladdbutton.setChecked(false);
                wallbackstageButton.setVisibility(View.INVISIBLE);
                wallbackstageButtonTop.setVisibility(View.INVISIBLE);
                makePhotoButton.setVisibility(View.INVISIBLE);
                videoButton.setVisibility(View.INVISIBLE);
            });
        } else if (drawMode == MODE_FLOOR){
            mMainHandler.post(() -> {
                handWithPhone.setVisibility(View.INVISIBLE);
                wallMessage.setVisibility(View.VISIBLE);
                wallMessage.setText(R.string.floor_stage_text_2);
                walladdbutton.setVisibility(View.INVISIBLE);
                wallbackstageButton.setVisibility(View.INVISIBLE);
                wallbackstageButtonTop.setVisibility(View.INVISIBLE);
                makePhotoButton.setVisibility(View.INVISIBLE);
                videoButton.setVisibility(View.INVISIBLE);
            });
        }
    }

    /**
     * Wall mode ends with the same capture layout that floor mode reaches at stage four, so floor
     * mode reuses toStageFour.
     */
    public void toStageFive() {
        if(drawMode==MODE_WALL) {
            mMainHandler.post(() -> {
                handWithPhone.setVisibility(View.INVISIBLE);
                wallMessage.setVisibility(View.INVISIBLE);
                walladdbutton.setVisibility(View.INVISIBLE);
                wallbackstageButton.setVisibility(View.INVISIBLE);
                wallbackstageButtonTop.setVisibility(View.VISIBLE);
                wallbackstageButtonTop.bringToFront();
                makePhotoButton.setVisibility(View.VISIBLE);
                videoButton.setVisibility(View.VISIBLE);
            });
        } else if (drawMode == MODE_FLOOR){
            toStageFour();
        }
    }

    @BindView(R.id.video_text)
    protected TextView videoText;

    @BindView(R.id.video_button)
    protected CheckableImageView videoButton;

    @BindView(R.id.caution_message)
    View cautionMessage;

    @BindView(R.id.error_title)
    View topErrorTitle;

    @BindView(R.id.error_subtitle)
    View topErrorSubtitle;

    /**
     * Runs on every onResume. With ARCore available (and not forced off in debug), it registers
     * this activity as the SurfaceHolder callback so surfaceCreated can start the render thread.
     * Otherwise it builds a SimpleView in the camera container, hides mode switching, and binds
     * the recording helper to that view's camera helper and the project's database ids.
     */
    private void loadCameraView() {
        ArEngineSupported = false;
        if (ArEngineSupported) {
            ArCoreSupported = false;
            mArCoreView.getHolder().addCallback(this);
        } else {
            if (BaseApplication.DEBUG && BaseApplication.forceOffArCore) {
                ArCoreSupported = false;
            } else {
                checkArCoreInstalled();
            }
            if (ArCoreSupported) {
                ArEngineSupported = false;
                mArCoreView.getHolder().addCallback(this);
            } else {
                ArEngineSupported = ArCoreSupported = false;
                arcoreMode = false;
                // The container's children are removed before the new SimpleView is added, so a
                // resume leaves only the newest view in place.
                mSimpleView = new SimpleView(this, sketchWholePath, isLeftMode);
                cameraContainer.removeAllViews();
                cameraContainer.addView(mSimpleView);
                mSimpleView.mainRenderer.opacity = opacity;
                setWallInterfaceVisibility(View.GONE);
                switchModeButton.setVisibility(View.INVISIBLE);
                switchModeTitle.setVisibility(View.INVISIBLE);
                switchModeBg.setVisibility(View.INVISIBLE);
                toNoStage();
                recordVideoHelper = new RecordVideoHelper(this, videoText, videoButton, mSimpleView.mainRenderer.mCamera2Helper);
                ValnoDorDatabaseHelper manager = new ValnoDorDatabaseHelper(this);
                // Both extras default to NONE (-1). The project row is looked up by the
                // "image_existing" file name, and projectId stays NONE when no row matches.
                int id = getIntent().getIntExtra("extra_sketch_id", NONE);
                int scholarItemId = getIntent().getIntExtra("extra_school_lesson_id", NONE);
                Cursor projects = manager.getProject(getIntent().getStringExtra("image_existing"));
                int projectId = NONE;
                if (projects != null && projects.getCount() > 0) {
                    projects.moveToFirst();
                    projectId = projects.getInt(projects.getColumnIndex("_id"));
                }
                // The cursor is closed whether or not it held a row.
                if (projects != null) projects.close();
                recordVideoHelper.putIds(scholarItemId, id, projectId);
            }
        }
    }

    /**
     * When no ARCore session exists, it asks the engine selector what is available and creates an
     * ARSession on the native engine or on ARCore. An install prompt returns early. Any failure
     * toasts a message, stops and drops the partial session, and clears ArEngineSupported; success
     * sets the flag and resumes the session.
     */
    private void checkAREngineInstalled() {
        if (mSession == null) {
            String message = "exception throwed";
            Exception exception = null;
            try {
                AREnginesSelector.AREnginesAvaliblity availability = AREnginesSelector.checkAllAvailableEngines(this);
                // Availability is tested by AND-ing enum ordinals, so this branch depends on the
                // declaration order of AREnginesAvaliblity.
                if ((availability.ordinal() & AREnginesSelector.AREnginesAvaliblity.HWAR_ENGINE_SUPPORTED.ordinal()) != 0) {
                    AREnginesSelector.setAREngine(AREnginesSelector.AREnginesType.HWAR_ENGINE);
                    switch (AREnginesApk.requestInstall(this, !installRequested)) {
                        case INSTALL_REQUESTED:
                            installRequested = true;
                            return;
                        default:
                            mEngineSession = new ARSession(this);
                            ARConfigBase config = new ARWorldTrackingConfig(mEngineSession);
                            config.setFocusMode(ARConfigBase.FocusMode.AUTO_FOCUS);
                            mEngineSession.configure(config);
                            Toast.makeText(this, "Using AREngine", Toast.LENGTH_LONG).show();
                            break;
                    }
                    message = null;
                } else if (availability != AREnginesSelector.AREnginesAvaliblity.GOOGLE_ARCORE_SUPPORTED) {
                    message = "This device does not support Huawei AR Engine or ARCore";
                } else {
                    Toast.makeText(this, "Using AREngine with ARCore", Toast.LENGTH_LONG).show();
                    AREnginesSelector.setAREngine(AREnginesSelector.AREnginesType.GOOGLE_ARCORE);
                    switch (AREnginesApk.requestInstall(this, !installRequested)) {
                        case INSTALL_REQUESTED:
                            installRequested = true;
                            return;
                        default:
                            mEngineSession = new ARSession(this);
                            ARWorldTrackingConfig config = new ARWorldTrackingConfig(mEngineSession);
                            mEngineSession.configure(config);
                            break;
                    }
                    message = null;
                }
            } catch (ARUnavailableServiceNotInstalledException e) {
                message = "Please install HuaweiARService.apk";
                exception = e;
            } catch (ARUnavailableServiceApkTooOldException e) {
                message = "Please update HuaweiARService.apk";
                exception = e;
            } catch (ARUnavailableClientSdkTooOldException e) {
                message = "Please update this app";
                exception = e;
            } catch (ARUnavailableDeviceNotCompatibleException e) {
                message = "This device does not support Huawei AR Engine ";
                exception = e;
            } catch (ARUnavailableEmuiNotCompatibleException e) {
                message = "Please update EMUI version";
                exception = e;
            } catch (ARUnavailableUserDeclinedInstallationException e) {
                message = "Please agree to install!";
                exception = e;
            } catch (ARUnSupportedConfigurationException e) {
                message = "The configuration is not supported by the device!";
                exception = e;
            } catch (Exception e) {
                // A generic failure keeps the initial message, so it still goes through the
                // toast-and-cleanup path.
                exception = e;
            }

            // The message is null only after one of the two successful session setups.
            if (message != null) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                Log.e("AREngine", "Creating sesson", exception);
                if (mEngineSession != null) {
                    mEngineSession.stop();
                    mEngineSession = null;
                }
                ArEngineSupported = false;
                return;
            }
        }
        ArEngineSupported = true;
        mEngineSession.resume();
    }

    /**
     * spinnerNames and spinnerData are parallel by index. Position i shows the name at i and sends
     * the value at i to the renderer; positions 15 to 18 also select a channel.
     */
    String[] spinnerNames = {"camera", "gray", "blur", "blur_mask", "blurmask blured", "blurmask thres", "std", "std_small", "std_thres", "std_thres_blured", "std_thres_blured_thred", "crosses_mask", "crosses mask + gray", "progr warp", "crosses channels", "crosses channels red", "crosses channels green", "crosses channels blue", "crosses channels alpha"};
    Integer[] spinnerData = {0, 1, 2, 4, 15, 16, 11, 4, 13, 17, 18, 7, 8, 6, 10, 10, 10, 10, 10};

    /**
     * Debug-only setup. Both threshold seek bars get ranges and empty listeners and are hidden,
     * the render-mode spinner is filled and hidden, and the toggle button switches the renderer's
     * HiAI flag.
     */
    private void initDebugViews() {
        pageProgress.setMax(10);
        pageProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        circleProgress.setMax(20);
        circleProgress.setProgress(0);
        circleProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        pageProgress.setVisibility(View.GONE);
        circleProgress.setVisibility(View.GONE);
        ArrayAdapter arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerNames);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);

        spinner.setPrompt("Title");
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Blur size is 1 except for mode value 4, which takes the renderer's toBlur5.
                // Channel stays -1 except at positions 15 to 18, which map to channels 0 to 3.
                int blurSize = 1;
                if (spinnerData[i] == 4) {
                    blurSize = getMainRenderer().toBlur5;
                }
                int channel = -1;
                if (i == 15) channel = 0;
                else if (i == 16) channel = 1;
                else if (i == 17) channel = 2;
                else if (i == 18) channel = 3;

                getMainRenderer().selectedPosition(spinnerData[i], blurSize, channel);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinner.setVisibility(View.GONE);

        huaweiButton.setChecked(true);
        huaweiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The renderer flag and the checkable view are flipped together, and the info text
                // follows the view's checked state.
                getMainRenderer().huaweiButtonOn = !getMainRenderer().huaweiButtonOn;
                huaweiButton.toggle();
                if (!huaweiButton.isChecked())
                    infoCenterText.setText("HiAI is OFF");
                else infoCenterText.setText("HiAI is ON");
            }
        });
    }

    /**
     * Live paper-mode offset in pixels: the drag delta plus savedX or savedY. updateSketchPosition
     * divides it by width and height.
     */
    float paperX, paperY;
    /**
     * Set in onCreate from the "huawei_is_supported" preference. It gates model loading, inference
     * and unloading.
     */
    boolean hiaiIsSupported = false;
    /**
     * Lets loadCache apply the saved position at most once.
     */
    boolean cacheLoaded = false;
    /**
     * Keeps the purchase popup countdown from being scheduled more than once.
     */
    boolean freeCountDownStarted = false;
    protected boolean isTangoDevice = false;
    /**
     * Counts sketchPositionLost calls since the last sketchPositionFound, which resets it to 0.
     */
    public int sheetLostSinceFound;
    /**
     * Set in onCreate and onResume when the photo folder is empty. While true, onResume hides the
     * last-photo thumbnail.
     */
    boolean noCaptures;
    /**
     * Taken from the "extra_free" extra, default true. Together with a locked product it starts
     * the purchase countdown.
     */
    protected boolean locked = true;
    /**
     * Result code that closeWithError returns to the caller.
     */
    int RESULT_ERROR = 2;

    @BindView(R.id.spinner)
    Spinner spinner;

    @BindView(R.id.toggleButton)
    CheckableImageView huaweiButton;
    @BindView(R.id.info_text_1)
    protected TextView infoCenterText;
    @BindView(R.id.info_text_3)
    protected TextView infoTextRightTop;
    @BindView(R.id.info_text_2)
    protected TextView infoTextRight;

    @BindView(R.id.cameracpp_hint_close)
    View closeTopHintButton;

    @BindView(R.id.cameracpp_hint_whitebg_3)
    View topWhiteBg;

    @BindView(R.id.last_photo_border)
    protected View lastPhotoBorderView;
    @BindView(R.id.last_photo)
    protected ImageView lastPhotoView;
    @BindView(R.id.ok_button)
    protected View okButton;
    @BindView(R.id.photo_button)
    protected View makePhotoButton;

    @BindView(R.id.circlesThreshold_seekbar)
    SeekBar circleProgress;

    @BindView(R.id.pageThreshold_seekbar)
    SeekBar pageProgress;

    @BindView(R.id.seekBar_transparency)
    SeekBar transparenceSeekBar;

    @BindView(R.id.seekBar_transparency_bg)
    View transparenceSeekBarBg;

    @BindView(R.id.fboActivity_surfaceView)
    SurfaceView mArCoreView;

    @BindView(R.id.camera_container)
    public FrameLayout cameraContainer;

    /**
     * Non-null only on the camera-only fallback path built by loadCameraView.
     */
    private SimpleView mSimpleView;

    ///////////////ANIMATIONS///////////////////
    public void animateLastPhoto(final Bitmap photoBitmap) {
        // A recording stopped by onDestroy finds the views already gone.
        if (lastPhotoView == null) return;
        lastPhotoVisible();
        lastPhotoView.setImageBitmap(photoBitmap);
        hideWait();
        // The thumbnail fades out again 3 seconds after it appears.
        if (mainHandler != null) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lastPhotoInvisible();
                }
            }, 3000);
        }
    }

    /**
     * The views are hidden only in the animation's end callback, so they stay on screen for the
     * whole fade-out.
     */
    protected void lastPhotoInvisible() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.lastphotoland_fadeout);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation anim) {
                lastPhotoView.setVisibility(View.INVISIBLE);
                lastPhotoBorderView.setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat(Animation arg0) {
            }

            public void onAnimationStart(Animation arg0) {
            }
        });
        if (lastPhotoView != null && lastPhotoBorderView != null) {
            lastPhotoView.startAnimation(anim);
            lastPhotoBorderView.startAnimation(anim);
        }
    }

    /**
     * Visibility is set right away, so the fade-in animation plays on views that are already
     * shown.
     */
    protected void lastPhotoVisible() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.lastphotoland_fadein);
        if (lastPhotoView != null && lastPhotoBorderView != null) {
            lastPhotoView.startAnimation(anim);
            lastPhotoBorderView.startAnimation(anim);
            lastPhotoView.setVisibility(View.VISIBLE);
            lastPhotoBorderView.setVisibility(View.VISIBLE);
        }
    }

    ///////LISTENERS//////////

    private View.OnClickListener mOnLastPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent myIntent = new Intent(DrawCrossesActivity.this, PhotoGalleryActivity.class);
            DrawCrossesActivity.this.startActivity(myIntent);
        }
    };

    /**
     * Freezes the sketch position and shows the photo button. sketchPositionFound also calls this
     * through mOnOkClickRunnable with a null view.
     */
    protected View.OnClickListener mOnOkButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            synchronized (this) {
                setFreezePosition(true);
                makePhotoButton.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Returns the arithmetic mean, or 0 for an empty list; for example 2, 4 and 6 give 12 / 3 = 4.
     */
    float averageTime(ArrayList<Float> times) {
        int size = times.size();
        float sum = 0;
        if (size > 0) {
            for (Float i : times) {
                sum += i;
            }
            sum /= times.size();
        }
        return sum;
    }

    /**
     * Each model run adds its reported inner time. The debug overlay shows the running mean.
     */
    ArrayList<Float> huaweiInnerTime = new ArrayList<>();

    /**
     * Starts true, so the first sketchPositionFound counts as a recovery and triggers the freeze
     * through the OK runnable.
     */
    boolean sheetLost = true;
    /**
     * Set by the first sheetFound. loadCache does nothing until it is true.
     */
    protected boolean marksFound;

    private void checkExistance() {
        // Prefetches the current step and its neighbours, skipping indices outside 0..size-1.
        final int[] checks = new int[]{currentStep, currentStep - 1, currentStep + 1};
        for (int i : checks) {
            if (i >= 0 && i < stepsImages.size()) {
                // Every step loader holds this lock, and the file check is inside it, so a file
                // written by another thread meanwhile is not fetched again.
                synchronized (stepsLock) {
                    if (!(new File(stepsImages.get(i))).exists()) {
                        L.d("Loading step around", "load " + stepsImagesOnline.get(i));
                        // Conversion pipeline: download the bitmap, copy it into an RGBA Mat, run
                        // the native sketch conversion, reorder the channels to BGRA for OpenCV's
                        // writer, and write the file to the local step path.
                        Bitmap myBitmap = MainActivity.getBitmapFromURL(stepsImagesOnline.get(i));
                        Mat sketchMat = new Mat(myBitmap.getHeight(), myBitmap.getWidth(), CvType.CV_8UC4);
                        Mat chosenMat = new Mat(myBitmap.getHeight(), myBitmap.getWidth(), CvType.CV_8UC4);
                        Utils.bitmapToMat(myBitmap, sketchMat);
                        CVJNINative.convertSketch(sketchMat.getNativeObjAddr(), chosenMat.getNativeObjAddr());
                        Imgproc.cvtColor(chosenMat, chosenMat, Imgproc.COLOR_RGBA2BGRA);
                        Imgcodecs.imwrite(stepsImages.get(i), chosenMat);
                    }
                }
            }
        }
    }

    /**
     * Angle in degrees set by setScreenRotation. Photos receive it, and the transparency drag
     * flips direction when it is not a multiple of 180.
     */
    public float screenRotation = 0;

    /**
     * In paper mode a rotation clears the renderer's found flag and closes its analysis, so the
     * sheet search starts over for the new layout. Hints are hidden in landscape and shown in
     * portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setScreenRotation();
        if (!arcoreMode) {
            getMainRenderer().sketchPositionOnceFound = false;
            getMainRenderer().closeAnalyse();
        }
        if (hintHelper != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                hintHelper.hideTemp();
            } else {
                hintHelper.showTemp();
            }
        }
    }

    /**
     * Maps the display rotation to a camera angle: 0 gives 90, 90 gives 0, 180 gives 270 and 270
     * gives 180. With isHaloMini set, 90 is added without wrapping, so ROTATION_180 gives 360,
     * which still counts as a multiple of 180 for the transparency drag.
     */
    private void setScreenRotation() {
        int rotation = getWindowManager().getDefaultDisplay()
                .getRotation();
        int init;
        switch (rotation) {
            case Surface.ROTATION_90:
                init = 0;
                break;
            case Surface.ROTATION_180:
                init = 270;
                break;
            case Surface.ROTATION_270:
                init = 180;
                break;
            case Surface.ROTATION_0:
            default:
                init = 90;
        }
        // Halo Mini needs an extra quarter turn
        if (BaseApplication.isHaloMini) init+=90;
        screenRotation = init;
        L.d("canvas", "rotation:" + rotation + " angle: " + init);
    }

    /**
     * Without HiAI support it turns the renderer's toggle off and accepts the sheet by returning
     * true. Otherwise it converts the contour image to gray, scales each sampled pixel to the
     * range -1 to 1, and runs the model. The output strings are the not-sheet score, the sheet
     * score and an inner time; for example "0.2", "0.8", "12" returns true. A null output or a
     * missing native library also returns true, and an out-of-range pixel returns false.
     */
    public boolean isSheetFoundViaHuawei(Mat conturs) {
        if (hiaiIsSupported) {
            final Bitmap display = Bitmap.createBitmap(conturs.cols(), conturs.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(conturs, display);
            Mat conturs_done = new Mat(conturs.rows(), conturs.cols(), CvType.CV_8UC1);
            Imgproc.cvtColor(conturs, conturs_done, Imgproc.COLOR_RGBA2GRAY);
            float[] input = new float[60 * 60];
            for (int i = 0; i < input.length; i++) {
                int row = i / 45;
                int col = i % 45;
                if (conturs_done.get(row, col) == null) return false;
                // Maps 0..255 to -1..1: 0 becomes -1, 255 becomes 1 and 127.5 becomes 0.
                input[i] = (float) (conturs_done.get(row, col)[0] / 255. * 2 - 1);
            }
            try {
                String[] out = ModelManager.runModelSync(BaseApplication.HUAWEI_MODEL_NAME, input);
                if (out != null) {
                    float notSheet = Float.parseFloat(out[0]);
                    float sheet = Float.parseFloat(out[1]);
                    huaweiInnerTime.add(Float.parseFloat(out[2]));
                    L.d("time", "innerhuawei: " + averageTime(huaweiInnerTime));
                    // The debug text is updated through mainHandler, and only in paper mode with
                    // the toggle on and DEBUG set.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (drawMode == MODE_PAPER)
                                if (getMainRenderer().huaweiButtonOn) {
                                    if (infoCenterText != null && BaseApplication.DEBUG) {
                                        infoCenterText.setText("HiAI is ON" + "\n" + "sheetFound:" + (sheet > notSheet) +
                                                "\n" + " time:" + averageTime(huaweiInnerTime));
                                    }
                                }
                        }
                    });
                    return sheet > notSheet;
                }
            } catch (UnsatisfiedLinkError e) {
                L.e("huawei error", "model not loaded");
            }
            return true;
        } else {
            getMainRenderer().huaweiButtonOn = false;
            return true;
        }
    }

    /**
     * Subscriptions started by this screen. onDestroy unsubscribes all of them and clears the
     * list.
     */
    protected ArrayList<Subscription> currentObservables = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Immersive sticky fullscreen is requested before super.onCreate; the fullscreen and
        // keep-screen-on flags are set again after it.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        L.d("GpuImagelifecycle", "onCreate");
        // Full wake lock acquired here. onPause releases it and onResume acquires it again when it
        // is not held.
        mWL = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");
        mWL.acquire();

        // layoutId is assigned before super.onCreate, and the bound views are used only after that
        // call.
        layoutId = R.layout.activity_draw_gpu;
        super.onCreate(savedInstanceState);
        sendDrawingEvent("ar_project_started");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences check = PreferenceManager.getDefaultSharedPreferences(DrawCrossesActivity.this);
        Intent intent = getIntent();
        schoolMode = intent.getBooleanExtra("extra_school_mode", false);

        // The hook is called once here with 270.
        onRotationChanged(270);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        height = displayMetrics.heightPixels;
        width = displayMetrics.widthPixels;
        locked = intent.getBooleanExtra("extra_free", true);
        hintHelper = new TopHintHelper(DrawCrossesActivity.this);

        transparenceSeekBarBg.setVisibility(View.GONE);
        transparenceSeekBar.setVisibility(View.GONE);
        topWhiteBg.setVisibility(View.GONE);

        okButton.setOnClickListener(mOnOkButtonClickListener);
        lastPhotoView.setOnClickListener(mOnLastPhotoClickListener);
        makePhotoButton.setOnClickListener(mOnMakePhotoClickListener);

        makePhotoButton.setOnLongClickListener(mOnMakeWholePhotoClickListener);

        // Starting opacity comes from the intent, and transparency later sends it to whichever
        // renderer is active.
        opacity = intent.getFloatExtra("opacity", DEFAULT_OPACITY);

        // The photo folder is created when missing, and an empty or unreadable folder marks
        // noCaptures.
        String photofolder = check.getString("photofolder", EnvironmentStatics.DEFAULT_PHOTOFOLDER);
        File dirPhotofolder = new File(photofolder);
        if (!dirPhotofolder.exists())
            dirPhotofolder.mkdir();
        File[] pics = dirPhotofolder.listFiles();
        if (pics == null || pics.length == 0) {
            noCaptures = true;
        }
        // Replaces the handler created at field initialization. onDestroy removes runnables from
        // this instance.
        mainHandler = new Handler();
        setScreenRotation();
        // initSchool must run before getSketchPath below, so in school mode the sketch path is the
        // current step's local image.
        if (schoolMode) {
            initSchool();
        }

        errorGroup.setVisibility(View.INVISIBLE);
        okButton.bringToFront();
        okButton.setVisibility(View.GONE);

        // Passed later to SimpleView or RenderThread as the sketch to draw.
        sketchWholePath = this.getSketchPath();

        isLeftMode = check.getBoolean("lefthanded", false);
        // The model is loaded only when the preference says HiAI is supported. loadModelSync needs
        // the asset manager saved in mgr.
        if (check.getBoolean("huawei_is_supported", false)) {
            hiaiIsSupported = true;
            mgr = getResources().getAssets();
            ModelManager.init();
            loadHuaweiModel();
        }

        okButton.setVisibility(View.GONE);
        lastPhotoView.setVisibility(View.INVISIBLE);
        lastPhotoBorderView.setVisibility(View.INVISIBLE);

        // DisplayRotationHelper exists only from API 23; onResume and onPause apply the same
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mDisplayRotationHelper = new DisplayRotationHelper(/*context=*/ this);
        }

        walladdbutton.setOnClickListener(v -> {
            if (mRenderThread != null) {
                toStageFour();
            }
        });
        installRequested = false;
        // a saved project comes back with its offset, scale and rotation
        savedX = intent.getFloatExtra("shiftX", 0);
        savedY = intent.getFloatExtra("shiftY", 0);
        currentScale = intent.getFloatExtra("scale", 1);
        // baseScale starts at the saved scale, so the first pinch multiplies from it. For example,
        // a saved scale of 2 and a pinch ratio of 1.5 give 3. initRotate carries the saved
        // rotation the same way.
        baseScale = currentScale;
        initRotate = intent.getFloatExtra("rotate", 0);
        currentRotate = initRotate;


        // Without any AR back end the popup is only hidden. Otherwise the visibility of the first
        // wall view decides whether the tap opens or closes it.
        switchModeButton.setOnClickListener(v -> {
            if (!ArCoreSupported && !ArEngineSupported) {
                setWallInterfaceVisibility(View.GONE);
            } else if (buttonWallList.get(0).getVisibility() == View.GONE) {
                setWallInterfaceVisibility(View.VISIBLE);
            } else {
                setWallInterfaceVisibility(View.GONE);
            }
        });

        toNoStage();
        lastPhotoBorderView.setVisibility(View.INVISIBLE);
        lastPhotoView.setVisibility(View.INVISIBLE);

        if (BaseApplication.DEBUG) {
            initDebugViews();
        }

        // This replaces the walladdbutton listener set above, since a view holds one click
        // listener, so taps advance the AR renderer's stage.
        walladdbutton.setOnClickListener(v -> {
            if (mRenderThread != null)
                mRenderThread.arRenderer.nextStage();
        });
        wallbackstageButton.setOnClickListener(v -> {
            if (mRenderThread != null)
                mRenderThread.arRenderer.previousStage();
        });
        wallbackstageButtonTop.setOnClickListener(v -> {
            if (mRenderThread != null)
                mRenderThread.arRenderer.previousStage();
        });

        for (View view : scanerPaperGroup) {
            view.setVisibility(View.GONE);
        }

        // A locked product in school mode records this lesson as one of the free lessons done.
        if (schoolMode && !Products.PRODUCTS.isUnlocked()) {
            final int itemId = intent.getIntExtra("extra_school_lesson_id", NONE);
            final PopupManager popupManager = new PopupManager(getApplicationContext());
            popupManager.addFreeLessonsDone(itemId);
        }
        // Runs 5 seconds after creation. It hides the caution message and, outside school mode,
        // shrinks the mode title's width from its measured width to 0 over one second, then hides
        // it. switchModeTitle is checked for null because onDestroy clears it.
        hideHintsIn5SecondsRunnable = new Runnable() {
            @Override
            public void run() {
                cautionMessage.setVisibility(View.GONE);
                if (!DrawCrossesActivity.schoolMode)
                    if(switchModeTitle!=null) {
                        ValueAnimator anim = ValueAnimator.ofInt(switchModeTitle.getMeasuredWidth(), 0);
                        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                Integer value = (Integer) animation.getAnimatedValue();
                                if (switchModeTitle != null) {
                                    ViewGroup.LayoutParams layoutParams = switchModeTitle.getLayoutParams();
                                    layoutParams.width = value.intValue();
                                    switchModeTitle.setLayoutParams(layoutParams);
                                }
                            }
                        });
                        anim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // Nothing to do
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (switchModeTitle != null) {
                                    switchModeTitle.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                // Nothing to do
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                                // Nothing to do
                            }
                        });
                        anim.setDuration(1000);
                        anim.start();
                    }
            }
        };
        mMainHandler.postDelayed(hideHintsIn5SecondsRunnable, 5000);
        // Runs 500 ms after creation, when the decor view can report its insets, from API 28 only.
        // If the first cutout rectangle starts in the right half of the screen, the top-right
        // controls get an end margin of width minus its left edge; for example a width of 1080 and
        // left of 900 give 180, and the close button gets 175. Otherwise the cutout is treated as
        // a top notch.
        displayCutoutInitRunnable = new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    DisplayCutout displayCutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                    if (displayCutout != null) {
                        List<Rect> list = displayCutout.getBoundingRects();
                        if (list.get(0).left > DrawCrossesActivity.this.width / 2) {
                            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) closeTopHintButton.getLayoutParams();
                            lp.setMarginEnd(DrawCrossesActivity.this.width - list.get(0).left - 5);
                            closeTopHintButton.setLayoutParams(lp);

                            lp = (ConstraintLayout.LayoutParams) transparenceSeekBar.getLayoutParams();
                            lp.setMarginEnd(DrawCrossesActivity.this.width - list.get(0).left);
                            transparenceSeekBar.setLayoutParams(lp);

                            lp = (ConstraintLayout.LayoutParams) topErrorTitle.getLayoutParams();
                            lp.setMarginEnd(DrawCrossesActivity.this.width - list.get(0).left);
                            topErrorTitle.setLayoutParams(lp);

                            lp = (ConstraintLayout.LayoutParams) topErrorSubtitle.getLayoutParams();
                            lp.setMarginEnd(DrawCrossesActivity.this.width - list.get(0).left);
                            topErrorSubtitle.setLayoutParams(lp);
                        } else {
                            // The white top background grows to the cutout's bottom edge, and the
                            // error title moves 15 px below it.
                            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) topWhiteBg.getLayoutParams();
                            lp.height = list.get(0).bottom;
                            topWhiteBg.setLayoutParams(lp);
                            topWhiteBg.setVisibility(View.VISIBLE);

                            lp = (ConstraintLayout.LayoutParams) topErrorTitle.getLayoutParams();
                            lp.setMargins(0, list.get(0).bottom + 15, 0, 0);
                            topErrorTitle.setLayoutParams(lp);
                        }

                    }
                }

            }
        };
        mMainHandler.postDelayed(displayCutoutInitRunnable, 500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hides the player views and clears the renderer's video flag.
     */
    @OnClick(R.id.hint_player_close)
    public void onVideoCloseClick() {
        ViewCollections.set(hintPlayerGroup, VISIBILITY, View.GONE);
        getMainRenderer().hintVideoIsPlaying = false;
    }

    /**
     * Always plays the video, but increments the same counter that startVideoHint checks, so help
     * views count toward its three automatic showings. Wall mode has its own key, while paper and
     * floor share one.
     */
    @OnClick(R.id.need_help)
    public void onNeedHelpClick() {
        sendDrawingEvent("ar_project_need_help_tapped");
        getMainRenderer().hintVideoIsPlaying = true;
        SharedPreferences check = PreferenceManager.getDefaultSharedPreferences(this);
        String showCountKey = drawMode == MODE_WALL ? "video_show_count_wall" : "video_show_count";
        int showCount = check.getInt(showCountKey, 0);
        check.edit().putInt(showCountKey, showCount + 1).apply();
        ViewCollections.set(hintPlayerGroup, VISIBILITY, View.VISIBLE);
        VideoHintHelper.videoInterface videoItf = new VideoHintHelper.videoInterface() {
            @Override
            public void onComplete() {
                ViewCollections.set(hintPlayerGroup, VISIBILITY, View.GONE);
                getMainRenderer().hintVideoIsPlaying = false;
            }
        };
        if (drawMode == MODE_WALL) {
            VideoHintHelper.playVideoWall(hintPlayer, videoItf);
        } else {
            VideoHintHelper.playVideo(hintPlayer, videoItf);
        }

    }

    /**
     * Reads the step lists and the starting step from the intent. The info, next and previous
     * listeners are set only when there is at least one step text. need_help is placed under the
     * step text, and all step images are loaded on an io thread.
     */
    private void initSchool() {
        stepsTexts = getIntent().getStringArrayListExtra("extra_school_steps");
        stepsImages = getIntent().getStringArrayListExtra("extra_school_images_local");
        stepsImagesOnline = getIntent().getStringArrayListExtra("extra_school_images_online");
        currentStep = getIntent().getIntExtra("extra_school_current_step", 0);

        if (stepsTexts != null && stepsTexts.size() > 0) {
            schoolInfoButton.setChecked(true);
            schoolInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button flips its own checked state. When checked, the step text shows
                    // and need_help moves under it; when unchecked, the text hides and need_help
                    // aligns to the end of the mode name.
                    schoolInfoButton.setChecked(!schoolInfoButton.isChecked());
                    if (schoolInfoButton.isChecked()) {
                        sendDrawingEvent("ar_project_lesson_info_shown");
                        schoolText.setText(stepsTexts.get(currentStep));
                        schoolText.setVisibility(View.VISIBLE);
                        schoolTextShadow.setVisibility(View.VISIBLE);
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone((ConstraintLayout) schoolText.getParent());
                        constraintSet.connect(R.id.need_help, ConstraintSet.TOP, R.id.school_step_text, ConstraintSet.BOTTOM);
                        constraintSet.clear(R.id.need_help, ConstraintSet.END);
                        constraintSet.applyTo((ConstraintLayout) schoolText.getParent());
                    } else {
                        sendDrawingEvent("ar_project_lesson_info_hidden");
                        schoolText.setVisibility(View.INVISIBLE);
                        schoolTextShadow.setVisibility(View.INVISIBLE);
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone((ConstraintLayout) schoolText.getParent());
                        constraintSet.connect(R.id.need_help, ConstraintSet.END, R.id.wall_mode_name, ConstraintSet.END);
                        constraintSet.applyTo((ConstraintLayout) schoolText.getParent());
                    }
                }
            });

            schoolNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Next stops at the last step and previous stops at step 0, so currentStep
                    // stays a valid index.
                    if (currentStep < stepsTexts.size() - 1) {
                        sendDrawingEvent("ar_project_lesson_next_tapped");
                        currentStep++;
                        updateStepInfo();
                    }
                }
            });

            schoolPrevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (currentStep > 0) {
                        sendDrawingEvent("ar_project_lesson_previous_tapped");
                        currentStep--;
                        updateStepInfo();
                    }
                }
            });
        }
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone((ConstraintLayout) schoolText.getParent());
        constraintSet.connect(R.id.need_help, ConstraintSet.TOP, R.id.school_step_text, ConstraintSet.BOTTOM);
        constraintSet.clear(R.id.need_help, ConstraintSet.END);
        constraintSet.applyTo((ConstraintLayout) schoolText.getParent());

        // Observable.just(null) serves only to run loadAllSteps on an io thread. Errors are
        // printed and nothing else happens.
        currentObservables.add(Observable.just(null).subscribeOn(Schedulers.io()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                loadAllSteps();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        }));
    }

    /**
     * Converts every step image that is missing on disk, in step order. The lock is taken per
     * step, so updateStepInfo can get in between two steps.
     */
    protected void loadAllSteps() {
        for (int i = 0; i < stepsImages.size(); i++) {
            synchronized (stepsLock) {
                if (!(new File(stepsImages.get(i))).exists()) {
                    L.d("Loading step around", "load " + stepsImagesOnline.get(i));
                    Bitmap myBitmap = MainActivity.getBitmapFromURL(stepsImagesOnline.get(i));
                    Mat sketchMat = new Mat(myBitmap.getHeight(), myBitmap.getWidth(), CvType.CV_8UC4);
                    Mat chosenMat = new Mat(myBitmap.getHeight(), myBitmap.getWidth(), CvType.CV_8UC4);
                    Utils.bitmapToMat(myBitmap, sketchMat);
                    CVJNINative.convertSketch(sketchMat.getNativeObjAddr(), chosenMat.getNativeObjAddr());
                    Imgproc.cvtColor(chosenMat, chosenMat, Imgproc.COLOR_RGBA2BGRA);
                    Imgcodecs.imwrite(stepsImages.get(i), chosenMat);
                }
            }
        }
    }

    /**
     * Updates the text and the navigation buttons on the calling thread. Then, on an io thread, it
     * makes sure the current step image exists, loads it as the texture while still holding the
     * lock, and prefetches the neighbouring steps.
     */
    public void updateStepInfo() {
        L.d("updateStepInfo", "111");
        if (schoolMode && schoolText != null) {
            schoolText.setVisibility(schoolInfoButton.isChecked() ? View.VISIBLE : View.INVISIBLE);
            schoolTextShadow.setVisibility(schoolInfoButton.isChecked() ? View.VISIBLE : View.INVISIBLE);
            if (schoolText.getVisibility() == View.VISIBLE) {
                schoolText.setText(stepsTexts.get(currentStep));
            }
            // Next is hidden on the last step and previous on the first; with 3 steps and
            // currentStep 2, only previous stays visible.
            schoolNextButton.setVisibility(currentStep == stepsTexts.size() - 1 ? View.INVISIBLE : View.VISIBLE);
            schoolNextButton.bringToFront();
            schoolPrevButton.setVisibility(currentStep == 0 ? View.INVISIBLE : View.VISIBLE);
            schoolPrevButton.bringToFront();

            currentObservables.add(Observable.just(null).subscribeOn(Schedulers.io()).doOnError(new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    L.e("Error", throwable.getMessage());
                    throwable.printStackTrace();
                }
            }).subscribe(new Action1<Object>() {
                @Override
                public void call(Object o) {
                    synchronized (stepsLock) {
                        if (!(new File(stepsImages.get(currentStep))).exists()) {
                            L.d("Loading step image", "load " + stepsImagesOnline.get(currentStep));
                            Bitmap myBitmap = MainActivity.getBitmapFromURL(stepsImagesOnline.get(currentStep));
                            Mat sketchMat = new Mat(myBitmap.getHeight(), myBitmap.getWidth(), CvType.CV_8UC4);
                            Mat chosenMat = new Mat(myBitmap.getHeight(), myBitmap.getWidth(), CvType.CV_8UC4);
                            Utils.bitmapToMat(myBitmap, sketchMat);
                            CVJNINative.convertSketch(sketchMat.getNativeObjAddr(), chosenMat.getNativeObjAddr());
                            Imgproc.cvtColor(chosenMat, chosenMat, Imgproc.COLOR_RGBA2BGRA);
                            Imgcodecs.imwrite(stepsImages.get(currentStep), chosenMat);
                        }
                        // The texture is loaded only after the file exists, and before any other
                        // loader can take the lock.
                        changeTexture(stepsImages.get(currentStep));
                    }
                    // Prefetching happens after the current step is shown, so the next tap usually
                    // finds its file ready.
                    checkExistance();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // Already logged by doOnError.
                }
            }));
        }
    }

    /**
     * Renderer callbacks post view changes here. onDestroy removes its pending runnables.
     */
    Handler mainHandler = new Handler();
    /**
     * Current gesture state: NONE, MOVE_NEW, TRANS (transparency or two-finger transform) or
     * ZOOM_NEW.
     */
    protected int touchMode = NONE;
    private Runnable hideHintsIn5SecondsRunnable;
    private Runnable displayCutoutInitRunnable;

    /**
     * Steps in order: re-check the photo folder; build the camera back end in loadCameraView; on
     * the fallback path start the hint video and mark the renderer ready; hide the mode popups
     * (and the switch in school mode); resume the display helper and any sessions; re-acquire the
     * wake lock; resume SimpleView; and re-post the frame callback if the render thread survived
     * the pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences check = PreferenceManager.getDefaultSharedPreferences(DrawCrossesActivity.this);

        String photofolder = check.getString("photofolder", EnvironmentStatics.DEFAULT_PHOTOFOLDER);
        File dirPhotofolder = new File(photofolder);
        if (!dirPhotofolder.exists())
            dirPhotofolder.mkdir();
        File[] pics = dirPhotofolder.listFiles();
        if (pics == null || pics.length == 0) {
            noCaptures = true;
        }

        if (noCaptures) {
            lastPhotoView.setVisibility(View.INVISIBLE);
            lastPhotoBorderView.setVisibility(View.INVISIBLE);
        }

        loadCameraView();

        // Only the SimpleView path starts the hint here. The AR path starts it in surfaceCreated.
        if (mSimpleView != null) {
            startVideoHint(check, false);
            getMainRenderer().cpuIsWorking = 0;
            getMainRenderer().initDone = true;
        }
        setWallInterfaceVisibility(View.GONE);

        L.d("GpuImagelifecycle", "onResume");
        if (DrawCrossesActivity.schoolMode) {
            setWallInterfaceVisibility(View.GONE);
            switchModeButton.setVisibility(View.INVISIBLE);
            switchModeTitle.setVisibility(View.INVISIBLE);
            switchModeBg.setVisibility(View.INVISIBLE);
            toNoStage();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mDisplayRotationHelper.onResume();
        }
        if (ArEngineSupported) {
            if (mEngineSession != null) {
                mEngineSession.resume();
            }
        }
        // A camera error while resuming only shows a toast. sessionPaused then stays as onPause
        // left it, so frames stay stopped.
        if (mSession != null) {
            try {
                mSession.resume();
                sessionPaused = false;
            } catch (CameraNotAvailableException e) {
                Toast.makeText(this, "Camera is unavailable!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

        }
        if (!mWL.isHeld()) {
            mWL.acquire();
        }
        if (mSimpleView != null) mSimpleView.onResume();
        if (mRenderThread != null) {
            // Ask for a callback on the next frame.
            Log.d("tagggg", "onResume re-hooking choreographer");
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    private AssetManager mgr;
    public ARSession mEngineSession;

    /**
     * Loads the model on an io thread and checks the result on the main thread. Any error or a
     * result other than AI_OK turns the renderer's HiAI toggle off.
     */
    private void loadHuaweiModel() {
        if (hiaiIsSupported) {
            currentObservables.add(Observable.just(null).map(new Func1<Object, Integer>() {
                @Override
                public Integer call(Object o) {
                    // The model loads on the io thread; a missing native library gives no result.
                    try {
                        return ModelManager.loadModelSync(BaseApplication.HUAWEI_MODEL_NAME, mgr);
                    } catch (UnsatisfiedLinkError e) {
                        return null;
                    }
                }
            }).doOnError(new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    L.e("error", "error occured: " + throwable.getMessage());
                    getMainRenderer().huaweiButtonOn = false;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>() {
                @Override
                public void call(Integer out) {
                    // The result is checked on the main thread. Any failure, an
                    // UnsatisfiedLinkError, or a result other than AI_OK turns the HiAI toggle off.
                    if (!Objects.equals(Constant.AI_OK, out)) {
                        getMainRenderer().huaweiButtonOn = false;
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    getMainRenderer().huaweiButtonOn = false;
                }
            }));
        } else {
            getMainRenderer().huaweiButtonOn = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * super.onDestroy runs first. Then views and listeners are set to null, posted runnables are
     * removed, the hint, recording and rotation helpers are shut down, the model is unloaded, and
     * every subscription is cancelled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        sendDrawingEvent("ar_project_stopped");

        L.d("GpuImagelifecycle", "onDestroy");

        lastPhotoBorderView = null;
        lastPhotoView = null;
        makePhotoButton = null;
        okButton = null;
        hintHelper.destroy();

        hintHelper = null;

        mainHandler.removeCallbacks(mOnOkClickRunnable);
        mainHandler.removeCallbacks(savePhotoRunnable);
        mMainHandler.removeCallbacks(displayCutoutInitRunnable);
        recordVideoHelper.destroy();
        recordVideoHelper = null;

        savePhotoRunnable = null;
        mOnOkClickRunnable = null;
        mOnOkButtonClickListener = null;
        mOnLastPhotoClickListener = null;
        mOnMakePhotoClickListener = null;
        mOnMakeWholePhotoClickListener = null;
        if (mOrientationListener != null) {
            mOrientationListener.disable();
            mOrientationListener = null;
        }

        onPhotoHintDone = null;
        onBackPressedHintDone = null;
        HintMessage.destroy();

        // On the fallback path the SimpleView renderer closes its analysis; the AR path does the
        // same in surfaceDestroyed.
        if (!ArCoreSupported && !ArEngineSupported) {
            mSimpleView.mainRenderer.sketchPositionOnceFound = false;
            mSimpleView.mainRenderer.closeAnalyse();
        }
        if (hiaiIsSupported) {
            // Unloads the model. A missing native library is ignored, as in the other model calls.
            try {
                ModelManager.unloadModelSync();
                Constant.AI_OK.intValue();
            } catch (UnsatisfiedLinkError e) {
            }

        }
        mainHandler.removeCallbacks(payPopupRunnable);

        if (mDisplayRotationHelper != null) {
            mDisplayRotationHelper.onPause();
            mDisplayRotationHelper = null;
        }


        videoButton = null;
        wallbackstageButton = null;
        wallbackstageButtonTop = null;
        infoTextRight = null;
        infoCenterText = null;
        infoTextRightTop = null;
        backButton = null;
        switchModeButton = null;
        walladdbutton = null;
        cameraContainer = null;
        wallMessage = null;
        wallLock = null;
        videoText = null;
        switchModeTitle = null;
        handWithPhone = null;
        floorLock = null;
        errorGroup = null;
        arcoreConfig = null;

        for (Subscription sub : currentObservables) {
            sub.unsubscribe();
        }
        currentObservables.clear();

        payPopupRunnable = null;
        timelapseTickRunnable = null;
    }

    /**
     * Releases the wake lock and stops rendering: in paper mode it clears the renderer's initDone,
     * and in AR mode it pauses the display helper. Sessions are paused, and sessionPaused makes
     * doFrame stop. Unless a save already happened, the project is saved on the main thread before
     * super.onPause.
     */
    @Override
    protected void onPause() {
        L.d("GpuImagelifecycle", "onPause");
        if (mWL.isHeld()) {
            mWL.release();
        }
        if (!arcoreMode) {
            getMainRenderer().initDone = false;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mDisplayRotationHelper.onPause();
            }
        }
        if (ArCoreSupported && mSession != null) {
            mSession.pause();
            sessionPaused = true;
        }
        if (ArEngineSupported) {
            mEngineSession.pause();
        }
        Log.d("tagggg", "onPause unhooking choreographer");
        Choreographer.getInstance().removeFrameCallback(this);

        // copyProjectFile and payPopupRunnable set projectSaved, so a pause after either of them
        // skips the save.
        if (!projectSaved) saveProject();
        super.onPause();


    }

    /**
     * The player group is shown first. The video plays only while the stored count is below 3, so
     * showings 0, 1 and 2 play and raise the count; after that the group is hidden again and the
     * renderer flag cleared.
     */
    private void startVideoHint(SharedPreferences check, boolean wall) {
        ViewCollections.set(hintPlayerGroup, VISIBILITY, View.VISIBLE);
        String showCountKey = wall ? "video_show_count_wall" : "video_show_count";
        int showCount = check.getInt(showCountKey, 0);
        if (showCount < 3) {
            getMainRenderer().hintVideoIsPlaying = true;
            check.edit().putInt(showCountKey, showCount + 1).apply();
            VideoHintHelper.videoInterface videoItf = new VideoHintHelper.videoInterface() {
                @Override
                public void onComplete() {
                    MainRenderer mainRenderer = getMainRenderer();
                    if (mainRenderer != null) {
                        mainRenderer.hintVideoIsPlaying = false;
                    }
                    ViewCollections.set(hintPlayerGroup, VISIBILITY, View.GONE);
                }
            };
            if (wall) {
                VideoHintHelper.playVideoWall(hintPlayer, videoItf);
            } else {
                VideoHintHelper.playVideo(hintPlayer, videoItf);
            }
        } else {
            getMainRenderer().hintVideoIsPlaying = false;
            ViewCollections.set(hintPlayerGroup, VISIBILITY, View.GONE);
        }
    }

    /**
     * Once marks have been found and no gesture is running (touchMode NONE), it sends the saved
     * scale, the rotation in degrees and the offset as fractions of the screen to native code
     * once. For example, savedX 540 with width 1080 gives 0.5.
     */
    public void loadCache() {
        synchronized (this) {
            if (!cacheLoaded && marksFound) {
                cacheLoaded = true;
                if (touchMode == -1)
                    CVJNINative.updateSketchPosition(currentScale, currentRotate * 180. / Math.PI, savedX / width, savedY / height);
            }
        }
    }

    public RecordVideoHelper recordVideoHelper;
    private Runnable mOnOkClickRunnable;
    /**
     * Shows the wait indicator and asks the active renderer to make a photo. The posted runnable
     * then polls getPhoto every 300 ms until a bitmap comes back. The bitmap is watermarked and
     * saved on an io thread, and on success the thumbnail shows for 3 seconds; on error only the
     * wait indicator is hidden.
     */
    private void photo(final boolean whole) {
        showWait();
        sendDrawingEvent("ar_project_take_photo");
        preparePhoto(whole);
        savePhotoRunnable = new Runnable() {
            @Override
            public void run() {
                final Bitmap photoBitmap = getPhoto(whole, screenRotation);
                if (photoBitmap == null) {
                    if (mainHandler != null) {
                        mainHandler.postDelayed(this, 300);
                        return;
                    }
                }
                Observable.just(photoBitmap)
                        .map(new Func1() {
                            @Override
                            public Object call(Object o) {
                                Bitmap bitmap = (Bitmap) o;
                                {
                                    // The photo is marked opaque, and the same Paint with
                                    // antialiasing, filtering and dithering is used for the
                                    // watermark.
                                    bitmap.setHasAlpha(false);
                                    Canvas canvas = new Canvas(bitmap);
                                    Paint p = new Paint();
                                    p.setAntiAlias(true);
                                    p.setFilterBitmap(true);
                                    p.setDither(true);
                                    canvas.drawBitmap(bitmap, 0, 0, p);

                                    // Draw the watermark in the bottom-right corner
                                    Bitmap wm = BitmapFactory.decodeResource(
                                            getResources(), R.drawable.watermark);
                                    L.i("watermark check:", wm.getWidth() + " " + wm.getHeight() +
                                            " in " + bitmap.getWidth() + " " + bitmap.getHeight());
                                    float scale = 1;

                                    // Shrinks the watermark by 0.75 per loop until it is at most
                                    // half the photo width. For example, an 800 px watermark on a
                                    // 1000 px photo gives 600, then 450, a scale of 0.5625.
                                    while (wm.getWidth() * scale > bitmap.getWidth() / 2) {
                                        scale *= 0.75;
                                    }

                                    L.i("watermark check:", "need to scale = " + scale);

                                    // The destination rectangle ends at the photo's bottom-right
                                    // corner and has the scaled watermark size.
                                    canvas.drawBitmap(wm, null, new Rect(bitmap.getWidth() - (int) (wm.getWidth() * scale),
                                            bitmap.getHeight() - (int) (scale * wm.getHeight()),
                                            bitmap.getWidth(), bitmap.getHeight()), p);

                                    Date now = new Date();
                                    String filename = "valnodor_"
                                            + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(now);
                                    String saveFolder = PreferenceManager.getDefaultSharedPreferences(DrawCrossesActivity.this).
                                            getString("photofolder", EnvironmentStatics.DEFAULT_PHOTOFOLDER);
                                    // The file name has a timestamp with one-second resolution and
                                    // goes in the photo folder from preferences.
                                    File file = new File(saveFolder + "/" + filename + ".png");
                                    FileOutputStream fOut = null;
                                    try {
                                        fOut = new FileOutputStream(file.getPath());
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                        ValnoDorDatabaseHelper manager = new ValnoDorDatabaseHelper(DrawCrossesActivity.this);
                                        int id = getIntent().getIntExtra("extra_sketch_id", NONE);
                                        int scholarItemId = getIntent().getIntExtra("extra_school_lesson_id", NONE);

                                        Cursor projects = manager.getProject(getIntent().getStringExtra("image_existing"));
                                        int serverId = NONE;
                                        if (projects != null && projects.getCount() > 0) {
                                            projects.moveToFirst();
                                            // The media row stores the project's server_id,
                                            // whereas the recording helper receives the local _id.
                                            serverId = projects.getInt(projects.getColumnIndex("server_id"));
                                        }
                                        if (projects != null) projects.close();
                                        manager.putMedia(file, scholarItemId, id, serverId, false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // Rethrowing turns a save failure into an Rx error, so the
                                        // error handler hides the wait indicator.
                                        throw new RuntimeException(e);
                                    } finally {
                                        try {
                                            if (fOut != null)
                                                fOut.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Tells the media scanner about the new file so other apps can
                                    // find it.
                                    MediaScannerConnection.scanFile(DrawCrossesActivity.this, new String[]{file.getPath()}, null, null);
                                }
                                return bitmap;
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Bitmap>() {
                            @Override
                            public void call(Bitmap bitmap) {
                                lastPhotoVisible();
                                lastPhotoView.setImageBitmap(bitmap);
                                hideWait();
                                if (mainHandler != null) {
                                    mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            lastPhotoInvisible();
                                        }
                                    }, 3000);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                hideWait();
                            }
                        });
            }
        };
        mainHandler.post(savePhotoRunnable);
    }

    /**
     * A short tap first shows hint message 1 and takes a normal photo only after Yes. The
     * long-press listener below takes a whole photo with no confirmation.
     */
    private View.OnClickListener mOnMakePhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onPhotoHintDone = new MessageInterface() {
                @Override
                public void onYesClicked() {
                    photo(false);
                }

                @Override
                public void onNoClicked() {
                }

                @Override
                public void onDismiss() {
                }
            };
            HintMessage.show(DrawCrossesActivity.this, 1, onPhotoHintDone);
        }
    };
    private MessageInterface onPhotoHintDone;
    private View.OnLongClickListener mOnMakeWholePhotoClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            photo(true);
            return true;
        }
    };
    private MessageInterface onBackPressedHintDone;

    /**
     * Dismisses any open hint and asks for confirmation. Yes saves the project on an io thread
     * with the wait indicator shown, then finishes on the main thread; No and dismiss keep the
     * screen open.
     */
    @Override
    public void onBackPressed() {
        HintMessage.dismiss(this);
        onBackPressedHintDone = new MessageInterface() {
            @Override
            public void onYesClicked() {
                Observable.just(null).map(new Func1<Object, Object>() {
                    @Override
                    public Object call(Object o) {
                        saveProject();
                        return null;
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        showWait();
                    }
                }).subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        hideWait();
                        finish();
                    }
                });

            }

            @Override
            public void onNoClicked() {

            }

            @Override
            public void onDismiss() {

            }
        };
        HintMessage.show(DrawCrossesActivity.this, 0, onBackPressedHintDone);
    }

    private Runnable savePhotoRunnable;

    /**
     * baseScale is the scale when the gesture started and currentScale the live one. initRotate is
     * the committed rotation and currentRotate the live one, both in radians.
     */
    float baseScale = 1, currentScale = 1;
    double initRotate = 0, currentRotate = initRotate;
    Point startEvent;
    float savedX = 0, savedY = 0;
    double startAngle;

    /**
     * currentRotate is the committed rotation minus the gesture angle from countAngle. Only the AR
     * renderer is updated here; paper mode gets the value through updateSketchPosition.
     */
    public void rotatePicture(double angle) {
        currentRotate = initRotate - angle;
        if (ArCoreSupported || ArEngineSupported) {
            if (mRenderThread != null) {
                mRenderThread.arRenderer.currentRotate = (float) currentRotate;
            }
        }

    }


    /**
     * Commits the live rotation so the next gesture starts from it.
     */
    public void acceptRotatePicture() {
        initRotate = currentRotate;
        sendDrawingEvent("ar_project_zoom_rotate");
    }

    /**
     * Paper mode adds the drag delta to the saved offset and sends it to native code under the
     * activity lock. AR modes divide the offset by the renderer's size and then by 2; for example
     * x 100, savedX 0 and w 1000 give 0.05.
     */
    public void movePicture(float x, float y) {
        if (drawMode == MODE_PAPER) {
            paperX = x + savedX;
            paperY = y + savedY;
            synchronized (DrawCrossesActivity.this) {
                updateSketchPosition();
            }

        } else if (ArCoreSupported || ArEngineSupported) {
            if (mRenderThread != null) {
                mRenderThread.arRenderer.currentX = ((float) (x + mRenderThread.arRenderer.savedX) / mRenderThread.arRenderer.w / 2f);
                mRenderThread.arRenderer.currentY = ((float) (y + mRenderThread.arRenderer.savedY) / mRenderThread.arRenderer.h / 2f);
                L.d("movePicture", "mRenderThread.currentX " + mRenderThread.arRenderer.currentX +
                        "mRenderThread.currentY " + mRenderThread.arRenderer.currentY);
            }
        }
    }

    /**
     * Applies the final delta, then folds it into the saved offset. For example, savedX 50 and a
     * 30 px drag leave paperX and savedX both at 80.
     */
    public void acceptmove(float x, float y) {
        if (drawMode == MODE_PAPER) {
            movePicture(x, y);
            savedX += x;
            savedY += y;
        } else if (ArCoreSupported || ArEngineSupported) {
            if (mRenderThread != null) {
                mRenderThread.arRenderer.savedX += x;
                mRenderThread.arRenderer.savedY += y;
            }
        }
    }

    /**
     * The gesture detector gets each event first, and a consumed event stops here. Its long press
     * enters TRANS.
     */
    public boolean moveSketchByTouch(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        L.d("shift: event:", "type: " + MotionEvent.actionToString(event.getAction())
                + " x: " + event.getX() + " y: " + event.getY());
        // Position not frozen yet: two fingers scale and rotate the sketch
        if (!positionSet) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN:

                    // A second finger starts a transform: the starting spacing and angle are
                    // recorded as the reference for move events.
                    if (event.getPointerCount() >= 2) {
                        touchMode = TRANS;
                        oldDist = spacing(event);
                        startEvent = new Point(event.getX(), event.getY());
                        countStartAngle(event);
                        L.d("angle", "startEvent change");
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    if (touchMode == TRANS && event.getPointerCount() >= 2) {
                        // scalePicture with -1 commits the live scale as the new base, and the
                        // rotation is committed next.
                        scalePicture(-1);
                        L.d("angle:", "accept");
                        acceptRotatePicture();
                        hintHelper.hideCurrentHint();
                    }
                    touchMode = NONE;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchMode == TRANS && event.getPointerCount() >= 2) {
                        float newDist = spacing(event);
                        double newAngle = countAngle(event);

                        // Spacings of 10 px or less are skipped, so nearly touching fingers cannot
                        // produce extreme scale ratios.
                        if (newDist > 10f) {
                            float scale = newDist / oldDist;
                            if (scale > 0) {
                                scalePicture(scale);
                                rotatePicture(newAngle);

                            }

                        }

                    }

                    break;

            }
        }
        // Position frozen: drag to move, long press then drag to change transparency, pinch to scale and rotate
        else {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // After a long press the mode is already TRANS, so a new touch-down cancels
                    // the pending slider hide instead of starting a move. oldDist then holds the
                    // start x of the transparency drag.
                    if (touchMode != TRANS) {
                        touchMode = MOVE_NEW;
                    } else {
                        mainHandler.removeCallbacks(hideTransparenceRunnable);
                    }
                    oldDist = event.getX();
                    startEvent = new Point(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    if (touchMode == MOVE_NEW) {
                        acceptmove((float) (event.getX() - startEvent.x), (float) (event.getY() - startEvent.y));
                        touchMode = NONE;
                    }
                    // After a transparency drag, the slider hides 3 seconds after the finger
                    // lifts, and the use is counted.
                    if (touchMode == TRANS || transparenceSeekBar.getVisibility() == View.VISIBLE) {
                        mainHandler.postDelayed(hideTransparenceRunnable, 3000);
                        transparenceUseCount++;
                        hintHelper.hideCurrentHint();
                        sendDrawingEvent("ar_project_transparency_changed");
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    if (touchMode == ZOOM_NEW && event.getPointerCount() >= 2) {
                        scalePicture(-1);
                        acceptRotatePicture();
                        hintHelper.hideCurrentHint();
                    }
                    touchMode = NONE;
                    L.e("tango_jni_example", "SetPosition6");
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (event.getPointerCount() >= 2) {
                        touchMode = ZOOM_NEW;
                        oldDist = spacing(event);
                        startEvent = new Point(event.getX(), event.getY());
                        countStartAngle(event);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchMode == MOVE_NEW) {
                        movePicture((float) (event.getX() - startEvent.x), (float) (event.getY() - startEvent.y));
                    } else if (touchMode == TRANS) {
                        float newX = event.getX();
                        // The horizontal drag distance is measured against screen height, and its
                        // sign flips when screenRotation is not a multiple of 180. Opacity is
                        // multiplied by 1 + step / 5 and kept between 0.1 and 1; with height 2000
                        // and a 400 px drag, step is 0.2 and 0.5 becomes 0.52.
                        float step = (oldDist - newX) / height;
                        if (screenRotation % 180 != 0) {
                            step = -step;
                        }
                        opacity *= (1 + step / 5);
                        if (opacity > 1) opacity = 1f;
                        if (opacity < 0.1f) opacity = 0.1f;
                        // Progress is opacity as a percentage minus 10, so 0.1..1 maps to 0..90;
                        // for example 0.52 gives 42.
                        transparenceSeekBar.setProgress((int) (opacity * 100) - 10);
                        transparency(opacity);
                    } else if (touchMode == ZOOM_NEW && event.getPointerCount() >= 2) {
                        float newDist = spacing(event);
                        double newAngle = countAngle(event);
                        float scale = newDist / oldDist;

                        scalePicture(scale);
                        rotatePicture(newAngle);
                    }
                    break;

            }
        }
        return super.onTouchEvent(event);
    }

    float oldDist;
    /**
     * Gesture-state values stored in touchMode. ZOOM and TRANS share the value 1.
     */
    public static final int NONE = -1;
    public static final int MOVE_NEW = 0;
    public static final int ZOOM_NEW = 2;
    public static final int TRANS = 1;
    public static final int ZOOM = 1;

    /**
     * A negative argument commits the live scale as the base. Otherwise the live scale is the base
     * times the pinch ratio and is also sent to the AR renderer. Native code is updated in both
     * cases.
     */
    public void scalePicture(float scale) {
        if (scale < 0) {
            baseScale = currentScale;
        } else {
            currentScale = baseScale * scale;
            if (ArCoreSupported || ArEngineSupported) {
                if (mRenderThread != null) {
                    mRenderThread.arRenderer.currentScale = currentScale;
                }
            }
        }
        synchronized (DrawCrossesActivity.this) {
            updateSketchPosition();
        }

    }

    /**
     * Native code gets scale, rotation in degrees and the offset as screen fractions. For example,
     * a rotation of pi/2 becomes 90, and paperX 270 with width 1080 becomes 0.25.
     */
    public void updateSketchPosition() {
        CVJNINative.updateSketchPosition(currentScale, currentRotate * 180. / Math.PI, paperX / width, paperY / height);
    }

    /**
     * Returns the start angle minus the current angle, wrapped so the result is in (0, 2pi]. Start
     * 0.5 and now 0.2 give 0.3; start 0.2 and now 0.5 give about 5.98; equal angles give 2pi, the
     * same orientation.
     */
    private double countAngle(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        L.d("angles!::", "currentangle:" + String.valueOf(Math.toDegrees(this.startAngle)));

        if (this.startAngle > radians) {
            return this.startAngle - radians;
        } else {
            return this.startAngle - radians + 2 * Math.PI;
        }

    }

    /**
     * Distance between the first two pointers; deltas of 3 and 4 give 5.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void countStartAngle(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        this.startAngle = radians;
        L.d("angles!::", "startangle:" + String.valueOf(Math.toDegrees(startAngle)));
    }

    /**
     * In wall or floor placement stages below 3, touches go to the AR renderer's wallMove. From
     * stage 3 on, and in paper mode, the shared gesture handler takes them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (arcoreMode && mRenderThread != null) {
            if (drawMode == MODE_WALL && mRenderThread.arRenderer.stage < 3)
                return mRenderThread.arRenderer.wallMove(event);
            else if (drawMode == MODE_FLOOR && mRenderThread.arRenderer.stage < 3) {
                return mRenderThread.arRenderer.wallMove(event);
            }
        }
        return moveSketchByTouch(event);
    }

    protected float opacity;

    /////////// TOP RIGHT OPACITY
    final GestureDetector gestureDetector = new GestureDetector(
            new GestureDetector.SimpleOnGestureListener() {
                public void onLongPress(MotionEvent e) {
                    sendDrawingEvent("ar_project_transparency_tapped");
                    touchMode = TRANS;
                    transparenceSeekBar.setVisibility(View.VISIBLE);
                    transparenceSeekBarBg.setVisibility(View.VISIBLE);
                    topWhiteBg.setVisibility(View.VISIBLE);
                    transparenceSeekBarBg.bringToFront();
                    transparenceSeekBar.bringToFront();
                }
            });

    /**
     * Hides the slider views and ends transparency mode; it is posted 3 seconds after the finger
     * lifts.
     */
    Runnable hideTransparenceRunnable = new Runnable() {
        @Override
        public void run() {
            transparenceSeekBar.setVisibility(View.GONE);
            transparenceSeekBarBg.setVisibility(View.GONE);
            topWhiteBg.setVisibility(View.GONE);
            touchMode = NONE;
        }
    };

    int transparenceUseCount = 0;

    /**
     * Sends the value to whichever renderer is active and keeps it for saving and mode switches.
     */
    public void transparency(float opacity) {
        if (!arcoreMode) {
            getMainRenderer().opacity = opacity;
        } else if (mRenderThread != null) {
            mRenderThread.arRenderer.opacity = opacity;
        }
        this.opacity = opacity;
    }

    /**
     * Paper mode allows a whole photo only after the sketch position has been found once. The
     * renderer fills in the photo later, and getPhoto polls for it.
     */
    public void preparePhoto(boolean isWhole) {
        if (!arcoreMode) {
            getMainRenderer().isWhole = getMainRenderer().sketchPositionOnceFound && isWhole;
            getMainRenderer().shouldMakePhoto = true;
        } else if (mRenderThread != null) {
            mRenderThread.arRenderer.isWhole = isWhole;
            mRenderThread.arRenderer.shouldMakePhoto = true;
        }
    }

    /**
     * Returns the active renderer's photo, or null while it is not ready or the render thread is
     * gone. photo() retries on null.
     */
    public Bitmap getPhoto(boolean whole, float rotation) {
        if (!arcoreMode) {
            return getMainRenderer().getPhoto();
        }
        return mRenderThread != null ? mRenderThread.arRenderer.getPhoto() : null;
    }

    ////////////// HELPERS
    private void toNoStage() {
        handWithPhone.setVisibility(View.INVISIBLE);
        wallMessage.setVisibility(View.INVISIBLE);
        walladdbutton.setVisibility(View.INVISIBLE);
        wallbackstageButton.setVisibility(View.INVISIBLE);
        wallbackstageButtonTop.setVisibility(View.INVISIBLE);
        videoButton.setVisibility(View.VISIBLE);
        makePhotoButton.setVisibility(View.VISIBLE);
    }

    /**
     * The lock views get the given visibility and then GONE, so they end hidden after each call.
     */
    private void setWallInterfaceVisibility(int visibility) {
        for (View view : buttonWallList) {
            view.setVisibility(visibility);
        }
        for (View view : buttonPaperList) {
            view.setVisibility(visibility);
        }
        for (View view : buttonFloorList) {
            view.setVisibility(visibility);
        }
        wallLock.setVisibility(visibility);
        floorLock.setVisibility(visibility);
        wallLock.setVisibility(View.GONE);
        floorLock.setVisibility(View.GONE);
    }

    private String sketchWholePath;

    /**
     * The current step's image URL in school mode, otherwise null.
     */
    public String getOnlineSketchPath() {
        if (schoolMode) {
            return stepsImagesOnline.get(currentStep);
        }
        return null;
    }

    /**
     * Priority: the current school step's local image, then the saved output file in the project
     * folder, then the existing project in that folder, then the gallery image path, which may be
     * null.
     */
    public String getSketchPath() {
        String path;
        if (schoolMode && stepsImages != null && !stepsImages.isEmpty()) {
            path = stepsImages.get(currentStep);
        } else if (outputfilename != null && !outputfilename.isEmpty()) {
            String saveFolder = PreferenceManager.getDefaultSharedPreferences(this).
                    getString("projectfolder", BaseActivity.DEFAULT_PROJECTFOLDER);
            path = saveFolder + "/" + outputfilename;
        } else {
            String projectPath = getIntent().getStringExtra("image_existing");
            if (projectPath != null) {
                String saveFolder = PreferenceManager.getDefaultSharedPreferences(this).
                        getString("projectfolder", BaseActivity.DEFAULT_PROJECTFOLDER);
                path = saveFolder + "/" + projectPath;
            } else {
                projectPath = getIntent().getStringExtra("image_gallery");
                path = projectPath;
            }
        }
        return path;
    }

    /**
     * Copies in 1 KB chunks. A read or write error deletes the partial destination. A missing
     * source leaves no destination file, which copyProjectFile reports as failure.
     */
    private void copyFile(File src, File dst) {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            dst.delete();
        }
    }

    /**
     * Returns true when nothing was saved and false on success. The source is the gallery image or
     * the existing project file. It creates a timestamped destination, then copies files from
     * outside the project folder and renames files already inside it, updating the intent extras
     * so later saves see the new name. It also renames the database row and sets projectSaved.
     */
    protected boolean copyProjectFile() {
        ValnoDorDatabaseHelper manager = new ValnoDorDatabaseHelper(this);
        Intent intent = getIntent();
        String imagePath = intent.getStringExtra("image_gallery");
        String projectPath = intent.getStringExtra("image_existing");
        File source;
        if (imagePath != null && !imagePath.equals("")) {
            source = new File(imagePath);
        } else {
            if (projectPath == null || projectPath.equals("")) {
                hideWait();
                return true;
            }
            String saveFolder = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("projectfolder", BaseActivity.DEFAULT_PROJECTFOLDER);
            source = new File(saveFolder + "/" + projectPath);
        }
        Date now = new Date();
        // The output name has one-second resolution, for example valnodor_20240131235959.png.
        outputfilename = "valnodor_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(now) + ".png";
        String saveFolder = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("projectfolder", BaseActivity.DEFAULT_PROJECTFOLDER);
        File dir = new File(saveFolder);
        if (!dir.exists()) {
            dir.mkdir();
        }
        File destination = new File(saveFolder + "/" + outputfilename);
        if (schoolMode) {
            // School mode renames the project row, deletes the old project file and copies the
            // current step's local image in its place.
            ArrayList<String> localImages = intent.getStringArrayListExtra("extra_school_images_local");
            try {
                manager.renameProject(source.getName(), destination.getName());
                L.d("project renamed", source.getName() + " to " + destination.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            source.delete();
            L.d("project file deleted", source.getName());
            source = new File(localImages.get(currentStep));
            intent.putExtra("image_existing", destination.getName());
        }
        if (!source.getPath().contains(saveFolder)) {
            copyFile(source, destination);
        } else if (schoolMode) {
            copyFile(source, destination);
        } else {
            source.renameTo(destination);
            intent.putExtra("image_existing", destination.getName());
            intent.putExtra("image_gallery", destination.getPath());
        }
        // No destination file means the copy failed, so the method reports that nothing was saved.
        if (!destination.exists()) {
            hideWait();
            return true;
        }
        try {
            if (!schoolMode) {
                manager.renameProject(source.getName(), destination.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        projectSaved = true;
        L.d("file saved", source + " to " + destination);
        return false;
    }

    /**
     * Returns false once the file was saved and the database update attempted. A database failure
     * is only printed and still returns false.
     */
    protected boolean saveProject() {
        if (!copyProjectFile()) {
            if (outputfilename != null && !outputfilename.equals("")) {
                try {
                    updateProjectInDb();
                    sendDrawingEvent("ar_project_saved");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Stores opacity, offset, scale and rotation. School rows carry the lesson id and step with
     * sketch id -1, and other rows carry the sketch id with -1 for both. Each update is followed
     * by a sync of the returned project id.
     */
    protected void updateProjectInDb() throws Exception {
        ValnoDorDatabaseHelper manager = new ValnoDorDatabaseHelper(this);
        int id = getIntent().getIntExtra("extra_sketch_id", NONE);
        if (schoolMode) {
            int scholarItemId = getIntent().getIntExtra("extra_school_lesson_id", NONE);
            int projectId = manager.updateProject(outputfilename, opacity, savedX, savedY, currentScale,
                    (float) currentRotate, -1, scholarItemId, currentStep);
            L.d("project saved", outputfilename + " " + scholarItemId + " " + currentStep);
            new SyncHelper(this).syncProject(projectId, null);
        } else {
            int projectId = manager.updateProject(outputfilename, opacity, savedX, savedY, currentScale,
                    (float) currentRotate, id, -1, -1);
            L.d("project saved", outputfilename + " -1 -1");
            new SyncHelper(this).syncProject(projectId, null);
        }
    }

    private PowerManager.WakeLock mWL;

    /**
     * The counter grows on every call, but the error overlay and the event fire only on the change
     * from found to lost.
     */
    public void sketchPositionLost() {
        L.d("sketch", "position lost");
        sheetLostSinceFound++;
        if (!sheetLost) {
            sheetLostCount++;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    errorGroup.setVisibility(View.VISIBLE);
                    errorGroup.bringToFront();
                }
            });
            sendDrawingEvent("ar_project_marks_lost");
            L.d("event", "lost count ++");
        }
        sheetLost = true;
    }

    /**
     * Only the first call shows the cross hint and sets marksFound, which lets loadCache run.
     */
    public void sheetFound() {
        if (!marksFound) {
            // The cross hint is shown only the first time marks are found.
            marksFound = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    hintHelper.showHint(TopHintHelper.TOPHINT_CIRCL);
                }
            });
        }
    }

    /**
     * Returns early when the state is unchanged. The hint and photo button changes are posted to
     * the main thread, while hintHelper and the school views with isTangoDevice are changed on the
     * calling thread.
     */
    protected void setFreezePosition(boolean b) {
        if (positionSet == b)
            return;
        positionSet = b;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (positionSet && !BaseApplication.isHaloMini) {
                    hintHelper.showHint(TopHintHelper.TOPHINT_SCALE);
                }
                if (PreferenceManager.getDefaultSharedPreferences(DrawCrossesActivity.this)
                        .getBoolean(PREFS_MESSAGE_SHOWN, false)) {
                    // The posted runnable uses the parameter b rather than positionSet.
                    makePhotoButton.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
                }

            }
        });

        hintHelper.setFreeze(b);

        if (positionSet) {
            if (schoolMode && isTangoDevice) {
                schoolInfoButton.setVisibility(View.VISIBLE);
                schoolText.setVisibility(View.VISIBLE);
                schoolTextShadow.setVisibility(View.VISIBLE);
                schoolPrevButton.setVisibility(View.VISIBLE);
                schoolNextButton.setVisibility(View.VISIBLE);
                schoolInfoButton.setChecked(true);
            }
        } else {
            if (schoolMode && isTangoDevice) {
                schoolInfoButton.setVisibility(View.GONE);
                schoolText.setVisibility(View.GONE);
                schoolTextShadow.setVisibility(View.GONE);
                schoolPrevButton.setVisibility(View.GONE);
                schoolNextButton.setVisibility(View.GONE);
                schoolInfoButton.setChecked(true);
            }
        }
    }

    /**
     * Sets projectSaved so the pause caused by finish skips saving, then opens the purchase screen
     * with the sketch path, the source screen and the lesson or sketch id.
     */
    private Runnable payPopupRunnable = new Runnable() {
        @Override
        public void run() {
            projectSaved = true;
            finish();

            final int itemId = getIntent().getIntExtra(
                    schoolMode ? "extra_school_lesson_id" : "extra_sketch_id", NONE);
            BuyProVersionActivity.startActivity(DrawCrossesActivity.this, getSketchPath(), schoolMode ? BuyProVersionActivity.FROM_LESSONS : BuyProVersionActivity.FROM_LIBRARY, itemId);
        }
    };

    int sheetLostCount = 0;
    protected boolean projectSaved;


    /**
     * In paper mode it marks the sketch as found once and logs the event. It then starts the
     * one-minute purchase countdown once, only for a locked product with locked set.
     */
    public void setSheetSearchingEnd() {
        if (drawMode == MODE_PAPER) {
            if (!getMainRenderer().sketchPositionOnceFound) {
                getMainRenderer().sketchPositionOnceFound = true;
            }
            sendDrawingEvent("ar_project_sketch_added_on_paper");
        }
        if (!Products.PRODUCTS.isUnlocked() && locked && !freeCountDownStarted) {
            freeCountDownStarted = true;
            mainHandler.postDelayed(payPopupRunnable, PAY_POPUP_DELAY_MILLIS);
        }
    }

    /**
     * Hides the error overlay and resets the lost counter. After a loss, or in school mode while
     * the next button is GONE, it ends the sheet search and posts the OK runnable, built once and
     * reused, which freezes the position and shows the scale hint.
     */
    public void sketchPositionFound() {
        L.d("sketch", "position found sheetLost " + sheetLost);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                errorGroup.setVisibility(View.INVISIBLE);
                errorGroup.bringToFront();
            }
        });
        Log.d("sketch", "position found sheetLost " + sheetLost);
        sheetLostSinceFound = 0;
        if (sheetLost || (schoolMode && schoolNextButton.getVisibility() == View.GONE)) {
            if (mOnOkClickRunnable == null) mOnOkClickRunnable = new Runnable() {
                @Override
                public void run() {
                    mOnOkButtonClickListener.onClick(null);
                    hintHelper.showHint(TopHintHelper.TOPHINT_SCALE);
                }
            };
            setSheetSearchingEnd();
            mainHandler.post(mOnOkClickRunnable);
        }
        sheetLost = false;
    }

    /**
     * Finishes with RESULT_ERROR and the message in "error_text".
     */
    public void closeWithError(String resultMessage) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("error_text", resultMessage);
        setResult(RESULT_ERROR, returnIntent);
        finish();
    }

    /**
     * Loads the current step's local image into the main renderer.
     */
    public void changeTexture(String path) {
        getMainRenderer().changeTexture(stepsImages.get(currentStep));
    }

    /**
     * Stops when not recording, judged by the SimpleView renderer's flag or otherwise by
     * mRecordingEnabled. Each tick shows as minutes and seconds and is rescheduled after 5000 ms;
     * for example tick 75 shows 01:15.
     */
    Runnable timelapseTickRunnable = new Runnable() {
        @Override
        public void run() {
            if (!(mSimpleView != null && mSimpleView.mainRenderer != null ? mSimpleView.mainRenderer.isRecording : mRecordingEnabled)) {
                return;
            }
            videoText.setText(String.format("%02d:%02d", tick / 60, tick % 60));
            tick++;
            mainHandler.postDelayed(timelapseTickRunnable, 5000);
        }
    };
    int tick = 0;

    /**
     * The AR path returns the render thread's renderer. If that thread is gone, it closes the
     * activity with an error and returns null. The fallback path returns SimpleView's renderer.
     */
    private MainRenderer getMainRenderer() {
        if (ArCoreSupported || ArEngineSupported) {
            if (mRenderThread != null)
                return mRenderThread.mainRenderer;
        } else {
            return mSimpleView.mainRenderer;
        }
        closeWithError("MainRenderer not found");
        return null;
    }

    protected TopHintHelper hintHelper;

    /**
     * Debug-only: posts the two analysis times, with and without HiAI, to the right-side texts.
     */
    public void setInfoTime(int time1, int time2) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (infoTextRight != null && infoTextRightTop != null && BaseApplication.DEBUG) {
                    infoTextRightTop.setText("with HiAI time:" + time2);
                    infoTextRight.setText("without HiAI time:" + time1);
                }
            }
        });
    }

    ////////////// RENDER THREAD
    @Override
    public void doFrame(long frameTimeNanos) {
        RenderHandler handler = mRenderThread.getHandler();
        if (handler != null && !sessionPaused) {
            Choreographer.getInstance().postFrameCallback(this);
            handler.sendDoFrame(frameTimeNanos);
        }
    }

    /**
     * Passes the new surface format and size to the render thread.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int surfaceWidth, int surfaceHeight) {
        Log.d("tagggg", "surfaceChanged fmt=" + format + " size=" + surfaceWidth + "x" + surfaceHeight + " holder=" + holder);
        RenderHandler handler = mRenderThread.getHandler();
        if (handler != null) {
            handler.sendSurfaceChanged(format, surfaceWidth, surfaceHeight);
        }
    }

    /**
     * Starts the render thread with the holder, the display refresh period, the sketch and the
     * mode flags, then waits until it is ready so its handler exists. It binds recording to the
     * thread, starts in paper mode, gives both renderers the current opacity, starts the hint
     * video, announces the surface and begins the frame loop.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("tagggg", "surfaceCreated holder=" + holder);
        mRenderThread = new RenderThread(this, mArCoreView.getHolder(), MiscUtils.getDisplayRefreshNsec(this),
                sketchWholePath, isLeftMode, arcoreMode, ArEngineSupported);
        mRenderThread.setName("RecordFBO GL render");
        mRenderThread.start();
        mRenderThread.waitUntilReady();
        recordVideoHelper = new RecordVideoHelper(this, videoText, videoButton, mRenderThread);
        ValnoDorDatabaseHelper manager = new ValnoDorDatabaseHelper(this);
        int id = getIntent().getIntExtra("extra_sketch_id", NONE);
        int scholarItemId = getIntent().getIntExtra("extra_school_lesson_id", NONE);
        Cursor projects = manager.getProject(getIntent().getStringExtra("image_existing"));
        int projectId = NONE;
        if (projects != null && projects.getCount() > 0) {
            projects.moveToFirst();
            projectId = projects.getInt(projects.getColumnIndex("_id"));
            projects.close();
        }
        recordVideoHelper.putIds(scholarItemId, id, projectId);
        changeToPaperMode();
        mRenderThread.mainRenderer.opacity = opacity;
        mRenderThread.arRenderer.opacity = opacity;
        startVideoHint(PreferenceManager.getDefaultSharedPreferences(this), false);
        RenderHandler handler = mRenderThread.getHandler();
        if (handler != null) {
            handler.sendSurfaceCreated();
        }
        Choreographer.getInstance().postFrameCallback(this);
    }

    /**
     * Stops recording, closes the analysis, asks the render thread to shut down and joins it, so
     * GL teardown finishes before the surface goes away. An interrupted join becomes a
     * RuntimeException. Then it clears the thread reference and stops frame callbacks.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("tagggg", "surfaceDestroyed holder=" + holder);
        RenderHandler handler = mRenderThread.getHandler();
        if (handler != null) {
            recordVideoHelper.stopRecord();
            mRenderThread.mainRenderer.sketchPositionOnceFound = false;
            mRenderThread.mainRenderer.closeAnalyse();
            handler.sendShutdown();
            try {
                mRenderThread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException("join was interrupted", e);
            }
        }
        mRenderThread = null;
        mRecordingEnabled = false;
        Choreographer.getInstance().removeFrameCallback(this);
        Log.d("tagggg", "surfaceDestroyed complete");
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    /**
     * Empty hook, so calls have no effect.
     */
    public void updateHintParams(final ArrayList<Integer> paperOutliner,
                                 final ArrayList<Float> emptyBorders,
                                 final ArrayList<Float> movementVector,
                                 final ArrayList<Float> paperSize,
                                 final ArrayList<Float> paperAngle,
                                 final int alphaSum) {
    }

}
