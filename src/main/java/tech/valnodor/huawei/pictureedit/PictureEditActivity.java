/*
 * Turns a picture into a tunable sketch, lets the user crop and mirror it, then saves the result
 * as a project and opens a drawing screen on it. Each onResume runs initSketchify, which copies
 * three model images from assets into the cache, downsamples the source if it is larger than the
 * fitted view, and initialises the native sketcher. updateImage then renders on an io thread into
 * SketchifyImage, and setImage displays it through the CropView. Three expandable bottom sheets
 * (main, intensity and crop) report their heights, which move and resize the image view. Saving
 * goes through SavePermissionHelper to saveBitmapProject, which writes a file, then
 * openCameraActivity.
 */
package tech.valnodor.huawei.pictureedit;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import icepick.State;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.core.Core;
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
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.BaseApplication;
import tech.valnodor.huawei.brush.BrushActivity;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.draw.DrawBaseActivity;
import tech.valnodor.huawei.draw.crosses.DrawCrossesActivity;
import tech.valnodor.huawei.draw.gpu.CVJNINative;
import tech.valnodor.huawei.view.CheckableImageView;
import tech.valnodor.huawei.view.ExpandableRelativeLayout;
import tech.valnodor.huawei.view.L;

/**
 * The activity is the CroppedBitmapCallback for its own CropView, so updateCroppedBitmap runs when
 * the crop view produces a new cropped bitmap. SketchifyImage is shared between worker threads and
 * the main thread, and the activity's monitor guards it.
 */
@RuntimePermissions
public class PictureEditActivity extends BaseActivity implements CroppedBitmapCallback {
    /**
     * Preference key for the last chosen crop aspect. onCreate resets it to free, the crop option
     * buttons overwrite it, and crop Cancel writes back mDefaultCropType.
     */
    public static final String PREFS_CROP_TYPE = "crop";
    /**
     * Intent extra holding the source image path. It is also the message of the
     * FileNotFoundException thrown when the file cannot be decoded.
     */
    public static final String EXTRA_FILEPATH = "filepath";
    /**
     * Shows the current result. It is hidden only while the crop sheet is fully expanded and the
     * CropView is shown instead.
     */
    @BindView(R.id.image_container)
    ImageView mainImage;
    /**
     * Holds the CropView that onCreate creates and adds.
     */
    @BindView(R.id.image_container_crop)
    FrameLayout cropViewContainer;
    @BindView(R.id.lines_seekbar)
    SeekBar linesSeekbar;
    @BindView(R.id.fill_seekbar)
    SeekBar fillSeekbar;
    @BindView(R.id.filter_checkbox)
    CheckableImageView fillCheckbox;
    @BindView(R.id.bottom_sheet_main)
    ExpandableRelativeLayout llBottomSheetMain;
    @BindView(R.id.bottom_sheet_intensity)
    ExpandableRelativeLayout llBottomSheetIntensity;
    @BindView(R.id.bottom_sheet_crop)
    ExpandableRelativeLayout llBottomSheetCrop;

    @BindView(R.id.fab)
    FloatingActionButton fab;

    @BindView(R.id.pictureedit_done)
    FloatingActionButton donebutton;

    @BindView(R.id.draw_screen)
    View drawScreenButton;

    @BindView(R.id.draw_ar_text)
    View drawArButton;


    @BindView(R.id.edit_original_button)
    View originalCheckbox;
    @BindView(R.id.edit_intensity_button)
    View intencityButton;

    @BindView(R.id.bottom_sheet_cancel_button)
    View intencityCancelButton;
    @BindView(R.id.bottom_sheet_done_button)
    View intencityDoneButton;

    @BindView(R.id.bottom_sheet_cancel_button_crop)
    View cropCancelButton;
    @BindView(R.id.bottom_sheet_done_button_crop)
    View cropDoneButton;
    @BindView(R.id.edit_crop_button)
    View cropButton;

    @BindView(R.id.edit_tabs_changepicture_crop_23)
    View mCrop23;
    @BindView(R.id.edit_tabs_changepicture_crop_11)
    View mCrop11;
    @BindView(R.id.edit_tabs_changepicture_crop_34)
    View mCrop34;
    @BindView(R.id.edit_tabs_changepicture_crop_43)
    View mCrop43;
    @BindView(R.id.edit_tabs_changepicture_crop_free)
    View mCropfree;

    @BindView(R.id.edit_flip_button)
    View flipButton;

