/*
 * Hosts the photo picker: on a fresh start it puts the album list fragment into the gallery
 * container, sizes that container, and connects to the Huawei vision service when a stored
 * preference says the device supports it. A photo can be chosen through the SelectGalleryInterface
 * callbacks or come back in a returned result. Either way it goes through
 * createNewProjectFromPhoto, which may upscale small images on a worker thread before opening
 * PictureEditActivity. huaweiServiceAvailable is written by the connection callbacks and read when
 * a photo is chosen, so a photo chosen before the service connects goes straight to the editor.
 */
package tech.valnodor.huawei.selectgallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import butterknife.BindView;

import com.huawei.hiai.vision.common.ConnectionCallback;
import com.huawei.hiai.vision.common.VisionBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import permissions.dispatcher.NeedsPermission;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.pictureedit.PictureEditActivity;
import tech.valnodor.huawei.pictureedit.huawei.HuaweiConnectManager;
import tech.valnodor.huawei.pictureedit.huawei.HuaweiHelper;
import tech.valnodor.huawei.selectgallery.album.PhoneAlbum;
import tech.valnodor.huawei.selectgallery.album.SelectAlbumFragment;
import tech.valnodor.huawei.selectgallery.helpers.SelectGalleryInterface;
import tech.valnodor.huawei.selectgallery.photo.SelectPhotoFragment;
import tech.valnodor.huawei.view.L;

public class SelectGalleryActivity extends BaseActivity implements SelectGalleryInterface {

    /**
     * Key under which a returned result Intent carries the chosen file path; onActivityResult
     * reads it.
     */
    public static final String EXTRA_FILENAME = "filename";
    @BindView(R.id.gallery_container)
    ViewGroup galleryContainer;
    String currentPhotoPath;
    boolean albumIsOpened;
    /**
     * Last album passed to openAlbum and returned by getAlbum; null until openAlbum runs.
     */
    PhoneAlbum currentAlbum;
    private ViewGroup cameraContainer;

    int cameraFragmentInitWidth = 0;
    int cameraFragmentInitHeight = 0;

    /**
     * Set from the vision connection callbacks and read in createNewProjectFromPhoto; stays false
     * when the preference is off, because init is then never called.
     */
    boolean huaweiServiceAvailable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, the call that receives it; galleryContainer is used
        // right after that call, so it must already be bound by then.
        layoutId = R.layout.activity_selectgallery;
        super.onCreate(savedInstanceState);

