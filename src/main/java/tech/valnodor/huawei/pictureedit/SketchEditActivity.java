/*
 * Shows a picture passed in by path, lets the user crop it freely or to a fixed ratio and mirror
 * it, then saves it as a PNG project and opens a drawing screen with it. In onResume, an IO thread
 * measures the file and, when it is larger than its on-screen size, writes a downsampled cache
 * copy. The main thread then decodes the file and hands it to both the ImageView and the crop
 * view. Three expandable bottom sheets report their heights through scroll callbacks, and those
 * heights re-centre the image above them through updateImageViewSizes. The draw buttons go through
 * a permission helper, and saveBitmapProject writes the file, records it in the database and
 * starts the next activity with the saved path.
 */
package tech.valnodor.huawei.pictureedit;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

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
import tech.valnodor.huawei.view.ExpandableRelativeLayout;
import tech.valnodor.huawei.view.L;

@RuntimePermissions
public class SketchEditActivity extends BaseActivity implements CroppedBitmapCallback {
    /**
     * Intent extra key for the picture path; startActivity writes it and onCreate reads it into
     * filepath.
     */
    public static final String EXTRA_FILEPATH = "filepath";
    /**
     * Crop sheet height in pixels, 152 dp; the crop sheet's scroll reaching exactly this value
     * marks it fully open and swaps in the crop view.
     */
    int bottomHeight;
    @BindView(R.id.edit_crop_button)
    View cropButton;
    @BindView(R.id.bottom_sheet_cancel_button_crop)
    View cropCancelButton;
    @BindView(R.id.bottom_sheet_done_button_crop)
    View cropDoneButton;
    /**
     * Crop editor added to cropViewContainer in onCreate; it holds the main bitmap, the crop
     * rectangle and the crop type.
     */
    private CropView cropView;
    @BindView(R.id.image_container_crop)
    FrameLayout cropViewContainer;
    /**
     * Height of the main bottom sheet from its scroll callback; heights of the other sheets below
     * this value are ignored.
     */
    int currentMainValue;
    @BindView(R.id.pictureedit_done)
    FloatingActionButton donebutton;
    @BindView(R.id.draw_ar_text)
    View drawArButton;
    @BindView(R.id.draw_screen)
    View drawScreenButton;
    @BindView(R.id.fab)
    FloatingActionButton fab;
    /**
     * Starts as the intent extra and is replaced by the cache copy's path when initSketchify
     * downsamples.
     */
    private String filepath;
    @BindView(R.id.edit_flip_button)
    View flipButton;
    /**
     * Last decoded picture; onPause recycles it, so it must be decoded again before use.
     */
    private Bitmap imageBitmap;
    int imageviewHeight;
    int imageviewWidth;
    @BindView(R.id.edit_intensity_button)
    View intencityButton;
    @BindView(R.id.bottom_sheet_crop)
    ExpandableRelativeLayout llBottomSheetCrop;
    @BindView(R.id.bottom_sheet_intensity)
    ExpandableRelativeLayout llBottomSheetIntensity;
    @BindView(R.id.bottom_sheet_main)
    ExpandableRelativeLayout llBottomSheetMain;
    @BindView(R.id.edit_tabs_changepicture_crop_11)
    View mCrop11;
    @BindView(R.id.edit_tabs_changepicture_crop_23)
    View mCrop23;
    @BindView(R.id.edit_tabs_changepicture_crop_34)
    View mCrop34;
    @BindView(R.id.edit_tabs_changepicture_crop_43)
    View mCrop43;
    @BindView(R.id.edit_tabs_changepicture_crop_free)
    View mCropfree;
    @BindView(R.id.image_container)
    ImageView mainImage;
    @State
    public int linesThresh = 28;
    @State
    public int fillThresh = 60;
    /**
     * Set by initSketchify once the picture has been measured and, if needed, downsampled;
     * saveBitmapProject does nothing until it is true.
     */
    private boolean initDone = false;
    @State
    public boolean original = true;
    @State
    public boolean fill = false;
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
    @BindView(R.id.edit_original_button)
    View originalCheckbox;
    /**
     * Path of the last saved project file, set on the IO thread in saveBitmapProject and read by
     * its subscriber and by openCameraActivity.
     */
    String resultPath;
    int screenHeight;
    int screenWidth;
    int statusBarHeight;
    /**
     * Height of the bottom sheet currently driving the layout; setImage re-centres the image with
     * it after every size change.
     */
    int currentBottomValue = 0;
    /**
     * Turned on when the crop sheet is opened; from then on saving takes the crop view's bitmap
     * instead of decoding the file again.
     */
    private boolean cropped = false;
    /**
     * Crop type read from preferences when the crop sheet opens; cancel writes it back, so a ratio
     * picked and then cancelled is not remembered.
     */
    int mDefaultCropType = CropRectObject.TYPE_FREE;