    /**
     * Default 28 equals the slider mapping 0.5 * progress + 3 at the default progress of 50, and
     * fillThresh's 60 equals 0.4 * 50 + 40, so the initial thresholds match the initial slider
     * positions.
     */
    @State
    public int linesThresh = 28;
    @State
    public int fillThresh = 60;
    /**
     * Path of the file most recently written by saveBitmapProject. The media scan and
     * openCameraActivity read it.
     */
    String resultPath;
    /**
     * Expanded height in pixels of the intensity and crop sheets (152dp). The crop listener
     * compares against it to detect full expansion.
     */
    int bottomHeight;
    /**
     * Size fitted to the screen by countImageViewSizes, which keeps the bitmap's aspect ratio.
     * setImage and updateImageViewSizes read it.
     */
    int imageviewWidth;
    int imageviewHeight;
    /**
     * Display height minus headerHeight, used as the vertical space the image is fitted into.
     */
    int screenHeight;
    int screenWidth;
    int headerHeight;
    /**
     * Last height reported by the main sheet. The intensity and crop listeners ignore heights
     * below it, so the image never moves into the space the main sheet still occupies.
     */
    int currentMainValue;
    @State
    public boolean original = false;
    @State
    public boolean fill = false;
    /**
     * Snapshot written by saveDefaults when intensity Done is pressed and restored by
     * returnToDefaults on Cancel. Like the other saved fields, it is initialised from its live
     * counterpart.
     */
    @State
    public boolean savedfill = fill;
    @State
    public int fillProgress = 50;
    @State
    public int savedfillProgress = fillProgress;
    @State
    public int linesProgress = 50;
    @State
    public int savedlinesProgress = linesProgress;
    /**
     * Sheet height currently reserved under the image. setImage passes it to updateImageViewSizes
     * so a new bitmap keeps the same offset.
     */
    int currentBottomValue = 0;
    private String filepath;
    /**
     * Set only after sketchInit has run. While false, updateImage shows the raw file and
     * saveBitmapProject writes nothing.
     */
    private boolean initDone = false;
    /**
     * Set when the crop sheet is opened. From then on, saveBitmapProject saves the crop view's
     * bitmap instead of the sketch or the original.
     */
    private boolean cropped = false;
    /**
     * Crop type that was active when the crop sheet was opened. Cancel writes it back to
     * preferences so a type tried and abandoned is not remembered.
     */
    int mDefaultCropType = CropRectObject.TYPE_FREE;
    /**
     * Bundle keys for the crop bounds written in onSaveInstanceState and read back in onCreate.
     */
    String LEFT = "left";
    String RIGHT = "right";
    String BOTTOM = "bottom";
    String TOP = "top";



