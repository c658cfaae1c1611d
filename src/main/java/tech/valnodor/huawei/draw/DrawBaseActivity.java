/*
 * Overlays a sketch on the live camera image so it can be traced, either placed on a sheet of
 * paper through native image analysis or on a wall or floor through ARCore. On each resume it
 * picks a camera path: with ARCore, the surface callbacks start a GL render thread that the
 * Choreographer drives once per frame; otherwise a SimpleView with its own renderer goes into the
 * camera container. Touch gestures move, scale, rotate and fade the sketch. Offset, scale,
 * rotation and opacity live in fields that are pushed to native code or the AR renderer and later
 * written back with the project. Public callbacks report the sheet found or lost, which drives
 * hints, the photo button and a one-time paid-version timer. Photos are watermarked and saved on
 * an io thread, the project is saved on pause or through the back dialog, and lesson step images
 * are downloaded and converted in the background.
 */
package tech.valnodor.huawei.draw;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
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
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;

import butterknife.BindAnim;
import butterknife.BindView;
import butterknife.BindViews;
import butterknife.OnClick;
import butterknife.Setter;
import butterknife.ViewCollections;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Config;
import com.google.ar.core.Session;
import com.google.ar.core.SharedCamera;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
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
import tech.valnodor.huawei.draw.gpu.MainRenderer;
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

/**
 * Acts as the callback for the AR surface view and as the Choreographer frame callback that drives
 * the render thread once per display frame.
 */
public class DrawBaseActivity extends BaseActivity implements SurfaceHolder.Callback, Choreographer.FrameCallback {
    /**
     * Used for the sketch opacity when the starting intent carries no "opacity" extra.
     */
    public static final float DEFAULT_OPACITY = 0.5f;
    /**
     * Values of drawMode. The field starts at 0, so paper mode is the default, and only paper mode
     * sends sketch positions to native code.
     */
    public static final int MODE_PAPER = 0;
    public static final int MODE_WALL = 1;
    public static final int MODE_FLOOR = 2;
    public static final String EXTRA_GAME_POPUP_NEEDED = "game_popup_needed";
    public static final int REQUEST_CODE = 0;
    /**
     * Gesture states kept in touchMode. TRANS and ZOOM both equal 1; each branch of
     * moveSketchByTouch reads that value in its own sense.
     */
    public static final int NONE = -1;
    public static final int TRANS = 1;
    public static final int ZOOM = 1;
    public static final int MOVE_NEW = 0;
    public static final int ZOOM_NEW = 2;

    /**
     * Static, so it keeps the value of the instance created most recently; onCreate reads it from
     * the "extra_school_mode" extra.
     */
    public static boolean schoolMode = false;

    /**
     * Background, player and close button of the hint video, always shown or hidden together
     * through VISIBILITY.
     */
    @BindViews({R.id.hint_player_bg, R.id.hint_player, R.id.hint_player_close})
    List<View> hintPlayerGroup;

    @BindView(R.id.hint_player)
    EasyVideoPlayer hintPlayer;

    /**
     * The floor, paper and wall option views of the mode picker, switched together by
     * setWallInterfaceVisibility; the switch button treats the first wall view's visibility as the
     * picker's open state.
     */
    @BindViews({R.id.wall_popup_floor_title, R.id.wall_popup_floor_subtitle, R.id.wall_popup_bg_bottom, R.id.wall_popup_floor_icon})
    List<View> buttonFloorList;

    @BindViews({R.id.wall_popup_paper_icon, R.id.wall_popup_bg_left, R.id.wall_popup_paper_subtitle, R.id.wall_popup_paper_title})
    List<View> buttonPaperList;

    @BindViews({R.id.wall_popup_bg_right, R.id.wall_popup_wall_title, R.id.wall_popup_wall_icon, R.id.wall_popup_wall_subtitle})
    List<View> buttonWallList;

    @BindView(R.id.camera_container)
    public FrameLayout cameraContainer;

    @BindView(R.id.wall_main_message)
    public TextView wallMessage;

    /**
     * setFreezePosition toggles the lesson step controls only when this and schoolMode are both
     * true.
     */
    protected boolean isTangoDevice = false;

    @BindView(R.id.last_photo)
    protected ImageView lastPhotoView;

    @BindView(R.id.last_photo_border)
    protected View lastPhotoBorderView;

    @BindView(R.id.ok_button)
    protected View okButton;

    @BindView(R.id.need_help)
    View needHelp;

    @BindView(R.id.photo_button)
    protected View makePhotoButton;

    @BindView(R.id.info_text_1)
    protected TextView infoCenterText;

    @BindView(R.id.info_text_2)
    protected TextView infoTextRight;

    @BindView(R.id.info_text_3)
    protected TextView infoTextRightTop;

    @BindView(R.id.draw_scaner_paper)
    protected SimpleDraweeView scanerPaper;

    @BindView(R.id.draw_scaner_line)
    protected View scanerLine;

    @BindAnim(R.anim.scaner_slide_in)
    protected Animation slideIn;

    @BindView(R.id.school_infobutton)
    protected CheckableImageView schoolInfoButton;

    @BindView(R.id.wall_mode_checkbox)
    public CheckableImageView switchModeButton;

    @BindView(R.id.wall_mode_bg)
    public View switchModeBg;

    @BindView(R.id.cameracpp_gradient)
    protected View schoolTextShadow;

    @BindView(R.id.school_nextstep_button)
    protected CheckableTextView schoolNextButton;

    @BindView(R.id.school_prevstep_button)
    protected CheckableTextView schoolPrevButton;

    @BindView(R.id.school_step_text)
    protected TextView schoolText;

    @BindView(R.id.wall_add_button)
    public CheckableImageView walladdbutton;

    @BindView(R.id.wall_backstage_button)
    public View wallbackstageButton;

    @BindView(R.id.wall_backstage_button_top)
    public View wallbackstageButtonTop;

    @BindView(R.id.video_button)
    protected CheckableImageView videoButton;

    @BindView(R.id.cameracpp_hint_close)
    View closeTopHintButton;

    @BindView(R.id.wall_lock)
    View wallLock;

    @BindView(R.id.floor_lock)
    View floorLock;

    @BindView(R.id.wall_hand_with_phone)
    public View handWithPhone;

    @BindView(R.id.video_text)
    protected TextView videoText;

    protected TopHintHelper hintHelper;

    @BindView(R.id.wall_mode_name)
    public TextView switchModeTitle;

    @BindView(R.id.toggleButton)
    CheckableImageView huaweiButton;

    @BindView(R.id.circlesThreshold_seekbar)
    SeekBar circleProgress;

    @BindView(R.id.pulsing_hand_image)
    View hintHandImage;

    @BindView(R.id.pulsing_blue_circle)
    ImageView pulsingBlueCircle;

    @BindView(R.id.pulsing_blue_circle_2)
    ImageView pulsingBlueCircle2;

    @BindView(R.id.pulsing_title)
    TextView pulsingTitle;

    @BindViews({R.id.draw_scaner_above, R.id.draw_scaner_below, R.id.draw_scaner_left, R.id.draw_scaner_right, R.id.draw_scaner_line, R.id.draw_scaner_paper})
    List<View> scanerPaperGroup;

    @BindView(R.id.error_group)
    protected Group errorGroup;

    @BindView(R.id.error_title)
    View topErrorTitle;

    @BindView(R.id.error_subtitle)
    View topErrorSubtitle;

    @BindView(R.id.caution_message)
    View cautionMessage;

    @BindView(R.id.cameracpp_hint_whitebg_3)
    View topWhiteBg;

    @BindView(R.id.seekBar_transparency)
    SeekBar transparenceSeekBar;

    @BindView(R.id.seekBar_transparency_bg)
    View transparenceSeekBarBg;

    /**
     * Set in onCreate from the "huawei_is_supported" preference; it gates model loading, inference
     * and unloading.
     */
    boolean hiaiIsSupported = false;

    /**
     * True while the ARCore session is paused or being replaced; doFrame stops forwarding frames
     * while it is set.
     */
    public boolean sessionPaused;

    private Config arcoreConfig;

    /**
     * True while the sketch is drawn by the AR renderer for wall or floor; false in paper mode,
     * where the main renderer and native positioning are used.
     */
    boolean arcoreMode = false;

    /**
     * ArCoreSupported is true only after checkArCoreInstalled has created and configured a
     * session; loadCameraView resets ArEngineSupported to false on every resume.
     */
    boolean ArCoreSupported = false;
    boolean ArEngineSupported = false;

    /**
     * Camera view used when no AR path is available, next to the GL thread used with ARCore;
     * getMainRenderer chooses between them.
     */
    private SimpleView mSimpleView;
    RenderThread mRenderThread;

    /**
     * Created on the main thread, so runnables posted to it update views there.
     */
    public Handler mMainHandler = new Handler();

    @BindView(R.id.pageThreshold_seekbar)
    SeekBar pageProgress;
    @BindView(R.id.spinner)
    Spinner spinner;

    @BindView(R.id.fboActivity_surfaceView)
    SurfaceView mArCoreView;
    public SharedCamera sharedCamera;

    public ARSession mEngineSession;

    public DisplayRotationHelper mDisplayRotationHelper;

    /**
     * ARCore session; each successful checkArCoreInstalled closes the old one and creates a new
     * one.
     */
    public Session mSession;
    private AssetManager mgr;

    float baseScale = 1; //умножается на текующий скейл
    /**
     * currentScale is baseScale times the live pinch ratio; scalePicture(-1) copies it back into
     * baseScale when a pinch ends.
     */
    float currentScale = 1;
    /**
     * Rotation in radians: initRotate is the committed value, currentRotate the live one during a
     * two-finger gesture. Native calls receive it converted to degrees.
     */
    double currentRotate = 0;
    double initRotate = 0;
    /**
     * Live sketch offset in screen pixels in paper mode; savedX and savedY hold the offset
     * committed when a drag ends.
     */
    float paperX;

    float paperY;
    float savedX = 0;
    float savedY = 0;

    /**
     * During a pinch, the finger spacing at its start; during a one-finger gesture, the x
     * coordinate of the touch-down, which the opacity drag measures from.
     */
    float oldDist;
    /**
     * Angle in radians of the line between the first two pointers when the two-finger gesture
     * began.
     */
    double startAngle;
    public int drawMode;

    /**
     * Set by loadCache so the saved position is pushed to native code once.
     */
    boolean cacheLoaded = false;

    protected float opacity;

    /**
     * File name of the saved project inside the project folder; null until copyProjectFile first
     * succeeds.
     */
    protected String outputfilename;

    /**
     * Sketch path captured in onCreate and handed to the render thread or the SimpleView.
     */
    private String sketchWholePath;

    public boolean isLeftMode;

    /**
     * Ensures the paid-version timer in setSheetSearchingEnd is started at most once per screen.
     */
    boolean freeCountDownStarted = false;

    public int currentStep;

    protected ArrayList<String> stepsTexts;
    protected ArrayList<String> stepsImages;
    protected ArrayList<String> stepsImagesOnline;

    /**
     * Serializes the existence check and conversion of step images between the background preload
     * and on-demand loads, so two threads never write the same step file at once.
     */
    private final Object stepsLock = new Object();

    /**
     * Result code that closeWithError passes to setResult.
     */
    int RESULT_ERROR = 2;

    /**
     * Inference times reported by the model, averaged for the debug text.
     */
    ArrayList<Float> huaweiInnerTime = new ArrayList<>();

    /**
     * Angle used for native positioning, set by setScreenRotation; it differs from the display
     * rotation (ROTATION_90 maps to 0).
     */
    public float screenRotation = 0;

    /**
     * False while the sheet is being searched and only a pinch is handled; true once the position
     * is frozen, which enables one-finger moves and the opacity drag.
     */
    protected boolean positionSet = false;

    /**
     * From the "extra_free" extra, true when absent; with the paid version locked it lets
     * setSheetSearchingEnd start the paid-version timer.
     */
    protected boolean locked = true;

    /**
     * Becomes true after the first install prompt, so later install checks in this activity do not
     * prompt again.
     */
    private boolean installRequested = false;

    private boolean stopScanerAnimation = false;

    private MessageInterface onPhotoHintDone;

    private MessageInterface onBackPressedHintDone;