    /**
     * Mirror state shared by the view's scaleX, the crop view and the saved file.
     */
    boolean isFlipped = false;

    /**
     * Every Rx chain started here is kept so onDestroy can unsubscribe it and no callback reaches
     * a destroyed activity.
     */
    ArrayList<Subscription> subscriptions = new ArrayList<>();


    @Override
    protected void onActivityResult(int requestCode, int i, Intent intent) {
        hideWait();
        if (requestCode == 0) {
            if (intent != null) {
                String errorText = intent.getStringExtra("error_text");
                if (errorText != null && !errorText.isEmpty()) {
                    Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutId = R.layout.activity_pictureedit;
        super.onCreate(savedInstanceState);


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored crop type is reset to free on each creation, so a ratio chosen in an earlier
        // session is not reused.
        prefs.edit().putInt(PictureEditActivity.PREFS_CROP_TYPE, CropRectObject.TYPE_FREE).apply();

        // The crop view is built in code and kept hidden until the crop sheet is fully open.
        cropView = new CropView(this);
        cropView.setVisibility(View.GONE);
        cropViewContainer.addView(cropView);

        // Restores the crop bounds that onSaveInstanceState stored as fractions of the picture; if
        // none were stored, Bundle.getFloat yields 0 for all four. The argument order is left,
        // right, bottom, top, and the fresh-start values 0, 1, 1, 0 select the whole picture.
        if (savedInstanceState != null) {
            cropView.setCrop(
                    savedInstanceState.getFloat(LEFT),
                    savedInstanceState.getFloat(RIGHT),
                    savedInstanceState.getFloat(BOTTOM),
                    savedInstanceState.getFloat(TOP)
            );
        } else {
            cropView.setCrop(
                    0.0f,
                    1.0f,
                    1.0f,
                    0.0f
            );
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Status bar height is taken as 24 dp, for example 72 px at density 3, and is removed from
        // the usable screen height.
        statusBarHeight = (int) (24 * displaymetrics.density);

        screenHeight = displaymetrics.heightPixels - statusBarHeight;
        screenWidth = displaymetrics.widthPixels;

        bottomHeight = (int) (152 * displaymetrics.density);

        // Config Bottom sheet intensity
        llBottomSheetIntensity.setMaxHeight((int) (152 * displaymetrics.density));
        llBottomSheetIntensity.setOnExpandListener(new OnExpandListener() {
            @Override
            public void onScroll(int newvalue) {
                // Only heights at least as large as the main sheet's are applied, so while this
                // sheet is lower than the main sheet the image stays placed for the main sheet.
                if (newvalue >= currentMainValue) {
                    currentBottomValue = newvalue;
                    updateImageViewSizes(newvalue);
                }
            }
        });

        //Config Bottom sheet crop
        llBottomSheetCrop.setMaxHeight(bottomHeight);
        llBottomSheetCrop.setOnExpandListener(new OnExpandListener() {
            @Override
            public void onScroll(int newvalue) {
                if (newvalue >= currentMainValue) {
                    currentBottomValue = newvalue;
                    L.d("performance check", "currentBottomValue " + newvalue);
                    updateImageViewSizes(newvalue);
                    L.d("performance check", "updateImageViewSizes");
                }
                // Only the exact full height shows the crop view and resumes its drawing; any
                // other height, including values mid-animation, pauses it and shows the plain
                // image instead.
                if (newvalue == bottomHeight) {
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

        intencityButton.setVisibility(View.GONE);
        cropButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                llBottomSheetCrop.setVisibility(View.VISIBLE);

                llBottomSheetCrop.expand();


                fab.setVisibility(View.GONE);

                donebutton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
                // Sizes and shows the crop view's full main bitmap, so the crop session starts
                // from the uncropped picture.
                countImageViewSizes(cropView.mMainBitmap.getWidth(), cropView.mMainBitmap.getHeight());

                setImage(cropView.mMainBitmap, false);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SketchEditActivity.this);

                // The stored crop type picks both the crop view's mode and which ratio button is
                // checked; a value outside the five cases checks no button.
                int sel = prefs.getInt(PictureEditActivity.PREFS_CROP_TYPE, CropRectObject.TYPE_FREE);

                setCropType(sel);

                switch (sel) {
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
                    case CropRectObject.TYPE_23:
                        checkCropRect(mCrop23);
                        break;
                }

                mDefaultCropType = sel;
                cropped = true;
            }
        });

        // The main sheet is 96 dp high and, unlike the other two sheets, always drives the layout
        // and sets both height fields.
        llBottomSheetMain.setMaxHeight((int) (96 * displaymetrics.density));
        llBottomSheetMain.setOnExpandListener(new OnExpandListener() {

            @Override
            public void onScroll(int newvalue) {
                currentMainValue = newvalue;
                currentBottomValue = newvalue;
                updateImageViewSizes(newvalue);
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // isExpanded is read before toggle, so an open sheet gets the normal icon as it
                // closes and a closed one gets the selected icon as it opens.
                if (llBottomSheetMain.isExpanded) {
                    fab.setImageResource(R.drawable.edit_settings_button_normal);
                } else {
                    fab.setImageResource(R.drawable.edit_settings_button_selected);

                }
                llBottomSheetMain.toggle();
            }
        });

        flipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flipping mirrors the ImageView through scaleX and passes the state to the crop
                // view. Bitmaps are mirrored with a matrix only when a crop is applied or
                // cancelled, and when saving from the file.
                isFlipped = !isFlipped;
                mainImage.setScaleX(isFlipped ? -1 : 1);
                cropView.reverseCropRect(isFlipped);
            }
        });

        filepath = getIntent().getStringExtra(EXTRA_FILEPATH);

        donebutton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (backButton instanceof FloatingActionButton) {
            ((FloatingActionButton) backButton).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }


        // Applies the crop, takes the crop view's result, mirrors it with a -1 x scale when
        // flipped, and resizes the ImageView to it.
        cropDoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                llBottomSheetCrop.collapse();

                fab.setVisibility(View.VISIBLE);

                donebutton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);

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

        // Discards the crop but otherwise repeats the done path, and also writes back the crop
        // type held when the sheet opened.
        cropCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                L.d("performance check", "cropcancelclick");
                llBottomSheetCrop.collapse();
                L.d("performance check", "collapse");
                fab.setVisibility(View.VISIBLE);
                donebutton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                L.d("performance check","setV");
                cropPicture(false);

                Bitmap bitmap = cropView.getCroppedBitmap();

                if (isFlipped) {
                    Matrix matrix = new Matrix();
                    matrix.setScale(-1, 1);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                countImageViewSizes(bitmap.getWidth(), bitmap.getHeight());
                setImage(bitmap, false);
                L.d("performance check", "crop false");

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SketchEditActivity.this);
                prefs.edit().putInt(PictureEditActivity.PREFS_CROP_TYPE, mDefaultCropType).apply();

                mainImage.setScaleX(isFlipped ? -1 : 1);
            }
        });
        originalCheckbox.setVisibility(View.GONE);
        // Each ratio button sets the crop view's mode, stores it as the next default, and checks
        // itself while unchecking the other four.
        mCropfree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setCropType(CropRectObject.TYPE_FREE);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SketchEditActivity.this);
                prefs.edit().putInt(PictureEditActivity.PREFS_CROP_TYPE, CropRectObject.TYPE_FREE).apply();
                checkCropRect(v);
            }
        });
        mCrop23.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setCropType(CropRectObject.TYPE_23);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SketchEditActivity.this);
                prefs.edit().putInt(PictureEditActivity.PREFS_CROP_TYPE, CropRectObject.TYPE_23).apply();
                checkCropRect(v);
            }
        });
        mCrop11.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setCropType(CropRectObject.TYPE_11);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SketchEditActivity.this);
                prefs.edit().putInt(PictureEditActivity.PREFS_CROP_TYPE, CropRectObject.TYPE_11).apply();
                checkCropRect(v);
            }
        });
        mCrop34.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setCropType(CropRectObject.TYPE_34);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SketchEditActivity.this);
                prefs.edit().putInt(PictureEditActivity.PREFS_CROP_TYPE, CropRectObject.TYPE_34).apply();
                checkCropRect(v);
            }
        });
        mCrop43.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setCropType(CropRectObject.TYPE_43);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SketchEditActivity.this);
                prefs.edit().putInt(PictureEditActivity.PREFS_CROP_TYPE, CropRectObject.TYPE_43).apply();
                checkCropRect(v);
            }
        });
        // When BaseApplication.isHaloMini is set, both the intensity and the crop entry points are
        // hidden.
        if (BaseApplication.isHaloMini) {
            intencityButton.setVisibility(View.GONE);
            cropButton.setVisibility(View.GONE);
        }
        // INVISIBLE rather than GONE keeps the space of these buttons in the layout.
        backButton.setVisibility(View.INVISIBLE);
        donebutton.setVisibility(View.INVISIBLE);
        drawScreenButton.setVisibility(View.VISIBLE);
        drawArButton.setVisibility(View.VISIBLE);
    }


    protected void onDestroy() {
        super.onDestroy();
        for (Subscription sub : subscriptions)
            sub.unsubscribe();
        subscriptions.clear();
    }

    @OnClick({R.id.draw_ar_button, R.id.draw_ar_text})
    public void onDrawArClick() {
        // The flag given to the save helper is false here and true for the screen button;
        // openCameraActivity later uses it as fromScreen to pick the target screen.
        SketchSavePermissionHelper.saveWithPermission(SketchEditActivity.this, false);
    }

    @OnClick(R.id.draw_screen)
    public void onDrawScreenClick(View view) {

        SketchSavePermissionHelper.saveWithPermission(SketchEditActivity.this, true);
    }

    /**
     * Decodes bounds only, so no pixels are loaded. A non-positive width means the file cannot be
     * decoded, and the thrown exception makes onResume leave the screen.
     */
    private void initSketchify() throws FileNotFoundException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, opts);
        if (opts.outWidth <= 0) {
            throw new FileNotFoundException(EXTRA_FILEPATH);
        } else {
            countImageViewSizes(opts);
            // The scale factor is the larger of the width and height ratios between file and view.
            // Example: 4000x3000 fitted to 1080x810 gives 3.70 and 3.70, which the cast turns into
            // an inSampleSize of 3.
            float inSampleSize = (float) opts.outWidth / imageviewWidth;
            if (inSampleSize < (float) opts.outHeight / imageviewHeight)
                inSampleSize = (float) opts.outHeight / imageviewHeight;
            L.d("sketch:", "opts.outWidth: " + opts.outWidth + " imageviewWidth " + imageviewWidth + " opts.outHeight " + opts.outHeight + " imageviewHeight " + imageviewHeight);
            // Only a picture larger than its view is re-decoded downsampled and written as a PNG
            // to the cache. filepath then names that copy, so later decodes and saves in this
            // screen read the smaller file.
            if (inSampleSize > 1) {
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = (int) inSampleSize;
                Bitmap tmp = BitmapFactory.decodeFile(filepath, opts);
                L.d("sketch:", "inSampleSize " + inSampleSize);
                L.d("sketch:", "inSampleSize " + tmp.getWidth() + " " + tmp.getHeight());

                File cacheFile = new File(getCacheDir() + "/sketchify_tmp.png");
                try {
                    FileOutputStream out = new FileOutputStream(cacheFile.getPath());
                    tmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                filepath = cacheFile.getPath();
            }

            if (filepath != null) {
                initDone = true;
            } else {
                initDone = false;
            }
        }
    }

    protected void onPause() {
        // The view is cleared before recycling so it never draws a recycled bitmap; onResume
        // decodes the picture again.
        mainImage.setImageBitmap(null);
        if (imageBitmap != null)
            imageBitmap.recycle();
        super.onPause();
    }

    public void onRequestPermissionsResult(int i, @NonNull String[] strings, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(i, strings, grantResults);
        // Permission results are forwarded to the save helper together with the request code and
        // grant results.
        SketchSavePermissionHelper.onPermissionResult(this, i, grantResults);
    }

    protected void onResume() {
        super.onResume();
        hideWait();

        // The chain measures and downsamples on an IO thread, showing a wait indicator on
        // subscribe, then decodes and displays on the main thread; the subscription is kept for
        // onDestroy.
        subscriptions.add(Observable.just(null)

                .map(new Func1<Object, Object>() {
                    @Override
                    public Object call(Object o) {
                        try {
                            initSketchify();
                        } catch (FileNotFoundException e) {
                            onBackPressed();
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

                .subscribe(new Action1() {
                    public void call(Object integer) {
                        // An undecodable picture has already closed the screen.
                        if (isFinishing())
                            return;
                        // updateOriginalImage decodes only while original is set; updateImage
                        // always decodes and resets the crop view through setImage with clean set
                        // to true.
                        updateOriginalImage();
                        hideWait();
                        updateImage();
                    }
                }));
    }

    /**
     * Bundle keys for the crop bounds, shared by onSaveInstanceState and onCreate.
     */
    String LEFT = "left";
    String RIGHT = "right";
    String BOTTOM = "bottom";
    String TOP = "top";

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Bounds are stored relative to the picture rectangle so they do not depend on the view
        // size. Example: a crop left edge of 150 on a picture spanning 50 to 550 is saved as 0.2.
        // Without a crop rectangle nothing is stored.
        CropRectObject cropRectObject = cropView.mCropRectObject;
        if (cropRectObject != null) {
            RectF rectF = cropRectObject.mResRect;
            RectF mainImage = cropRectObject.mPictureRect;

            outState.putFloat(LEFT, (rectF.left - mainImage.left) * 1.0f / mainImage.width());
            outState.putFloat(RIGHT, (rectF.right - mainImage.left) * 1.0f / mainImage.width());
            outState.putFloat(BOTTOM, (rectF.bottom - mainImage.top) * 1.0f / mainImage.height());
            outState.putFloat(TOP, (rectF.top - mainImage.top) * 1.0f / mainImage.height());
        }
    }

    /**
     * Fits the picture on screen: full screen width when the picture is relatively wider than the
     * screen, otherwise full screen height. Example: 4000x3000 on 1080x1848 gives 1080x810. width
     * and screenWidth must not be 0.
     */
    private void countImageViewSizes(int width, int height) {
        // A picture relatively taller than the screen fills the height instead: 1000x2000 on
        // 1080x1848 compares 2.0 against 1.71 and gives 924x1848.
        if ((float) height / width < (float) screenHeight / screenWidth) {
            imageviewWidth = screenWidth;
            imageviewHeight = (int) (screenWidth * height * 1.0f / width);
        } else {
            imageviewHeight = screenHeight;
            imageviewWidth = (int) (imageviewHeight * width * 1.0f / height);
        }
    }

    /**
     * Fits using the sizes from a bounds-only decode.
     */
    private void countImageViewSizes(BitmapFactory.Options opts) {
        countImageViewSizes(opts.outWidth, opts.outHeight);
    }


    private void setImage(Bitmap bitmap, boolean clean) {
        // The computed size is set first so that updateImageViewSizes centres the new size.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainImage.getLayoutParams();
        params.width = imageviewWidth;
        params.height = imageviewHeight;
        mainImage.setLayoutParams(params);

        updateImageViewSizes(currentBottomValue);
        // if clean mean that we load image for the first time
        if (clean) {
            // clean crop view
            cropView.setMainBitmap(bitmap, screenWidth, screenHeight - bottomHeight);
            // On a first load, the ImageView shows the crop view's output, taken after the crop
            // view received the bitmap fitted into the screen height above the crop sheet.
            Bitmap cropBitmap = cropView.getCroppedBitmap();
            mainImage.setImageBitmap(cropBitmap);
        } else {
            mainImage.setImageBitmap(bitmap);
        }
    }

    private void updateImageViewSizes(int bottomValue) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainImage.getLayoutParams();
        // Centres the image in the height left above the sheet. Example: screenHeight 1776, image
        // height 810 and sheet 288 give a top margin of 339. When no space is left, for example
        // image 1776 and sheet 288 give -144, the image is pinned to the top and its height is cut
        // by the sheet height to 1488.
        int topMargin = (screenHeight - imageviewHeight - bottomValue) / 2;
        if (topMargin > 0) {
            params.setMargins(0, topMargin, 0, 0);
        } else {
            params.height = imageviewHeight - bottomValue;
            params.setMargins(0, 0, 0, 0);
        }
        mainImage.setLayoutParams(params);
        mainImage.requestLayout();
    }


    private void updateImage() {
        // Decodes the whole file, which after initSketchify may be the downsampled cache copy.
        imageBitmap = BitmapFactory.decodeFile(filepath);

        setImage(imageBitmap, true);
    }

    private void updateOriginalImage() {
        if (original) {
            imageBitmap = BitmapFactory.decodeFile(filepath);
            setImage(imageBitmap,true);
        }
    }

    /**
     * The sketch id travels with the intent and is forwarded by openCameraActivity to the next
     * screen.
     */
    public static void startActivity(Activity context, String filepath, int id) {

        Intent intent = new Intent(context, SketchEditActivity.class);
        intent.putExtra(SketchEditActivity.EXTRA_FILEPATH, filepath);
        intent.putExtra("extra_sketch_id", id);
        context.startActivity(intent);
    }

    @NeedsPermission(value = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA})
    public void saveBitmapProject(boolean fromScreen) {

        // Runs the file work on an IO thread with a wait indicator. Then, on the main thread, it
        // has the file media-scanned and opens the next screen. A null resultPath only hides the
        // indicator.
        subscriptions.add(Observable.just(null)
                .map(new Func1<Object, Object>() {
                    @Override
                    public Object call(Object o) {

                        if (initDone) {
                            Date date = new Date();
                            // File names carry a 14-digit timestamp formatted with Locale.US
                            // digits; the valnodor_brush_ prefix is used when fromScreen is false.
                            SimpleDateFormat fileNameDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                            String newFileName;
                            if (fromScreen)
                                newFileName = "valnodor_" + fileNameDateFormat.format(date) + ".png";
                            else
                                newFileName = "valnodor_brush_" + fileNameDateFormat.format(date) + ".png";


                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SketchEditActivity.this);

                            String folder = prefs.getString("projectfolder", BaseActivity.DEFAULT_PROJECTFOLDER);

                            // mkdir creates only the last level of the folder path.
                            File directory = new File(folder);
                            if (!directory.exists()) {
                                directory.mkdir();
                            }
                            // The project is recorded before the file is written; a database
                            // failure is printed and the file is still written.
                            ValnoDorDatabaseHelper db = new ValnoDorDatabaseHelper(SketchEditActivity.this);
                            try {
                                db.addProject(newFileName, false, fromScreen);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            File result = new File(folder + "/" + newFileName);
                            // A cropped picture comes from the crop view, which mirrors it when
                            // flipped. Otherwise the file is decoded again, only when original is
                            // set, and mirrored when flipped.
                            if (cropped) {
                                try {
                                    if(!result.exists())
                                        result.createNewFile();

                                    FileOutputStream out = new FileOutputStream(result.getPath());
                                    Bitmap bmp = cropView.getCroppedBitmap();
                                    bmp.setHasAlpha(true);
                                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    out.close();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (original) {
                                    imageBitmap = BitmapFactory.decodeFile(filepath);
                                    try {
                                        FileOutputStream out = new FileOutputStream(result.getPath());
                                        imageBitmap.setHasAlpha(true);

                                        if (isFlipped) {
                                            Matrix matrix = new Matrix();
                                            matrix.setScale(-1, 1);
                                            imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);
                                        }

                                        imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                        out.close();

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // resultPath is set on every run that passes initDone; when initDone
                            // is false it keeps its earlier value.
                            resultPath = result.getPath();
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

                .subscribe(new Action1() {
                    public void call(Object integer) {
                        if (resultPath == null) {
                            hideWait();
                            return;
                        }
                        // Scanning makes the new file visible to the media store before the
                        // drawing screen opens.
                        MediaScannerConnection.scanFile(SketchEditActivity
                                        .this, new String[]{resultPath},
                                null, null);
                        openCameraActivity(fromScreen);
                    }
                }));
    }


    public void openCameraActivity(boolean fromScreen) {
        // fromScreen opens the brush screen after clearing its cache; otherwise the is_crosses
        // preference chooses between the two drawing screens.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Class c;
        if (fromScreen) {
            c = BrushActivity.class;
            BrushActivity.clearBrushCache(this, prefs);
        } else {
            boolean useCross = prefs.getBoolean("is_crosses", false);
            c = useCross ? DrawCrossesActivity.class : DrawBaseActivity.class;
        }

        Intent intent = new Intent(this, c);
        intent.putExtra("image_gallery", resultPath);
        intent.putExtra("image_existing", new File(resultPath).getName());
        intent.putExtra("extra_free", false);
        intent.putExtra("extra_origin", "sketch");
        final int id = getIntent().getIntExtra("extra_sketch_id", -1);
        intent.putExtra("extra_sketch_id", id);
        // Request code 0 is the one onActivityResult checks for an error_text.
        startActivityForResult(intent, 0);
    }

    /**
     * Unchecks all five ratio buttons and then checks v, so exactly one shows as selected when v
     * is one of them.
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
     * Only direct Checkable children change; a v that is not a ViewGroup is ignored.
     */
    public void checkViewGroup(View v, boolean checked) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View v2 = ((ViewGroup) v).getChildAt(i);
                if (v2 instanceof Checkable) {
                    ((Checkable) v2).setChecked(checked);
                }
            }
        }
    }

    /**
     * After applying or discarding, crop type TYPE_NONE (0) is set, a code outside the 1..5 used
     * by the ratio buttons.
     */
    public void cropPicture(boolean apply) {
        if (cropView != null) {
            cropView.crop(apply);
            cropView.setCropType(CropRectObject.TYPE_NONE);
        }
    }

    /**
     * Changes only the crop view's mode; callers store the preference themselves.
     */
    public void setCropType(int type) {
        cropView.setCropType(type);
    }

    /**
     * Shown when the camera permission requested for saveBitmapProject is refused.
     */
    @OnPermissionDenied(value = Manifest.permission.CAMERA)
    void showDeniedCamera() {
        Toast.makeText(this, R.string.permission_camera_denied, Toast.LENGTH_SHORT).show();
    }

    @OnPermissionDenied(value = Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showDeniedStorage() {
        Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void updateCroppedBitmap() {
        Bitmap bitmap = cropView.getCroppedInitBitmap();
        countImageViewSizes(bitmap.getWidth(), bitmap.getHeight());
        setImage(bitmap, false);
    }
}
