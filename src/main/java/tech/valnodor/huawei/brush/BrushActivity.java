/*
 * Runs a drawing screen in which touches on a SurfaceView become brush strokes: DrawingService
 * turns each gesture into a stroke and hands it through its delegate to a RenderThread, while
 * Choreographer frames drive that thread through RenderHandler messages. surfaceCreated has to run
 * before touches are handled, because it builds the render thread, restores any saved project into
 * the cache layer files and creates the RecordVideoHelper that every touch starts. Layer images
 * come back through saveLayerOnDisk, and the names collected in savedFiles gate later work: at
 * least four are needed to save the project on pause or open the AR screen, and at least two to
 * merge the recorded timelapse parts into one .mov file. When the intent carries lesson steps, the
 * screen walks through them, showing each step's text and image and only the tools coded in that
 * step's instrument id.
 */
package tech.valnodor.huawei.brush;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.util.SparseArray;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.BindViews;
import butterknife.OnClick;

import com.googlecode.mp4parser.BasicContainer;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.flag.FlagView;
import com.skydoves.colorpickerview.listeners.ColorListener;

import icepick.State;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.account.SyncHelper;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.BaseApplication;
import tech.valnodor.huawei.application.EnvironmentStatics;
import tech.valnodor.huawei.brush.brushes.Brush;
import tech.valnodor.huawei.brush.brushes.DrawingService;
import tech.valnodor.huawei.brush.brushes.HSVColor;
import tech.valnodor.huawei.brush.generators.BristleGenerator;
import tech.valnodor.huawei.brush.generators.RoundGenerator;
import tech.valnodor.huawei.brush.generators.SplotchGenerator;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.draw.gpu.video.MiscUtils;
import tech.valnodor.huawei.draw.gpu.video.RecordVideoHelper;
import tech.valnodor.huawei.draw.gpu.video.RenderHandler;
import tech.valnodor.huawei.hints.HintMessage;
import tech.valnodor.huawei.hints.PopupManager;
import tech.valnodor.huawei.pictureedit.ViewPhotoActivity;
import tech.valnodor.huawei.pictureedit.videoplayer.EasyVideoCallback;
import tech.valnodor.huawei.pictureedit.videoplayer.EasyVideoPlayer;
import tech.valnodor.huawei.profile.ProfileFragment;
import tech.valnodor.huawei.purchase.BuyProVersionActivity;
import tech.valnodor.huawei.purchase.Products;
import tech.valnodor.huawei.view.CheckableImageView;
import tech.valnodor.huawei.view.L;
import tech.valnodor.huawei.view.MessageInterface;

/**
 * Acts as the SurfaceHolder callback, so the render thread lives exactly as long as the surface,
 * and as the Choreographer frame callback that keeps feeding frame times to that thread.
 */