        // Only on a fresh start; after recreation the fragment manager restores the album fragment
        // under the same tag, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.gallery_container,
                            new SelectAlbumFragment(),
                            "select_album_fragment").commit();
        }

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams galleryLayoutParams = galleryContainer.getLayoutParams();
        // Three halves of the screen width plus two 10dp margins, e.g. 1080px wide at density 3
        // gives 540*3 + 30 + 30 = 1680px; with an odd width the halving truncates first.
        galleryLayoutParams.width = (displayMetrics.widthPixels / 2) * 3 +
                (int) (10 * displayMetrics.density) + (int) (10 * displayMetrics.density);
        galleryContainer.setLayoutParams(galleryLayoutParams);

        // The preference defaults to false, so without it the service is never initialised and the
        // upscaling path is skipped.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("huawei_is_supported", false))
            VisionBase.init(this, new ConnectionCallback() {
                @Override
                public void onServiceConnect() {
                    // The shared manager's callback is notified first, then the flag is updated so
                    // later picks take the upscaling path.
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

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the wait indicator when the activity comes back to the front; the upscaling path
        // in createNewProjectFromPhoto never hides it itself.
        hideWait();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only successful results are handled, and the path extra in the result is treated like a
        // photo picked in the gallery.
        if (resultCode == RESULT_OK) {
            L.d("sketchsrc", "onActivityResult " + data.getStringExtra(EXTRA_FILENAME));
            choosePhoto(data.getStringExtra(EXTRA_FILENAME));
        }
    }

    @Override
    public void setPhotoPath(String pathToFile) {
        this.currentPhotoPath = pathToFile;
    }

    @Override
    public void scrollCameraFragment(int currentScroll) {
        // Scroll deltas forwarded by the album fragment are only logged here.
        L.d("scrollCameraFragment", String.valueOf(currentScroll));
    }

    @Override
    public void onBackPressed() {
        // Back is routed to the album fragment found by its tag, which either shows the album list
        // again or calls onBackPressedBase; if no such fragment exists, back does nothing.
        SelectAlbumFragment selectAlbumFragmentByTag = (SelectAlbumFragment) getSupportFragmentManager()
                .findFragmentByTag("select_album_fragment");
        if (selectAlbumFragmentByTag != null)
            selectAlbumFragmentByTag.onBackPressed();
    }

    /**
     * Gives the fragment a way to reach the default back handling that onBackPressed overrides.
     */
    public void onBackPressedBase() {
        super.onBackPressed();
    }

    @Override
    public void openAlbum(PhoneAlbum currentAlbum) {
        this.currentAlbum = currentAlbum;
        // Replaces the album list without a back stack entry, so the fragment manager will not
        // undo this on back.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.gallery_container,
                        SelectPhotoFragment.newInstance(currentAlbum))
                .commit();
        albumIsOpened = true;
    }

    @Override
    public void choosePhoto(String photoPath) {
        createNewProjectFromPhoto(photoPath);
    }

    @NeedsPermission({"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"})
    public void createNewProjectFromPhoto(String photoPath) {
        // The wait indicator is hidden at once in the direct path, otherwise only by onResume.
        showWait();

        // With the service connected, decoding and super resolution run on a new thread instead of
        // the main thread.
        if (huaweiServiceAvailable)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // decodeFile returns null for an unreadable file; isLess is then false and the
                    // original path is passed on.
                    Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
                    // small images are upscaled with the Huawei super resolution service first
                    final boolean isLess;
                    // The limit follows orientation: 800x600 and 600x800 qualify, 801x600 does
                    // not, and a square 700x700 takes the else branch and fails because 700 > 600.
                    if (bitmap == null)
                        isLess = false;
                    else if (bitmap.getWidth() > bitmap.getHeight())
                        isLess = bitmap.getWidth() <= 800 && bitmap.getHeight() <= 600;
                    else
                        isLess = bitmap.getHeight() <= 800 && bitmap.getWidth() <= 600;

                    if (isLess) {
                        // A null result leaves saved false, so the editor gets the original path.
                        Bitmap enlargedBitmap = HuaweiHelper.doSuperResolution(SelectGalleryActivity.this, bitmap);
                        // Fixed file name in the cache directory, so each upscale overwrites the
                        // previous one.
                        String tempFilePath = getCacheDir().getPath() + File.separator + "tempH.png";
                        FileOutputStream out = null;
                        boolean saved = false;
                        try {
                            out = new FileOutputStream(tempFilePath);
                            saved = enlargedBitmap != null
                                    && enlargedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (IOException e) {
                                // A failed close marks the result as unsaved, since the PNG may be
                                // incomplete.
                                saved = false;
                                e.printStackTrace();
                            }
                            // Placed in finally so the editor opens even when writing throws,
                            // falling back to the original path.
                            PictureEditActivity.startActivity(SelectGalleryActivity.this,
                                    saved ? tempFilePath : photoPath);
                        }
                    } else {
                        PictureEditActivity.startActivity(SelectGalleryActivity.this, photoPath);
                    }
                }
            }).start();
        else {
            // Without the service, the indicator is hidden and the editor opens on the calling
            // thread.
            hideWait();
            PictureEditActivity.startActivity(SelectGalleryActivity.this, photoPath);
        }
    }

    @Override
    public PhoneAlbum getAlbum() {
        return currentAlbum;
    }
}