    /**
     * Builds the CropView, derives the layout sizes from the display, and wires every sheet,
     * button and slider. Image loading happens later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutId = R.layout.activity_pictureedit;
        super.onCreate(savedInstanceState);


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                this);
        // Every creation starts from a free crop, so a type chosen in an earlier session does not
        // carry over.
        prefs.edit().putInt(PREFS_CROP_TYPE, CropRectObject.TYPE_FREE).apply();
        cropView = new CropView(this);
        cropView.setVisibility(View.GONE);
        cropViewContainer.addView(cropView);
        // Arguments are in the order left, right, bottom, top, as fractions of the picture
        // rectangle. A fresh start uses 0, 1, 1, 0, which covers the whole picture. A recreation
        // uses the fractions stored by onSaveInstanceState.
        if (savedInstanceState != null) {
            cropView.setCrop(savedInstanceState.getFloat(LEFT),
                    savedInstanceState.getFloat(RIGHT),
                    savedInstanceState.getFloat(BOTTOM),
                    savedInstanceState.getFloat(TOP));
        } else {
            cropView.setCrop(0, 1, 1, 0);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // For example, density 3 gives headerHeight 72px, so screenHeight is heightPixels - 72 and
        // bottomHeight is 456px.
        headerHeight = (int) (24 * displayMetrics.density);
        screenHeight = displayMetrics.heightPixels - headerHeight;
        screenWidth = displayMetrics.widthPixels;
        bottomHeight = (int) (152 * displayMetrics.density);
        llBottomSheetIntensity.setMaxHeight(bottomHeight);
        llBottomSheetIntensity.setOnExpandListener(new OnExpandListener() {
            @Override
            public void onScroll(int h) {
                // Heights below the main sheet's height are dropped, so collapsing this sheet
                // leaves the image offset at the main sheet's height.
                if (h < currentMainValue) {
                    return;
                }
                currentBottomValue = h;
                updateImageViewSizes(h);
            }
        });

        llBottomSheetCrop.setMaxHeight(bottomHeight);
        llBottomSheetCrop.setOnExpandListener(new OnExpandListener() {
            @Override
            public void onScroll(int h) {
                // The image is moved only for heights at or above the main sheet's height, but the
                // view switch below runs for every reported height.
                if (h >= currentMainValue) {
                    currentBottomValue = h;
                    L.d("performance check", "currentBottomValue " + h);

                    updateImageViewSizes(h);
                    L.d("performance check", "updateImageViewSizes");
                }
                // The overlay is live only when the sheet is fully expanded. For example, with
                // bottomHeight 456 a report of 455 still pauses drawing and shows mainImage.
                if (h == bottomHeight) {

                    mainImage.setVisibility(View.GONE);
                    cropView.setVisibility(View.VISIBLE);
                    L.d("performance check", "setV2");
                    cropView.resumeDraw();
                    L.d("performance check", "resume draw");
                } else {
                    cropView.pauseDraw();
                    L.d("performance check", "pause draw");
                    mainImage.setVisibility(View.VISIBLE);
                    cropView.setVisibility(View.GONE);
                    L.d("performance check", "setV3");
                }
            }
        });

        intencityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In original mode the sliders do not apply (updateOriginalImage disables them),
                // so the sheet is refused with an error toast.
                if (original) {
                    Toast.makeText(PictureEditActivity.this, R.string.error,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                llBottomSheetIntensity.setVisibility(View.VISIBLE);
                llBottomSheetIntensity.expand();
                fab.setVisibility(View.GONE);
                donebutton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
            }
        });

        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llBottomSheetCrop.setVisibility(View.VISIBLE);
                llBottomSheetCrop.expand();
                fab.setVisibility(View.GONE);
                donebutton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
                // Precondition: setImage has already given the crop view a main bitmap. The view
                // is refitted to that full bitmap before the crop overlay appears.
                countImageViewSizes(cropView.mMainBitmap.getWidth(), cropView.mMainBitmap.getHeight());
                setImage(cropView.mMainBitmap, false);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                        PictureEditActivity.this);
                int type = prefs.getInt(PREFS_CROP_TYPE, CropRectObject.TYPE_FREE);
                setCropType(type);
                // Highlights the option matching the stored type. A value other than these five
                // leaves the highlights as they were.
                switch (type) {
                    case CropRectObject.TYPE_23:
                        checkCropRect(mCrop23);
                        break;
                    case CropRectObject.TYPE_FREE:
                        checkCropRect(mCropfree);
                        break;
                    case CropRectObject.TYPE_43:
                        checkCropRect(mCrop43);
                        break;
                    case CropRectObject.TYPE_11:
                        checkCropRect(mCrop11);
                        break;
                    case CropRectObject.TYPE_34:
                        checkCropRect(mCrop34);
                        break;
                }
                // Remembered so Cancel can restore the preference. cropped is set here whether the
                // crop is then applied or cancelled.
                mDefaultCropType = type;
                cropped = true;
            }
        });

        // The main sheet expands to 96dp. Its listener resets both the baseline and the reserved
        // height, so the intensity and crop sheets measure against it.
        llBottomSheetMain.setMaxHeight((int) (displayMetrics.density * 96));
        llBottomSheetMain.setOnExpandListener(new OnExpandListener() {
            @Override
            public void onScroll(int h) {
                currentMainValue = h;
                currentBottomValue = h;
                updateImageViewSizes(h);
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon is chosen from the state before toggling. An expanded sheet is about to
                // collapse, so it gets the normal icon.
                if (llBottomSheetMain.isExpanded) {
                    fab.setImageResource(R.drawable.edit_settings_button_normal);
                } else {
                    fab.setImageResource(R.drawable.edit_settings_button_selected);
                }
                llBottomSheetMain.toggle();
            }
        });


        intencityDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Done keeps the current slider and fill values as the new snapshot. Cancel below
                // restores the snapshot and re-renders.
                saveDefaults();
                llBottomSheetIntensity.collapse();
                fab.setVisibility(View.VISIBLE);
                donebutton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
            }
        });

        intencityCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToDefaults();
                llBottomSheetIntensity.collapse();
                fab.setVisibility(View.VISIBLE);
                donebutton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
            }
        });

        cropDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llBottomSheetCrop.collapse();
                fab.setVisibility(View.VISIBLE);
                donebutton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                // Commits the crop, then shows the cropped bitmap. When mirrored, the bitmap is
                // flipped by a -1 x-scale matrix and the view gets the matching scaleX.
                cropPicture(true);
                Bitmap bitmap = cropView.getCroppedBitmap();
                if (isFlipped) {
                    Matrix matrix = new Matrix();
                    matrix.setScale(-1, 1);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                countImageViewSizes(bitmap.getWidth(), bitmap.getHeight());
                setImage(bitmap, false);
                mainImage.setScaleX(isFlipped ? -1 : 1);
            }
        });

        cropCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                L.d("performance check", "cropcancelclick");
                llBottomSheetCrop.collapse();
                L.d("performance check", "collapse");
                fab.setVisibility(View.VISIBLE);
                donebutton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                L.d("performance check", "setV");
                // Passing false to crop tells the crop view to drop the edit. The display is then
                // rebuilt the same way as for Done, and the crop type preference is restored.
                cropPicture(false);
                Bitmap bitmap = cropView.getCroppedBitmap();
                if (isFlipped) {
                    Matrix matrix = new Matrix();
                    matrix.setScale(-1, 1);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                countImageViewSizes(bitmap.getWidth(), bitmap.getHeight());
                setImage(bitmap, false);
                mainImage.setScaleX(isFlipped ? -1 : 1);
                L.d("performance check", "crop false");
                PreferenceManager.getDefaultSharedPreferences(
                        PictureEditActivity.this).edit().putInt(PREFS_CROP_TYPE, mDefaultCropType).apply();
            }
        });
        flipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the view scale and the crop rectangle are mirrored here. The bitmap pixels
                // are mirrored later, in setImage, the crop handlers and saveBitmapProject.
                isFlipped = !isFlipped;
                mainImage.setScaleX(isFlipped ? -1 : 1);
                cropView.reverseCropRect(isFlipped);

            }
        });

        // initSketchify may later replace this with the path of a downsampled copy in the cache.
        filepath = getIntent().getStringExtra(EXTRA_FILEPATH);

        donebutton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // backButton is only adjusted when it is a FloatingActionButton, since other views have no
        // scale type.
        if (backButton instanceof FloatingActionButton) {
            ((FloatingActionButton) backButton).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        fillSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                fillProgress = progress;
                // Maps slider progress linearly, with truncation: 0 gives 40, 50 gives 60 and 100
                // gives 80. Each change re-renders without resetting the crop.
                fillThresh = (int) (0.4f * progress) + 40;
                updateImage(false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        linesSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                linesProgress = progress;
                // 0 gives 3, 50 gives 28 and 100 gives 53, because 0.5 * progress is truncated
                // before adding 3.
                linesThresh = (int) (0.5f * progress) + 3;
                updateImage(false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        fillCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CheckableImageView) view).toggle();

                // The view's checked state and fill are toggled separately. returnToDefaults
                // re-syncs them with setChecked(fill).
                fill = !fill;

                fillSeekbar.setEnabled(fill);
                fillSeekbar.setAlpha(fill ? 1f : 0.3f);
                updateImage(false);
            }
        });

        originalCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Switches between showing the raw file and the sketch, and greys out the controls
                // that only affect the sketch.
                original = !original;
                updateOriginalImage();
            }
        });
        mCropfree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option applies the type to the crop view, persists it as the remembered
                // type and moves the highlight to itself. The other four options below follow the
                // same pattern.
                setCropType(CropRectObject.TYPE_FREE);
                PreferenceManager.getDefaultSharedPreferences(
                        PictureEditActivity.this).edit().putInt(PREFS_CROP_TYPE, CropRectObject.TYPE_FREE).apply();
                checkCropRect(v);
            }
        });
        mCrop23.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCropType(CropRectObject.TYPE_23);
                PreferenceManager.getDefaultSharedPreferences(
                        PictureEditActivity.this).edit().putInt(PREFS_CROP_TYPE, CropRectObject.TYPE_23).apply();
                checkCropRect(v);
            }
        });
        mCrop11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCropType(CropRectObject.TYPE_11);
                PreferenceManager.getDefaultSharedPreferences(
                        PictureEditActivity.this).edit().putInt(PREFS_CROP_TYPE, CropRectObject.TYPE_11).apply();
                checkCropRect(v);
            }
        });
        mCrop34.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCropType(CropRectObject.TYPE_34);
                PreferenceManager.getDefaultSharedPreferences(
                        PictureEditActivity.this).edit().putInt(PREFS_CROP_TYPE, CropRectObject.TYPE_34).apply();
                checkCropRect(v);
            }
        });

        mCrop43.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCropType(CropRectObject.TYPE_43);
                PreferenceManager.getDefaultSharedPreferences(
                        PictureEditActivity.this).edit().putInt(PREFS_CROP_TYPE, CropRectObject.TYPE_43).apply();
                checkCropRect(v);
            }
        });

        // On this device variant, the intensity and crop controls are hidden entirely.
        if (BaseApplication.isHaloMini) {
            intencityButton.setVisibility(View.GONE);
            cropButton.setVisibility(View.GONE);
        }

        // Back and done start hidden. The sheet buttons show them again when an intensity or crop
        // sheet closes.
        backButton.setVisibility(View.INVISIBLE);
        donebutton.setVisibility(View.INVISIBLE);
        drawScreenButton.setVisibility(View.VISIBLE);
        drawArButton.setVisibility(View.VISIBLE);

    }

    /**
     * Unchecks all five crop options and then checks v, so exactly one appears selected when v is
     * one of them.
     */
    public void checkCropRect(View v) {
        checkViewGroup(mCrop23, false);
        checkViewGroup(mCrop11, false);
        checkViewGroup(mCrop34, false);
        checkViewGroup(mCrop43, false);
        checkViewGroup(mCropfree, false);
        checkViewGroup(v, true);
    }