public class BrushActivity extends BaseActivity implements SurfaceHolder.Callback, Choreographer.FrameCallback {
    /**
     * Base weights for the marker, paint brush and eraser. updateColor scales the first two by
     * size * 2 / 100 and shifts the eraser weight around its base.
     */
    public static final int MARKER_INIT_WEIGHT = 20;
    public static final int BRUSH_INIT_WEIGHT = 25;
    public static final int ERASER_INIT_WEIGHT = 10;
    /**
     * Delay before the finished timelapse is played again after it reaches its end, which gives
     * the loop a short still pause.
     */
    public static final int VIDEO_PAUSE_MILLIS = 1000;
    /**
     * These static fields are not final. Each value is copied once, when the class is initialised,
     * so a later change to TEXTURE_EXTEND does not carry over into the X or Y value.
     */
    public static float TEXTURE_EXTEND = 1.5f;
    public static float TEXTURE_EXTEND_X = TEXTURE_EXTEND;
    public static float TEXTURE_EXTEND_Y = TEXTURE_EXTEND_X;
    /**
     * Index into the three lesson step lists and instrumentIds. Step 0 is an intro step: the first
     * drawing touch, or the first tool tap while firstStep is set, moves it to 1.
     */
    private int currentStep = 0;
    @BindView(R.id.step_info)
    TextView stepInfo;
    @BindView(R.id.next_step)
    ImageView nextStep;
    @BindView(R.id.prev_step)
    ImageView prevStep;
    /**
     * Parallel lists from the intent extras, all read at the index currentStep. A missing or empty
     * text list turns lesson mode off in onCreate.
     */
    private ArrayList<String> stepsTexts;
    private ArrayList<String> stepsImages;
    private ArrayList<String> stepsImagesOnline;
    /**
     * One tool code per lesson step. Each decimal digit names a tool (see getToolDigits), and 0
     * shows every tool.
     */
    private ArrayList<Integer> instrumentIds;
    @BindView(R.id.fboActivity_surfaceView)
    SurfaceView mSurfaceView;
    private RenderThread mRenderThread;
    @BindView(R.id.brush_colorpicker)
    CheckableImageView colorPicker;
    private Brush currentBrush;
    private Brush pencilBrush;
    private Brush pencilShadingBrush;
    private Brush markerBrush;
    private Brush brushBrush;
    private Brush eraserBrush;
    @BindView(R.id.brush_transparency)
    CheckableImageView brushTransparency;
    /**
     * Turns gestureBegan, gestureMoved, gestureEnded and gestureCancelled calls into strokes. It
     * delivers them to the delegate set in onCreate, which forwards them to the render thread.
     */
    private DrawingService drawingService = new DrawingService();
    private VelocityTracker mVelocityTracker = null;
    /**
     * Zoom level at the end of the previous pinch. Each new pinch multiplies this value by its own
     * distance ratio.
     */
    private float baseScale = 1.0f;
    /**
     * Time of the last drawing touch. doFrame pauses the render thread once more than 1000 ms have
     * passed since then.
     */
    private long lastTouchTime = 0L;
    /**
     * Pinch start state. oldDist and startEvent are set on the second finger's
     * ACTION_POINTER_DOWN, and startEvent stays null until the first pinch, which also keeps
     * single-finger touch mapping off until then.
     */
    float oldDist;
    double startAngle;
    Point startEvent;
    @BindView(R.id.marker_colorpicker_palette)
    ColorPickerView colorPickerMarker;
    @BindView(R.id.brush_colorpicker_palette)
    ColorPickerView colorPickerBrush;
    @BindView(R.id.marker_colorpicker_alpha)
    SeekBar markerAlphaSlideBar;
    @BindView(R.id.brush_colorpicker_alpha)
    SeekBar brushAlphaSlideBar;
    @BindView(R.id.brush_colorpicker_size)
    SeekBar brushSizeSlideBar;
    @BindView(R.id.eraser_colorpicker_size)
    SeekBar eraserSizeSlideBar;
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener;
    @BindView(R.id.brush_sketch_alpha)
    SeekBar sketchAlpha;
    @BindView(R.id.brush_sketch_alpha_bg)
    View sketchAlphaBg;
    /**
     * Colors and slider progress values. updateColor reads the alpha and size values as
     * percentages, and the listener stores a progress of 0 as 1.
     */
    private int markerColor;
    private int brushColor;
    private int markerAlpha;
    private int brushAlpha;
    private int markerSize;
    private int brushSize;
    private int eraserSize;
    @BindColor(R.color.brush_init_color)
    int brushInitColor;
    /**
     * Kept in fields so onDestroy can remove them from mainHandler. Each field holds only the most
     * recently posted instance.
     */
    private Runnable updateColorRunnable;
    private Runnable drawInArRunnable;
    private Runnable redoWithRetryRunnable;
    private Runnable undoWithRetryRunnable;
    private Runnable saveLayerRunnable;
    private Runnable pauseSaveRunnable;
    /**
     * Posted 50 ms after a stroke's ACTION_UP and removed again on the next ACTION_DOWN, so a
     * clear from the previous stroke cannot run in the middle of a new one.
     */
    private Runnable clearBufferRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRenderThread != null) {
                mRenderThread.clearData();
            }
        }
    };

    public SparseArray<RectF> boundsToSave = new SparseArray<>();
    /**
     * Names of non-undo layer files written by saveLayerOnDisk. Every touch clears the list, so
     * the counts that gate saving, AR and timelapse only refer to saves requested after the last
     * touch. Writers and the AR poll synchronise on this list.
     */
    volatile ArrayList<String> savedFiles = new ArrayList<>();
    /**
     * Names of layer files that contain "Step". The undo and redo polls wait until at least four
     * of them exist and one matches the target step.
     */
    ArrayList<String> savedUndoFiles = new ArrayList<>();
    /**
     * While set, a touch samples a color from the render thread instead of drawing.
     */
    boolean colorPickerIsOn = false;
    boolean nextAnimationIsOn = false;
    boolean firstStep = true;
    /**
     * Set while a tool palette is open. The next touch on the canvas is then used only to close
     * the palettes and does not draw.
     */
    boolean colorPickOpened = false;
    Handler mainHandler = new Handler();
    /**
     * True while the result popup with the image or timelapse is shown. Touches on the canvas are
     * ignored during that time.
     */
    boolean doneShowed = false;
    boolean infoHidden = false;
    public boolean schoolMode = false;
    /**
     * Pan offset built up over finished pinches. Each ACTION_POINTER_UP adds that pinch's finger
     * travel, and updateProjectInDb stores the total.
     */
    private float savedX;
    private float savedY;
    /**
     * Becomes true on the first canvas touch. Until then the done button and the AR button stay
     * hidden.
     */
    private boolean onceTouched = false;
    @BindView(R.id.marker_colorpicker_size)
    SeekBar markerSizeSlideBar;
    @BindViews({R.id.marker_colorpicker_bg,
            R.id.marker_colorpicker_palette,
            R.id.marker_colorpicker_alpha,
            R.id.marker_colorpicker_alpha_icon,
            R.id.marker_colorpicker_size,
            R.id.marker_colorpicker_size_icon})
    List<View> colorpickerMarkerGroup;
    @BindViews({R.id.brush_colorpicker_bg,
            R.id.brush_colorpicker_palette,
            R.id.brush_colorpicker_alpha,
            R.id.brush_colorpicker_alpha_icon,
            R.id.brush_colorpicker_size,
            R.id.brush_colorpicker_size_icon})
    List<View> colorpickerBrushGroup;
    @BindViews({R.id.brush_eraser,
            R.id.brush_pencil,
            R.id.brush_marker,
            R.id.brush_brush})
    List<View> brushes;
    @BindViews({R.id.eraser_colorpicker_bg,
            R.id.eraser_colorpicker_palette,
            R.id.eraser_colorpicker_alpha,
            R.id.eraser_colorpicker_alpha_icon,
            R.id.eraser_colorpicker_size,
            R.id.eraser_colorpicker_size_icon,
            R.id.eraser_size_image})
    List<View> colorpickerEraserGroup;
    @BindViews({R.id.res_player,
            R.id.done_container,
            R.id.brush_popup_title})
    List<View> onDoneContainer;
    @BindView(R.id.popup_switch)
    SwitchCompat popupTimelapseSwitch;
    @BindView(R.id.brushes_container)
    View brushesContainer;
    @BindView(R.id.brush_undo)
    View undo;
    @BindView(R.id.brush_redo)
    View redo;
    @BindView(R.id.done_button)
    View doneButton;
    @BindView(R.id.brush_color)
    View brushColorView;
    @BindView(R.id.marker_color)
    View markerColorView;
    @BindView(R.id.header_horizontal)
    Guideline guideLine;
    @BindView(R.id.info_hide_button)
    View hideInfoButton;
    @BindView(R.id.brush_draw_ar_text)
    View drawUsingArButton;
    @BindView(R.id.invisible_header)
    View invisibleHeader;
    @BindView(R.id.res_player)
    EasyVideoPlayer resPlayer;
    @BindView(R.id.res_image)
    ImageView resImage;
    /**
     * These fields are marked for Icepick instance-state saving.
     */
    @State
    public int currentVideoPart = 0;
    /**
     * Written to preferences as "max_steps" in onDestroy. clearBrushCache reads it back to know
     * how many step keys to remove.
     */
    @State
    int undoStepTotal = 0;
    @State
    int undoCurrentStep = 0;
    private RecordVideoHelper recordVideoHelper;
    private CustomFlag colorPickerMarkerFlag;
    private CustomFlag colorPickerBrushFlag;
    private Runnable combineVideoFilesRunnable;
    private Runnable startPlayingVideoRunnable;
    private Runnable hideInfoRunnable;
    /**
     * Base name for the saved project files, set in loadSavedProject. The timelapse uses the same
     * name with ".png" replaced by ".mov".
     */
    private String outputfilename;
    private File imageResultFile;
    private File videoResultFile;
    @BindView(R.id.eraser_size_image)
    View eraserSizeView;

    /**
     * Set once copyProjectFile has written the project image.
     */
    protected boolean projectSaved = false;

    /**
     * Static cleanup for brush sessions. It deletes the two cached layer images and the per-step
     * preference entries, then removes cache folders left by earlier activities. A missing file or
     * folder is skipped.
     */
    public static void clearBrushCache(Context context, SharedPreferences sharedPreferences) {
        Log.d("brush", "savedFiles.size deleting files");
        String path = context.getCacheDir().getPath() + File.separator + "brushTempFG.png";
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        path = context.getCacheDir().getPath() + File.separator + "brushTempBG.png";
        file = new File(path);
        if (file.exists()) {
            file.delete();
        }


        // The bound is inclusive: with max_steps at 3, the keys for steps 0, 1, 2 and 3 are
        // removed.
        int maxSteps = sharedPreferences.getInt("max_steps", 0);
        for (int i = 0; i <= maxSteps; i++) {
            sharedPreferences
                    .edit()
                    .remove("steps" + i + "data")
                    .remove("(steps" + i + "stamps")
                    .apply();
        }


        final File directory = context.getCacheDir();

        if (!directory.exists()) {
            directory.mkdir();
        }

        // Timelapse parts are kept in per-activity folders named after this.toString(), which
        // these folders are matched against by the text "BrushActivity".
        for (File dir : directory.listFiles()) {

            if (dir.getName().contains("BrushActivity")) {
                // File.delete fails on a directory that is not empty, so res/res.mov goes first,
                // then res, then the direct children, and the folder itself last. Only one level
                // of children is handled.
                File sub1 = new File(dir, "res");
                File new_mov1 = new File(sub1, "res" + ".mov");
                new_mov1.delete();
                sub1.delete();
                String[] children = dir.list();
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        new File(dir, children[i]).delete();
                    }
                }

                dir.delete();
            } else if (dir.getName().contains(":brush")) {
                dir.delete();
            }
        }


    }

    /**
     * Copies src to dst in 1 KB chunks. Any IOException is printed and swallowed, so the caller
     * gets no signal and dst may be missing or partly written.
     */
    private void copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rotation since countStartAngle, in radians, between pointers 0 and 1. With a start angle of
     * 0.5 and a current angle of 0.2 it returns 0.3; with 0.2 and 0.5 it returns -0.3 + 2π ≈ 5.98.
     * Equal angles give 2π.
     */
    private double countAngle(MotionEvent event) {
        double currentAngle;
        currentAngle = Math.atan2((event.getY(0) - event.getY(1)), (event.getX(0) - event.getX(1)));
        L.d("angles!::", "currentangle:" + String.valueOf(Math.toDegrees(startAngle)));
        if (startAngle > currentAngle)
            return startAngle - currentAngle;

        else
            return ((startAngle - currentAngle) + 2 * Math.PI);
    }

    /**
     * Stores the angle of the line from pointer 1 to pointer 0, as given by atan2 in the range -π
     * to π. The event needs at least two pointers.
     */
    private void countStartAngle(MotionEvent event) {
        this.startAngle = Math.atan2((event.getY(0) - event.getY(1)), (event.getX(0) - event.getX(1)));
        L.d("angles!::", "startangle:" + String.valueOf(Math.toDegrees(this.startAngle)));
    }

    /**
     * Stops the pulse that startNextAnimation put on the next-step arrow.
     */
    private void endNextAnimation() {
        nextAnimationIsOn = false;
        nextStep.clearAnimation();
    }

    /**
     * Splits the id into its four lowest decimal digits, lowest first. For example 4310 gives [0,
     * 1, 3, 4]. updateStepInfo uses each nonzero digit d as the index d - 1 into brushes, so the
     * digits must be 0 to 4.
     */
    private ArrayList<Integer> getToolDigits(Integer id) {
        ArrayList<Integer> result = new ArrayList<>();
        result.add(id % 10);
        result.add(id % 100 / 10);
        result.add(id % 1000 / 100);
        result.add(id % 10000 / 1000);
        return result;
    }

    /**
     * For an existing project, the stored name is resolved against the project folder from
     * preferences. Otherwise the gallery path is returned as it is, which is null when neither
     * extra is set.
     */
    private String getSketchPath() {
        String path = getIntent().getStringExtra("image_existing");
        if (path != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            path = preferences.getString("projectfolder", BaseActivity.DEFAULT_PROJECTFOLDER) + "/" + path;
        } else {
            path = getIntent().getStringExtra("image_gallery");
        }
        return path;
    }

    /**
     * Builds the five brushes, each with a 512×512 stamp generator whose init() makes the stamp.
     * It is called again in surfaceCreated, which replaces every brush object and sets
     * currentBrush back to pencil, so the slider colors and weights apply again only when
     * updateColor next runs.
     */
    private void initBrushes() {
        //pencil
        pencilBrush = new Brush();
        BristleGenerator pencilGenerator = new BristleGenerator();
        pencilGenerator.size = new Size(512, 512);
        pencilGenerator.blurRadius = 10;
        pencilGenerator.bristleSize = 0.3f;
        pencilGenerator.bristleDensity = 0.2f;

        pencilBrush.generator = pencilGenerator;
        pencilBrush.name = "pencil";
        pencilBrush.mode = Brush.BRUSHMODE_OUTLINE;
        pencilBrush.intensity = 1.0f;
        pencilBrush.angle = 130;
        pencilBrush.spacing = 0.4f;
        pencilBrush.rotationalScatter = 1.0f;
        pencilBrush.positionalScatter = 0.004f;
        pencilBrush.angleDynamics = 0.3f;
        pencilBrush.weightDynamics = 1.0f;
        pencilBrush.intensityDynamics = 0.5f;
        pencilBrush.weight = 5;
        pencilGenerator.init();
        //marker
        markerBrush = new Brush();
        RoundGenerator markerGenerator = new RoundGenerator();
        markerGenerator.size = new Size(512, 512);
        markerGenerator.blurRadius = 0;
        markerGenerator.hardness = 1.0f;

        markerBrush.generator = markerGenerator;
        markerBrush.name = "marker";
        markerBrush.mode = Brush.BRUSHMODE_OUTLINE;
        markerBrush.intensity = 1.0f;
        markerBrush.angle = 0;
        markerBrush.spacing = 0.004f;
        markerBrush.rotationalScatter = 0.0f;
        markerBrush.positionalScatter = 0.0f;
        markerBrush.angleDynamics = 0.0f;
        markerBrush.weightDynamics = 1.0f;
        markerBrush.intensityDynamics = 0.0f;
        markerBrush.weight = MARKER_INIT_WEIGHT;
        markerGenerator.init();
        //brush
        brushBrush = new Brush();
        SplotchGenerator brushGenerator = new SplotchGenerator();
        brushGenerator.size = new Size(512, 512);
        brushGenerator.blurRadius = 10;
        brushGenerator.splotchiness = 12.0f;
        brushGenerator.minPercentage = 0.6f;
        brushGenerator.maxPercentage = 1.0f;
        brushBrush.generator = brushGenerator;
        brushBrush.name = "paint";
        brushBrush.mode = Brush.BRUSHMODE_PAINT;
        brushBrush.intensity = 0.4f;
        brushBrush.angle = 0;
        brushBrush.spacing = 0.1f;
        brushBrush.rotationalScatter = 1.0f;
        brushBrush.positionalScatter = 0.05f;
        brushBrush.angleDynamics = -0.5f;
        brushBrush.weightDynamics = 0.1f;
        brushBrush.intensityDynamics = 0.8f;
        brushBrush.weight = BRUSH_INIT_WEIGHT;
        brushGenerator.init();
        // Pencil is the default tool after every rebuild.
        currentBrush = pencilBrush;
        //eraser
        eraserBrush = new Brush();
        RoundGenerator eraserGenerator = new RoundGenerator();
        eraserGenerator.size = new Size(512, 512);
        eraserGenerator.blurRadius = 0;
        eraserGenerator.hardness = 1.0f;

        eraserBrush.generator = eraserGenerator;
        eraserBrush.name = "eraser";
        eraserBrush.mode = Brush.BRUSHMODE_OUTLINE;
        eraserBrush.intensity = 1.0f;
        eraserBrush.angle = 0;
        eraserBrush.spacing = 0.004f;
        eraserBrush.rotationalScatter = 0.04f;
        eraserBrush.positionalScatter = 0.0f;
        eraserBrush.angleDynamics = 0.0f;
        eraserBrush.weightDynamics = 0.0f;
        eraserBrush.intensityDynamics = 0.0f;
        eraserBrush.weight = ERASER_INIT_WEIGHT;
        eraserGenerator.init();
        //shading
        pencilShadingBrush = new Brush();
        SplotchGenerator shadingGenerator = new SplotchGenerator();
        shadingGenerator.size = new Size(512, 512);
        shadingGenerator.blurRadius = 5;
        shadingGenerator.minPercentage = 0.01f;
        shadingGenerator.maxPercentage = 0.05f;
        shadingGenerator.maxDeviation = 0.8f;
        shadingGenerator.splotchiness = 100.0f;
        shadingGenerator.relativeRectSize = false;
        pencilShadingBrush.generator = shadingGenerator;
        pencilShadingBrush.intensity = 1.0f;
        pencilShadingBrush.angle = 130;
        pencilShadingBrush.name = "shade";

        pencilShadingBrush.spacing = 0.4f;
        pencilShadingBrush.rotationalScatter = 1.0f;
        pencilShadingBrush.positionalScatter = 0.004f;
        pencilShadingBrush.angleDynamics = 0.3f;
        pencilShadingBrush.intensityDynamics = 0.8f;
        pencilShadingBrush.weight = 6;
        shadingGenerator.init();
    }

    /**
     * Copies all of sourceFile into destFile with a single FileChannel.transferTo call. sourceFile
     * is not removed here, and an IOException reaches the caller.
     */
    private void moveFile(File sourceFile, File destFile) throws IOException {

        FileChannel source = null;
        FileChannel destination = null;

        try {
            destination = new FileOutputStream(destFile).getChannel();
            source = new FileInputStream(sourceFile).getChannel();
            source.transferTo(0, source.size(), destination);
            source.close();
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Switches between the drawing controls and the result popup according to doneShowed. The
     * popup shows either the player or the still image, following the timelapse switch.
     */
    private void refreshDoneShowed() {
        for (View view : onDoneContainer) {
            view.setVisibility(doneShowed ? View.VISIBLE : View.INVISIBLE);
        }
        resImage.setVisibility(popupTimelapseSwitch.isChecked() ? View.INVISIBLE : View.VISIBLE);
        resPlayer.setVisibility(popupTimelapseSwitch.isChecked() ? View.VISIBLE : View.INVISIBLE);
        // The done button appears only after the first touch, and only while the popup is hidden.
        doneButton.setVisibility(doneShowed || !onceTouched ? View.GONE : View.VISIBLE);
        backButton.setVisibility(doneShowed ? View.GONE : View.VISIBLE);
        colorPicker.setVisibility(doneShowed ? View.GONE : View.VISIBLE);
        undo.setVisibility(doneShowed ? View.GONE : View.VISIBLE);
        redo.setVisibility(doneShowed ? View.GONE : View.VISIBLE);
        brushTransparency.setVisibility(doneShowed ? View.GONE : View.VISIBLE);
        if (doneShowed) {
            brushesContainer.setVisibility(View.INVISIBLE);
            nextStep.setVisibility(View.INVISIBLE);
            prevStep.setVisibility(View.INVISIBLE);
            stepInfo.setVisibility(View.INVISIBLE);
            // Opening the popup clears the render data and asks the render thread to save a frame,
            // which refills savedFiles.
            if (mRenderThread != null) {
                mRenderThread.clearData();
                mRenderThread.shouldSaveFrame = true;
            }
            resPlayer.setLoop(true);
            resPlayer.start();
        } else {
            brushesContainer.setVisibility(View.VISIBLE);
            updateStepInfo();
            if (schoolMode) {
                stepInfo.setVisibility(View.VISIBLE);
            }
            resPlayer.pause();
        }
    }

    /**
     * Straight-line distance between pointers 0 and 1. The event needs two pointers.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Pulses the next-step arrow for 1 s, fading from 25% to full alpha while scaling from 0.9 to
     * 1.1 about its centre. The listener on the alpha part is given the whole set.
     */
    private void startNextAnimation() {
        nextAnimationIsOn = true;
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.25f, 1f);
        alphaAnimation.setDuration(1000);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.9f,
                1.1f, 0.9f, 1.1f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);
        scaleAnimation.setDuration(1000);
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(alphaAnimation);
        set.addAnimation(scaleAnimation);
        alphaAnimation.setAnimationListener(new StepAnimationListener(this, set));
        nextStep.startAnimation(set);
    }

    /**
     * Pushes the slider values into the swatches and brushes. An alpha of 56 gives a swatch alpha
     * of 56 * 255 / 100 = 142 and a brush intensity of 0.56. A marker size of 25 gives a weight of
     * 20 * 25 / 100 * 2 = 10, and a brush size of 100 gives 25 * 100 / 100 * 2 = 50.
     */
    private void updateColor() {
        markerColorView.setBackgroundColor(Color.argb(markerAlpha * 255 / 100, Color.red(markerColor), Color.green(markerColor), Color.blue(markerColor)));
        brushColorView.setBackgroundColor(Color.argb(brushAlpha * 255 / 100, Color.red(brushColor), Color.green(brushColor), Color.blue(brushColor)));
        markerBrush.paintColor = new HSVColor(markerColor);
        markerBrush.intensity = 1f * markerAlpha / 100;
        markerBrush.weight = MARKER_INIT_WEIGHT * 1f * markerSize / 100 * 2;
        brushBrush.paintColor = new HSVColor(brushColor);
        brushBrush.intensity = 1f * brushAlpha / 100;
        brushBrush.weight = BRUSH_INIT_WEIGHT * 1f * brushSize / 100 * 2;
        // The eraser weight is 10 at a size of 10 and rises 0.1 per step: a size of 50 gives 10 *
        // 40 / 100 + 10 = 14. Until the eraser slider moves, eraserSize is 0, which gives 9.
        eraserBrush.weight = ERASER_INIT_WEIGHT * 1f * (eraserSize - 10) / 100 + ERASER_INIT_WEIGHT;

        colorPickerBrushFlag.setSize(brushSize);
        colorPickerMarkerFlag.setSize(markerSize);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) eraserSizeView.getLayoutParams();
        // The preview circle is sized to twice the eraser weight, so a weight of 14 gives a 28 px
        // square.
        params.width = (int) eraserBrush.weight * 2;
        params.height = (int) eraserBrush.weight * 2;
        eraserSizeView.setLayoutParams(params);
        // Sets each palette selector back to its current point, so the selector is redrawn there
        // after the change.
        android.graphics.Point pos = colorPickerMarker.getSelectedPoint();
        if (pos != null) colorPickerMarker.setSelectorPoint(pos.x, pos.y);
        pos = colorPickerBrush.getSelectedPoint();
        if (pos != null) colorPickerBrush.setSelectorPoint(pos.x, pos.y);
    }

    /**
     * Refreshes the step or sketch shown behind the drawing. In lesson mode it also sets the
     * arrows, the done and AR buttons, and which tools are visible for currentStep. BitmapFactory
     * gives null for a file it cannot read, and that null is passed on to the render thread.
     */
    private void updateStepInfo() {
        if (schoolMode) {
            stepInfo.setText(stepsTexts.get(currentStep));
            Bitmap bmp = BitmapFactory.decodeFile(stepsImages.get(currentStep));
            if (mRenderThread != null)
                mRenderThread.setCurrentImage(bmp);
            // Step 0 has no previous step and pulses the next arrow to invite the first move.
            if (currentStep == 0) {
                prevStep.setVisibility(View.INVISIBLE);
                doneButton.setVisibility(View.GONE);
                startNextAnimation();
            } else {
                endNextAnimation();
                prevStep.setVisibility(View.VISIBLE);
                if (onceTouched) {
                    doneButton.setVisibility(View.VISIBLE);
                }
            }
            // On the last step, once the user has drawn, the info panel is hidden 50 ms later and
            // the AR button is shown.
            if (currentStep == stepsTexts.size() - 1) {
                if (onceTouched) {
                    hideInfoRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (!infoHidden) {
                                onInfoHideClick(null);
                                drawUsingArButton.setVisibility(View.VISIBLE);
                            } else {
                                drawUsingArButton.setVisibility(View.VISIBLE);
                            }
                        }
                    };
                    mainHandler.postDelayed(hideInfoRunnable, 50);
                }
                nextStep.setVisibility(View.INVISIBLE);
            } else {
                nextStep.setVisibility(View.VISIBLE);
                drawUsingArButton.setVisibility(View.GONE);
            }


            // Hides every tool and both swatches, then shows the tools named by the digits. A
            // swatch comes back only when its tool is already the current brush.
            Integer id = instrumentIds.get(currentStep);
            if (id != 0) {
                // each decimal digit of the id selects one visible tool
                ArrayList<Integer> toolDigits = getToolDigits(id);
                for (View view : brushes) {
                    view.setVisibility(View.INVISIBLE);
                }
                markerColorView.setVisibility(View.INVISIBLE);
                ((View) markerColorView.getParent()).setVisibility(View.INVISIBLE);
                brushColorView.setVisibility(View.INVISIBLE);
                ((View) brushColorView.getParent()).setVisibility(View.INVISIBLE);

                // With an id of 43, the digits [3, 4, 0, 0] show marker and brush. Index 0
                // (eraser) is then shown again below in any case.
                for (Integer toolDigit : toolDigits) {
                    if (toolDigit != 0) {
                        brushes.get(toolDigit - 1).setVisibility(View.VISIBLE);
                        if (toolDigit == 3 && currentBrush == markerBrush) {
                            markerColorView.setVisibility(View.VISIBLE);
                            ((View) markerColorView.getParent()).setVisibility(View.VISIBLE);
                        }
                        if (toolDigit == 4 && currentBrush == brushBrush) {
                            brushColorView.setVisibility(View.VISIBLE);
                            ((View) brushColorView.getParent()).setVisibility(View.VISIBLE);
                        }
                    }
                }

            } else {
                for (View view : brushes) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            // The eraser stays available on every step, whatever the id says.
            brushes.get(0).setVisibility(View.VISIBLE);
        } else {
            // Outside lesson mode, the sketch from getSketchPath is shown. The AR button is hidden
            // until the first touch.
            Bitmap bmp = BitmapFactory.decodeFile(getSketchPath());
            if (mRenderThread != null)
                mRenderThread.setCurrentImage(bmp);
            if (!onceTouched) {
                drawUsingArButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * ButterKnife binding for the four tool buttons. Taps from the user send analytics events.
     */
    @OnClick({R.id.brush_eraser, R.id.brush_pencil, R.id.brush_marker, R.id.brush_brush})
    public void onBrushClick(View view) {
        brushClick(view, true);
    }

    /**
     * Selects a tool. A second tap on a tool that is already checked opens or closes its palette,
     * because isChecked is read before the tool is marked checked at the end. sendEvent is false
     * when the code selects a tool itself, such as on step changes.
     */
    public void brushClick(View view, boolean sendEvent) {
        updateColor();
        // In lesson mode, the first tool tap on the intro step only moves to step 1 and does not
        // select the tool.
        if (schoolMode && currentStep == 0 && firstStep) {
            firstStep = false;
            currentStep = 1;
            updateStepInfo();
        } else {
            if (brushes.contains(view)) {
                for (View child : brushes) {
                    if (child instanceof CheckableImageView && child != view)
                        ((CheckableImageView) child).setChecked(false);
                }
            }
            // The marker's palette group is toggled view by view. Each view flips its own
            // visibility, so colorPickOpened ends up reflecting the last view in the group.
            if (view.getId() == R.id.brush_marker) {
                if (view instanceof CheckableImageView)
                    if (((CheckableImageView) view).isChecked()) {
                        for (View child : colorpickerMarkerGroup) {
                            if (child.getVisibility() == View.INVISIBLE) {
                                colorPickOpened = true;
                                child.setVisibility(View.VISIBLE);
                            } else {
                                colorPickOpened = false;
                                child.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                currentBrush = markerBrush;
                markerColorView.setVisibility(View.VISIBLE);
                ((View) markerColorView.getParent()).setVisibility(View.VISIBLE);
                if (sendEvent) {
                    sendDrawingEvent("project_marker_tapped");
                }
            } else {
                // Any other tool hides the marker swatch and closes its palette, and the brush and
                // eraser branches below do the same for theirs.
                markerColorView.setVisibility(View.GONE);
                ((View) markerColorView.getParent()).setVisibility(View.GONE);
                for (View child : colorpickerMarkerGroup) {
                    child.setVisibility(View.INVISIBLE);
                }
            }
            if (view.getId() == R.id.brush_brush) {
                if (view instanceof CheckableImageView)
                    if (((CheckableImageView) view).isChecked()) {
                        for (View child : colorpickerBrushGroup) {
                            if (child.getVisibility() == View.INVISIBLE) {
                                colorPickOpened = true;
                                child.setVisibility(View.VISIBLE);
                            } else {
                                colorPickOpened = false;
                                child.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                currentBrush = brushBrush;
                brushColorView.setVisibility(View.VISIBLE);
                ((View) brushColorView.getParent()).setVisibility(View.VISIBLE);
                if (sendEvent) {
                    sendDrawingEvent("project_brush_tapped");
                }
            } else {
                brushColorView.setVisibility(View.GONE);
                ((View) brushColorView.getParent()).setVisibility(View.GONE);
                for (View child : colorpickerBrushGroup) {
                    child.setVisibility(View.INVISIBLE);
                }
            }
            if (view.getId() == R.id.brush_eraser) {
                if (view instanceof CheckableImageView)
                    if (((CheckableImageView) view).isChecked()) {
                        for (View child : colorpickerEraserGroup) {
                            if (child.getVisibility() == View.INVISIBLE) {
                                colorPickOpened = true;
                                child.setVisibility(View.VISIBLE);
                            } else {
                                colorPickOpened = false;
                                child.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                if (sendEvent) {
                    sendDrawingEvent("project_eraser_tapped");
                }
                currentBrush = eraserBrush;
            } else {
                for (View child : colorpickerEraserGroup) {
                    child.setVisibility(View.INVISIBLE);
                }
            }
            // Checking happens after the palette branches. The first tap on a tool therefore only
            // selects it, and later taps toggle its palette.
            if (view instanceof CheckableImageView) {
                ((CheckableImageView) view).setChecked(true);
            }
            // The pencil has no palette group. It only becomes the current brush.
            if (view.getId() == R.id.brush_pencil) {
                currentBrush = pencilBrush;
                if (sendEvent) {
                    sendDrawingEvent("project_pencil_tapped");
                }
            }
        }
    }

    /**
     * Merges the timelapse parts and publishes the result in the photo folder, together with a
     * thumbnail taken from brushTempTHUMB.png. The work is polled on mainHandler every 300 ms
     * until the render thread has finished its save.
     */
    public void combineVideoFiles() {
        File mediaStorageDir = new File(getCacheDir().getPath() + "/" + this.toString() + "/" + "res" + "/");
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir();
        }

        final File outFileMOV = new File(getCacheDir().getPath() + "/" + this.toString() + "/" + "res" + "/" + "res" + ".mov");
        combineVideoFilesRunnable = new Runnable() {
            int retryCount = 0;

            @Override
            public void run() {
                try {
                    // The thrown exception sends this run into the retry path while a clear or
                    // frame save is still pending, or while fewer than two layers are saved. Any
                    // other failure, such as outputfilename still being null, retries the same
                    // way.
                    if (mRenderThread != null && (mRenderThread.clearBuffer || mRenderThread.shouldSaveFrame || savedFiles.size() < 2)) {
                        throw new RuntimeException();
                    }
                    // the photo folder and its thumbs folder may not exist yet
                    new File(EnvironmentStatics.DEFAULT_PHOTOFOLDER + "/thumbs/").mkdirs();
                    mergeVideos(outFileMOV);
                    if (outFileMOV.exists() && outFileMOV.length() > 0) {
                        if (videoResultFile != null && videoResultFile.exists()) {
                            videoResultFile.delete();
                        }
                        // The video takes the project name with .mov in place of .png. A previous
                        // result file is deleted first.
                        videoResultFile = new File(EnvironmentStatics.DEFAULT_PHOTOFOLDER + "/" + outputfilename.replace(".png", ".mov"));
                        moveFile(outFileMOV, videoResultFile);
                        Log.d("timelapse", "saved to" + videoResultFile.getPath());
                    }
                    //saving image
                    imageResultFile = new File(EnvironmentStatics.DEFAULT_PHOTOFOLDER + "/thumbs/" + outputfilename);
                    File brushTempTHUMB = new File(getCacheDir().getPath() + File.separator + "brushTempTHUMB.png");
                    moveFile(brushTempTHUMB, imageResultFile);
                    if (videoResultFile != null) {
                        resPlayer.setSource(Uri.fromFile(videoResultFile));
                    }
                    Bitmap bmp = BitmapFactory.decodeFile(imageResultFile.getPath());
                    resImage.setImageBitmap(bmp);

                    putMediaInDb(imageResultFile, videoResultFile);
                    hideWait();
                    doneShowed = true;
                    sendScreenEvent("award_timelapse_popup");
                    refreshDoneShowed();
                    // In lesson mode the step info panel is slid away so the popup is not covered.
                    if (!infoHidden && schoolMode) {
                        onInfoHideClick(hideInfoButton);
                    }
                    // A zero-length video is deleted after being registered and set as the player
                    // source.
                    if (videoResultFile != null && videoResultFile.length() == 0) {
                        videoResultFile.delete();
                    }
                } catch (Exception ex) {
                    // Gives up after the eleventh failed run, about 3.3 s of polling, and shows an
                    // error toast.
                    retryCount++;
                    if (retryCount > 10) {
                        Toast.makeText(BrushActivity.this, "Error: timelapse saving", Toast.LENGTH_SHORT).show();
                        hideWait();
                    } else {
                        Log.d("video merger", "failed, try again");
                        mainHandler.postDelayed(this, 300);
                    }
                }
            }
        };
        mainHandler.postDelayed(combineVideoFilesRunnable, 300);
    }

    /**
     * Writes the current layers and the base image into the project folder under outputfilename.
     * Returns true when there is no gallery or existing source to save from, and false once the
     * files are written; saveProject goes on to the database only on false.
     */
    protected boolean copyProjectFile() {
        ValnoDorDatabaseHelper db = new ValnoDorDatabaseHelper(this);
        Intent intent = getIntent();
        String pathExtraGallery = intent.getStringExtra("image_gallery");
        String pathExtraExisting = intent.getStringExtra("image_existing");

        //copy tempfg to res
        String pathTemp = getCacheDir().getPath() + File.separator + "brushTempFG.png";
        String pathTemp2 = getCacheDir().getPath() + File.separator + "brushTempBG.png";

        // The old timelapse of an existing project is deleted; a new one is written under
        // outputfilename by combineVideoFiles.
        if (pathExtraExisting != null) {
            new File(EnvironmentStatics.DEFAULT_PHOTOFOLDER + "/" + pathExtraExisting.replace(".png", ".mov")).delete();
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);


        String folder = sp.getString("projectfolder", BaseActivity.DEFAULT_PROJECTFOLDER);
        File defaultFolder = new File(folder);
        if (!defaultFolder.exists()) {
            defaultFolder.mkdir();
        }
        File imageFileTemp;

        // The gallery path wins over an existing project name. An empty string counts as absent.
        if (pathExtraGallery != null && !pathExtraGallery.equals("")) {
            imageFileTemp = new File(pathExtraGallery);
        } else if (pathExtraExisting != null && !pathExtraExisting.equals("")) {
            imageFileTemp = new File(folder + "/" + pathExtraExisting);
        } else {
            hideWait();
            return true;
        }


        defaultFolder = new File(folder + "/resultsBG/");
        if (!defaultFolder.exists()) {
            defaultFolder.mkdir();
        }
        defaultFolder = new File(folder + "/resultsFG/");
        if (!defaultFolder.exists()) {
            defaultFolder.mkdir();
        }


        // Results kept under the old image name are removed before the new ones are written.
        new File(folder + "/resultsBG/" + imageFileTemp.getName()).delete();
        new File(folder + "/resultsFG/" + imageFileTemp.getName()).delete();

        // Each layer is flipped about the x axis on the way out. loadSavedProject flips it again
        // when copying back, so the cache and results folders hold opposite vertical orders.
        String BG = folder + "/resultsBG/" + outputfilename;
        Mat m = Imgcodecs.imread(pathTemp2, Imgcodecs.CV_LOAD_IMAGE_UNCHANGED);
        Log.d("nowsaved", BG + " isempty: " + m.empty() + " channels: " + m.channels());
        Core.flip(m, m, 0);
        Imgcodecs.imwrite(BG, m);
        String FG = folder + "/resultsFG/" + outputfilename;
        m = Imgcodecs.imread(pathTemp, Imgcodecs.CV_LOAD_IMAGE_UNCHANGED);
        Core.flip(m, m, 0);
        Imgcodecs.imwrite(FG, m);


        File imageFile = new File(folder + "/" + outputfilename);
        // In lesson mode the project row is renamed and the old image deleted. The base image then
        // comes from the current step's local image and is always copied, not renamed.
        if (schoolMode) {
            ArrayList<String> stepsImages = intent.getStringArrayListExtra("extra_school_images_local");
            try {
                db.renameProject(imageFileTemp.getName(), imageFile.getName());
                L.d("saveproj renamed", imageFileTemp.getName() + " to " + imageFile.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            imageFileTemp.delete();
            L.d("saveproj file deleted", imageFileTemp.getName());
            imageFileTemp = new File(stepsImages.get(currentStep));
            intent.putExtra("image_existing", imageFile.getName());
        }

        // A source outside the project folder is copied. Inside it, it is renamed into place,
        // except in lesson mode.
        if (!imageFileTemp.getPath().contains(folder)) {
            copyFile(imageFileTemp, imageFile);
        } else {
            if (schoolMode) {
                copyFile(imageFileTemp, imageFile);
            } else {
                imageFileTemp.renameTo(imageFile);
            }


        }

        try {
            if (!schoolMode) {
                db.renameProject(imageFileTemp.getName(), imageFile.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The intent now points at the saved project, so later saves in this session overwrite it
        // instead of creating a new one.
        projectSaved = true;
        getIntent().putExtra("image_existing", outputfilename);
        getIntent().putExtra("image_gallery", imageFile.getPath());
        L.d("saveproj saved", imageFileTemp + " to " + imageFile);

        return false;
    }

    /**
     * Keeps posting itself only while the render thread has a handler, so the loop stops once the
     * thread has shut down.
     */
    @Override
    public void doFrame(long frameTimeNanos) {
        RenderHandler rh = mRenderThread.getHandler();
        if (rh != null) {
            // Queue up another frame.
            Choreographer.getInstance().postFrameCallback(this);

            // Ask the render thread to draw the frame.
            rh.sendDoFrame(frameTimeNanos);
        }
        // With no drawing touch for over 1000 ms the render thread is paused. The next touch
        // updates lastTouchTime, and the following frame resumes it.
        if (System.currentTimeMillis() - lastTouchTime > 1000) {
            mRenderThread.setPaused(true, frameTimeNanos);
        } else {
            mRenderThread.setPaused(false, frameTimeNanos);
        }
    }

    /**
     * For an existing project, restores the two layers into the cache and copies the previous
     * timelapse in as prev.mov, so the next merge includes it. Otherwise it makes a new name such
     * as "valnodor_brush_<yyyyMMddHHmmss>.png".
     */
    public void loadSavedProject() {
        Intent intent = getIntent();
        String pathExtraExisting = intent.getStringExtra("image_existing");

        if (pathExtraExisting != null) {
            String pathTemp = getCacheDir().getPath() + File.separator + "brushTempFG.png";
            String pathTemp2 = getCacheDir().getPath() + File.separator + "brushTempBG.png";

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);


            String folder = sp.getString("projectfolder", BaseActivity.DEFAULT_PROJECTFOLDER);
            File defaultFolder = new File(folder);
            if (!defaultFolder.exists()) {
                defaultFolder.mkdir();
            }


            defaultFolder = new File(folder + "/resultsBG/");
            if (!defaultFolder.exists()) {
                defaultFolder.mkdir();
            }
            defaultFolder = new File(folder + "/resultsFG/");
            if (!defaultFolder.exists()) {
                defaultFolder.mkdir();
            }
            // Layers restored from the results folders are flipped back and written to the cache
            // names the render thread loads. shouldLoadFrame asks it to load them.
            Mat m = Imgcodecs.imread(folder + "/resultsBG/" + pathExtraExisting, Imgcodecs.CV_LOAD_IMAGE_UNCHANGED);
            Core.flip(m, m, 0);
            Imgcodecs.imwrite(pathTemp2, m);
            m = Imgcodecs.imread(folder + "/resultsFG/" + pathExtraExisting, Imgcodecs.CV_LOAD_IMAGE_UNCHANGED);
            Core.flip(m, m, 0);
            Imgcodecs.imwrite(pathTemp, m);
            // Needs mRenderThread already created, which is why surfaceCreated calls this only
            // after waitUntilReady.
            mRenderThread.shouldLoadFrame = true;

            File cacheDir = new File(getCacheDir().getPath() + "/" + this.toString() + "/");
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
            outputfilename = pathExtraExisting;

            String video = pathExtraExisting.replace(".png", ".mov");
            Log.d("timelapse", "saved from " + EnvironmentStatics.DEFAULT_PHOTOFOLDER + video + " to " + getCacheDir().getPath() + "/" + this.toString() + "/" + "prev.mov");
            // prev.mov sits among the new timelapse parts, so mergeVideos takes it in with them.
            File dst = new File(getCacheDir().getPath() + "/" + this.toString() + "/" + "prev" + ".mov");
            copyFile(new File(EnvironmentStatics.DEFAULT_PHOTOFOLDER + video), dst);

        } else {
            // A new drawing is named "valnodor_brush_" plus a 14-digit timestamp in US-locale
            // digits, plus ".png".
            Date dt = new Date();
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

            outputfilename = "valnodor_brush_" + fmt.format(dt)
                    + ".png";
        }
    }

    /**
     * Joins the timelapse parts in this activity's cache folder into out. Two or more entries are
     * appended into one track, a single entry is copied as it is, and an empty folder leaves out
     * untouched.
     */
    public void mergeVideos(File out) {
        try {
            File mediaStorageDir = new File(getCacheDir().getPath() + "/" + this.toString() + "/");
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdir();
            }

            File[] files = ProfileFragment.getSortedFiles(mediaStorageDir);

            // Files come from ProfileFragment.getSortedFiles. Only the first track of each file is
            // used, placed in reverse of that order, so the last file in the sort becomes the
            // first segment.
            if (files.length > 1) {
                Movie result = new Movie();
                Track[] videosArray = new Track[files.length];

                // the first track of each part, in reverse file order
                for (int j = 0; j < files.length; j++) {
                    Movie m = MovieCreator.build(files[j].getPath());
                    videosArray[files.length - j - 1] = m.getTracks().get(0);
                    Log.d("timelapse", "parts: " + files[j].getPath());
                }

                // AppendTrack joins the tracks end to end, and DefaultMp4Builder writes the joined
                // movie as an MP4 container into out.
                result.addTrack(new AppendTrack(videosArray));

                FileOutputStream fos = new FileOutputStream(out);
                try {
                    BasicContainer out3 = (BasicContainer) new DefaultMp4Builder().build(result);
                    out3.writeContainer(fos.getChannel());
                } finally {
                    fos.close();
                }
            } else if (files.length == 1) {
                moveFile(files[0], out);
                Log.d("timelapse", "part: " + files[0].getPath());
            }
        } catch (IOException e) {
            Log.d("video merger ", "result failed");
        }
    }

    /**
     * While drawing, back asks for confirmation through HintMessage. Yes stops recording, starts
     * the timelapse merge and closes the screen. While the result popup is shown, back only closes
     * the popup.
     */
    @Override
    public void onBackPressed() {
        if (!doneShowed) {
            HintMessage.show(this, 0, new MessageInterface() {
                @Override
                public void onYesClicked() {
                    recordVideoHelper.stopRecord();
                    combineVideoFiles();
                    finish();
                }

                @Override
                public void onDismiss() {

                }

                @Override
                public void onNoClicked() {

                }
            });
        } else {
            doneShowed = false;
            logScreenEnd("award_timelapse_popup");
            refreshDoneShowed();
        }
    }

    /**
     * Opens the purchase screen with the current picture. Lesson mode passes the step image and 0,
     * and a sketch passes its path and 2. A missing id is passed as -1.
     */
    public void onBuyProVersionClick() {
        int id = schoolMode
                ? getIntent().getIntExtra("extra_school_lesson_id", -1)
                : getIntent().getIntExtra("extra_sketch_id", -1);
        BuyProVersionActivity.startActivity(this,
                schoolMode ? stepsImages.get(currentStep) : getSketchPath(),
                schoolMode ? 0 : 2,
                id);
    }

    /**
     * Toggles color sampling. In DEBUG builds turning it on also reloads the saved layers.
     */
    @OnClick(R.id.brush_colorpicker)
    void onColorPickerClick(View view) {
        colorPicker.toggle();
        if (colorPicker.isChecked()) {
            colorPickerIsOn = true;
            if (BaseApplication.DEBUG) {
                mRenderThread.shouldLoadFrame = true;
            }
        } else {
            colorPickerIsOn = false;
        }
    }

    /**
     * Wires the views and listeners and sets the tool defaults. The render thread does not exist
     * yet; it is created in surfaceCreated.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        layoutId = R.layout.activity_brush;
        super.onCreate(savedInstanceState);
        sendDrawingEvent("project_started");
        // Any cached layers from an earlier session are removed. A fresh screen therefore starts
        // blank unless loadSavedProject copies a project's layers back.
        String path = getCacheDir().getPath() + File.separator + "brushTempFG.png";
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        path = getCacheDir().getPath() + File.separator + "brushTempBG.png";
        file = new File(path);
        if (file.exists()) {
            file.delete();
        }

        lastTouchTime = System.currentTimeMillis();
        initBrushes();

        Intent intent = getIntent();
        int lessonId = intent.getIntExtra("extra_school_lesson_id", 0);
        stepsTexts = intent.getStringArrayListExtra("extra_school_steps");
        stepsImages = intent.getStringArrayListExtra("extra_school_images_local");
        stepsImagesOnline = intent.getStringArrayListExtra("extra_school_images_online");
        instrumentIds = intent.getIntegerArrayListExtra("extra_school_instruments");
        currentStep = intent.getIntExtra("extra_school_current_step", 0);

        // Lesson mode is on only when step texts were passed. It also places the header guideline
        // at 20% of the height instead of 10%.
        if (stepsTexts == null || stepsTexts.size() == 0) {
            schoolMode = false;
            nextStep.setVisibility(View.INVISIBLE);
            prevStep.setVisibility(View.INVISIBLE);
            stepInfo.setVisibility(View.INVISIBLE);
            hideInfoButton.setVisibility(View.INVISIBLE);
            guideLine.setGuidelinePercent(0.1f);
        } else {
            guideLine.setGuidelinePercent(0.2f);
            schoolMode = true;
        }

        // Only picks made by the user change the color. Changes from code are ignored.
        colorPickerMarker.setColorListener(new ColorListener() {
            @Override
            public void onColorSelected(int color, boolean fromUser) {
                if (fromUser) {
                    markerColor = color;
                    updateColor();
                }
            }
        });
        colorPickerMarkerFlag = new CustomFlag(this, R.layout.colorpicker_flag);
        colorPickerMarker.setFlagView(colorPickerMarkerFlag);

        colorPickerBrush.setColorListener(new ColorListener() {
            @Override
            public void onColorSelected(int color, boolean fromUser) {
                if (fromUser) {
                    brushColor = color;
                    updateColor();
                }
            }
        });
        colorPickerBrushFlag = new CustomFlag(this, R.layout.colorpicker_flag);
        colorPickerBrush.setFlagView(colorPickerBrushFlag);

        // One listener serves all six sliders, told apart by view id, and every change ends in
        // updateColor.
        onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                switch (seekBar.getId()) {
                    case R.id.marker_colorpicker_alpha:
                        // A progress of 0 is stored as 1, so no intensity or size becomes zero.
                        markerAlpha = progress == 0 ? 1 : progress;
                        break;
                    case R.id.marker_colorpicker_size:
                        markerSize = progress == 0 ? 1 : progress;
                        break;
                    case R.id.brush_colorpicker_size:
                        brushSize = progress == 0 ? 1 : progress;
                        break;
                    case R.id.eraser_colorpicker_size:
                        eraserSize = progress == 0 ? 1 : progress;
                        break;
                    // The sketch slider sets the opacity of the image behind the drawing, from 0
                    // to 1 for progress 0 to 100.
                    case R.id.brush_sketch_alpha:
                        if (mRenderThread != null)
                            mRenderThread.currentOpacity = progress / 100f;
                        sendDrawingEvent("project_transparency_changed");
                        break;
                    // The brush alpha slider is the only other registered slider, so it falls
                    // here.
                    default:
                        brushAlpha = progress == 0 ? 1 : progress;
                        break;
                }
                updateColor();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        markerAlphaSlideBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        brushAlphaSlideBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        markerSizeSlideBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        brushSizeSlideBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        eraserSizeSlideBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        sketchAlpha.setOnSeekBarChangeListener(onSeekBarChangeListener);

        for (View view : colorpickerMarkerGroup) {
            view.setVisibility(View.INVISIBLE);
        }
        for (View view : colorpickerBrushGroup) {
            view.setVisibility(View.INVISIBLE);
        }


        // setProgress fires the listener, which runs updateColor with these values. The flags must
        // therefore already exist at this point, and the marker alpha ends up at whatever progress
        // the slider accepts.
        brushColor = brushInitColor;
        markerColor = 0xFF000000;
        markerSize = 25;
        brushSize = 100;
        brushAlpha = 56;
        markerAlpha = 255;
        markerAlphaSlideBar.setProgress(markerAlpha);
        brushAlphaSlideBar.setProgress(brushAlpha);
        markerSizeSlideBar.setProgress(markerSize);
        brushSizeSlideBar.setProgress(brushSize);

        // Only paintStroke is used. It forwards each stroke to the render thread together with a
        // number for the brush that made it.
        drawingService.setDelegate(new DrawingService.DrawingServiceProtocol() {
            @Override
            public void canvasDrawView() {

            }

            @Override
            public void canvasDraw(RectF bounds) {

            }

            @Override
            public void paintStroke(ArrayList<Float> inputStrokePoints, boolean fillMode, int seed, Bitmap stamp, RectF bounds) {
                int num = 0;

                // The tool is found by comparing stamp bitmaps: pencil 0, paint 1, marker 2,
                // eraser 3, shading 4. A later match overrides an earlier one, and an unknown
                // stamp is sent as 0.
                if (stamp.equals(pencilBrush.generator.stamp)) num = 0;
                if (stamp.equals(brushBrush.generator.stamp)) num = 1;
                if (stamp.equals(markerBrush.generator.stamp)) num = 2;
                if (stamp.equals(eraserBrush.generator.stamp)) num = 3;
                if (stamp.equals(pencilShadingBrush.generator.stamp)) num = 4;

                mRenderThread.paintStroke(inputStrokePoints, fillMode, seed, num, bounds);
            }

            @Override
            public void commitStroke(int seed) {

            }
        });

        SurfaceHolder sh = mSurfaceView.getHolder();
        sh.addCallback(this);

        mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            // Handles palette closing, color sampling, pinch zoom and pan with two fingers, and
            // drawing with one. Returns true once the render thread exists.
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The first touch reveals the AR button and refreshes the step and popup state,
                // which lets the done button appear.
                if (!onceTouched) {
                    onceTouched = true;
                    drawUsingArButton.setVisibility(View.VISIBLE);
                    updateStepInfo();
                    refreshDoneShowed();
                }
                Log.d("mSurfaceView", "pressureTest:" + motionEvent.getPressure());
                float axis = motionEvent.getAxisValue(MotionEvent.AXIS_TILT);
                Log.d("mSurfaceView", "axisTest:" + axis);
                // Any touch makes the saved layers out of date, so their list is emptied before a
                // save can be counted again.
                savedFiles.clear();
                // With a palette open, the whole gesture is swallowed, and its ACTION_UP closes
                // every palette group.
                if (colorPickOpened) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        colorPickOpened = false;
                        for (View view1 : colorpickerMarkerGroup) {
                            if (view1.getVisibility() == View.VISIBLE) {
                                view1.setVisibility(View.INVISIBLE);
                            }
                        }
                        for (View view1 : colorpickerBrushGroup) {
                            if (view1.getVisibility() == View.VISIBLE) {
                                view1.setVisibility(View.INVISIBLE);
                            }
                        }
                        for (View view1 : colorpickerEraserGroup) {
                            if (view1.getVisibility() == View.VISIBLE) {
                                view1.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    return true;
                }
                // Recording is started for every event. recordVideoHelper is created in
                // surfaceCreated, so touches before that point cannot be handled.
                recordVideoHelper.startRecord();
                Log.d("mSurfaceView", "event: " + motionEvent.getAction() + " " + motionEvent.getX() + " " + motionEvent.getY() + " " + motionEvent.getPointerCount());
                if (doneShowed) {
                    return true;
                }
                // Drawing on the intro step moves the lesson to step 1.
                if (currentStep == 0) {
                    currentStep = 1;
                    updateStepInfo();
                }
                if (mRenderThread != null) {
                    // The sampling point is given with y counted up from the bottom of the
                    // surface.
                    if (colorPickerIsOn) {
                        mRenderThread.colorPick(motionEvent.getX(), mSurfaceView.getHeight() - (motionEvent.getY() - mSurfaceView.getTop()));
                        return true;
                    }

                    // A new stroke shows undo, pins it to the color picker's end and hides redo.
                    undo.setVisibility(View.VISIBLE);
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) undo.getLayoutParams();
                    params.endToEnd = R.id.brush_colorpicker;
                    params.endToStart = -1;
                    undo.setLayoutParams(params);

                    redo.setVisibility(View.GONE);

                    lastTouchTime = System.currentTimeMillis();
                    // A stylus tilt above 0.5 switches the pencil to shading for this event only.
                    // The check at the end switches it back.
                    if (axis > 0.5f && currentBrush == pencilBrush) {
                        currentBrush = pencilShadingBrush;
                    }

                    float x = motionEvent.getX();
                    float y = motionEvent.getY();
                    // Maps the touch as W/2 + (x - W/2) / scale, then removes the pan. For a
                    // surface 1000 wide, a scale of 2 and x = 750: (1500 + 2000 - 1000) / 4 = 625.
                    // Raw coordinates are used until the first pinch sets startEvent.
                    if (motionEvent.getPointerCount() == 1 && startEvent != null) {
                        // map the touch point into the scaled and shifted canvas
                        float result_x = (motionEvent.getX() * 2 + mRenderThread.currentScale * mRenderThread.surfaceWidth - mRenderThread.surfaceWidth) / (2 * mRenderThread.currentScale);
                        float result_y = (motionEvent.getY() * 2 + mRenderThread.currentScale * mRenderThread.surfaceHeight - mRenderThread.surfaceHeight) / (2 * mRenderThread.currentScale);
                        // resultY is stored negated in ACTION_MOVE, so adding half of it removes
                        // the vertical pan the same way the x line removes the horizontal one.
                        result_x -= mRenderThread.resultX / 2;
                        result_y += mRenderThread.resultY / 2;
                        x = result_x;
                        y = result_y;
                    }

                    switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            if (motionEvent.getPointerCount() < 2) {
                                // The pending buffer clear from the previous stroke is cancelled
                                // before this stroke begins.
                                mainHandler.removeCallbacks(clearBufferRunnable);
                                if (mVelocityTracker == null) {
                                    mVelocityTracker = VelocityTracker.obtain();
                                } else {
                                    mVelocityTracker.clear();
                                }
                                mVelocityTracker.addMovement(motionEvent);
                                drawingService.gestureBegan(x, y, view, currentBrush, axis);
                            }
                            break;
                        // A second finger starts a pinch: its distance, its start point and its
                        // angle become the reference values.
                        case MotionEvent.ACTION_POINTER_DOWN:
                            if (motionEvent.getPointerCount() >= 2) {
                                oldDist = spacing(motionEvent);
                                startEvent = new Point(motionEvent.getX(), motionEvent.getY());
                                countStartAngle(motionEvent);
                                L.d("angle", "startEvent change");
                            }
                            break;
                        // The pinch ends. The zoom reached becomes the new base, and this pinch's
                        // travel is added to the saved pan.
                        case MotionEvent.ACTION_POINTER_UP:
                            if (motionEvent.getPointerCount() >= 2) {
                                baseScale = mRenderThread.currentScale;
                                L.d("angle:", "accept");
                                savedX = (float) (motionEvent.getX() - startEvent.x) + savedX;
                                savedY = (float) (motionEvent.getY() - startEvent.y) + savedY;
                            }
                            break;
                        // With a base of 1 and a start distance of 200, fingers 300 apart give a
                        // zoom of 1.5. The pan follows pointer 0's travel from startEvent plus the
                        // saved pan.
                        case MotionEvent.ACTION_MOVE:
                            if (motionEvent.getPointerCount() >= 2) {
                                float newDist = spacing(motionEvent);
                                // Distances of 10 px or less are ignored, so fingers that almost
                                // touch do not produce extreme zoom values.
                                if (newDist > 10f) {
                                    float scale = newDist / oldDist;
                                    if (scale > 0) {
                                        mRenderThread.currentScale = baseScale * scale;
                                    }
                                }
                                mRenderThread.resultX = ((float) (motionEvent.getX() - startEvent.x) + savedX);
                                mRenderThread.resultY = (float) -(motionEvent.getY() - startEvent.y + savedY);
                            } else {
                                mVelocityTracker.addMovement(motionEvent);
                                mVelocityTracker.computeCurrentVelocity(100, 10);
                                double velocity = 100 - Math.hypot(mVelocityTracker.getYVelocity(), mVelocityTracker.getXVelocity());
                                drawingService.gestureMoved(x, y, view, motionEvent.getPressure() * 2, currentBrush, axis);
                                Log.d("mSurfaceView", "velocity: " + velocity + ",velocityX:" + mVelocityTracker.getXVelocity() + ",velocityY:" + mVelocityTracker.getYVelocity());
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (motionEvent.getPointerCount() < 2) {
                                mVelocityTracker.addMovement(motionEvent);
                                mVelocityTracker.computeCurrentVelocity(100, 10);
                                double velocity = 100 - Math.hypot(mVelocityTracker.getYVelocity(), mVelocityTracker.getXVelocity());
                                drawingService.gestureEnded(x, y, view, motionEvent.getPressure() * 2, currentBrush);
                                // The buffer is cleared 50 ms after the stroke ends, unless a new
                                // ACTION_DOWN comes first.
                                mainHandler.postDelayed(clearBufferRunnable, 50);
                                Log.d("mSurfaceView", "velocity: " + velocity);
                            }
                            break;
                        // A cancelled gesture releases the tracker. The next ACTION_DOWN obtains a
                        // new one.
                        case MotionEvent.ACTION_CANCEL:
                            if (motionEvent.getPointerCount() < 2) {
                                drawingService.gestureCancelled(x, y, view, currentBrush);
                                mVelocityTracker.recycle();
                                mVelocityTracker = null;
                            }
                            break;
                    }

                    if (currentBrush == pencilShadingBrush) {
                        currentBrush = pencilBrush;
                    }

                    return true;
                }

                // Without a render thread the touch is not consumed.
                return false;
            }
        });

        undo.setVisibility(View.INVISIBLE);
        brushColorView.setVisibility(View.INVISIBLE);
        ((View) brushColorView.getParent()).setVisibility(View.INVISIBLE);
        markerColorView.setVisibility(View.INVISIBLE);
        ((View) markerColorView.getParent()).setVisibility(View.INVISIBLE);
        // The result player starts by itself and shows no controls. On completion it waits
        // VIDEO_PAUSE_MILLIS before starting again.
        resPlayer.setAutoPlay(true);
        resPlayer.setCallback(new EasyVideoCallback() {
            @Override
            public void onStarted(EasyVideoPlayer player) {
            }

            @Override
            public void onPaused(EasyVideoPlayer player) {

            }

            @Override
            public void onPreparing(EasyVideoPlayer player) {

            }

            @Override
            public void onPrepared(EasyVideoPlayer player) {

            }

            @Override
            public void onBuffering(int percent) {

            }

            @Override
            public void onError(EasyVideoPlayer player, Exception e) {

            }

            @Override
            public void onCompletion(EasyVideoPlayer player) {
                startPlayingVideoRunnable = new Runnable() {
                    @Override
                    public void run() {
                        resPlayer.start();
                    }
                };
                mainHandler.postDelayed(startPlayingVideoRunnable, VIDEO_PAUSE_MILLIS);
            }

            @Override
            public void onRetry(EasyVideoPlayer player, Uri source) {

            }

            @Override
            public void onSubmit(EasyVideoPlayer player, Uri source) {

            }
        });
        resPlayer.disableControls();
        // The switch chooses between the timelapse video and the still image in the popup. It
        // starts on video.
        popupTimelapseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    resPlayer.setVisibility(View.VISIBLE);
                    resImage.setVisibility(View.INVISIBLE);
                } else {
                    resPlayer.setVisibility(View.INVISIBLE);
                    resImage.setVisibility(View.VISIBLE);
                }
            }
        });
        popupTimelapseSwitch.setChecked(true);
        // Without the unlocked product, the lesson is counted as one of the free lessons done.
        if (schoolMode && !Products.PRODUCTS.isUnlocked()) {
            new PopupManager(getApplicationContext())
                    .addFreeLessonsDone(lessonId);
            refreshDoneShowed();
        }
    }

    /**
     * Stops recording and starts one last timelapse merge, then removes the pending runnables. The
     * merge is posted to mainHandler and still runs after this method returns.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("destroy", "destroy activity");
        sendDrawingEvent("project_stopped");
        recordVideoHelper.destroy();
        combineVideoFiles();
        mainHandler.removeCallbacks(clearBufferRunnable);
        mainHandler.removeCallbacks(drawInArRunnable);
        mainHandler.removeCallbacks(updateColorRunnable);
        mainHandler.removeCallbacks(redoWithRetryRunnable);
        mainHandler.removeCallbacks(undoWithRetryRunnable);
        mainHandler.removeCallbacks(saveLayerRunnable);
        mainHandler.removeCallbacks(hideInfoRunnable);
        // A save poll that has all 4 layers still runs; one without them could never finish.
        if (savedFiles.size() < 2 + 2) mainHandler.removeCallbacks(pauseSaveRunnable);
        mainHandler.removeCallbacks(undoWithRetryRunnable);
        // Stores the number of undo steps, so clearBrushCache knows how many step preference keys
        // to remove.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("max_steps", undoStepTotal).apply();
    }

    /**
     * Stops recording, shows the wait overlay and starts the merge. The popup opens when
     * combineVideoFiles succeeds.
     */
    @OnClick(R.id.done_button)
    void onDoneButtonClick() {
        sendDrawingEvent("project_view_timelapse_tapped");
        recordVideoHelper.stopRecord();
        showWait();
        mRenderThread.clearData();
        combineVideoFiles();
    }

    /**
     * Asks the render thread to save the layers, then polls every 300 ms. Once four layers exist
     * and no save or clear is pending, it registers a new project, copies the result image into
     * the project folder and opens ToArDrawActivity.
     */
    @OnClick(R.id.brush_draw_ar_text)
    void onDrawInARClick() {
        sendDrawingEvent("project_view_in_ar_tapped");
        showWait();
        mRenderThread.clearData();
        mRenderThread.shouldSaveFrame = true;
        drawInArRunnable = new Runnable() {
            @Override
            public void run() {
                // Locks the same list that saveLayerOnDisk locks when it adds names, so the count
                // is read consistently.
                synchronized (savedFiles) {
                    if (mRenderThread == null) {
                        return;
                    }
                    Log.d("brushactivity", "savedFiles.size():" + savedFiles.size());
                    if (!mRenderThread.shouldSaveFrame && !mRenderThread.clearBuffer && savedFiles.size() >= 2 + 2) {
                        hideWait();
                        Date dt = new Date();
                        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

                        // This local name hides the outputfilename field, so the AR copy gets its
                        // own timestamped project and the drawing's own name is left unchanged.
                        String outputfilename = "valnodor_"
                                + fmt.format(dt)
                                + ".png";
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BrushActivity.this);

                        String folder = sp.getString("projectfolder", BaseActivity.DEFAULT_PROJECTFOLDER);
                        File defaultFolder = new File(folder);
                        if (!defaultFolder.exists()) {
                            defaultFolder.mkdir();
                        }
                        File imageFile = new File(folder + "/" + outputfilename);


                        ValnoDorDatabaseHelper db = new ValnoDorDatabaseHelper(BrushActivity.this);
                        try {
                            db.addProject(outputfilename, true, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The image that is opened in AR is the brushTempRES.png layer from the
                        // cache.
                        copyFile(new File(getCacheDir().getPath() + File.separator + "brushTempRES.png"), imageFile);

                        Intent intent = new Intent(BrushActivity.this, ToArDrawActivity.class);
                        intent.putExtra("image_existing", outputfilename);
                        intent.putExtra("extra_free", true);
                        intent.putExtra("extra_origin", "sketch");
                        intent.putExtra("extra_origin", "preview_drawing_tool");
                        intent.putExtra("extra_sketch_id", getIntent().getIntExtra("extra_sketch_id", -1));
                        startActivityForResult(intent, 0);
                    } else {
                        mainHandler.postDelayed(this, 300);
                    }
                }
            }
        };
        mainHandler.post(drawInArRunnable);
    }

    @OnClick(R.id.go_to_menu)
    public void onGoToMenuClick() {
        finish();
    }

    /**
     * Slides the step info panel and its button up out of view, or back down. The offset -(height
     * + y) + headerHeight moves the panel's bottom to the header's bottom: with height 120, y 80
     * and header 60, the shift is -140. view may be null when this is called from code.
     */
    @OnClick(R.id.info_hide_button)
    void onInfoHideClick(View view) {
        infoHidden = !infoHidden;
        if (infoHidden) {
            Animation animation = new TranslateAnimation(0, 0, 0, -stepInfo.getHeight() - stepInfo.getY() + invisibleHeader.getHeight());
            animation.setDuration(500);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    hideInfoButton.setRotation(180);
                    stepInfo.setVisibility(View.INVISIBLE);
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) hideInfoButton.getLayoutParams();
                    layoutParams.topToBottom = invisibleHeader.getId();
                    hideInfoButton.setLayoutParams(layoutParams);
                    // If the panel was hidden after drawing on the last step, the AR button is
                    // shown.
                    if (onceTouched && currentStep == stepsTexts.size() - 1) {
                        drawUsingArButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            stepInfo.startAnimation(animation);
            hideInfoButton.startAnimation(animation);
        } else {
            // When the panel comes back on any step except the last, the AR button is hidden.
            if (!(currentStep == stepsTexts.size() - 1)) {
                drawUsingArButton.setVisibility(View.INVISIBLE);
            }

            Animation animation = new TranslateAnimation(0, 0, -stepInfo.getHeight() - stepInfo.getY() + invisibleHeader.getHeight(), 0);
            animation.setDuration(500);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    stepInfo.setVisibility(View.VISIBLE);
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) hideInfoButton.getLayoutParams();
                    layoutParams.topToBottom = stepInfo.getId();
                    hideInfoButton.setLayoutParams(layoutParams);

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    hideInfoButton.setRotation(0);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            stepInfo.startAnimation(animation);
            hideInfoButton.startAnimation(animation);
        }
    }

    /**
     * Moves to the next step, staying at the last one. It then selects the highest visible tool
     * among brush, marker and pencil; index 0, the eraser, is skipped.
     */
    @OnClick(R.id.next_step)
    public void onNextStepClick() {
        sendDrawingEvent("project_lesson_next_tapped");
        currentStep++;
        if (currentStep > stepsTexts.size() - 1) {
            currentStep = stepsTexts.size() - 1;
        }
        updateStepInfo();
        // Selecting a tool that is not checked yet runs brushClick once. A tool that is already
        // checked is left as it is, so its palette is not toggled.
        for (int i = brushes.size() - 1; i > 0; i--) {
            View view = brushes.get(i);
            if (view.getVisibility() == View.VISIBLE) {
                if (!(((CheckableImageView) view).isChecked()))
                    brushClick(view, false);
                break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("nowsaved", "size:" + savedFiles.size());
        // With fewer than 4 saved layers, a fresh save is requested. The project is written once 4
        // exist, checked every 300 ms until then or until the activity is destroyed without them.
        if (savedFiles != null && savedFiles.size() < 2 + 2) {
            // The render thread must still exist here. It is cleared and asked for a fresh save of
            // the layers.
            mRenderThread.clearData();
            mRenderThread.shouldSaveFrame = true;
        }
        // Only one save poll runs at a time: the earlier one is removed before the new one is
        // posted.
        mainHandler.removeCallbacks(pauseSaveRunnable);
        pauseSaveRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("nowsaved", "size:" + savedFiles.size());
                if (savedFiles.size() < 2 + 2) {
                    mainHandler.postDelayed(this, 300);
                } else {
                    saveProject();
                }
            }
        };
        mainHandler.postDelayed(pauseSaveRunnable, 300);
    }

    @OnClick(R.id.popup_close)
    public void onPopupCloseClick() {
        onBackPressed();
    }

    /**
     * Moves to the previous step, stopping at 0, and selects a tool the same way onNextStepClick
     * does.
     */
    @OnClick(R.id.prev_step)
    public void onPrevStepClick() {
        sendDrawingEvent("project_lesson_previous_tapped");
        currentStep--;
        if (currentStep < 0) {
            currentStep = 0;
        }
        updateStepInfo();
        for (int i = brushes.size() - 1; i > 0; i--) {
            View view = brushes.get(i);
            if (view.getVisibility() == View.VISIBLE) {
                if (!(((CheckableImageView) view).isChecked()))
                    brushClick(view, false);
                break;
            }
        }
    }

    /**
     * Waits until the undo files include one for undoCurrentStep, then asks the render thread to
     * redo. Polls every 300 ms and shows an error after eleven failed tries.
     */
    @OnClick(R.id.brush_redo)
    public void onRedoClick(View view) {
        redoWithRetryRunnable = new Runnable() {
            int retryCount = 0;

            @Override
            public void run() {
                boolean containsStep = false;
                for (String string : savedUndoFiles) {
                    if (string.contains("Step" + undoCurrentStep)) {
                        containsStep = true;
                        break;
                    }
                }
                if (savedUndoFiles.size() < 4 || !containsStep) {
                    retryCount++;
                    if (retryCount > 10) {
                        Toast.makeText(BrushActivity.this, "Error: redo failed", Toast.LENGTH_SHORT).show();
                    } else {
                        Log.d("nowsaved", "retry");
                        mainHandler.postDelayed(this, 300);
                    }
                } else {
                    // On the newest step, redo is hidden and undo is pinned back to the color
                    // picker's end.
                    if (undoCurrentStep + 1 == undoStepTotal) {
                        redo.setVisibility(View.GONE);
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) undo.getLayoutParams();
                        params.endToEnd = R.id.brush_colorpicker;
                        params.endToStart = -1;
                        undo.setLayoutParams(params);
                    }
                    undo.setVisibility(View.VISIBLE);
                    mRenderThread.redoLast();
                    Log.d("nowsaved", "size:" + savedUndoFiles.size());
                }
            }
        };
        mainHandler.post(redoWithRetryRunnable);
    }

    /**
     * Once a tool has been chosen on the intro step, resuming selects the pencil again without
     * sending an event.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!firstStep)
            brushClick(brushes.get(1), false);
    }

    /**
     * Shares the file shown in the popup: the video when the switch is on, otherwise the image.
     */
    @OnClick(R.id.share)
    public void onShareClick() {
        if (popupTimelapseSwitch.isChecked()) {
            ViewPhotoActivity.shareFile(this, videoResultFile);
        } else {
            ViewPhotoActivity.shareFile(this, imageResultFile);
        }
    }

    /**
     * Slides the sketch opacity slider and its background up from the bottom of the screen, or
     * back down, and hides them once they are out of view.
     */
    @OnClick(R.id.brush_transparency)
    void onTransparencyClick() {
        sendDrawingEvent("project_transparency_tapped");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        brushTransparency.toggle();

        if (brushTransparency.isChecked()) {
            // The slider starts the full distance from its position to the screen's bottom edge
            // and ends at its own place.
            final Animation animation = new TranslateAnimation(0, 0, (displayMetrics.heightPixels - sketchAlpha.getY()), 0);

            animation.setDuration(500);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    sketchAlpha.setVisibility(View.VISIBLE);
                    sketchAlphaBg.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            sketchAlpha.startAnimation(animation);
            sketchAlphaBg.startAnimation(animation);
        } else {
            final Animation animation = new TranslateAnimation(0, 0, 0, (displayMetrics.heightPixels - sketchAlpha.getY()));

            animation.setDuration(500);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    sketchAlpha.setVisibility(View.VISIBLE);
                    sketchAlphaBg.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    sketchAlpha.setVisibility(View.INVISIBLE);
                    sketchAlphaBg.setVisibility(View.INVISIBLE);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            sketchAlpha.startAnimation(animation);
            sketchAlphaBg.startAnimation(animation);
        }
    }

    /**
     * Waits until the undo files include the step before undoCurrentStep, then undoes. Redo is
     * shown and undo is placed against redo's start. Polls every 300 ms and shows an error after
     * eleven failed tries.
     */
    @OnClick(R.id.brush_undo)
    public void onUndoClick(View view) {
        undoWithRetryRunnable = new Runnable() {
            int retryCount = 0;

            @Override
            public void run() {
                boolean containsStep = false;
                for (String string : savedUndoFiles) {
                    if (string.contains("Step" + (undoCurrentStep - 1))) {
                        containsStep = true;
                        break;
                    }
                }
                if (savedUndoFiles.size() < 4 || !containsStep) {
                    retryCount++;
                    if (retryCount > 10) {
                        Toast.makeText(BrushActivity.this, "Error: undo failed", Toast.LENGTH_SHORT).show();
                    } else {
                        Log.d("nowsaved", "retry");
                        mainHandler.postDelayed(this, 300);
                    }
                } else {
                    mRenderThread.undoLast();
                    redo.setVisibility(View.VISIBLE);
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) undo.getLayoutParams();
                    params.endToStart = R.id.brush_redo;
                    params.endToEnd = -1;
                    undo.setLayoutParams(params);
                    // undoCurrentStep is read after undoLast. When it is 0 there is nothing more
                    // to undo, so the button is hidden.
                    if (undoCurrentStep == 0) {
                        undo.setVisibility(View.INVISIBLE);
                    }
                    Log.d("nowsaved", "size:" + savedUndoFiles.size());
                }
            }
        };
        mainHandler.post(undoWithRetryRunnable);
    }


    /**
     * Inserts or updates the media rows for the image and the optional video. The rows carry the
     * lesson and sketch ids, -1 when absent, and the project's server id, also -1 when no project
     * row is found.
     */
    public void putMediaInDb(File imageFile, File videoFile) {
        ValnoDorDatabaseHelper db = new ValnoDorDatabaseHelper(this);

        int sketch_id = getIntent().getIntExtra("extra_sketch_id", -1);
        int lesson_id = getIntent().getIntExtra("extra_school_lesson_id", -1);
        int server_id = -1;

        Cursor cursor = db.getProject(getIntent().getStringExtra("image_existing"));

        // The server id is taken from the first row of the project named by image_existing.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            server_id = cursor.getInt(cursor.getColumnIndex("server_id"));
        }
        if (cursor != null) {
            cursor.close();
        }

        if (!db.existsMedia(imageFile.getName())) {
            db.putMedia(imageFile, lesson_id, sketch_id, server_id, true);
        } else {
            db.updateMedia(imageFile);
        }
        if (videoFile != null) {
            if (!db.existsMedia(videoFile.getName())) {
                db.putMedia(videoFile, lesson_id, sketch_id, server_id, true);
            } else {
                db.updateMedia(videoFile);
            }
        }
    }

    /**
     * Writes a layer Mat into the cache on the main thread and records its name. The Mat is
     * released after writing, so the caller must not use it again. Names that contain "Step" go to
     * the undo list, all others to savedFiles.
     */
    public void saveLayerOnDisk(Mat mat, final String filename, final boolean dontflip) {
        saveLayerRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("nowsaved", "saving " + filename);
                Mat m = mat;
                String path = getCacheDir().getPath() + File.separator + filename;
                Log.d("preview check", "cvtColor before");
                // The color channels are converted in place from BGRA to RGBA before the file is
                // written.
                Imgproc.cvtColor(m, m, Imgproc.COLOR_BGRA2RGBA);
                Log.d("preview check", "cvtColor after");
                // The Mat is flipped about the x axis only when dontflip is true.
                if (dontflip) {
                    Core.flip(mat, mat, 0);
                }
                boolean success = Imgcodecs.imwrite(path, mat);
                Log.d("preview check nowsaved", "res saved:" + success);
                mat.release();
                synchronized (savedFiles) {
                    if (!filename.contains("Step")) {
                        Log.d("nowsaved brush", "savedFiles.size add" + filename);
                        savedFiles.add(filename);
                    } else {
                        Log.d("nowsaved", "saved " + filename);
                        savedUndoFiles.add(filename);
                    }
                }
            }
        };
        mainHandler.post(saveLayerRunnable);
    }

    /**
     * Saves only when copyProjectFile wrote the files and a file name exists. The database update
     * and sync run inside a try, and their exceptions are only printed. Returns false when saved
     * and true when skipped.
     */
    protected boolean saveProject() {
        if (!copyProjectFile() && outputfilename != null && !outputfilename.equals("")) {
            try {
                updateProjectInDb();
                sendDrawingEvent("project_saved");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reloads the cached layer bitmaps and passes the new size to the render thread. Nothing
     * happens once the thread has no handler.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.d("tagggg", "surfaceChanged fmt=" + format + " size=" + width + "x" + height +
                " holder=" + holder);

        RenderHandler rh = mRenderThread.getHandler();
        if (rh != null) {
            mRenderThread.loadCachedBitmaps();
            rh.sendSurfaceChanged(format, width, height);
        }
    }

    /**
     * Creates and starts the render thread, then blocks in waitUntilReady so the steps after it
     * can use the thread and its handler. Only then are the saved project loaded, the color
     * listener and recorder attached, and the frame loop started.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("tagggg", "surfaceCreated holder=" + holder);

        initBrushes();
        mRenderThread = new RenderThread(this, mSurfaceView.getHolder(), MiscUtils.getDisplayRefreshNsec(this));
        mRenderThread.setStamps(pencilBrush.generator.stamp, brushBrush.generator.stamp, markerBrush.generator.stamp, pencilShadingBrush.generator.stamp);
        mRenderThread.setName("RecordFBO GL render");
        mRenderThread.start();

        mRenderThread.waitUntilReady();

        loadSavedProject();

        mRenderThread.setOnColorSelectedListener(new OnColorSelectedListener() {
            @Override
            public void colorSelected(final int red, final int green, final int blue) {
                // The color arrives as separate RGB values. The update is posted to mainHandler,
                // which was created on the main thread, so updateColor changes views there. Only
                // the marker or the paint brush takes the color.
                updateColorRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (currentBrush.equals(markerBrush)) {
                            markerColor = Color.rgb(red, green, blue);
                        } else if (currentBrush.equals(brushBrush)) {
                            brushColor = Color.rgb(red, green, blue);
                        }
                        updateColor();
                    }
                };
                mainHandler.post(updateColorRunnable);
            }
        });
        // The recorder is tied to this render thread and identified by this.toString(), the same
        // name as the cache folder that mergeVideos reads.
        recordVideoHelper = new RecordVideoHelper(BrushActivity.this, null, null, mRenderThread);
        recordVideoHelper.setVideoId(this.toString());

        updateStepInfo();
        refreshDoneShowed();

        RenderHandler rh = mRenderThread.getHandler();
        if (rh != null) {
            rh.sendSurfaceCreated();
        }

        Choreographer.getInstance().postFrameCallback(this);
    }

    /**
     * Stops recording and shuts the render thread down, waiting for it to end, then releases it
     * and stops the frame loop. Later handlers see mRenderThread as null.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("tagggg", "surfaceDestroyed holder=" + holder);

        L.d("destroytest", "surfacedestroyed");

        RenderHandler rh = mRenderThread.getHandler();
        if (rh != null) {
            recordVideoHelper.stopRecord();
            rh.sendShutdown();
            try {
                // join waits until the render thread has finished with the surface before finish
                // releases what it holds.
                mRenderThread.join();
            } catch (InterruptedException ie) {
                // not expected
                throw new RuntimeException("join was interrupted", ie);
            }
        }


        // release everything we grabbed
        mRenderThread.finish();
        mRenderThread = null;

        Choreographer.getInstance().removeFrameCallback(this);

        Log.d("tagggg", "surfaceDestroyed complete");
        Log.d("destroy", "destroy surface");
    }

    /**
     * Stores the view state for outputfilename: opacity, pan and zoom, with the lesson and step in
     * lesson mode or the sketch id otherwise. It then syncs the project by the id that was
     * returned.
     */
    protected void updateProjectInDb() throws Exception {
        ValnoDorDatabaseHelper db = new ValnoDorDatabaseHelper(this);
        int project_id;
        if (schoolMode) {
            int lessonId = getIntent().getIntExtra("extra_school_lesson_id", -1);
            project_id = db.updateProject(outputfilename, mRenderThread.currentOpacity, savedX, savedY, mRenderThread.currentScale, 0, -1, lessonId, currentStep);
            L.d("project saved", outputfilename + " " + lessonId + " " + currentStep);
            new SyncHelper(this).syncProject(project_id, null);
        } else {
            int sketchId = getIntent().getIntExtra("extra_sketch_id", -1);
            project_id = db.updateProject(outputfilename, mRenderThread.currentOpacity, savedX, savedY, mRenderThread.currentScale, 0, sketchId, -1, -1);
            L.d("project saved", outputfilename + " " + -1 + " " + -1);
            new SyncHelper(this).syncProject(project_id, null);
        }
    }

    /**
     * Palette flag that shows a swatch of the selected color. It is not flipped to the other side
     * of the selector.
     */
    public class CustomFlag extends FlagView {

        private View colorView;
        private CardView colorContainer;
        private View colorMainContainer;

        public CustomFlag(Context context, int layout) {
            super(context, layout);
            colorView = findViewById(R.id.marker_color);
            colorContainer = findViewById(R.id.marker_color_container);
            colorMainContainer = findViewById(R.id.marker_color_container_main);
            setFlipAble(false);
        }

        /**
         * Paints the swatch with the color the palette reports.
         */
        @Override
        public void onRefresh(ColorEnvelope colorEnvelope) {
            colorView.setBackgroundColor(colorEnvelope.getColor());
        }

        /**
         * The value goes straight into layout params, which are in pixels. The inner card is size
         * × size with radius size / 2, for example 25 gives radius 12, and the outer frame is 5
         * larger, 30.
         */
        public void setSize(int dp) {
            ViewGroup.LayoutParams params = colorContainer.getLayoutParams();
            params.width = dp;
            params.height = dp;
            colorContainer.setRadius(dp >> 1);
            colorContainer.setLayoutParams(params);

            params = colorMainContainer.getLayoutParams();
            params.width = dp + 5;
            params.height = dp + 5;
            colorMainContainer.setLayoutParams(params);
        }
    }

    /**
     * Receives a color sampled by the render thread, as separate red, green and blue values.
     */
    public interface OnColorSelectedListener {
        void colorSelected(int red, int green, int blue);
    }
}
