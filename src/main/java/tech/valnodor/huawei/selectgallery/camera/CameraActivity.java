/*
 * Runs a full-screen camera screen in which two Fotoapparat instances, one per lens, sit behind a
 * FotoapparatSwitcher that is started in onStart, stopped in onStop and toggled by the switch
 * button. A shutter press captures a quarter-scale bitmap into result. rotatePicture turns it and
 * crops it to the screen's aspect ratio, and the preview overlay with the done button stays up
 * until back is pressed. The done button writes result as a PNG on an io thread, to the path in
 * the launching intent's "filepath" extra, then goes through the generated permissions helper to
 * createNewProjectFromPhoto. That method opens the picture editor, and for small photos it first
 * runs Huawei super-resolution on a worker thread when the vision service connected in onCreate.
 */
package tech.valnodor.huawei.selectgallery.camera;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import butterknife.BindView;

import com.huawei.hiai.vision.common.ConnectionCallback;
import com.huawei.hiai.vision.common.VisionBase;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.FotoapparatSwitcher;
import io.fotoapparat.error.CameraErrorCallback;
import io.fotoapparat.hardware.CameraException;
import io.fotoapparat.hardware.provider.CameraProviders;
import io.fotoapparat.log.Loggers;
import io.fotoapparat.parameter.LensPosition;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.parameter.selector.AspectRatioSelectors;
import io.fotoapparat.parameter.selector.FlashSelectors;
import io.fotoapparat.parameter.selector.FocusModeSelectors;
import io.fotoapparat.parameter.selector.LensPositionSelectors;
import io.fotoapparat.parameter.selector.PreviewFpsRangeSelectors;
import io.fotoapparat.parameter.selector.Selectors;
import io.fotoapparat.parameter.selector.SensorSensitivitySelectors;
import io.fotoapparat.parameter.selector.SizeSelectors;
import io.fotoapparat.parameter.update.UpdateRequest;
import io.fotoapparat.photo.BitmapPhoto;
import io.fotoapparat.result.PendingResult;
import io.fotoapparat.result.transformer.SizeTransformers;
import io.fotoapparat.view.CameraView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.BaseApplication;
import tech.valnodor.huawei.pictureedit.PictureEditActivity;
import tech.valnodor.huawei.pictureedit.huawei.HuaweiConnectManager;
import tech.valnodor.huawei.pictureedit.huawei.HuaweiHelper;
import tech.valnodor.huawei.view.L;

@RuntimePermissions
public class CameraActivity extends BaseActivity {

    /**
     * Flash states cycled by onFlashClick: AUTO goes to ON, ON goes to OFF, and OFF goes back to
     * AUTO.
     */
    public static final int FLASH_AUTO = 0;
    public static final int FLASH_OFF = 1;
    public static final int FLASH_ON = 2;
    @BindView(R.id.camera_view)
    CameraView cameraView;
    @BindView(R.id.preview_image)
    ImageView preview;
    @BindView(R.id.done_button)
    View doneButton;
    @BindView(R.id.photo_button)
    View photoButton;
    /**
     * True while the captured photo covers the camera view; onBackPressed uses it to go back to
     * capture instead of leaving.
     */
    boolean previewIsShowing = false;
    private float cameraRotation;
    /**
     * The captured photo, replaced by a new bitmap at each rotate, crop or scale step; onDoneClick
     * recycles it and sets it to null after writing it.
     */
    private Bitmap result;
    private Fotoapparat frontFotoapparat;
    private Fotoapparat backFotoapparat;
    private FotoapparatSwitcher fotoapparatSwitcher;
    private int screenWidth;
    private int screenHeight;
    /**
     * Degrees the captured bitmap is turned by in rotatePicture; after that call it holds
     * cameraRotation's value, which is what onDoneClick checks for 180 and 270.
     */
    private float photoRotation = 0;
    int currentFlash = FLASH_AUTO;
    /**
     * Shared by the rotation and the crop copies in rotatePicture, so it is reset before each use.
     */
    Matrix mtx = new Matrix();

    /**
     * Set from the vision service callbacks registered in onCreate and read by
     * createNewProjectFromPhoto; it stays false when the huawei_is_supported preference is off.
     */
    private boolean huaweiServiceAvailable;