    /**
     * Opens the photo gallery when the last-photo thumbnail is tapped.
     */
    private View.OnClickListener mOnLastPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(DrawBaseActivity.this, PhotoGalleryActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Freezes the sketch position and shows the photo button; sketchPositionFound runs it through
     * mOnOkClickRunnable.
     */
    protected View.OnClickListener mOnOkButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            synchronized (this) {
                setFreezePosition(true);
                makePhotoButton.setVisibility(View.VISIBLE);

            }
        }
    };


    /**
     * sheetLostCount counts found-to-lost changes and sheetLostSinceFound counts lost reports
     * since the last found one. sheetLost starts true, so the first found report runs the freeze
     * path.
     */
    int sheetLostCount = 0;
    public int sheetLostSinceFound = 0;
    boolean sheetLost = true;
    /**
     * Screen size in pixels from the display metrics at creation; paper offsets are divided by
     * these before going to native code.
     */
    public int height;
    public int width;

    /**
     * Set the first time sheetFound runs; loadCache waits for it.
     */
    protected boolean marksFound = false;

    /**
     * True once the project is saved or the screen is leaving for the paid-version screen; onPause
     * skips saving while it is set.
     */
    protected boolean projectSaved = false;

    /**
     * After the free-use delay, closes this screen and opens the paid-version screen for the
     * current lesson or sketch id. projectSaved is set first, so the onPause that follows finish
     * does not save the project.
     */
    private Runnable payPopupRunnable =
            new Runnable() {
                @Override
                public void run() {
                    projectSaved = true;
                    finish();
                    int id = schoolMode ? getIntent().getIntExtra("extra_school_lesson_id", -1)
                            : getIntent().getIntExtra("extra_sketch_id", -1);
                    BuyProVersionActivity.startActivity(DrawBaseActivity.this, getSketchPath(), schoolMode ? BuyProVersionActivity.FROM_LESSONS : BuyProVersionActivity.FROM_LIBRARY, id);
                }
            };

    /**
     * Subscriptions of background work; onDestroy unsubscribes each one.
     */
    protected ArrayList<Subscription> currentObservables = new ArrayList<Subscription>();

    /**
     * Shows hint 1 before shooting; whether the hint is confirmed, declined or dismissed, a normal
     * (not whole) photo is taken.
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
                    photo(false);
                }

                @Override
                public void onDismiss() {
                    photo(false);
                }
            };
            HintMessage.show(DrawBaseActivity.this, 1, onPhotoHintDone);

        }
    };

    /**
     * A long press takes the whole-sheet photo without showing the hint.
     */
    private View.OnLongClickListener mOnMakeWholePhotoClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            photo(true);
            return true;
        }
    };

    /**
     * Lets ViewCollections.set apply one visibility to every view in a bound list.
     */
    static final Setter<View, Integer> VISIBILITY = new Setter<View, Integer>() {
        @Override
        public void set(View view, Integer value, int index) {
            view.setVisibility(value);
        }
    };

    /**
     * Hook for subclasses; onCreate calls it with 270.
     */
    protected void onRotationChanged(float o) {
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Empty hook for subclasses.
     */
    public void updateHintParams(ArrayList<Integer> centerX, ArrayList<Float> centerY, ArrayList<Float> width, ArrayList<Float> height,
                                 ArrayList<Float> angle, int status) {
    }

    /**
     * Returns how far the two-pointer line has turned since countStartAngle, as startAngle minus
     * the current angle, kept positive by adding 2π. Start 0.5 and now 0.2 gives 0.3; start 0.2
     * and now 0.5 gives 2π − 0.3 ≈ 5.98, the same turn the other way; equal angles give 2π, a full
     * turn.
     */
    private double countAngle(MotionEvent event) {

        double deltaX = (event.getX(0) - event.getX(1));
        double deltaY = (event.getY(0) - event.getY(1));
        double angle = Math.atan2(deltaY, deltaX);
        L.d("angles!::", "currentangle:" + String.valueOf(Math.toDegrees(startAngle)));
        if (startAngle > angle) {
            return (startAngle - angle);
        } else {
            return (startAngle - angle + Math.PI * 2);
        }
    }

    /**
     * Records the angle of the line between pointers 1 and 0 when a second finger lands;
     * countAngle measures against it.
     */
    private void countStartAngle(MotionEvent event) {

        double deltaX = (event.getX(0) - event.getX(1));
        double deltaY = (event.getY(0) - event.getY(1));
        startAngle = Math.atan2(deltaY, deltaX);
        L.d("angles!::", "startangle:" + String.valueOf(Math.toDegrees(startAngle)));
    }

    /**
     * Handles sketch gestures. The long-press detector sees each event first. Before positionSet
     * only a two-finger pinch-rotate is handled; after it, one finger drags the sketch, or fades
     * it after a long press, and two fingers pinch-rotate. The event is then passed on to the
     * superclass.
     */
    public boolean moveSketchByTouch(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) return true;
        L.d("shift: event:", "type: " + MotionEvent.actionToString((event.getAction())) + " x: " + event.getX() + " y: " + event.getY());
        if (!positionSet) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // A touch while the sheet is not positioned asks the paper renderer to search
                // again.
                case MotionEvent.ACTION_DOWN:
                    if (!arcoreMode) {
                        getMainRenderer().forceFindPaper();
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Spacing and angle are recorded only with two pointers down, since both read
                    // pointers 0 and 1.
                    if (event.getPointerCount() >= 2) {
                        touchMode = ZOOM;
                        oldDist = spacing(event);
                        startEvent = new Point(event.getX(), event.getY());
                        countStartAngle(event);
                        L.d("angle", "startEvent change");
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchMode == ZOOM) {
                        if (event.getPointerCount() >= 2) {
                            float delta = spacing(event);
                            double angle = countAngle(event);
                            // Moves with the fingers 10 px or less apart are ignored, so the ratio
                            // is never taken from a near-zero spacing.
                            if (delta > 10f) {
                                // The scale is relative to the spacing at gesture start: 200 px
                                // growing to 300 px gives 1.5, and with baseScale 1.5 the sketch
                                // goes to 2.25.
                                float scale = delta / oldDist;
                                if (scale > 0) {
                                    scalePicture(scale);
                                    rotatePicture(angle);
                                }
                            }
                        }
                    }
                    break;
                // The lifting pointer is still counted here, so a two-finger gesture reports 2.
                // Passing -1 commits the live scale into baseScale, and acceptRotatePicture
                // commits the rotation.
                case MotionEvent.ACTION_POINTER_UP:
                    if (touchMode == ZOOM && event.getPointerCount() >= 2) {
                        scalePicture(-1);
                        L.d("angle:", "accept");
                        acceptRotatePicture();
                        hintHelper.hideCurrentHint();
                    }

                    touchMode = NONE;
                    break;
            }
        } else {
            switch (event.getAction() & MotionEvent.ACTION_MASK) { // Скейл-Мув
                case MotionEvent.ACTION_DOWN:
                    // While the sheet is lost in paper mode a touch only restarts the search and
                    // no drag starts.
                    if (sheetLost && !arcoreMode) {
                        getMainRenderer().forceFindPaper();
                    } else {
                        // In transparency mode a new touch keeps TRANS and cancels the pending
                        // hide of the opacity bar, so the bar stays up while dragging.
                        if (touchMode != TRANS) {
                            touchMode = MOVE_NEW;
                        } else {
                            mMainHandler.removeCallbacks(hideTransparenceRunnable);
                        }
                        // The down x coordinate goes into oldDist for the opacity drag below;
                        // startEvent is the drag origin.
                        oldDist = event.getX();
                        startEvent = new Point(event.getX(), event.getY());
                    }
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
                        // The offset is measured from the down point; movePicture adds the
                        // committed offset.
                        movePicture((float) (event.getX() - startEvent.x), (float) (event.getY() - startEvent.y));
                    } else if (touchMode == TRANS) {
                        // Opacity drag: the horizontal distance from the down point, as a share of
                        // screen height and divided by 5, scales opacity. On a 1080 px high screen
                        // a 108 px leftward drag gives 0.1, a step of 0.02, and 0.5 becomes 0.51.
                        // Each move event applies the whole distance since touch-down again, so
                        // the change compounds while the finger is held away; the direction flips
                        // when screenRotation is 90 or 270.
                        float touchX = event.getX();
                        float dragged = (oldDist - touchX) / height;
                        float sideStep = dragged/5;
                        if (screenRotation % 180 != 0) {
                            sideStep = -sideStep;
                        }
                        opacity *= (sideStep+1);
                        // Opacity is held in 0.1..1, which maps to seek bar progress 0..90.
                        if (opacity > 1) opacity = 1;
                        if (opacity < 0.1f) opacity = 0.1f;
                        transparenceSeekBar.setProgress((int)(opacity*100)-10);
                        transparency(opacity);
                    } else if (touchMode == ZOOM_NEW) {
                        if (event.getPointerCount() >= 2) {
                            float delta = spacing(event);
                            double angle = countAngle(event);
                            // No minimum spacing is applied in this branch.
                            float scale = delta / oldDist;
                            scalePicture(scale);
                            rotatePicture(angle);
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Commits scale and rotation as in the unpositioned branch.
                    if (touchMode == ZOOM_NEW && event.getPointerCount() >= 2) {
                        scalePicture(-1);
                        acceptRotatePicture();
                        hintHelper.hideCurrentHint();
                    }
                    touchMode = NONE;
                    L.e("tango_jni_example", "SetPosition6");
                    break;
                case MotionEvent.ACTION_UP:
                    // The drag offset is added to the committed offset only on release.
                    if (touchMode == MOVE_NEW) {
                        acceptmove((float) (event.getX() - startEvent.x), (float) (event.getY() - startEvent.y));
                        touchMode = NONE;
                    }
                    // The opacity bar hides 3 s after the last release; a touch-down in
                    // transparency mode cancels that.
                    if (touchMode == TRANS || transparenceSeekBar.getVisibility() == View.VISIBLE) {
                        mMainHandler.postDelayed(hideTransparenceRunnable, 3000);
                        transparenceUseCount++;
                        hintHelper.hideCurrentHint();
                        sendDrawingEvent("ar_project_transparency_changed");
                    }
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Current gesture state, one of the gesture constants above.
     */
    protected int touchMode = NONE;

    /**
     * Counts finished opacity drags.
     */
    int transparenceUseCount = 0;

    /**
     * A long press switches to transparency mode and brings the opacity bar and its background to
     * the front.
     */
    final GestureDetector gestureDetector = new GestureDetector(
            new GestureDetector.SimpleOnGestureListener() {

                @Override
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
     * Hides the opacity bar and ends transparency mode.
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

    /**
     * In wall or floor mode, while the AR renderer's stage is below 3, touches go to its wallMove;
     * afterwards, and in paper mode, they go to moveSketchByTouch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (arcoreMode) {
            if (mRenderThread != null) {
                if (drawMode == MODE_WALL && mRenderThread.arRenderer.stage < 3) {
                    return mRenderThread.arRenderer.wallMove(event);
                }
                if (drawMode == MODE_FLOOR && mRenderThread.arRenderer.stage < 3) {
                    return mRenderThread.arRenderer.wallMove(event);
                }
                return moveSketchByTouch(event);
            }
            return moveSketchByTouch(event);
        } else {
            return moveSketchByTouch(event);
        }
    }

    /**
     * Recomputes screenRotation and, in paper mode, clears sketchPositionOnceFound so the sketch
     * is found again. The top hint is hidden in landscape and shown otherwise.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setScreenRotation();
        if(!arcoreMode) {
            getMainRenderer().sketchPositionOnceFound = false;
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
     * Shows the new photo in the thumbnail with a fade-in, hides the wait indicator and fades the
     * thumbnail out 3 s later.
     */
    public void animateLastPhoto(final Bitmap photo) {
        // A recording stopped by onDestroy finds the views already gone.
        if (lastPhotoView == null) return;
        lastPhotoVisible();

        lastPhotoView.setImageBitmap(photo);

        hideWait();

        if (mMainHandler != null)
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lastPhotoInvisible();
                }
            }, 3000);
    }

    /**
     * Fades the thumbnail and its border out and makes them invisible once the animation ends.
     */
    protected void lastPhotoInvisible() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.lastphotoland_fadeout);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                lastPhotoView.setVisibility(View.INVISIBLE);
                lastPhotoBorderView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (lastPhotoView != null && lastPhotoBorderView != null) {
            lastPhotoView.startAnimation(anim);
            lastPhotoBorderView.startAnimation(anim);
        }
    }

    /**
     * Starts the fade-in and makes both views visible at once.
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

    /**
     * Runs on an io thread from initSchool. For each step whose local image is missing, downloads
     * the online image, converts it with the native sketch filter and writes it to the local path,
     * all under stepsLock.
     */
    protected void loadAllSteps() {
        for (int i = 0; i < stepsImages.size(); i++) {
            synchronized (stepsLock) {
                if (!(new File(stepsImages.get(i)).exists())) {
                    L.d("Loading step around", "load " + stepsImagesOnline.get(i));
                    Bitmap bitmap = MainActivity.getBitmapFromURL(stepsImagesOnline.get(i));
                    Mat img = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC4);
                    Mat sketch = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC4);
                    Utils.bitmapToMat(bitmap, img);
                    CVJNINative.convertSketch(img.getNativeObjAddr(), sketch.getNativeObjAddr());
                    // OpenCV's imwrite expects blue-green-red channel order, so the RGBA result is
                    // reordered before writing.
                    Imgproc.cvtColor(sketch, sketch, Imgproc.COLOR_RGBA2BGRA);
                    Imgcodecs.imwrite(stepsImages.get(i), sketch);
                }
            }
        }
    }

    /**
     * Loads the texture for the current step, taking the path from stepsImages at currentStep.
     */
    public void changeTexture(String name) {
        getMainRenderer().changeTexture(stepsImages.get(currentStep));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Immersive full screen and keep-screen-on are set before the layout; onWindowFocusChanged
        // applies them again whenever focus returns.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        L.d("GpuImagelifecycle", "onCreate");
        // A full wake lock keeps the screen on; onPause releases it and onResume takes it again.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        mWL = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");
        mWL.acquire();
        // The layout id is set before super.onCreate, and the bound views are only touched after
        // that call.
        layoutId = R.layout.activity_draw_gpu;
        super.onCreate(savedInstanceState);
        sendDrawingEvent("ar_project_started");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        schoolMode = getIntent().getBooleanExtra("extra_school_mode", false);
        onRotationChanged(270);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        height = dm.heightPixels;
        width = dm.widthPixels;
        Intent data = getIntent();
        locked = data.getBooleanExtra("extra_free", true);

        hintHelper = new TopHintHelper(this);

        transparenceSeekBarBg.setVisibility(View.GONE);
        transparenceSeekBar.setVisibility(View.GONE);
        topWhiteBg.setVisibility(View.GONE);

        okButton.setOnClickListener(mOnOkButtonClickListener);
        lastPhotoView.setOnClickListener(mOnLastPhotoClickListener);
        makePhotoButton.setOnClickListener(mOnMakePhotoClickListener);
        makePhotoButton.setOnLongClickListener(mOnMakeWholePhotoClickListener);

        opacity = getIntent().getFloatExtra("opacity", DEFAULT_OPACITY);

        String photoFolder = sharedPrefs.getString("photofolder", EnvironmentStatics.DEFAULT_PHOTOFOLDER);

        File mediaStorageDir = new File(photoFolder);
        // The photo folder is created if missing; an empty or unreadable folder sets noCaptures so
        // the thumbnail stays hidden.
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir();
        }

        File[] files = mediaStorageDir.listFiles();
        if (files == null || files.length == 0) {
            noCaptures = true;
        }

        // Replaces the handler made with the field before any delayed work is posted below.
        mMainHandler = new Handler();

        setScreenRotation();

        initSchool();

        errorGroup.setVisibility(View.INVISIBLE);
        okButton.bringToFront();
        okButton.setVisibility(View.GONE);

        sketchWholePath = getSketchPath();

        isLeftMode = sharedPrefs.getBoolean("lefthanded", false);

        // The model loads only when an earlier check stored huawei_is_supported; mgr gives the
        // loader the app's assets.
        if (sharedPrefs.getBoolean("huawei_is_supported", false)) {
            hiaiIsSupported = true;
            mgr = getResources().getAssets();
            ModelManager.init();
            loadHuaweiModel();
        }

        okButton.setVisibility(View.GONE);
        lastPhotoView.setVisibility(View.INVISIBLE);
        lastPhotoBorderView.setVisibility(View.INVISIBLE);

        // The rotation helper exists only on API 23 and up; onPause and onResume guard their calls
        // the same way.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            mDisplayRotationHelper = new DisplayRotationHelper(this);
        }

        // This listener is replaced further down by one that advances the AR renderer's stage.
        walladdbutton.setOnClickListener(v -> {
            if (mRenderThread != null) {
                toStageFour();
            }
        });

        installRequested = false;

        // Starts with the saved project's offset, scale and rotation (none, unit scale and no
        // rotation for a new one). Base and current values are equal between gestures.
        savedX = getIntent().getFloatExtra("shiftX", 0);
        savedY = getIntent().getFloatExtra("shiftY", 0);
        currentScale = getIntent().getFloatExtra("scale", 1);
        baseScale = currentScale;
        currentRotate = getIntent().getFloatExtra("rotate", 0);
        initRotate = currentRotate;

        // The picker opens only when an AR path is available; a tap toggles it, using the first
        // wall view's visibility as the open state.
        switchModeButton.setOnClickListener(view -> {
            if (ArCoreSupported || ArEngineSupported) {
                if (buttonWallList.get(0).getVisibility() == View.GONE) {
                    setWallInterfaceVisibility(View.VISIBLE);
                } else {
                    setWallInterfaceVisibility(View.GONE);
                }
            } else {
                setWallInterfaceVisibility(View.GONE);
            }

        });

        toNoStage();

        lastPhotoBorderView.setVisibility(View.INVISIBLE);
        lastPhotoView.setVisibility(View.INVISIBLE);

        if (BaseApplication.DEBUG) initDebugViews();

        // Replaces the listener set above, so a tap advances the AR renderer to its next stage.
        walladdbutton.setOnClickListener(view -> {
            if (mRenderThread != null) {
                mRenderThread.arRenderer.nextStage();
            }
        });

        // Both back buttons step the AR renderer back one stage.
        wallbackstageButton.setOnClickListener((view) -> {
            if (mRenderThread != null)
                mRenderThread.arRenderer.previousStage();
        });

        wallbackstageButtonTop.setOnClickListener((view) -> {
            if (mRenderThread != null)
                mRenderThread.arRenderer.previousStage();
        });

        scanerPaper.setVisibility(View.VISIBLE);
        scanerLine.setVisibility(View.VISIBLE);
        pulsingBlueCircle.setVisibility(View.INVISIBLE);
        pulsingBlueCircle2.setVisibility(View.INVISIBLE);
        pulsingTitle.setVisibility(View.INVISIBLE);

        // After 500 ms, once the paper outline has a height, the scanner line sweeps down that
        // height and back, 3 s each way, without end.
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator o = ObjectAnimator.ofFloat(scanerLine, "translationY", (float) scanerPaper.getHeight());
                o.setDuration(3000);
                o.setRepeatCount(ObjectAnimator.INFINITE);
                o.setRepeatMode(ObjectAnimator.REVERSE);
                o.start();
            }
        }, 500);
        prestartPulsing();

        // In school mode without the paid version, the lesson is recorded as a used free lesson.
        if (schoolMode) {
            if (!Products.PRODUCTS.isUnlocked()) {
                int lessonId = getIntent().getIntExtra("extra_school_lesson_id", -1);
                PopupManager popupManager = new PopupManager(getApplicationContext());
                popupManager.addFreeLessonsDone(lessonId);
            }

        }

        // After 5 s the caution message is hidden and the mode title collapses.
        hideHintsIn5SecondsRunnable = new Runnable() {
            @Override
            public void run() {
                cautionMessage.setVisibility(View.GONE);
                closeSwitchMode();
            }
        };

        mMainHandler.postDelayed(hideHintsIn5SecondsRunnable, 5000);

        setWallInterfaceVisibility(View.GONE);
        // Runs after 500 ms so window insets are available, and only the first cutout rect is
        // used. A cutout on the right half moves the close button, opacity bar and error texts
        // left of it: width 2340 and a cutout starting at 2200 give end margins of 140, and 135
        // for the close button. Otherwise the white top strip takes the cutout's bottom as its
        // height and the error title moves 15 px below it.
        mMainHandler.postDelayed(displayCutoutInitRunnable = () -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout displayCutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                if (displayCutout != null) {
                    List<Rect> rects = displayCutout.getBoundingRects();
                    if (rects.get(0).left > width / 2) {
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) closeTopHintButton.getLayoutParams();
                        layoutParams.setMarginEnd(width - rects.get(0).left - 5);
                        closeTopHintButton.setLayoutParams(layoutParams);
                        ConstraintLayout.LayoutParams transparenceParams = (ConstraintLayout.LayoutParams) transparenceSeekBar.getLayoutParams();
                        transparenceParams.setMarginEnd(width - rects.get(0).left);
                        transparenceSeekBar.setLayoutParams(transparenceParams);
                        ConstraintLayout.LayoutParams topErrorTitleParams = (ConstraintLayout.LayoutParams) topErrorTitle.getLayoutParams();
                        topErrorTitleParams.setMarginEnd(width - rects.get(0).left);
                        topErrorTitle.setLayoutParams(topErrorTitleParams);
                        ConstraintLayout.LayoutParams topErrorSubtitleParams = (ConstraintLayout.LayoutParams) topErrorSubtitle.getLayoutParams();
                        topErrorSubtitleParams.setMarginEnd(width - rects.get(0).left);
                        topErrorSubtitle.setLayoutParams(topErrorSubtitleParams);
                    } else {
                        ConstraintLayout.LayoutParams topWhiteBgParams = (ConstraintLayout.LayoutParams) topWhiteBg.getLayoutParams();
                        topWhiteBgParams.height = rects.get(0).bottom;
                        topWhiteBg.setLayoutParams(topWhiteBgParams);
                        topWhiteBg.setVisibility(View.VISIBLE);
                        ConstraintLayout.LayoutParams topErrorTitleParams = (ConstraintLayout.LayoutParams) topErrorTitle.getLayoutParams();
                        topErrorTitleParams.setMargins(0, rects.get(0).bottom + 15, 0, 0);
                        topErrorTitle.setLayoutParams(topErrorTitleParams);
                    }
                }
            }
            // The title's measured width plus 50 px is the width openSwitchMode and
            // closeSwitchMode animate to and from.
            switchModeWidth = switchModeTitle.getMeasuredWidth() + 50;
        }, 500);
    }

    /**
     * 0 until the cutout runnable has measured the title.
     */
    private int switchModeWidth;

    /**
     * Releases the wake lock, pauses the camera path in use, stops frame callbacks and saves the
     * project unless it was already saved. Without ARCore the paper renderer's camera is closed,
     * and the next onResume builds a new camera view.
     */
    @Override
    protected void onPause() {
        L.d("GpuImagelifecycle", "onPause");
        if (mWL.isHeld()) mWL.release();
        if (arcoreMode) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                mDisplayRotationHelper.onPause();
            }
        } else {
            getMainRenderer().initDone = false;
        }

        if (ArCoreSupported) {
            if (mSession != null) {
                mSession.pause();
                sessionPaused = true;
            }
        } else {
            getMainRenderer().mCamera2Helper.closeCamera();
        }

        if (ArEngineSupported) {
            mEngineSession.pause();
        }

        Log.d("tagggg", "onPause unhooking choreographer");
        // Frames stop here; onResume hooks the callback again if a render thread exists.
        Choreographer.getInstance().removeFrameCallback(this);

        if (!projectSaved) {
            saveProject();
        }
        super.onPause();
    }

    /**
     * Asks before leaving. On yes the project is saved on an io thread with the wait indicator
     * shown, then the screen finishes on the main thread; no and dismiss keep the screen open.
     */
    @Override
    public void onBackPressed() {
        HintMessage.dismiss(this);
        onBackPressedHintDone = new MessageInterface() {
            @Override
            public void onYesClicked() {
                Observable.just(null)
                        .map(o -> {
                            saveProject();
                            return null;
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(() -> {
                            showWait();
                        })
                        .subscribe(o -> {
                            hideWait();
                            finish();
                        });
            }

            @Override
            public void onNoClicked() {

            }

            @Override
            public void onDismiss() {

            }
        };
        HintMessage.show(this, 0, onBackPressedHintDone);
    }

    /**
     * Posted by sketchPositionFound and removed in onDestroy.
     */
    private Runnable mOnOkClickRunnable;

    private OrientationEventListener mOrientationListener;

    /**
     * The debug seek bars and spinner get their limits and empty listeners and are then hidden.
     */
    private void initDebugViews() {
        pageProgress.setMax(10);
        pageProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        circleProgress.setMax(20);
        circleProgress.setProgress(0);
        circleProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        pageProgress.setVisibility(View.GONE);
        circleProgress.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
    }

    /**
     * Immersive mode is dropped when the window loses focus, so it is applied again each time
     * focus returns.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Drops view references, pending runnables, listeners and helpers, unsubscribes background
     * work, closes paper analysis when no AR path was used and unloads the model. Nulled views let
     * later callbacks such as animateLastPhoto see that the screen is gone.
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
        mMainHandler.removeCallbacks(mOnOkClickRunnable);
        mMainHandler.removeCallbacks(savePhotoRunnable);
        mMainHandler.removeCallbacks(hideHintsIn5SecondsRunnable);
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


        // Only the SimpleView path closes its analysis here; with a render thread it is closed in
        // surfaceDestroyed.
        if (!ArCoreSupported && !ArEngineSupported) {
            mSimpleView.mainRenderer.sketchPositionOnceFound = false;
            mSimpleView.mainRenderer.closeAnalyse();
        }
        if (hiaiIsSupported) {
            // A missing native library while unloading is ignored.
            try {
                ModelManager.unloadModelSync();
                Constant.AI_OK.intValue();
            } catch (UnsatisfiedLinkError ulerror) {

            }
        }

        mMainHandler.removeCallbacks(payPopupRunnable);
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
        // Cancels lesson image loads and model loading that are still running.
        for (Subscription subscription : currentObservables) {
            subscription.unsubscribe();
        }
        currentObservables.clear();
        payPopupRunnable = null;
    }

    /**
     * Shows the scale hint only the first time the sheet is reported.
     */
    public void sheetFound() {
        if (!marksFound) {
            marksFound = true;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    hintHelper.showHint(TopHintHelper.TOPHINT_SCALE);
                }
            });
        }
    }

    /**
     * True when the photo folder had no files at creation or resume; the thumbnail then stays
     * hidden.
     */
    boolean noCaptures = false;

    /**
     * @param sourceFile Исходник
     * @param destFile Назначение
     */
    private void copyFile(File sourceFile, File destFile) {

        // Copies in 1 KB chunks. Any I/O error is printed and swallowed, and a partly written
        // destination is deleted.
        try (InputStream in = new FileInputStream(sourceFile);
             OutputStream out = new FileOutputStream(destFile)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            destFile.delete();
        }

    }

    /**
     * A negative argument commits the live scale at the end of a pinch; any other value sets
     * currentScale to baseScale times it and passes it to the AR renderer. In paper mode the
     * placement then goes to native code, rotation in degrees and offsets divided by screen size,
     * with axes and signs set by screenRotation: at 90, native x is -paperY/height and y is
     * paperX/width. screenRotation 270 has no case, so nothing is sent then.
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

        if (drawMode == MODE_PAPER)
        {
            synchronized (this) {
                Log.d("updatePosiotion java", paperY + " " + paperX + " " + currentScale);


                switch ((int) screenRotation) {
                    case 0:
                        CVJNINative.updateSketchPosition(currentScale, currentRotate * 180 / Math.PI, -paperX / width, -paperY / height);
                        break;
                    case 90:
                        CVJNINative.updateSketchPosition(currentScale, currentRotate * 180 / Math.PI, -paperY / height, paperX / width);
                        break;
                    case 180:
                        CVJNINative.updateSketchPosition(currentScale, currentRotate * 180 / Math.PI, paperX / width, paperY / height);
                        break;
                }
            }
        }
    }

    /**
     * Sets the live rotation to the committed one minus the turn from countAngle and mirrors it to
     * the AR renderer.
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
     * Commits the live rotation so the next gesture turns from here.
     */
    public void acceptRotatePicture() {
        initRotate = currentRotate;
        sendDrawingEvent("ar_project_zoom_rotate");
    }

    /**
     * Commits a finished drag: in paper mode it applies the final offset and adds it to savedX and
     * savedY; in the AR modes it adds it to the AR renderer's saved offset.
     */
    public void acceptmove(float x, float y) {

        if (drawMode == MODE_PAPER) {
            movePicture(x, y);
            savedX += x;
            savedY += y;
        } else {
            if (ArCoreSupported || ArEngineSupported) {
                if (mRenderThread != null) {
                    mRenderThread.arRenderer.savedX += x;
                    mRenderThread.arRenderer.savedY += y;
                }
            }
        }
    }

    /**
     * Applies a live drag offset. In paper mode the committed offset plus the drag becomes
     * paperX/paperY and is sent to native code as in scalePicture. In the AR modes the sum is
     * divided by twice the renderer's size: a 100 px drag from 0 with w 1000 gives currentX 0.05.
     */
    public void movePicture(float x, float y) {
        if (drawMode == MODE_PAPER) {
            paperX = x + savedX;
            paperY = y + savedY;
            synchronized (this) {
                switch ((int) screenRotation) {
                    case 0:
                        CVJNINative.updateSketchPosition(currentScale, currentRotate * 180 / Math.PI, -paperX / width, -paperY / height);
                        break;
                    case 90:
                        CVJNINative.updateSketchPosition(currentScale, currentRotate * 180 / Math.PI, -paperY / height, paperX / width);
                        break;
                    case 180:
                        CVJNINative.updateSketchPosition(currentScale, currentRotate * 180 / Math.PI, paperX / width, paperY / height);
                        break;
                }
            }
        } else {
            if (ArCoreSupported || ArEngineSupported) {
                if (mRenderThread != null) {
                    mRenderThread.arRenderer.currentX = (x + mRenderThread.arRenderer.savedX) / mRenderThread.arRenderer.w / 2;
                    mRenderThread.arRenderer.currentY = (y + mRenderThread.arRenderer.savedY) / mRenderThread.arRenderer.h / 2;
                    L.d("movePicture", "mRenderThread.currentX " + mRenderThread.arRenderer.currentX + "mRenderThread.currentY " + mRenderThread.arRenderer.currentY);
                }
            }
        }
    }

    /**
     * Tries to start ARCore when the "is_arcore" preference allows it. On success mSession is a
     * fresh configured session and arcoreMode and ArCoreSupported are true; an install prompt
     * returns early and leaves ARCore off for this pass. A too-old SDK, any other failure or an
     * unsupported config also stores is_arcore false, so later launches skip ARCore.
     */
    void checkArCoreInstalled() {
        toNoStage();
        videoText.setVisibility(View.INVISIBLE);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        ArCoreSupported = sharedPrefs.getBoolean("is_arcore", false);

        String message = null;
        Exception exception = null;
        // Once an install has been requested in this activity, later calls check it without
        // prompting again.
        if (ArCoreSupported) {
            switchModeButton.setVisibility(View.VISIBLE);
            switchModeTitle.setVisibility(View.VISIBLE);

            try {
                // requestInstall prompts only while installRequested is false.
                switch (ArCoreApk.getInstance().requestInstall(this, !installRequested)) {
                    case INSTALL_REQUESTED:
                        installRequested = true;
                        return;
                    case INSTALLED:
                        break;
                }

                // Create the session.
                if (mSession != null) {
                    mSession.close();
                    mSession = null;
                    sessionPaused = true;
                }
                mSession = new Session(this);
                sessionPaused = false;
            } catch (UnavailableArcoreNotInstalledException
                    | UnavailableUserDeclinedInstallationException e) {
                message = "Please install ARCore";
                // arcoreMode is set here, but the message check below turns ARCore off and
                // loadCameraView then clears arcoreMode again.
                arcoreMode = true;
                setWallInterfaceVisibility(View.GONE);
                switchModeButton.setVisibility(View.INVISIBLE);
                switchModeTitle.setVisibility(View.INVISIBLE);
                switchModeBg.setVisibility(View.INVISIBLE);
                exception = e;
            } catch (UnavailableApkTooOldException e) {
                message = "Please update ARCore";
                arcoreMode = true;
                setWallInterfaceVisibility(View.GONE);
                switchModeButton.setVisibility(View.INVISIBLE);
                switchModeTitle.setVisibility(View.INVISIBLE);
                switchModeBg.setVisibility(View.INVISIBLE);
                exception = e;
            } catch (UnavailableSdkTooOldException sdke) {
                // Unlike a missing or outdated ARCore, these failures are stored in the
                // preferences.
                ArCoreSupported = false;
                sharedPrefs.edit().putBoolean("is_arcore", false).apply();
                return;
            } catch (Exception e) {
                ArCoreSupported = false;
                sharedPrefs.edit().putBoolean("is_arcore", false).apply();
                return;
            }

            // When an install or update is needed, the toast is shown, ARCore is left off and no
            // config is applied. The mode switch stays hidden.
            if (message != null) {
                ArCoreSupported = false;
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                L.e("ARCORE error", "Exception creating session", exception);
                return;
            }

            // Auto focus is requested and the session is checked against the config before it is
            // applied.
            arcoreConfig = new Config(mSession);
            arcoreConfig.setFocusMode(Config.FocusMode.AUTO);

            if (!mSession.isSupported(arcoreConfig)) {
                sharedPrefs.edit().putBoolean("is_arcore", false).apply();
                ArCoreSupported = false;
                return;
            }
            mSession.configure(arcoreConfig);
            arcoreMode = true;
            ArCoreSupported = true;

            toNoStage();

        } else {
            ArCoreSupported = false;
        }
    }

    /**
     * Creates and resumes an AR Engine session when no ARCore session exists. The availability
     * value's ordinal is tested against the HWAR_ENGINE_SUPPORTED ordinal with a bitwise AND;
     * otherwise ARCore through the engine selector is tried. Any failure shows a toast, stops a
     * partly created session and leaves ArEngineSupported false.
     */
    private void checkAREngineInstalled() {

        if (mSession == null) {
            Exception exception = null;
            String message = "exception throwed";
            try {

                AREnginesSelector.AREnginesAvaliblity aREnginesAvaliblity = AREnginesSelector.checkAllAvailableEngines(this);
                if ((aREnginesAvaliblity.ordinal() & AREnginesSelector.AREnginesAvaliblity.HWAR_ENGINE_SUPPORTED.ordinal()) != 0) {
                    AREnginesSelector.setAREngine(AREnginesSelector.AREnginesType.HWAR_ENGINE);
                    // Prompts to install only once, as in checkArCoreInstalled.
                    switch (AREnginesApk.requestInstall(this, !installRequested)) {
                        case INSTALL_REQUESTED:
                            installRequested = true;
                            return;
                        case INSTALLED:
                            break;
                    }
                    mEngineSession = new ARSession(this);
                    ARConfigBase config = new ARWorldTrackingConfig(mEngineSession);
                    config.setFocusMode(ARConfigBase.FocusMode.AUTO_FOCUS);
                    mEngineSession.configure(config);
                    message = null;
                    Toast.makeText(this, "Using AREngine", Toast.LENGTH_LONG).show();
                } else if (aREnginesAvaliblity == AREnginesSelector.AREnginesAvaliblity.GOOGLE_ARCORE_SUPPORTED) {
                    Toast.makeText(this, "Using AREngine with ARCore", Toast.LENGTH_LONG).show();
                    AREnginesSelector.setAREngine(AREnginesSelector.AREnginesType.GOOGLE_ARCORE);
                    switch (AREnginesApk.requestInstall(this, !installRequested)) {
                        case INSTALL_REQUESTED:
                            installRequested = true;
                            return;
                        case INSTALLED:
                            break;
                    }
                    mEngineSession = new ARSession(this);
                    ARWorldTrackingConfig config = new ARWorldTrackingConfig(mEngineSession);
                    mEngineSession.configure(config);
                    message = null;
                } else {
                    message = "This device does not support Huawei AR Engine or ARCore";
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
            } catch (ARUnSupportedConfigurationException ex) {
                message = "The configuration is not supported by the device!";
                exception = ex;
            } catch (Exception e) {
                message = "exception throwed";
                exception = e;
            }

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
     * Distance in pixels between pointers 0 and 1; offsets of 30 and 40 give 50.
     */
    private float spacing(MotionEvent event) {

        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Where the current gesture began; drag offsets are measured from it.
     */
    Point startEvent;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }


    /**
     * Consecutive frames on which the render handler still held a message of code 2.
     */
    int freezeCount = 0;
    /**
     * Runs on each frame: counts how long a message of code 2 stays queued on the render handler
     * and forwards the frame time. After 100 frames in a row (about 1.7 s at 60 frames a second)
     * the AR engine mode is switched off and on; the count is not reset, so this repeats every
     * frame while the message stays. The callback is posted again only while a handler exists and
     * the session is not paused, so otherwise the chain stops until onResume or surfaceCreated
     * starts it.
     */
    @Override
    public void doFrame(long frameTimeNanos) {
        RenderHandler rh = mRenderThread.getHandler();
        if (rh != null && !sessionPaused) {
            Log.d("FreezeLooper", "has doframe message: " + rh.hasMessages(2));
            if (rh.hasMessages(2)) {
                ++freezeCount;
            } else {
                freezeCount = 0;
            }
            Log.d("FreezeLooper", "freezeCount: " + freezeCount);
            if (freezeCount >= 100) {
                freezeErrorHappened = true;
                mRenderThread.setArCoreEngineMode(false);
                mRenderThread.setArCoreEngineMode(true);

                Log.d("FreezeLooper", "FREEZE HAPPENED!!!!!!!!!!!!");
            }

            Choreographer.getInstance().postFrameCallback(this);
            rh.sendDoFrame(frameTimeNanos);
        }
    }


    /**
     * Created for whichever camera path is active and destroyed in onDestroy.
     */
    public RecordVideoHelper recordVideoHelper;

    boolean freezeErrorHappened = false;

    /**
     * Starts the GL render thread and blocks until it is ready, then begins in paper mode with the
     * saved opacity, sets up video recording with the lesson, sketch and project ids, and starts
     * the frame callback chain.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("tagggg", "surfaceCreated holder=" + holder);
        mRenderThread = new RenderThread(this, mArCoreView.getHolder(),
                MiscUtils.getDisplayRefreshNsec(this), sketchWholePath, isLeftMode, arcoreMode, ArEngineSupported);
        mRenderThread.setName("RecordFBO GL render");
        mRenderThread.start();
        mRenderThread.waitUntilReady();
        changeToPaperMode();
        mRenderThread.mainRenderer.opacity = opacity;
        mRenderThread.arRenderer.opacity = opacity;
        needHelp.setVisibility(View.GONE);
        ViewCollections.set(hintPlayerGroup, VISIBILITY, View.GONE);
        recordVideoHelper = new RecordVideoHelper(this, videoText, videoButton, mRenderThread);

        ValnoDorDatabaseHelper helper = new ValnoDorDatabaseHelper(this);
        Intent data = getIntent();
        int sketchId = data.getIntExtra("extra_sketch_id", -1); // -1 means no sketch
        int schoolId = getIntent().getIntExtra("extra_school_lesson_id", -1); // -1 means no school lesson

        // The project row is found by the existing file name; its _id goes to the recorder, or -1
        // when there is none.
        Cursor projectCursor = helper.getProject(getIntent().getStringExtra("image_existing"));

        int projectId = -1;
        if (projectCursor != null) {
            if (projectCursor.getCount() > 0) {
                projectCursor.moveToFirst();
                projectId = projectCursor.getInt(projectCursor.getColumnIndex("_id"));
            }
            projectCursor.close();
        }
        recordVideoHelper.putIds(schoolId, sketchId, projectId);

        RenderHandler rh = mRenderThread.getHandler();
        // The render thread learns of the surface only through its handler.
        if (rh != null)  rh.sendSurfaceCreated();


        if (schoolMode) {
            for (View v : scanerPaperGroup) {
                v.setVisibility(View.VISIBLE);
            }
        }

        setWallInterfaceVisibility(View.GONE);


        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("tagggg", "surfaceChanged fmt=" + format + " size=" + width + "x" + height +
                " holder=" + holder);
        RenderHandler rh = mRenderThread.getHandler();
        if (rh != null)  rh.sendSurfaceChanged(format, width, height);
    }

    /**
     * Stops recording and analysis, asks the render thread to shut down and joins it on the main
     * thread, so it has finished before the surface goes away. An interrupt during the join is
     * rethrown as a RuntimeException.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("tagggg", "surfaceDestroyed holder=" + holder);

        RenderHandler rh = mRenderThread.getHandler();
        if (rh != null) {
            recordVideoHelper.stopRecord();
            mRenderThread.mainRenderer.sketchPositionOnceFound = false;
            mRenderThread.mainRenderer.closeAnalyse();
            rh.sendShutdown();
            try {
                mRenderThread.join();
            } catch (InterruptedException ie) {
                // not expected
                throw new RuntimeException("join was interrupted", ie);
            }
        }
        mRenderThread = null;

        Choreographer.getInstance().removeFrameCallback(this);
        Log.d("tagggg", "surfaceDestroyed complete");
    }

    /**
     * With an AR path, returns the render thread's main renderer, or finishes the activity with an
     * error and returns null if the thread is gone. Without one, returns the SimpleView's
     * renderer, or null before loadCameraView has made it. Callers that dereference the result
     * directly rely on one of these existing.
     */
    private MainRenderer getMainRenderer() {
        if (ArCoreSupported || ArEngineSupported) {
            if (mRenderThread != null) {
                return mRenderThread.mainRenderer;
            } else {
                closeWithError("MainRenderer not found");
            }

        } else {
            if (mSimpleView != null) {
                return mSimpleView.mainRenderer;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Online URL of the current lesson step, or null outside school mode.
     */
    public String getOnlineSketchPath() {
        return schoolMode ? stepsImagesOnline.get(currentStep) : null;
    }

    /**
     * Flags the active renderer to capture its next frame; in paper mode a whole-sheet photo is
     * taken only once the sketch position has been found.
     */
    public void preparePhoto(boolean whole) {
        if (!arcoreMode) {
            getMainRenderer().isWhole = getMainRenderer().sketchPositionOnceFound && whole;
            getMainRenderer().shouldMakePhoto = true;
        } else {
            if (mRenderThread != null) {
                mRenderThread.arRenderer.isWhole = whole;
                mRenderThread.arRenderer.shouldMakePhoto = true;
            }
        }
    }

    /**
     * Returns the frame captured by the active renderer, or null while none is ready.
     */
    public Bitmap getPhoto(boolean whole, float rotation) {
        Bitmap bm = null;
        if (!arcoreMode) {
            MainRenderer mainRenderer = getMainRenderer();
            if (mainRenderer != null) {
                bm = mainRenderer.getPhoto();
            }
        } else {
            if (mRenderThread != null) {
                bm = mRenderThread.arRenderer.getPhoto();
            }
        }
        return bm;
    }

    private Runnable savePhotoRunnable;

    /**
     * Shows the wait indicator, asks for a capture and polls for it every 300 ms on the main
     * thread. On an io thread the frame gets the watermark, is written as a timestamped PNG into
     * the photo folder, registered in the database and handed to the media scanner. The main
     * thread then animates the thumbnail, or only hides the wait indicator on error.
     */
    private void photo(final boolean whole) {
        showWait();
        sendDrawingEvent("ar_project_take_photo");
        preparePhoto(whole);

        savePhotoRunnable = new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getPhoto(whole, screenRotation);
                // No frame yet: try again in 300 ms.
                if (bitmap == null) {
                    if (mMainHandler != null) {
                        mMainHandler.postDelayed(this, 300);
                        return;
                    }
                }

                Observable.just(bitmap)
                        .map(new Func1<Bitmap, Bitmap>() {
                            @Override
                            public Bitmap call(Bitmap bm) {
                                // The saved PNG is made opaque.
                                bm.setHasAlpha(false);
                                Canvas canvas = new Canvas(bm);
                                Paint paint = new Paint();
                                paint.setAntiAlias(true);
                                paint.setFilterBitmap(true);
                                paint.setDither(true);
                                canvas.drawBitmap(bm, 0, 0, paint);
                                Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
                                L.i("watermark check:", watermark.getWidth() + " " + watermark.getHeight() + " in " + bm.getWidth() +  " " + bm.getHeight());
                                // The watermark shrinks by 0.75 until it is at most half the
                                // photo's width: 800 px on a 1080 px photo goes 800, 600, 450, a
                                // scale of 0.5625. It is drawn into the bottom-right corner.
                                float scale = 1;
                                while (watermark.getWidth()*scale > bm.getWidth()/2) {
                                    scale *= 0.75;
                                }
                                L.i("watermark check:", "need to scale = " + scale);
                                canvas.drawBitmap(watermark, null, new Rect(bm.getWidth()-(int)(watermark.getWidth()*scale), bm.getHeight()-(int)(watermark.getHeight()*scale), bm.getWidth(), bm.getHeight()), paint);

                                Date date = new Date();
                                // Locale.US keeps the timestamp digits ASCII whatever the device
                                // locale.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                                String suffix = "valnodor_" + dateFormat.format(date);

                                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(DrawBaseActivity.this);
                                String photoFolder = sharedPrefs.getString("photofolder", EnvironmentStatics.DEFAULT_PHOTOFOLDER);
                                File outputFile = new File(photoFolder + "/" + suffix + ".png");

                                FileOutputStream fileOutputStream = null;
                                try {
                                    fileOutputStream = new FileOutputStream(outputFile.getPath());
                                    bm.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

                                    ValnoDorDatabaseHelper helper = new ValnoDorDatabaseHelper(DrawBaseActivity.this);
                                    int sketchId = getIntent().getIntExtra("extra_sketch_id", -1);
                                    int lessonId = getIntent().getIntExtra("extra_school_lesson_id", -1);
                                    Cursor projectCursor = helper.getProject(getIntent().getStringExtra("image_existing"));
                                    int projectId = -1;
                                    if (projectCursor != null) {
                                        if (projectCursor.getCount() > 0) {
                                            projectCursor.moveToFirst();
                                            // The photo stores the project's server_id column,
                                            // whereas the video recorder gets its _id column.
                                            projectId = projectCursor.getInt(projectCursor.getColumnIndex("server_id"));
                                        }
                                        projectCursor.close();
                                    }
                                    helper.putMedia(outputFile, lessonId, sketchId, projectId, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Rethrown so the subscriber's error action hides the wait
                                    // indicator.
                                    throw new RuntimeException(e);
                                } finally {
                                    try {
                                        if (fileOutputStream != null) {
                                            fileOutputStream.close();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                }
                                // Lets the media store index the new file.
                                MediaScannerConnection.scanFile(DrawBaseActivity.this, new String[]{outputFile.getPath()}, null, null);

                                return bm;
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Bitmap>() {
                            @Override
                            public void call(Bitmap bitmap) {
                                if (lastPhotoView != null) { animateLastPhoto(bitmap);}
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                hideWait();
                            }
                        });
            }
        };

        mMainHandler.post(savePhotoRunnable);
    }

    /**
     * Acts only when the value changes. Freezing shows the scale hint, except on isHaloMini, and
     * once MESSAGE_SHOWN is stored it shows the photo button; unfreezing hides the button. In
     * school mode with isTangoDevice set, the lesson controls follow the same switch.
     */
    protected void setFreezePosition(boolean val) {
        if (positionSet != val) {
            positionSet = val;

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (positionSet && !BaseApplication.isHaloMini) {
                        hintHelper.showHint(TopHintHelper.TOPHINT_SCALE);
                    }
                    if (PreferenceManager.getDefaultSharedPreferences(DrawBaseActivity.this).getBoolean("MESSAGE_SHOWN", false))
                        makePhotoButton.setVisibility(val ? View.VISIBLE : View.INVISIBLE);
                }
            });
            hintHelper.setFreeze(val);

            if (val) {
                if (schoolMode && isTangoDevice) {
                    schoolInfoButton.setVisibility(View.VISIBLE);
                    schoolText.setVisibility(View.GONE);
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

    }

    /**
     * In paper mode marks the sketch position found, which lets a long press take a whole-sheet
     * photo. Without the paid version and with the free limit in force, starts the paid-version
     * timer once per screen.
     */
    public void setSheetSearchingEnd() {
        if (drawMode == MODE_PAPER) {
            getMainRenderer().sketchPositionOnceFound = true;
            sendDrawingEvent("ar_project_sketch_added_on_paper");
        }
        if(!Products.PRODUCTS.isUnlocked() && locked && !freeCountDownStarted) {
            freeCountDownStarted = true;
            mMainHandler.postDelayed(payPopupRunnable, Constants.PAY_POPUP_DELAY_MILLIS);
        }
    }

    /**
     * Завершение поиска маркеров. Переключение на draw->полностью загруженный стол
     */
    public void sketchPositionFound() {
        L.d("sketch", "position found sheetLost " + sheetLost);
        // View changes go through mMainHandler, which was made on the main thread, so this method
        // can be called from any thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (errorGroup != null) {
                    errorGroup.setVisibility(View.INVISIBLE);
                    errorGroup.bringToFront();
                }
                stopScanerAnimation = false;
                if (scanerPaperGroup != null) { // additional NPE protection
                    for (View v : scanerPaperGroup) {
                        v.setVisibility(View.GONE);
                    }
                }
                pulsingBlueCircle.clearAnimation();
                pulsingBlueCircle2.clearAnimation();
                pulsingBlueCircle.setVisibility(View.INVISIBLE);
                pulsingBlueCircle2.setVisibility(View.INVISIBLE);

                pulsingTitle.setText(R.string.draw_hint_hand_title);
            }
        });
        Log.d("sketch", "position found sheetLost " + sheetLost);
        sheetLostSinceFound = 0;
        // After a loss, or in a lesson whose next button is hidden, the position is frozen through
        // the OK action and the paid-version timer is checked.
        if (sheetLost || (schoolMode && schoolNextButton.getVisibility() == View.GONE)) {
            if (mOnOkClickRunnable == null) {
                mOnOkClickRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mOnOkButtonClickListener.onClick(null);
                        hintHelper.showHint(TopHintHelper.TOPHINT_SCALE);
                    }
                };
            }

            setSheetSearchingEnd();

            mMainHandler.post(mOnOkClickRunnable);
        }
        // After a loss the pulsing hand hint is shown for 6 s.
        if (sheetLost) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    hintHandImage.setVisibility(View.VISIBLE);
                    pulsingTitle.setVisibility(View.VISIBLE);
                    animateHand();
                }
            });

            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hintHandImage.clearAnimation();
                    hintHandImage.setVisibility(View.INVISIBLE);
                    pulsingTitle.setVisibility(View.INVISIBLE);
                }
            }, 6000);
        }
        sheetLost = false;
    }

    /**
     * Counts every lost report; only a change from found to lost shows the error banner and sends
     * the event.
     */
    public void sketchPositionLost() {
        L.d("sketch", "position lost");
        sheetLostSinceFound++;
        if (!sheetLost) {
            sheetLostCount++;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (errorGroup != null) {
                        errorGroup.setVisibility(View.VISIBLE);
                        errorGroup.bringToFront();
                    }
                }
            });
            sendDrawingEvent("ar_project_markerless_lost");
            L.d("event", "lost count ++");
        }
        sheetLost = true;
    }

    /**
     * Starts the pulse on the first circle and, 1500 ms later, on the second so the two alternate;
     * each circle becomes visible as its animation starts.
     */
    private void animateHints() {
        if (pulsingBlueCircle != null) {
            AnimationSet setAnimation = new AnimationSet(true);
            setAnimation.addAnimation(AnimationUtils.loadAnimation(this, R.anim.blue_pulse_anim));
            setAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                    pulsingBlueCircle.setVisibility(View.VISIBLE);

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {

                }
            });
            pulsingBlueCircle.clearAnimation();
            pulsingBlueCircle.startAnimation(setAnimation);
            AnimationSet setAnimation2 = new AnimationSet(true);
            setAnimation2.addAnimation(AnimationUtils.loadAnimation(this, R.anim.blue_pulse_anim));
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pulsingBlueCircle2.clearAnimation();
                    pulsingBlueCircle2.startAnimation(setAnimation2);
                    setAnimation2.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation arg0) {
                            pulsingBlueCircle2.setVisibility(View.VISIBLE);

                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {

                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {

                        }
                    });
                }
            }, 1500);

        }
    }

    /**
     * Restarts the hand animation and makes the hand visible when it begins.
     */
    private void animateHand() {
        if (hintHandImage != null) {
            AnimationSet setAnimation = new AnimationSet(true);
            setAnimation.addAnimation(AnimationUtils.loadAnimation(this, R.anim.drawhint_hand_anim));
            setAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                    hintHandImage.setVisibility(View.VISIBLE);

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {

                }
            });
            hintHandImage.clearAnimation();
            hintHandImage.startAnimation(setAnimation);

        }
    }

    /**
     * Plays the hint video on request and counts it in the counter startVideoHint reads, so a
     * requested view also counts toward its limit of 3. The renderer is told a video is playing
     * until it ends or is closed.
     */
    @OnClick(R.id.need_help)
    public void onNeedHelpClick() {
        sendDrawingEvent("ar_project_need_help_tapped");
        getMainRenderer().hintVideoIsPlaying = true;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String key = drawMode == MODE_WALL ? "video_show_count_wall" : "video_show_count";
        int showCount = preferences.getInt(key, 0);
        preferences.edit().putInt(key, showCount+1).apply();
        ViewCollections.set(hintPlayerGroup, VISIBILITY, View.VISIBLE);
        VideoHintHelper.videoInterface videoInterface = new VideoHintHelper.videoInterface() {
            @Override
            public void onComplete() {
                ViewCollections.set(hintPlayerGroup, VISIBILITY, View.GONE);
                getMainRenderer().hintVideoIsPlaying = false;
            }
        };
        VideoHintHelper.playVideoWall(hintPlayer, videoInterface);
    }

    /**
     * Hides the player, clears the renderer's video flag and pauses playback.
     */
    @OnClick(R.id.hint_player_close)
    public void onVideoCloseClick() {
        ViewCollections.set(hintPlayerGroup, VISIBILITY, View.GONE);
        getMainRenderer().hintVideoIsPlaying = false;
        hintPlayer.pause();
    }

    /**
     * Checks the photo folder again, rebuilds the camera path through loadCameraView, which
     * retries ARCore each time, resumes any existing session, takes the wake lock again and hooks
     * the frame callback when a render thread exists.
     */
    @Override
    protected void onResume() {

        super.onResume();
        String photoFolder = PreferenceManager.getDefaultSharedPreferences(this).getString("photofolder", EnvironmentStatics.DEFAULT_PHOTOFOLDER);

        File mediaStorageDir = new File(photoFolder);
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir();
        }

        File[] files = mediaStorageDir.listFiles();
        if (files == null || files.length == 0) {
            noCaptures = true;
        }
        if (noCaptures) {
            lastPhotoView.setVisibility(View.INVISIBLE);
            lastPhotoBorderView.setVisibility(View.INVISIBLE);
        }
        loadCameraView();

        // Resets the paper renderer's work flag and marks it ready again after onPause cleared
        // initDone.
        if (mSimpleView != null) {
            getMainRenderer().cpuIsWorking = 0;
            getMainRenderer().initDone = true;
        }

        setWallInterfaceVisibility(View.GONE);

        L.d("GpuImagelifecycle", "onResume");

        // Lessons always run in paper mode, so the mode picker is hidden.
        if (schoolMode) {
            setWallInterfaceVisibility(View.GONE);
            switchModeButton.setVisibility(View.INVISIBLE);
            switchModeTitle.setVisibility(View.INVISIBLE);
            switchModeBg.setVisibility(View.INVISIBLE);
            toNoStage();
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            mDisplayRotationHelper.onResume();
        }

        if (ArEngineSupported) {
            if (mEngineSession != null) {
                mEngineSession.resume();
            }
        }

        // A camera in use elsewhere only shows a toast; sessionPaused is left as it was.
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

        if (mSimpleView != null) {
            mSimpleView.onResume();
        }

        if (mRenderThread != null) {
            Log.d("tagggg", "onResume re-hooking choreographer");
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Briefly opens the mode title and closes it after 3 s. Entering wall mode from another mode
     * switches to AR rendering, shows the help button and may play the wall video.
     */
    @OnClick(value = {R.id.wall_popup_bg_right, R.id.wall_popup_wall_title, R.id.wall_popup_wall_icon, R.id.wall_popup_wall_subtitle})
    void toWall() {
        openSwitchMode();
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeSwitchMode();
            }
        }, 3000);
        L.d("GpuImagelifecycle", "toWall");

        if (drawMode != MODE_WALL) {
            sendDrawingEvent("ar_project_wall_mode_selected");
            drawMode = MODE_WALL;
            changeToARCoreMode();
            needHelp.setVisibility(View.VISIBLE);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The wall video plays at most three times through startVideoHint.
            startVideoHint(preferences, true);
        }

        setWallInterfaceVisibility(View.GONE);
    }

    /**
     * Shows the scanner outline, schedules the pulsing hint and, when leaving another mode,
     * switches rendering back to paper.
     */
    @OnClick(value = {R.id.wall_popup_paper_icon, R.id.wall_popup_bg_left, R.id.wall_popup_paper_subtitle, R.id.wall_popup_paper_title})
    void toPaper() {
        openSwitchMode();
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeSwitchMode();
            }
        }, 3000);

        for (View v : scanerPaperGroup) {
            v.setVisibility(View.VISIBLE);
        }

        prestartPulsing();

        if (drawMode != MODE_PAPER) {
            sendDrawingEvent("ar_project_paper_mode_selected");
            drawMode = MODE_PAPER;
            needHelp.setVisibility(View.GONE);
            changeToPaperMode();
        }

        for (View v : scanerPaperGroup) {
            v.setVisibility(View.VISIBLE);
        }

        setWallInterfaceVisibility(View.GONE);
        // Closing the video also clears the renderer's video flag.
        onVideoCloseClick();

        hintHelper.showTemp();
    }

    /**
     * After 4 s, if the sheet is still not found, the scanner outline gives way to the pulsing
     * circles and their title.
     */
    private void prestartPulsing() {
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sheetLost) {
                    if (scanerPaperGroup != null) {
                        for (View v : scanerPaperGroup) {
                            v.setVisibility(View.GONE);
                        }
                    }
                    animateHints();
                    pulsingTitle.setVisibility(View.VISIBLE);
                    pulsingTitle.setText(R.string.draw_hint_pulsing_title);
                    hintHandImage.setVisibility(View.INVISIBLE);
                }
            }
        }, 4000);
    }

    @OnClick(value = {R.id.wall_popup_floor_title, R.id.wall_popup_floor_subtitle, R.id.wall_popup_bg_bottom, R.id.wall_popup_floor_icon})
    void toFloor() {
        openSwitchMode();
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeSwitchMode();
            }
        }, 3000);
        if (drawMode != MODE_FLOOR) {
            sendDrawingEvent("ar_project_floor_mode_selected");
            drawMode = MODE_FLOOR;
            needHelp.setVisibility(View.GONE);
            changeToARCoreMode();
        }

        setWallInterfaceVisibility(View.GONE);
        onVideoCloseClick();
    }

    /**
     * Hides every AR stage prompt and shows the capture buttons.
     */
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
     * Stage one, the same for wall and floor: the hand-with-phone prompt with the capture buttons
     * hidden. Changes are posted, so callers off the main thread can use these stage methods.
     */
    public void toStageOne() {
        switch (drawMode) {
            case DrawBaseActivity.MODE_WALL:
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
                break;
            case DrawBaseActivity.MODE_FLOOR:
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
                break;
        }
    }


    /**
     * Stage two: wall mode shows the unchecked add button; floor mode shows its own text without
     * it.
     */
    public void toStageTwo() {
        switch (drawMode) {
            case DrawBaseActivity.MODE_WALL:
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
                break;
            case DrawBaseActivity.MODE_FLOOR:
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
                break;
        }
    }

    /**
     * Wall shows the checked add button, the back button and the third text; floor returns the
     * capture buttons with the top back button.
     */
    public void toStageFour() {
        switch (drawMode) {
            case DrawBaseActivity.MODE_WALL:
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
                break;
            case DrawBaseActivity.MODE_FLOOR:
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
                break;
        }
    }

    /**
     * Wall reaches capture mode here; floor reuses its stage-four layout.
     */
    public void toStageFive() {
        switch (drawMode) {
            case DrawBaseActivity.MODE_WALL:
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
                break;
            case DrawBaseActivity.MODE_FLOOR:
                toStageFour();
                break;
        }
    }

    /**
     * Chooses the camera path on each resume. ArEngineSupported is set false first, so the ARCore
     * check runs unless it is forced off in debug builds. With ARCore the surface callbacks start
     * the render thread; otherwise a new SimpleView fills the camera container, paper mode is
     * forced, the picker is hidden and recording is set up on its camera helper.
     */
    private void loadCameraView() {
        ArEngineSupported = false;

        if(ArEngineSupported) {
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
                ArEngineSupported = false;
                ArCoreSupported = false;
                arcoreMode = false;
                // The SimpleView gets the sketch path and handedness; any earlier camera view is
                // removed.
                mSimpleView = new SimpleView(this, sketchWholePath, isLeftMode);
                cameraContainer.removeAllViews();
                cameraContainer.addView(mSimpleView);
                mSimpleView.mainRenderer.opacity = opacity;

                setWallInterfaceVisibility(View.GONE);
                switchModeButton.setVisibility(View.INVISIBLE);
                switchModeTitle.setVisibility(View.INVISIBLE);
                switchModeBg.setVisibility(View.INVISIBLE);
                toNoStage();
                toPaper();
                needHelp.setVisibility(View.GONE);

                ViewCollections.set(hintPlayerGroup, VISIBILITY, View.GONE);

                recordVideoHelper = new RecordVideoHelper(this, videoText, videoButton, mSimpleView.mainRenderer.mCamera2Helper);
                ValnoDorDatabaseHelper helper = new ValnoDorDatabaseHelper(this);
                Intent data = getIntent();
                int sketchId = data.getIntExtra("extra_sketch_id", -1); // -1 means no sketch
                int schoolId = getIntent().getIntExtra("extra_school_lesson_id", -1); // -1 means no school lesson

                Cursor projectCursor = helper.getProject(getIntent().getStringExtra("image_existing"));

                int projectId = -1;
                if (projectCursor != null) {
                    if (projectCursor.getCount() > 0) {
                        projectCursor.moveToFirst();
                        projectId = projectCursor.getInt(projectCursor.getColumnIndex("_id"));
                    }
                    projectCursor.close();
                }

                recordVideoHelper.putIds(schoolId, sketchId, projectId);
            }
        }
    }


    /**
     * Switches the render thread to AR rendering when an AR path exists and clears all paper
     * scanning hints. Coming from paper starts the AR flow at stage 1 and freezes positioning;
     * switching between wall and floor restarts it at stage 2. The render thread must exist
     * whenever an AR path is reported.
     */
    private void changeToARCoreMode() {
        L.d("GpuImagelifecycle", "changeToARCoreMode");

        if (ArCoreSupported || ArEngineSupported) {

            for (View v : scanerPaperGroup) {
                v.setVisibility(View.GONE);
            }
            scanerLine.clearAnimation();
            hintHandImage.clearAnimation();
            pulsingBlueCircle.clearAnimation();
            pulsingBlueCircle2.clearAnimation();
            hintHandImage.setVisibility(View.INVISIBLE);
            pulsingBlueCircle.setVisibility(View.INVISIBLE);
            pulsingBlueCircle2.setVisibility(View.INVISIBLE);
            pulsingTitle.setVisibility(View.INVISIBLE);

            mRenderThread.setArCoreEngineMode(true);

            errorGroup.setVisibility(View.INVISIBLE);
            errorGroup.bringToFront();

            if (!arcoreMode) {
                arcoreMode = true;
                if (!arcoreMode) {
                    mRenderThread.mainRenderer.opacity = opacity;
                } else {
                    mRenderThread.arRenderer.opacity = opacity;
                }
                toStageOne();
                mRenderThread.arRenderer.stage = 1;
                mRenderThread.arRenderer.needToChangeStage = true;
                positionSet = true;
            } else {
                toStageTwo();
                if(mRenderThread!=null) {
                    mRenderThread.arRenderer.stage = 2;
                    mRenderThread.arRenderer.needToChangeStage = true;
                }
            }

            switch (drawMode) {
                case DrawBaseActivity.MODE_WALL:
                    switchModeTitle.setText(R.string.draw_mode_wall_title);
                    switchModeButton.setChecked(true);
                    break;
                case  DrawBaseActivity.MODE_FLOOR:
                    switchModeTitle.setText(R.string.draw_mode_floor_title);
                    switchModeButton.setChecked(false);
                    break;
            }

            hintHelper.hideTemp();
        }
    }

    /**
     * Switches rendering back to paper and shows the scanner outline; when leaving AR it resets
     * the stage UI and unfreezes the position so the sheet must be found again.
     */
    private void changeToPaperMode() {
        if (mRenderThread != null)
            mRenderThread.setArCoreEngineMode(false);
        for (View v : scanerPaperGroup) {
            v.setVisibility(View.VISIBLE);
        }
        if (arcoreMode) {
            L.d("GpuImagelifecycle", "changeToPaperMode");
            arcoreMode = false;
            toNoStage();
            switchModeButton.setChecked(arcoreMode);
            switchModeTitle.setText(R.string.draw_mode_paper_title);
            positionSet = false;
        }
    }

    private void setWallInterfaceVisibility(int visibility) {

        for (View v : buttonWallList) {
            v.setVisibility(visibility);
        }
        for (View v : buttonPaperList) {
            v.setVisibility(visibility);
        }
        for (View v : buttonFloorList) {
            v.setVisibility(visibility);
        }
        wallLock.setVisibility(visibility);
        floorLock.setVisibility(visibility);

        // the locks stay hidden whatever visibility was requested
        wallLock.setVisibility(View.GONE);
        floorLock.setVisibility(View.GONE);
    }


    /**
     * Sends the saved offset, scale and rotation to native code once, after the sheet is first
     * found and only when no gesture is in progress.
     */
    public void loadCache() {
        synchronized (this) {
            if (!cacheLoaded && marksFound) {
                cacheLoaded = true;
                if (touchMode == NONE)
                    CVJNINative.updateSketchPosition(currentScale, currentRotate * 180 / Math.PI, savedX / width, savedY / height);
            }
        }
    }

    /**
     * Picks the sketch file: the current lesson step image, else the saved project file, else the
     * existing project named in the intent, else the raw gallery path.
     */
    public String getSketchPath() {
        L.d("saveproj get", "try");
        if (schoolMode && stepsImages != null && !stepsImages.isEmpty())
            return stepsImages.get(currentStep);
        String path;
        if (outputfilename != null && !outputfilename.isEmpty()) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            String projectFolder = sharedPrefs.getString("projectfolder", BaseActivity.DEFAULT_PROJECTFOLDER);
            path = projectFolder + "/" + outputfilename;  //Получаем путь до сохраненного файла проекта проекта
        }
        else {
            String image_existing = getIntent().getStringExtra("image_existing");
            if (image_existing != null) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                String projectFolder = sharedPrefs.getString("projectfolder", BaseActivity.DEFAULT_PROJECTFOLDER);
                path = projectFolder + "/" + image_existing;
            } else {
                path = getIntent().getStringExtra("image_gallery");
            }
        }
        L.d("saveproj get", "found:" + path);
        return path;
    }

    /**
     * Returns true when there is nothing to save because neither extra is set or the file could
     * not be written, and false after saving.
     */
    protected boolean copyProjectFile() {
        ValnoDorDatabaseHelper helper = new ValnoDorDatabaseHelper(this);
        Intent data = getIntent();
        String image_gallery = data.getStringExtra("image_gallery");
        String image_existing = data.getStringExtra("image_existing");
        File oldFile;
        // The gallery path wins; after a save it points into the project folder.
        if (image_gallery != null && !image_gallery.equals("")) {
            oldFile = new File(image_gallery);
        } else if (image_existing != null && !image_existing.equals("")) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            String projectFolder = sharedPrefs.getString("projectfolder", BaseActivity.DEFAULT_PROJECTFOLDER);
            oldFile = new File(projectFolder + "/" + image_existing);
        } else {
            hideWait();
            return true;  // - skipping saving : image is absent
        }

        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String previousOutputfilename = outputfilename;
        // Each save gets a new timestamped name; the old one is kept to restore on failure.
        outputfilename = "valnodor_" + dateFormat.format(date) + ".png";

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String projectFolder = sharedPrefs.getString("projectfolder", BaseActivity.DEFAULT_PROJECTFOLDER);

        File mediaStorageDir = new File(projectFolder);
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir();
        }

        File newFile = new File(projectFolder + "/" + outputfilename);

        // In school mode the old project file is deleted and the current step image becomes the
        // source, so the project holds the step on screen.
        if (schoolMode) {
            ArrayList<String> ls = data.getStringArrayListExtra("extra_school_images_local");
            try {
                helper.renameProject(oldFile.getName(), newFile.getName());
                L.d("saveproj renamed", oldFile.getName() + " to " + newFile.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            oldFile.delete();
            L.d("saveproj file deleted", oldFile.getName());

            oldFile = new File(ls.get(currentStep));
            data.putExtra("image_existing", newFile.getName());
        }

        // A file outside the project folder, such as a gallery image, is copied and the original
        // kept; lesson step images are copied too; otherwise the old project file is moved. The
        // first save copies the gallery image, and the next one finds image_gallery inside the
        // project folder and renames it.
        if (!oldFile.getPath().contains(projectFolder)) {
            copyFile(oldFile, newFile);  //Copy file if it is original gallery file we must copy it to a new project
        } else {
            if (schoolMode) {
                copyFile(oldFile, newFile);
            } else {
                oldFile.renameTo(newFile);
            }
        }
        // Neither the copy nor the move produced the file.
        if (!newFile.exists()) {
            outputfilename = previousOutputfilename;
            return true;
        }



        try {
            if (!schoolMode) {
                helper.renameProject(oldFile.getName(),
                        newFile.getName()); //Расставить в списке проектов проект
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Later saves use the new file as their source.
        projectSaved = true;
        getIntent().putExtra("image_existing", outputfilename); //используем уже новый файл, если сохраняем еще раз.
        getIntent().putExtra("image_gallery", newFile.getPath());
        L.d("saveproj saved", oldFile + " to " + newFile);
        return false;
    }

    /**
     * Writes the file name and the committed placement (opacity, offset, scale, rotation) to the
     * project row, with -1 for the unused sketch or lesson id and the step only for lessons, then
     * syncs that row.
     */
    protected void updateProjectInDb() throws Exception {
        ValnoDorDatabaseHelper helper = new ValnoDorDatabaseHelper(this);
        Intent data = getIntent();
        int sketchId = data.getIntExtra("extra_sketch_id", -1);
        if (schoolMode) {
            int lessonId = getIntent().getIntExtra("extra_school_lesson_id", -1);
            int id = helper.updateProject(outputfilename, opacity, savedX, savedY, currentScale, (float) currentRotate, -1, lessonId, currentStep);
            L.d("project saved", outputfilename + " " + lessonId + " " + currentStep);
            (new SyncHelper(this)).syncProject(id, null);
        } else {
            int id = helper.updateProject(outputfilename, opacity, savedX, savedY, currentScale, (float) currentRotate, sketchId, -1, -1);
            L.d("project saved", outputfilename + " " + -1 + " " + -1);
            (new SyncHelper(this)).syncProject(id, null);
        }
    }

    /**
     * Returns true when copyProjectFile skipped or failed and false once the file is saved; a
     * failed database update is only printed and still returns false.
     */
    protected boolean saveProject() {
        if (!copyProjectFile() && outputfilename != null && !outputfilename.equals("")) {
            try {
                updateProjectInDb();

                sendDrawingEvent("ar_project_saved");

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return true; //copyProject returned an error, skipping (leaving activity)
        }
        return false; //success
    }

    /**
     * Reads the lesson steps from the intent. With step texts, the info button toggles the step
     * text and next and previous move currentStep within the list. In school mode every step image
     * is prepared on an io thread and the help button's baseline constraint is cleared.
     */
    private void initSchool() {
        stepsTexts = getIntent().getStringArrayListExtra("extra_school_steps");
        stepsImages = getIntent().getStringArrayListExtra("extra_school_images_local");
        stepsImagesOnline = getIntent().getStringArrayListExtra("extra_school_images_online");
        currentStep = getIntent().getIntExtra("extra_school_current_step", 0);
        if (stepsTexts != null && stepsTexts.size() > 0) {
            schoolInfoButton.setChecked(false);
            schoolInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    schoolInfoButton.setChecked(!schoolInfoButton.isChecked());
                    if (schoolInfoButton.isChecked()) {
                        sendDrawingEvent("ar_project_lesson_info_shown");
                        schoolText.setText(stepsTexts.get(currentStep));
                        schoolText.setVisibility(View.VISIBLE);
                        schoolTextShadow.setVisibility(View.VISIBLE);
                    } else {
                        sendDrawingEvent("ar_project_lesson_info_hidden");
                        schoolText.setVisibility(View.GONE);
                        schoolTextShadow.setVisibility(View.GONE);
                    }
                }
            });

            schoolNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentStep < stepsTexts.size() - 1) {
                        sendDrawingEvent("ar_project_lesson_next_tapped");
                        currentStep++;
                        updateStepInfo();
                    }
                }
            });
            schoolPrevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentStep > 0) {
                        sendDrawingEvent("ar_project_lesson_previous_tapped");
                        currentStep--;
                        updateStepInfo();
                    }
                }
            });
        }


        if (schoolMode) {
            currentObservables.add(Observable.just(null)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            loadAllSteps();//Уезжаем в другой поток при заходе в курс
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }));

            ConstraintSet set = new ConstraintSet();
            set.clone((ConstraintLayout)needHelp.getParent());
            set.clear(needHelp.getId(), ConstraintSet.BASELINE);
            set.applyTo((ConstraintLayout)needHelp.getParent());
        }
    }

    /**
     * Refreshes the lesson controls for currentStep, hiding next on the last step and previous on
     * the first. Then, on an io thread, it converts the step's image if missing, loads it as the
     * texture and prepares the neighbouring steps.
     */
    public void updateStepInfo() {
        L.d("updateStepInfo", "111");
        if (schoolMode && schoolText != null) {
            schoolText.setVisibility(schoolInfoButton.isChecked() ? View.VISIBLE : View.INVISIBLE);
            schoolTextShadow.setVisibility(schoolInfoButton.isChecked() ? View.VISIBLE : View.INVISIBLE);
            if (schoolText.getVisibility() == View.VISIBLE) {
                schoolText.setText(stepsTexts.get(currentStep));
            }
            schoolNextButton.setVisibility(currentStep == stepsTexts.size() - 1 ? View.INVISIBLE : View.VISIBLE);
            schoolNextButton.bringToFront();

            schoolPrevButton.setVisibility(currentStep == 0 ? View.INVISIBLE : View.VISIBLE);
            schoolPrevButton.bringToFront();

            currentObservables.add(Observable.just(null)
                    .subscribeOn(Schedulers.io())
                    .doOnError(new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            L.e("Error", throwable.getMessage());
                            throwable.printStackTrace();
                        }
                    })
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            synchronized (stepsLock) {
                                if (!(new File(stepsImages.get(currentStep)).exists())) {
                                    L.d("Loading step image", "load " + stepsImagesOnline.get(currentStep));
                                    Bitmap bitmap = MainActivity.getBitmapFromURL(stepsImagesOnline.get(currentStep));
                                    Mat img = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC4);
                                    Mat sketch = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC4);
                                    Utils.bitmapToMat(bitmap, img);
                                    CVJNINative.convertSketch(img.getNativeObjAddr(), sketch.getNativeObjAddr());
                                    Imgproc.cvtColor(sketch, sketch, Imgproc.COLOR_RGBA2BGRA);
                                    Imgcodecs.imwrite(stepsImages.get(currentStep), sketch);
                                }
                                changeTexture(stepsImages.get(currentStep));
                            }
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
     * Prepares the images of the current step and its neighbours, skipping indexes outside the
     * list: step 0 of 5 checks only 0 and 1.
     */
    private void checkExistance() {
        for (int i : new int[]{currentStep, currentStep-1, currentStep + 1}) {
            if (i >= 0 && i < stepsImages.size()) {
                synchronized (stepsLock) {
                    if (!(new File(stepsImages.get(i)).exists())) {
                        L.d("Loading step around", "load " + stepsImagesOnline.get(i));
                        Bitmap bitmap = MainActivity.getBitmapFromURL(stepsImagesOnline.get(i));
                        Mat img = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC4);
                        Mat sketch = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC4);
                        Utils.bitmapToMat(bitmap, img);
                        CVJNINative.convertSketch(img.getNativeObjAddr(), sketch.getNativeObjAddr());
                        Imgproc.cvtColor(sketch, sketch, Imgproc.COLOR_RGBA2BGRA);
                        Imgcodecs.imwrite(stepsImages.get(i), sketch);
                    }
                }
            }
        }
    }

    /**
     * Mean of the times, or 0 for an empty list: 10, 20 and 30 give 20.
     */
    float averageTime(ArrayList<Float> times) {
        float avg = 0;
        if (times.size() > 0) {
            for (Float n : times) {
                avg += n;
            }
            avg /= times.size();
        }
        return avg;
    }

    /**
     * Asks the on-device model whether the frame shows the sheet. Pixels are read at row i/45,
     * column i%45 for i below 3600, an 80 by 45 block at the top left of the grayscale image,
     * mapped from 0..255 to -1..1 (255 gives 1, 0 gives -1). A smaller image makes get return null
     * and the answer false. The answer is whether sheetScore exceeds backgroundScore, and true
     * when the model is unavailable or returns nothing.
     */
    public boolean isSheetFoundViaHuawei(final Mat img) {
        if (hiaiIsSupported) {
            Bitmap bitmap = Bitmap.createBitmap(img.cols(), img.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(img, bitmap);
            Mat imgGray = new Mat(img.rows(), img.cols(), CvType.CV_8UC1);
            Imgproc.cvtColor(img, imgGray, Imgproc.COLOR_RGBA2GRAY);
            int size = 3600;
            float[] data = new float[size];
            for (int i = 0; i < data.length; i++) {
                if (imgGray.get(i / 45, i % 45) == null) return false;
                data[i] = (float) ((imgGray.get(i / 45, i % 45)[0] / 255.0) * 2 - 1.0);
            }
            try {
                String[] resultStr = ModelManager.runModelSync(BaseApplication.HUAWEI_MODEL_NAME, data);
                if (resultStr != null) {
                    float backgroundScore = Float.parseFloat(resultStr[0]);
                    float sheetScore = Float.parseFloat(resultStr[1]);
                    float time = Float.parseFloat(resultStr[2]);
                    huaweiInnerTime.add(time);
                    L.d("time", "innerhuawei: " + averageTime(huaweiInnerTime));

                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(drawMode == MODE_PAPER) {
                                if (getMainRenderer().huaweiButtonOn &&
                                        infoCenterText != null && BaseApplication.DEBUG) {
                                    infoCenterText.setText("HiAI is ON\n" + "sheetFound:" + (sheetScore > backgroundScore) + "\n time:" + averageTime(huaweiInnerTime));
                                }
                            }
                        }
                    });

                    return sheetScore > backgroundScore;
                }
            } catch (UnsatisfiedLinkError ule) {
                L.e("huawei error", "model not loaded");
                return true;
            }
        } else {
            // Without model support the renderer's toggle is turned off and every frame counts as
            // showing the sheet.
            getMainRenderer().huaweiButtonOn = false;
        }

        return true;
    }

    /**
     * The model is loaded on an io thread and its result checked on the main thread.
     * Any failure, including a missing native library or a result other than AI_OK, turns
     * huaweiButtonOn off.
     */
    private void loadHuaweiModel() {
        if (hiaiIsSupported) {
            //Load model
            currentObservables.add(Observable.just(null)
                    .map(new Func1<Object, Integer>() {
                        @Override
                        public Integer call(Object o) {
                            // The model loads on the io thread; a missing native library gives no
                            // result.
                            try {
                                return ModelManager.loadModelSync(BaseApplication.HUAWEI_MODEL_NAME, mgr);
                            } catch (UnsatisfiedLinkError ulerror) {
                                return null;
                            }
                        }
                    })
                    .doOnError(new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            L.e("error", "error occured: " + throwable.getMessage());
                            getMainRenderer().huaweiButtonOn = false;
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Integer>() {
                        @Override
                        public void call(Integer loadResult) {
                            // Objects.equals treats a null result, from a missing native library,
                            // as a mismatch without unboxing it.
                            if (!Objects.equals(Constant.AI_OK, loadResult)) {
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

    /**
     * Taken in onCreate and onResume, released in onPause.
     */
    private PowerManager.WakeLock mWL;

    /**
     * Sets opacity on whichever renderer is active and keeps it for saving.
     */
    public void transparency(float opacity) {
        if (!arcoreMode) {
            getMainRenderer().opacity = opacity;
        } else {
            if (mRenderThread != null) {
                mRenderThread.arRenderer.opacity = opacity;
            }
        }
        this.opacity = opacity;
    }

    /**
     * Plays the mode's hint video while its stored count is below 3 and counts the play: counts 0,
     * 1 and 2 play, so the fourth request is skipped. The player views are shown first and hidden
     * again when the video is skipped or ends.
     */
    private void startVideoHint(SharedPreferences sharedPreferences, boolean wallMode) {
        ViewCollections.set(hintPlayerGroup, VISIBILITY, View.VISIBLE);
        String key = wallMode ? "video_show_count_wall" : "video_show_count";
        int showCount = sharedPreferences.getInt(key, 0);
        if (showCount < 3) {
            getMainRenderer().hintVideoIsPlaying = true;
            sharedPreferences.edit().putInt(key, showCount+1).apply();
            VideoHintHelper.videoInterface videoInterface = new VideoHintHelper.videoInterface() {
                @Override
                public void onComplete() {
                    MainRenderer mainRenderer = (getMainRenderer());
                    if (mainRenderer != null) {
                        mainRenderer.hintVideoIsPlaying = false;
                    }
                    ViewCollections.set(hintPlayerGroup, VISIBILITY, View.GONE);
                }
            };
            VideoHintHelper.playVideoWall(hintPlayer, videoInterface);
        } else {
            getMainRenderer().hintVideoIsPlaying = false;
            ViewCollections.set(hintPlayerGroup, VISIBILITY, View.GONE);
        }
    }

    /**
     * Maps display rotation to the angle used for native positioning: ROTATION_90 gives 0,
     * ROTATION_0 90, ROTATION_270 180 and ROTATION_180 270, plus 90 on isHaloMini. With a renderer
     * present, the sketch bitmap's height and width are then sent to native code.
     */
    private void setScreenRotation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int angle;
        switch (rotation) {
            case Surface.ROTATION_90:
                angle = 0;
                break;
            case Surface.ROTATION_180:
                angle = 270;
                break;
            case Surface.ROTATION_270:
                angle = 180;
                break;
            default:
                angle = 90;
                break;
        }
        if (BaseApplication.isHaloMini) angle += 90;
        screenRotation = angle;
        Log.d("rotation check", "setScreenRotation:" + screenRotation);
        L.d("canvas", "rotation:" + rotation + " angle: " + angle);

        final MainRenderer renderer = getMainRenderer();
        if (renderer != null)
            CVJNINative.updateSketchSize(renderer.sketchBitmap.getHeight(), renderer.sketchBitmap.getWidth());
    }

    /**
     * Shrinks the mode title from its measured width to 0 over 1 s, then hides it.
     * switchModeOpened changes only at the end, so a second call during the animation starts
     * another one.
     */
    public void closeSwitchMode() {
        if(switchModeOpened) {
            ValueAnimator anim = ValueAnimator.ofInt(switchModeWidth, 0);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    if (switchModeTitle != null) {
                        ViewGroup.LayoutParams layoutParams = switchModeTitle.getLayoutParams();
                        layoutParams.width = val;
                        switchModeTitle.setLayoutParams(layoutParams);
                    }
                }
            });
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    switchModeOpened = false;
                    if (switchModeTitle != null) {
                        switchModeTitle.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }

                @Override
                public void onAnimationStart(Animator animator) {

                }
            });
            anim.setDuration(1000);
            anim.start();
        }
    }

    /**
     * Widens the mode title from 0 to its measured width over 1 s, making it visible as the
     * animation starts and marking it open at the end.
     */
    public void openSwitchMode(){
        if(!switchModeOpened) {
            ValueAnimator anim = ValueAnimator.ofInt(0, switchModeWidth);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    if (switchModeTitle != null) {
                        ViewGroup.LayoutParams layoutParams = switchModeTitle.getLayoutParams();
                        layoutParams.width = val;
                        switchModeTitle.setLayoutParams(layoutParams);
                    }
                }
            });
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    switchModeOpened = true;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }

                @Override
                public void onAnimationStart(Animator animator) {
                    if (switchModeTitle != null) {
                        switchModeTitle.setVisibility(View.VISIBLE);
                    }
                }
            });
            anim.setDuration(1000);
            anim.start();
        }
    }

    /**
     * Starts true because the title is shown open at launch, so the first closeSwitchMode
     * collapses it.
     */
    boolean switchModeOpened = true;

    private Runnable hideHintsIn5SecondsRunnable;
    private Runnable displayCutoutInitRunnable;

    /**
     * Returns RESULT_ERROR with the message in the "error_text" extra and finishes the screen.
     */
    public void closeWithError(String message) {
        Intent result = new Intent();
        result.putExtra("error_text", message);
        setResult(RESULT_ERROR, result);
        finish();
    }
}