    /**
     * Only direct children that implement Checkable are changed. A view that is not a ViewGroup is
     * ignored, and nested descendants are not reached.
     */
    public void checkViewGroup(View v, boolean checked) {
        if (v instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View vChild = ((ViewGroup) v).getChildAt(i);
                if (vChild instanceof Checkable) {
                    ((Checkable) vChild).setChecked(checked);
                }
            }
        }
    }

    /**
     * No-op when cropView is null. After crop, the type is reset to TYPE_NONE so the next crop
     * sheet starts from the preference value.
     */
    public void cropPicture(boolean apply) {
        if (cropView != null) {
            cropView.crop(apply);
            cropView.setCropType(CropRectObject.TYPE_NONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends any pending render or save, so their callbacks cannot touch views after
        // destruction. The list is then emptied.
        for (Subscription s : subscriptions) {
            s.unsubscribe();
        }
        subscriptions.clear();
    }


    private void updateOriginalImage() {
        // Original mode decodes whatever filepath now points to, which may be the downsampled
        // cache copy, and shows it with the crop reset. Leaving original mode drops the bitmap, so
        // updateImage allocates a new one sized to the sketch.
        if (original) {
            SketchifyImage = BitmapFactory.decodeFile(filepath);
            setImage(SketchifyImage, true);
        } else {
            SketchifyImage = null;
            updateImage(true);
        }
        linesSeekbar.setEnabled(!original);
        linesSeekbar.setAlpha(original ? 0.3f : 1f);
        fillCheckbox.setEnabled(!original);
        fillCheckbox.setAlpha(original ? 0.3f : 1f);
        // The fill slider is usable only when not in original mode and fill is on.
        fillSeekbar.setEnabled(!original && fill);
        fillSeekbar.setAlpha(!original && fill ? 1f : 0.3f);
        intencityButton.setAlpha(!original ? 1f : 0.3f);
    }

    /**
     * setProgress fires onProgressChanged, and therefore a render, only when the value actually
     * changes. The final updateImage covers the case where nothing changed except fill.
     */
    private void returnToDefaults() {
        fillProgress = savedfillProgress;
        fillSeekbar.setProgress(fillProgress);
        linesProgress = savedlinesProgress;
        linesSeekbar.setProgress(linesProgress);
        fill = savedfill;
        fillCheckbox.setChecked(fill);
        fillSeekbar.setEnabled(fill);
        fillSeekbar.setAlpha(fill ? 1f : 0.3f);
        updateImage(false);
    }

    /**
     * Records the current intensity settings as the state that Cancel returns to.
     */
    private void saveDefaults() {
        savedfillProgress = fillProgress;
        savedlinesProgress = linesProgress;
        savedfill = fill;
    }

    /**
     * Prepares the native sketcher. The three model images are copied out of assets only if they
     * are not already in the cache. The source is then checked and fitted, and is downsampled when
     * it is larger than the fitted view. For example, a 4000x3000 photo on a 1080x1776 screen fits
     * to 1080x810, so the scale is about 3.7 and inSampleSize is 3. The decoder rounds this down
     * to a power of two, giving 2000x1500, which is written to sketchify_tmp.png and becomes
     * filepath.
     */
    private void initSketchify() throws FileNotFoundException {
        File tempModel = new File(getCacheDir().getPath() + File.separator + "temp.png");
        File darkModel = new File(getCacheDir().getPath() + File.separator + "dark.jpg");
        File mediumModel = new File(getCacheDir().getPath() + File.separator + "medium.jpg");
        File lightModel = new File(getCacheDir().getPath() + File.separator + "light.jpg");
        AssetManager assetManager = getAssets();
        if (!darkModel.exists()) {
            try {
                // A failed copy is only printed, and loading continues with whatever file exists.
                copyFile(assetManager.open("dark.jpg"), new FileOutputStream(darkModel));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!mediumModel.exists()) {
            try {
                copyFile(assetManager.open("medium.jpg"), new FileOutputStream(mediumModel));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!lightModel.exists()) {
            try {
                copyFile(assetManager.open("light.jpg"), new FileOutputStream(lightModel));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Reads only the dimensions, without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, opts);
        // A width of 0 or less means the file could not be decoded. onResume catches the exception
        // and leaves the screen.
        if (opts.outWidth <= 0) {
            throw new FileNotFoundException(EXTRA_FILEPATH);
        }
        countImageViewSizes(opts);

        float scale = Math.max((float) opts.outWidth / imageviewWidth, (float) opts.outHeight / imageviewHeight);
        L.d("sketch:", "opts.outWidth: " + opts.outWidth + " imageviewWidth " + imageviewWidth + " opts.outHeight " + opts.outHeight + " imageviewHeight " + imageviewHeight);
        // At or below 1 the source already fits, so it is passed to the native code unchanged.
        if (scale > 1) {
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = (int) (scale);
            Bitmap image = BitmapFactory.decodeFile(filepath, opts);
            L.d("sketch:", "inSampleSize " + scale);
            L.d("sketch:", "inSampleSize " + image.getWidth() + " " + image.getHeight());
            File tempFile = new File(getCacheDir() + "/sketchify_tmp.png");
            try {
                FileOutputStream out = new FileOutputStream(tempFile.getPath());
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            filepath = tempFile.getPath();
        }
        if (filepath != null) {
            CVJNINative.sketchInit(filepath, darkModel.getPath(), mediumModel.getPath(), lightModel.getPath(), tempModel.getPath());
            initDone = true;
        } else {
            initDone = false;
        }
    }

    @Override
    protected void onPause() {
        mainImage.setImageBitmap(null);
        synchronized (this) {
            if (SketchifyImage != null) {
                SketchifyImage.recycle();
            }
        }
        cropView.recycle();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showWait();
        try {
            initSketchify();
        } catch (FileNotFoundException e) {
            onBackPressed();
            return;
        }
        // Restores the slider positions from the fields that Icepick may have restored. This also
        // fires the listeners, which recompute both thresholds.
        fillSeekbar.setProgress(fillProgress);
        linesSeekbar.setProgress(linesProgress);
        fillSeekbar.setEnabled(fill);
        fillSeekbar.setAlpha(fill ? 1f : 0.3f);

        // updateOriginalImage picks the raw image or a crop-resetting render. The
        // updateImage(false) after it renders once more without resetting the crop.
        updateOriginalImage();
        hideWait();
        updateImage(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cropView != null && cropView.mCropRectObject != null) {
            // Crop bounds are stored relative to the picture rectangle
            RectF resRect = cropView.mCropRectObject.mResRect;
            RectF pictureRect = cropView.mCropRectObject.mPictureRect;
            // For example, with the picture starting at x = 100 and 800 wide, a crop left edge at
            // x = 300 is stored as (300 - 100) / 800 = 0.25.
            outState.putFloat(LEFT, (resRect.left - pictureRect.left) / pictureRect.width());
            outState.putFloat(RIGHT, (resRect.right - pictureRect.left) / pictureRect.width());
            outState.putFloat(BOTTOM, (resRect.bottom - pictureRect.top) / pictureRect.height());
            outState.putFloat(TOP, (resRect.top - pictureRect.top) / pictureRect.height());
        }
    }

    /**
     * Bitmap the sketch is rendered into and shown from. The worker in updateImage and onPause
     * both access it under the activity's monitor.
     */
    private Bitmap SketchifyImage;
    private CropView cropView;
    /**
     * Every async render and save is added here so onDestroy can unsubscribe them.
     */
    ArrayList<Subscription> subscriptions = new ArrayList<>();
    /**
     * Mirror state. It is reset to false whenever setImage reloads the crop view's main bitmap.
     */
    boolean isFlipped = false;

    /**
     * When initialised and not in original mode, renders the sketch on an io thread and shows it
     * on the main thread, with a wait indicator in between. Otherwise it decodes the raw file
     * synchronously and shows it with the crop reset.
     */
    private void updateImage(boolean resetCrop) {
        if (initDone && !original) {
            subscriptions.add(Observable.just(null)
                    .map(new Func1<Object, Object>() {
                        @Override
                        public Object call(final Object o) {
                            synchronized (PictureEditActivity.this) {

                                Mat m = new Mat();
                                // The native call fills m using the current thresholds and fill
                                // flag, which are read on the worker thread.
                                CVJNINative.sketchify(m.getNativeObjAddr(), linesThresh, fillThresh, fill);
                                // The existing bitmap is reused across renders. A new one is
                                // created only when it is missing or recycled.
                                if (SketchifyImage == null || SketchifyImage.isRecycled()) {
                                    SketchifyImage = Bitmap.createBitmap(m.width(), m.height(), Bitmap.Config.ARGB_8888);
                                }

                                File tempFile2 = new File(getCacheDir().getPath() + File.separator + "mat.png");
                                if (tempFile2.exists()) {
                                    tempFile2.delete();
                                }
                                // matToBitmap needs equal sizes. On a mismatch, for example a
                                // bitmap left from a different decode, the error is logged and the
                                // old pixels stay.
                                if (SketchifyImage != null && !SketchifyImage.isRecycled() && m.width() == SketchifyImage.getWidth() && m.height() == SketchifyImage.getHeight()) {
                                    Utils.matToBitmap(m, SketchifyImage, true);
                                    SketchifyImage.setHasAlpha(true);
                                } else {
                                    L.e("error", "width height of bitmap");

                                }
                                return null;
                            }
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            showWait();
                        }
                    })
                    .doOnError(new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            L.e("ERROR", throwable.getMessage());
                        }
                    })
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object object) {

                            // onPause may have recycled the bitmap while the render ran. In that
                            // case nothing is shown.
                            if (SketchifyImage != null && !SketchifyImage.isRecycled()) {
                                setImage(SketchifyImage, resetCrop);
                            }

                            // The wait indicator is hidden in both the success and the error
                            // callback.
                            hideWait();

                        }

                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            hideWait();
                        }
                    })
            );
        } else {
            SketchifyImage = BitmapFactory.decodeFile(filepath);
            setImage(SketchifyImage, true);
        }
    }

    /**
     * Sets the view to the fitted size and reapplies the current sheet offset. When resetCrop is
     * true or the crop view has no bitmap yet, it loads image into the crop view, fitted to the
     * area above the full sheet height, and clears the mirror. What is displayed always comes from
     * the crop view's cropped bitmap, so when resetCrop is false and a bitmap is already loaded,
     * the passed image is not handed to the crop view.
     */
    private void setImage(Bitmap image, boolean resetCrop) {

        RelativeLayout.LayoutParams rparams = (RelativeLayout.LayoutParams) mainImage.getLayoutParams();
        rparams.width = imageviewWidth;
        rparams.height = imageviewHeight;
        mainImage.setLayoutParams(rparams);

        updateImageViewSizes(currentBottomValue);
        if (resetCrop || cropView.mMainBitmap == null) {
            isFlipped = false;
            cropView.setMainBitmap(image, screenWidth, screenHeight - bottomHeight);
            cropView.reverseCropRect(isFlipped);
        }
        image = cropView.getCroppedBitmap();
        // Mirrors the displayed bitmap with a -1 x-scale matrix and sets the view's scaleX to
        // match.
        if (isFlipped) {
            Matrix matrix = new Matrix();
            matrix.setScale(-1, 1);
            image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        }

        mainImage.setImageBitmap(image);

        mainImage.setScaleX(isFlipped ? -1 : 1);
    }

    /**
     * Centres the image vertically in the space left above a sheet of height h. For example, with
     * screenHeight 1776, imageviewHeight 810 and h 288, the top margin is (1776 - 810 - 288) / 2 =
     * 339. When the margin is 0 or less, the view height shrinks instead: 1776 - 288 = 1488 for a
     * full-height image.
     */
    private void updateImageViewSizes(int h) {
        RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) mainImage.getLayoutParams();
        int margin = (screenHeight - imageviewHeight - h) / 2;
        if (margin > 0) {
            lparams.setMargins(0, margin, 0, 0);
        } else {
            lparams.height = imageviewHeight - h;
            lparams.setMargins(0, 0, 0, 0);
        }
        mainImage.setLayoutParams(lparams);
        mainImage.requestLayout();
    }

    private void countImageViewSizes(BitmapFactory.Options opts) {
        countImageViewSizes(opts.outWidth, opts.outHeight);
    }

    // Fits the image into the screen while keeping its aspect ratio
    private void countImageViewSizes(int bW, int bH) {
        // Compares aspect ratios. On a 1080x1776 screen, a 4000x3000 bitmap (0.75 < 1.64) becomes
        // 1080x810, and a 1000x3000 bitmap (3 > 1.64) becomes 592x1776.
        if ((float) bH / bW < (float) screenHeight / screenWidth) {
            imageviewWidth = screenWidth;
            imageviewHeight = (int) (screenWidth * bH * 1.0f / bW);
        } else {
            imageviewHeight = screenHeight;
            imageviewWidth = (int) (screenHeight * bW * 1.0f / bH);
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1. The nested finally closes out even if closing
     * in throws, and both streams are closed even when copying fails.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    /**
     * Entry point for this screen. Callers pass the path of the image to edit.
     */
    public static void startActivity(Activity activity, String filepath) {


        Intent intent = new Intent(activity, PictureEditActivity.class);
        intent.putExtra(EXTRA_FILEPATH, filepath);
        activity.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Clears the wait indicator left from saving. Request code 0 comes from
        // openCameraActivity, and a non-empty error_text extra from that screen is shown as a
        // toast.
        hideWait();
        if (requestCode == 0) {
            if (data != null) {
                String error_text = data.getStringExtra("error_text");
                if (error_text != null && !error_text.isEmpty()) {
                    Toast.makeText(this, error_text, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            @NonNull final String[] permissions,
            @NonNull final int[] grantResults) {
        // Hands the result to SavePermissionHelper, which routes it to saveBitmapProject or to the
        // denial handlers.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        SavePermissionHelper.onPermissionResult(this, requestCode, grantResults);
    }

    @OnClick({R.id.draw_screen})
    public void onDrawScreenClick(View view) {
        // true selects the "valnodor_" file name and BrushActivity after saving.
        SavePermissionHelper.saveWithPermission(this, true);
    }

    @OnClick({R.id.draw_ar_text, R.id.draw_ar_button})
    public void onDrawArClick() {
        // false selects the "valnodor_brush_" file name and the draw or crosses activity after
        // saving.
        SavePermissionHelper.saveWithPermission(this, false);

    }

    /**
     * Runs on an io thread and writes the result into the project folder, records it in the
     * database, then scans it and opens the next screen. When initDone is false, no file is
     * written and resultPath keeps its earlier value.
     */
    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA})
    public void saveBitmapProject(final boolean isValnodor) {

        subscriptions.add(Observable.just(null)

                .map(new Func1<Object, Object>() {
                    @Override
                    public Object call(Object o) {

                        if (initDone) {
                            Date date = new Date();
                            // The name has one-second resolution, so two saves of the same kind
                            // within one second get the same name.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                            String fileName;
                            if (isValnodor) {
                                fileName = "valnodor_" + formatter.format(date) + ".png";
                            } else {
                                fileName = "valnodor_brush_" + formatter.format(date) + ".png";
                            }
                            SharedPreferences prefs = PreferenceManager
                                    .getDefaultSharedPreferences(PictureEditActivity.this);
                            // The folder comes from the projectfolder preference. mkdir creates
                            // only the last path level.
                            String projectfolder = prefs.getString("projectfolder", BaseActivity.DEFAULT_PROJECTFOLDER);
                            File folder = new File(projectfolder);
                            if (!folder.exists()) {
                                folder.mkdir();
                            }
                            File file = new File(projectfolder + "/" + fileName);
                            ValnoDorDatabaseHelper valnoDorDatabaseHelper = new ValnoDorDatabaseHelper(PictureEditActivity.this);

                            try {
                                // The project is recorded before the file is written. A database
                                // failure is printed and the save continues.
                                valnoDorDatabaseHelper.addProject(fileName, true, isValnodor);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Source priority: a cropped picture wins over original mode, and the
                            // sketch is the fallback. The mirror is baked into the saved pixels in
                            // every branch (the crop view's bitmap comes out mirrored already).
                            if (cropped) {
                                try {
                                    FileOutputStream out = new FileOutputStream(file.getPath());
                                    Bitmap bitmap = cropView.getCroppedBitmap();
                                    bitmap.setHasAlpha(true);

                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else if (original) {
                                SketchifyImage = BitmapFactory.decodeFile(filepath);

                                try {
                                    FileOutputStream out = new FileOutputStream(file.getPath());
                                    SketchifyImage.setHasAlpha(true);

                                    if (isFlipped) {
                                        Matrix matrix = new Matrix();
                                        matrix.setScale(-1, 1);
                                        SketchifyImage = Bitmap.createBitmap(SketchifyImage, 0, 0, SketchifyImage.getWidth(), SketchifyImage.getHeight(), matrix, true);
                                    }
                                    SketchifyImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Mat m = new Mat();
                                CVJNINative.sketchify(m.getNativeObjAddr(), linesThresh, fillThresh, fill);
                                // The native result is in RGBA order, and imwrite expects BGR
                                // channel order, so it is converted before writing.
                                Imgproc.cvtColor(m, m, Imgproc.COLOR_RGBA2BGRA);
                                if (isFlipped) {
                                    // Flip code 1 mirrors around the vertical axis, matching the
                                    // view's -1 x-scale.
                                    Core.flip(m, m, 1);
                                }
                                L.d("sketch", "result size:" + m.width() + " " + m.height());
                                Imgcodecs.imwrite(file.getPath(), m);
                            }

                            // Set whichever branch ran, even when writing the file failed.
                            resultPath = file.getPath();

                        }
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        showWait();
                    }
                })
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object object) {

                        // The media scan makes the new file visible to other apps. The wait
                        // indicator stays up until onActivityResult.
                        MediaScannerConnection.scanFile(PictureEditActivity.this, new String[]{resultPath},
                                null, null);
                        openCameraActivity(isValnodor);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        hideWait();
                    }
                }));
    }

    /**
     * hasBrush opens BrushActivity after clearing its cache. Otherwise the is_crosses preference
     * chooses between the crosses and base draw screens. Request code 0 links the result to
     * onActivityResult.
     */
    public void openCameraActivity(boolean hasBrush) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Class clazz;
        if (hasBrush) {
            clazz = BrushActivity.class;
            BrushActivity.clearBrushCache(this, prefs);
        } else {
            clazz = prefs.getBoolean("is_crosses", false) ? DrawCrossesActivity.class : DrawBaseActivity.class;
        }
        Intent intent = new Intent(this, clazz);
        intent.putExtra("image_gallery", resultPath);
        File existingFile = new File(resultPath);
        intent.putExtra("image_existing", existingFile.getName());
        intent.putExtra("extra_free", true);
        intent.putExtra("extra_origin", "upload");
        startActivityForResult(intent, 0);

    }


    public void setCropType(int type) {
        // Delegates straight to the crop view. Persisting the type is left to the callers.
        cropView.setCropType(type);
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    void showDeniedCamera() {
        // Shown when the camera permission requested before saving is refused.
        Toast.makeText(this, R.string.permission_camera_denied, Toast.LENGTH_SHORT).show();
    }

    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showDeniedStorage() {
        // Shown when the storage permission needed to write the project file is refused.
        Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void updateCroppedBitmap() {
        Bitmap bitmap = cropView.getCroppedInitBitmap();
        countImageViewSizes(bitmap.getWidth(), bitmap.getHeight());
        setImage(bitmap, false);
    }
}