    /**
     * Builds one camera bound to cameraView for the given lens. Each firstAvailable list is tried
     * in order and the first mode the device supports wins, so focus prefers continuous, then
     * auto, then fixed, and flash starts on auto red-eye where present. Preview and photo both
     * take the biggest size with a standard ratio.
     */
    private Fotoapparat createFotoapparat(LensPosition position) {
        return Fotoapparat
                .with(this)
                .cameraProvider(CameraProviders.v1())
                .into(cameraView)
                .previewScaleType(ScaleType.CENTER_CROP)
                .previewSize(AspectRatioSelectors.standardRatio(SizeSelectors.biggestSize()))
                .photoSize(AspectRatioSelectors.standardRatio(SizeSelectors.biggestSize()))
                .lensPosition(LensPositionSelectors.lensPosition(position))
                .focusMode(Selectors.firstAvailable(
                        FocusModeSelectors.continuousFocus(),
                        FocusModeSelectors.autoFocus(),
                        FocusModeSelectors.fixed()
                ))
                .flash(Selectors.firstAvailable(
                        FlashSelectors.autoRedEye(),
                        FlashSelectors.autoFlash(),
                        FlashSelectors.torch(),
                        FlashSelectors.off()
                ))
                .previewFpsRange(PreviewFpsRangeSelectors.rangeWithHighestFps())
                .sensorSensitivity(SensorSensitivitySelectors.highestSensorSensitivity())
                .logger(Loggers.loggers(
                        Loggers.logcat(),
                        Loggers.fileLogger(this)
                ))
                .cameraErrorCallback(new CameraErrorCallback() {
                    @Override
                    public void onError(CameraException e) {
                        // Camera errors are only shown to the user as a long toast; nothing is
                        // restarted here.
                        Toast.makeText(CameraActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                    }
                })
                .build();
    }

    /**
     * Turns result by photoRotation, then crops the middle so its ratio equals the screen's: the
     * axis with the smaller scale factor is kept whole and the other is trimmed equally on both
     * sides.
     */
    private void rotatePicture() {
        if (result != null) {
            mtx.reset();
            mtx.setRotate(photoRotation);
            // The angle is already in mtx, so the field can be overwritten here; cameraRotation is
            // private and is not assigned anywhere in this class, so it keeps its initial 0.
            photoRotation = cameraRotation;
            result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), mtx, true);
            // Back to identity so the crop copies below do not rotate the bitmap a second time.
            mtx.reset();
            // Crop the photo to the screen's aspect ratio
            float scaleWidth = screenWidth * 1.0f / result.getWidth();
            float scaleHeight = screenHeight * 1.0f / result.getHeight();
            // For a 1080x1920 screen and a 1000x1000 photo, scaleWidth is 1.08 and scaleHeight is
            // 1.92, so the else branch runs: delta = (1000 - 1080 / 1.92) / 2 = 218.75, and the
            // crop is 562x1000 starting at x 218, close to 9:16.
            if (scaleWidth > scaleHeight) {
                float delta = (result.getHeight() - (screenHeight / scaleWidth)) / 2;
                result = Bitmap.createBitmap(result, 0, (int) delta, result.getWidth(), (int) (result.getHeight() - (delta * 2)), mtx, true);
            } else {
                float delta = (result.getWidth() - (screenWidth / scaleHeight)) / 2;
                result = Bitmap.createBitmap(result, (int) delta, 0, (int) (result.getWidth() - (delta * 2)), result.getHeight(), mtx, true);
            }

            if (BaseApplication.isHaloMini) {
            }

            // The preview shows the cropped bitmap, the same one onDoneClick later writes.
            preview.setImageBitmap(result);
        }
    }

    /**
     * Called from onCreate, so the switcher exists before onStart starts it; the back camera is
     * active first.
     */
    private void setupFotoapparat() {
        frontFotoapparat = createFotoapparat(LensPosition.FRONT);
        backFotoapparat = createFotoapparat(LensPosition.BACK);
        fotoapparatSwitcher = FotoapparatSwitcher.withDefault(backFotoapparat);
    }

    /**
     * Reached through CameraActivityPermissions once both permissions are granted. With the vision
     * service connected, decoding, upscaling and writing run on a new thread and the wait
     * indicator is hidden back on the UI thread; otherwise the editor opens at once with the
     * original file.
     */
    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA})
    public void createNewProjectFromPhoto(String filepath) {
        showWait();
        if (huaweiServiceAvailable) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = BitmapFactory.decodeFile(filepath);
                    // Only small photos are upscaled with super-resolution
                    if (bitmap != null && (bitmap.getWidth() > bitmap.getHeight() ?
                            !(bitmap.getWidth() > 800 || bitmap.getHeight() > 600) :
                            !(bitmap.getHeight() > 800 || bitmap.getWidth() > 600)
                            )) {
                        // A landscape photo qualifies when it is at most 800 wide and 600 high,
                        // and a portrait or square one when it is at most 600 wide and 800 high.
                        // So 640x480 is upscaled, while 700x700 and 1024x768 are not. A null
                        // bitmap from a failed decode also takes the else branch.
                        Bitmap resultBitmap = HuaweiHelper.doSuperResolution(CameraActivity.this, bitmap);
                        FileOutputStream out = null;
                        // The upscaled copy goes to one fixed name in the cache directory, so each
                        // run overwrites the last one.
                        String tempFile = getCacheDir().getPath() + File.separator + "tempH.png";
                        boolean saved = false;
                        try {
                            out = new FileOutputStream(tempFile);
                            saved = resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (out != null)
                                    out.close();
                            } catch (IOException e) {
                                // A failed close counts as a failed write, so the original path is
                                // opened instead.
                                saved = false;
                                e.printStackTrace();
                            }
                            // This is in finally, so the editor opens with the photo itself when
                            // writing tempFile failed. It is started from this worker thread.
                            PictureEditActivity.startActivity(CameraActivity.this, saved ? tempFile : filepath);
                        }
                    } else {
                        PictureEditActivity.startActivity(CameraActivity.this, filepath);
                    }
                    // hideWait touches views, so it is posted to the UI thread after the editor
                    // has been started.
                    runOnUiThread(CameraActivity.this::hideWait);
                }
            }).start();
        } else {
            // Without the service nothing slow runs here, so the wait indicator is hidden right
            // away and the editor starts on the UI thread.
            hideWait();
            PictureEditActivity.startActivity(this, filepath);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses the captured photo and restores the capture controls; only a press
        // with no preview showing leaves the activity.
        if (previewIsShowing) {
            preview.setVisibility(View.INVISIBLE);
            doneButton.setVisibility(View.INVISIBLE);
            photoButton.setVisibility(View.VISIBLE);
            previewIsShowing = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so this call and the
        // fullscreen flag come before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // layoutId is set before super.onCreate, and the bound views are used only after that
        // call.
        layoutId = R.layout.activity_camera;
        super.onCreate(savedInstanceState);
        // The screen size in pixels is read once here, and rotatePicture uses it as the crop
        // ratio.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;

        preview.setVisibility(View.INVISIBLE);
        setupFotoapparat();
        doneButton.setVisibility(View.INVISIBLE);
        photoButton.setVisibility(View.VISIBLE);
        // The vision service is connected only when the huawei_is_supported preference is true.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("huawei_is_supported", false)) {
            VisionBase.init(this, new ConnectionCallback() {
                @Override
                public void onServiceConnect() {
                    // Each connection event goes to the shared HuaweiConnectManager callback and
                    // is also recorded in huaweiServiceAvailable.
                    HuaweiConnectManager.getInstance().getmConnectionCallback().onServiceConnect();
                    huaweiServiceAvailable = true;
                }

                @Override
                public void onServiceDisconnect() {
                    HuaweiConnectManager.getInstance().getmConnectionCallback().onServiceDisconnect();
                    huaweiServiceAvailable = false;
                }
            });
        }
    }

    /**
     * Writes result to the intent's path on an io thread, then starts the project from that path
     * on the main thread. doOnSubscribe sits after subscribeOn, so it runs on the thread calling
     * subscribe, here the click's main thread, and the wait indicator shows before the io work
     * begins.
     */
    public void onDoneClick(View doneButton) {
        Observable.just(null)
                .map(new Func1<Object, String>() {

                    @Override
                    public String call(Object o) {
                        // The "filepath" extra is the path CameraFragment puts in the intent, a
                        // new file under the public Pictures directory.
                        String picturePath = getIntent().getStringExtra("filepath");
                        final File filepath = new File(picturePath);
                        FileOutputStream out = null;
                        // Any exception in this block, a null result included, is only logged; the
                        // path is still returned, so the project is started either way.
                        try {
                            // Halve the photo until both sides are at most 4000 px
                            while (result.getWidth() > 4000 || result.getHeight() > 4000) {
                                // For a 9000x6000 photo two passes run, giving 4500x3000 and then
                                // 2250x1500, which ends the loop.
                                result = Bitmap.createScaledBitmap(result, result.getWidth() / 2, result.getHeight() / 2, true);
                            }
                            // 180 is handled by a vertical mirror (scale 1, -1) and 270 by a 90
                            // degree turn; any other value is written as is.
                            if (photoRotation == 180) {
                                Matrix matrix = new Matrix();
                                matrix.setScale(1f, -1f);
                                result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
                            } else if (photoRotation == 270) {
                                Matrix matrix = new Matrix();
                                matrix.setRotate(90);
                                result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
                            }
                            out = new FileOutputStream(filepath.getPath());
                            L.d("sketchsrc", result.getWidth() + " " + result.getHeight());
                            result.compress(Bitmap.CompressFormat.PNG, 100, out);
                            result.recycle();
                            result = null;
                        } catch (Exception e) {
                            L.d("sketch", "sketchsrc error " + e.getMessage());
                            e.printStackTrace();
                        } finally {
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        return picturePath;
                    }

                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        showWait();
                        // The preview shows result, which the io thread recycles, so it is
                        // detached before the next draw.
                        preview.setImageBitmap(null);
                    }
                })
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        hideWait();
                        // The generated helper checks the storage and camera permissions before it
                        // calls createNewProjectFromPhoto with this path.
                        if (s != null) {
                            CameraActivityPermissions.startProjectFromPhoto(CameraActivity.this, s);
                        }
                    }
                });
    }

    /**
     * Cycles the flash and updates the icon and the active camera only; after onSwitchClick the
     * other camera keeps its own flash setting.
     */
    public void onFlashClick(View flashButton) {
        if (currentFlash == FLASH_ON) {
            currentFlash = FLASH_OFF;
            ((ImageView) flashButton).setImageResource(R.drawable.camera_flash_off);
            fotoapparatSwitcher.getCurrentFotoapparat().updateParameters(UpdateRequest.builder()
                    .flash(FlashSelectors.off())
                    .build());
        } else if (currentFlash == FLASH_OFF) {
            currentFlash = FLASH_AUTO;
            ((ImageView) flashButton).setImageResource(R.drawable.camera_flash_auto);
            fotoapparatSwitcher.getCurrentFotoapparat().updateParameters(UpdateRequest.builder()
                    .flash(FlashSelectors.autoFlash())
                    .build());
        } else {
            // Any other value, including the initial FLASH_AUTO, moves to ON.
            currentFlash = FLASH_ON;
            ((ImageView) flashButton).setImageResource(R.drawable.camera_flash_on);
            fotoapparatSwitcher.getCurrentFotoapparat().updateParameters(UpdateRequest.builder()
                    .flash(FlashSelectors.on())
                    .build());
        }
    }

    /**
     * Captures through the active camera and decodes at a quarter of the photo size. The callback
     * stores the bitmap and negates the camera's reported rotation for rotatePicture (90 becomes
     * -90). It then shows the preview and the done button.
     */
    public void onPhotoClick(View photoButton) {
        showWait();
        fotoapparatSwitcher.getCurrentFotoapparat()
                .takePicture()
                .toBitmap(SizeTransformers.scaled(0.25f))
                .whenAvailable(new PendingResult.Callback<BitmapPhoto>() {
                    @Override
                    public void onResult(BitmapPhoto result) {
                        CameraActivity.this.result = result.bitmap;
                        CameraActivity.this.photoRotation = -result.rotationDegrees;
                        rotatePicture();
                        preview.setVisibility(View.VISIBLE);
                        CameraActivity.this.previewIsShowing = true;
                        hideWait();
                        doneButton.setVisibility(View.VISIBLE);
                        CameraActivity.this.photoButton.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the generated helper so a pending createNewProjectFromPhoto call can
        // go ahead.
        CameraActivityPermissions.onPermissionsResult(requestCode, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The switcher opens the current camera here and releases it in onStop.
        fotoapparatSwitcher.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        fotoapparatSwitcher.stop();
    }

    /**
     * Toggles between the two prebuilt cameras; whenever the front camera is not active, it
     * switches to front.
     */
    public void onSwitchClick(View switchButton) {
        if (fotoapparatSwitcher.getCurrentFotoapparat() == frontFotoapparat) {
            fotoapparatSwitcher.switchTo(backFotoapparat);
        } else {
            fotoapparatSwitcher.switchTo(frontFotoapparat);
        }
    }
}
