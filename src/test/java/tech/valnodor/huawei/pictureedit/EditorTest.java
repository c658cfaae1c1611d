/*
 * Robolectric tests that drive the app's screens by taps and check the intents, bitmaps, toasts
 * and project rows that result. Test photos are PNGs, red with a blue left quarter, written either
 * as files in the public Pictures directory or through the media store, so that cropping,
 * mirroring and scaling can be checked by sampling pixels near known edges. Helpers apply a crop
 * once the crop view's draw thread catches up, read the bitmap in the image container, and pop the
 * drawing screen that an editor starts for a result. Much of the work runs off the test thread, so
 * checks poll with waitFor rather than asserting at once.
 */
package tech.valnodor.huawei.pictureedit;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import tech.valnodor.huawei.AppHost;
import tech.valnodor.huawei.AppTest;
import tech.valnodor.huawei.MainActivity;
import tech.valnodor.huawei.R;
import tech.valnodor.huawei.brush.BrushActivity;
import tech.valnodor.huawei.draw.DrawBaseActivity;
import tech.valnodor.huawei.pictureedit.huawei.HuaweiConnectManager;
import tech.valnodor.huawei.selectgallery.SelectGalleryActivity;
import tech.valnodor.huawei.selectgallery.album.SelectAlbumAdapter;
import tech.valnodor.huawei.selectgallery.camera.CameraActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * New projects from a phone photo, the camera or a library sketch: the photo picker, the camera
 * screen, the picture and sketch editors, and the HiAI path without the service.
 */
public class EditorTest extends AppTest {

    /**
     * System properties live for the whole JVM, so the camera picture set by one test must be
     * cleared here or the next test's camera would still see it.
     */
    @After
    public void clearCamera() {
        System.clearProperty("fotoapparat.picture");
    }

    /** A photo, blue in its left quarter and red elsewhere, so that mirroring shows. */
    private static Bitmap photo(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // The right edge w / 4 uses integer division: a 400-wide photo is blue for x below 100, so
        // x = 10 is blue and the last columns are red; mirroring moves the blue to the right.
        new Canvas(b).drawRect(0, 0, w / 4, h, blue);
        return b;
    }

    /**
     * Writes the test photo at full quality and returns its path. The bytes are PNG whatever the
     * extension, as with "grant.jpg"; mkdirs may report false when the directory already exists,
     * and the write still goes ahead.
     */
    private static String writePhoto(String name, int w, int h) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File f = new File(dir, name);
        try (OutputStream out = new FileOutputStream(f)) {
            photo(w, h).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    /** Puts a photo into the phone's media store, as the camera app or a download would. */
    private String addToMediaStore(String album, String name, long addedAt) throws Exception {
        ContentResolver resolver = app().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, album);
        // a phone's media store gives each folder its bucket; Robolectric's leaves the id unset
        values.put(MediaStore.Images.Media.BUCKET_ID, album.hashCode());
        // The insert gives the new row's uri, and the image bytes are then written through that
        // uri.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            photo(400, 300).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The added time goes in by a separate update after the write; the values passed by the
        // test set the order: 1000, 2000 and 3000 make Trips the newest album and hill.png its
        // newest photo.
        ContentValues added = new ContentValues();
        added.put(MediaStore.Images.Media.DATE_ADDED, addedAt);
        resolver.update(uri, added, null, null);
        // The DATA column holds the file path the store chose, which is what the editor is later
        // expected to receive.
        try (Cursor c = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * Casts assume the container shows a BitmapDrawable; any other drawable fails the test with a
     * ClassCastException.
     */
    private static Bitmap shown(Activity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.image_container)).getDrawable()).getBitmap();
    }

    private static boolean isBlue(int pixel) {
        // Loose thresholds let pixels that compression or scaling has slightly altered still
        // count: pure blue (0, 0, 255) passes, pure red (255, 0, 0) fails.
        return Color.blue(pixel) > 200 && Color.red(pixel) < 50;
    }

    /** Opens the crop sheet, picks a ratio and applies it once the crop view's draw thread has drawn the new frame. */
    private static void crop(Activity a, int ratioButton) {
        a.findViewById(R.id.edit_crop_button).performClick();
        // The CropView is the crop container's first child; it must be visible before a ratio
        // button is tapped.
        CropView cropView = (CropView) ((ViewGroup) a.findViewById(R.id.image_container_crop)).getChildAt(0);
        waitFor(() -> cropView.getVisibility() == View.VISIBLE);
        a.findViewById(ratioButton).performClick();
        // the drawn frame keeps the ratio exactly, so an edge may differ from the fitted frame's
        // whole-pixel sides by a pixel
        waitFor(() -> {
            RectF drawn = cropView.mCropRectObject.mResRect, fitted = cropView.mCropRectObject.mInitRect;
            return Math.abs(drawn.left - fitted.left) < 2 && Math.abs(drawn.top - fitted.top) < 2
                    && Math.abs(drawn.right - fitted.right) < 2 && Math.abs(drawn.bottom - fitted.bottom) < 2;
        });
        // Done applies the crop; the main image container becoming visible again marks the return
        // to the editor.
        a.findViewById(R.id.bottom_sheet_done_button_crop).performClick();
        waitFor(() -> a.findViewById(R.id.image_container).getVisibility() == View.VISIBLE);
    }

    private static Intent drawingScreenOpened(Activity a) {
        // Waits for a start-for-result and then takes it off the queue, so a later call sees the
        // next screen the editor asks for; both drawing screens use request code 0.
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(0, next.requestCode);
        return next.intent;
    }

    @Test
    public void galleryButtonListsAlbumsAndOpensChosenPhoto() throws Exception {
        // Registers the fake media provider under the media store authority so the resolver calls
        // below reach it.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        // Two albums: DCIM/Camera with cat.png, and Trips with sea.png (path kept) and the newer
        // hill.png.
        addToMediaStore("DCIM/Camera/", "cat.png", 1000);
        String trip = addToMediaStore("Pictures/Trips/", "sea.png", 2000);
        addToMediaStore("Pictures/Trips/", "hill.png", 3000);

        // the user has not granted the permissions yet
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        // Both permissions are denied before the main screen starts, so the gallery button must
        // ask for them.
        shadowOf(app()).denyPermissions(permissions);
        AppHost.Screens screens = new AppHost.Screens(MainActivity.class, new Intent());
        MainActivity main = (MainActivity) screens.top();
        View galleryButton = main.findViewById(R.id.gallery_button);
        tap(galleryButton); // the first tap shows the hint
        tap(galleryButton);
        // the app asks for them; the picker opens once the user grants them
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The request must name exactly the storage and camera permissions, in that order.
        assertArrayEquals(permissions, asked.requestedPermissions);
        assertFalse(screens.step());
        shadowOf(app()).grantPermissions(permissions);
        // The grant is delivered by calling the result callback directly, as the system dialog's
        // answer would arrive.
        main.onRequestPermissionsResult(asked.requestCode, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        screens.stepTo(SelectGalleryActivity.class);
        RecyclerView grid = screens.top().findViewById(R.id.feed_recycler);
        // The album grid holds two entries, DCIM/Camera and Trips.
        waitFor(() -> grid.getAdapter() instanceof SelectAlbumAdapter && grid.getChildCount() == 2);

        // newest album first: Trips, with its newest photo first
        grid.getChildAt(0).findViewById(R.id.image).performClick();
        // Inside Trips the grid switches to another adapter and shows its two photos.
        waitFor(() -> !(grid.getAdapter() instanceof SelectAlbumAdapter) && grid.getChildCount() == 2);
        // the thumbnails come from the photo files
        waitFor(() -> ((SimpleDraweeView) grid.getChildAt(1).findViewById(R.id.image)).getHierarchy().hasImage());
        // Back returns from the photos to the album list before the album is entered again.
        screens.top().onBackPressed();
        waitFor(() -> grid.getAdapter() instanceof SelectAlbumAdapter && grid.getChildCount() == 2);

        grid.getChildAt(0).findViewById(R.id.image).performClick();
        waitFor(() -> !(grid.getAdapter() instanceof SelectAlbumAdapter) && grid.getChildCount() == 2);
        // Child 1 is sea.png, the older Trips photo, since the newest comes first; its path must
        // reach the picture editor.
        grid.getChildAt(1).findViewById(R.id.image).performClick();
        assertEquals(trip, screens.stepTo(PictureEditActivity.class).getIntent().getStringExtra(PictureEditActivity.EXTRA_FILEPATH));
    }

    @Test
    public void cameraStripTakesPhotoAndOpensEditor() throws Exception {
        // The camera reads its picture from this 1200x1600 file through the system property.
        System.setProperty("fotoapparat.picture", writePhoto("seen.png", 1200, 1600));
        AppHost.Screens screens = new AppHost.Screens(SelectGalleryActivity.class, new Intent());
        // The GL surface appearing marks the camera strip as set up; its first child is the entry
        // that opens the camera screen.
        waitFor(() -> screens.top().findViewById(R.id.gl_surface_view) != null);
        ((ViewGroup) screens.top().findViewById(R.id.camera_container)).getChildAt(0).performClick();
        // The camera screen gets the target path, which must lie in the public Pictures directory.
        String photoPath = screens.stepTo(CameraActivity.class).getIntent().getStringExtra("filepath");
        assertTrue(photoPath.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()));

        Activity camera = screens.top();
        camera.findViewById(R.id.photo_button).performClick();
        waitFor(() -> camera.findViewById(R.id.done_button).getVisibility() == View.VISIBLE);
        ImageView preview = camera.findViewById(R.id.preview_image);
        assertEquals(View.VISIBLE, preview.getVisibility());
        camera.findViewById(R.id.done_button).performClick();
        // the shown preview may redraw while the photo is saved, after its bitmap is recycled
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds until the preview's bitmap is null or recycled after done.
        while (((BitmapDrawable) preview.getDrawable()).getBitmap() != null
                && !((BitmapDrawable) preview.getDrawable()).getBitmap().isRecycled() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Drawing the preview once more onto a throwaway 10x10 canvas must not throw even though
        // its bitmap has been recycled.
        preview.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(photoPath, screens.stepTo(PictureEditActivity.class).getIntent().getStringExtra(PictureEditActivity.EXTRA_FILEPATH));
        // the saved photo is the camera's picture at a quarter of its size, blue quarter on the left
        Bitmap saved = BitmapFactory.decodeFile(photoPath);
        // 1600 / 4 = 400: the saved height is a quarter of the camera picture's.
        assertEquals(400, saved.getHeight());
        assertTrue(isBlue(saved.getPixel(1, 200)));
        assertFalse(isBlue(saved.getPixel(saved.getWidth() - 2, 200)));
    }

    @Test
    public void cameraPhotoOpensEditorOnceGranted() throws Exception {
        // A 10x10 file as the target path; the camera picture comes from the default, as no
        // property is set.
        String photoPath = writePhoto("grant.jpg", 10, 10);
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        CameraActivity camera = start(CameraActivity.class, new Intent(app(), CameraActivity.class).putExtra("filepath", photoPath));
        camera.findViewById(R.id.photo_button).performClick();
        waitFor(() -> camera.findViewById(R.id.done_button).getVisibility() == View.VISIBLE);
        camera.findViewById(R.id.done_button).performClick();
        // Done asks for the camera permission; the permission dialog's intent is popped, and no
        // other screen must be queued.
        waitFor(() -> shadowOf(camera).getLastRequestedPermission() != null);
        shadowOf(camera).getNextStartedActivity(); // the permission dialog
        assertNull(shadowOf(camera).peekNextStartedActivity());

        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        camera.onRequestPermissionsResult(shadowOf(camera).getLastRequestedPermission().requestCode,
                shadowOf(camera).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Once granted, the camera screen starts the editor itself with the same photo path.
        Intent editor = shadowOf(camera).getNextStartedActivity();
        assertEquals(PictureEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(photoPath, editor.getStringExtra(PictureEditActivity.EXTRA_FILEPATH));
    }

    @Test
    public void hiaiWithoutServiceOpensOriginalPhoto() throws Exception {
        // Marking the device as supported makes the camera screen try the upscaling path after a
        // photo.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("huawei_is_supported", true).commit();
        // a photo small enough for upscaling: 600x800 taken at a quarter
        System.setProperty("fotoapparat.picture", writePhoto("small.png", 2400, 3200));
        // The target file is written first so the editor can be given an existing path.
        String photoPath = writePhoto("out.jpg", 10, 10);
        CameraActivity camera = start(CameraActivity.class, new Intent(app(), CameraActivity.class).putExtra("filepath", photoPath));
        camera.findViewById(R.id.photo_button).performClick();
        waitFor(() -> camera.findViewById(R.id.done_button).getVisibility() == View.VISIBLE);
        camera.findViewById(R.id.done_button).performClick();
        waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null);
        // the service reported none: no upscaling (nor its 5 s wait for the service) but the
        // original photo in the editor, and the wait indicator gone again
        assertFalse(HuaweiConnectManager.getInstance().isConnected());
        assertEquals(photoPath, shadowOf(camera).getNextStartedActivity().getStringExtra(PictureEditActivity.EXTRA_FILEPATH));
        // waitingBar is hidden again once the editor has been started without the service.
        assertEquals(View.INVISIBLE, camera.waitingBar.getVisibility());
    }

    @Test
    public void pictureEditorShowsSketchWithIntensityAndOriginal() throws Exception {
        // A 400x300 photo; the sketch shown keeps that width.
        PictureEditActivity a = start(PictureEditActivity.class, new Intent(app(), PictureEditActivity.class)
                .putExtra(PictureEditActivity.EXTRA_FILEPATH, writePhoto("p.png", 400, 300)));
        waitFor(() -> ((ImageView) a.findViewById(R.id.image_container)).getDrawable() != null);
        Bitmap sketch = shown(a);
        assertEquals(400, sketch.getWidth());
        // Pixel (10, 150) lies in the blue quarter, so the sketch keeps the photo's colours there.
        assertTrue(isBlue(sketch.getPixel(10, 150)));

        // the intensity sheet: lines and fill change the sketch's thresholds; cancel restores them
        a.findViewById(R.id.edit_intensity_button).performClick();
        ((SeekBar) a.findViewById(R.id.lines_seekbar)).setProgress(80);
        // Progress 80 gives a lines threshold of 43; the default progress 50 gives 28, as the
        // cancel check below shows.
        assertEquals(43, a.linesThresh);
        // Checking the filter box enables the fill seek bar.
        a.findViewById(R.id.filter_checkbox).performClick();
        assertTrue(((Checkable) a.findViewById(R.id.filter_checkbox)).isChecked());
        assertTrue(a.findViewById(R.id.fill_seekbar).isEnabled());
        // A new bitmap object means the sketch was drawn again with the new thresholds.
        waitFor(() -> shown(a) != sketch);
        // Cancel puts back progress 50, threshold 28 and an unchecked filter box.
        a.findViewById(R.id.bottom_sheet_cancel_button).performClick();
        assertEquals(50, ((SeekBar) a.findViewById(R.id.lines_seekbar)).getProgress());
        assertEquals(28, a.linesThresh);
        assertFalse(((Checkable) a.findViewById(R.id.filter_checkbox)).isChecked());

        // the original: seek bars off, intensity refused
        a.findViewById(R.id.edit_original_button).performClick();
        // The original view disables the seek bars, and the intensity button then only toasts the
        // error string; a second tap on the original button brings the sketch back.
        assertFalse(a.findViewById(R.id.lines_seekbar).isEnabled());
        a.findViewById(R.id.edit_intensity_button).performClick();
        assertEquals(a.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.edit_original_button).performClick();
        assertTrue(a.findViewById(R.id.lines_seekbar).isEnabled());

        // the settings sheet opens from the button, which shows it selected
        a.findViewById(R.id.fab).performClick();
        View sheet = a.findViewById(R.id.bottom_sheet_main);
        // The sheet's height is 96 dp converted to pixels and truncated to int, so at density 1.0
        // it is 96 and at 2.0 it is 192.
        waitFor(() -> sheet.getLayoutParams().height == (int) (96 * a.getResources().getDisplayMetrics().density));
        assertEquals(R.drawable.edit_settings_button_selected,
                shadowOf(((ImageView) a.findViewById(R.id.fab)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pictureEditorCropsMirrorsAndSavesLockedProject() throws Exception {
        PictureEditActivity a = start(PictureEditActivity.class, new Intent(app(), PictureEditActivity.class)
                .putExtra(PictureEditActivity.EXTRA_FILEPATH, writePhoto("p.png", 400, 300)));
        waitFor(() -> ((ImageView) a.findViewById(R.id.image_container)).getDrawable() != null);
        // A 1:1 crop must leave a square bitmap.
        crop(a, R.id.edit_tabs_changepicture_crop_11);
        assertEquals(shown(a).getWidth(), shown(a).getHeight());
        // Flipping mirrors the view by scaleX -1; the file saved below is mirrored too.
        a.findViewById(R.id.edit_flip_button).performClick();
        assertEquals(-1f, a.findViewById(R.id.image_container).getScaleX(), 0f);

        a.findViewById(R.id.draw_ar_text).performClick();
        // The AR drawing screen gets the free flag and origin "upload".
        Intent draw = drawingScreenOpened(a);
        assertEquals(DrawBaseActivity.class.getName(), draw.getComponent().getClassName());
        assertTrue(draw.getBooleanExtra("extra_free", false));
        assertEquals("upload", draw.getStringExtra("extra_origin"));
        String name = draw.getStringExtra("image_existing");
        // The saved image lies in the project folder from preferences, or the default folder,
        // under the project name; comparing File paths evens out separators.
        assertEquals(new File(PreferenceManager.getDefaultSharedPreferences(a)
                .getString("projectfolder", tech.valnodor.huawei.application.BaseActivity.DEFAULT_PROJECTFOLDER), name).getPath(),
                new File(draw.getStringExtra("image_gallery")).getPath());
        // saved square and mirrored as shown: the blue quarter on the right
        Bitmap saved = BitmapFactory.decodeFile(draw.getStringExtra("image_gallery"));
        assertEquals(saved.getWidth(), saved.getHeight());
        assertTrue(isBlue(saved.getPixel(saved.getWidth() - 2, 10)));
        assertFalse(isBlue(saved.getPixel(1, 10)));
        // A project from a photo is saved locked and, for the AR screen, not as a brush project.
        assertEquals("1", row("projects", name, "locked"));
        assertEquals("0", row("projects", name, "is_brush"));

        // the drawing screen's error is shown
        shadowOf(a).receiveResult(draw, Activity.RESULT_CANCELED, new Intent().putExtra("error_text", "no camera"));
        assertEquals("no camera", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.draw_screen).performClick();
        Intent brush = drawingScreenOpened(a);
        assertEquals(BrushActivity.class.getName(), brush.getComponent().getClassName());
        // The brush screen's project row has is_brush set to 1.
        assertEquals("1", row("projects", brush.getStringExtra("image_existing"), "is_brush"));
    }

    @Test
    public void sketchEditorCropsMirrorsAndSavesUnlockedProject() throws Exception {
        // a library sketch tapped in the feed is converted and opened in the editor; here the
        // converted sketch is a portrait picture with a blue left quarter, so that mirroring shows
        AppHost.Screens screens = tapFeedSketch();
        // The pending intent names the file the sketch editor will read; it is overwritten with a
        // 300x400 photo before the editor starts.
        String sketch = shadowOf(screens.top()).peekNextStartedActivityForResult().intent.getStringExtra(SketchEditActivity.EXTRA_FILEPATH);
        try (OutputStream out = new FileOutputStream(sketch)) {
            photo(300, 400).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Stepping starts the editor, which decodes the overwritten file.
        Activity a = screens.stepTo(SketchEditActivity.class);
        waitFor(() -> ((ImageView) a.findViewById(R.id.image_container)).getDrawable() != null);
        // a portrait picture fits the screen's width
        assertTrue(a.findViewById(R.id.image_container).getLayoutParams().width <= a.getResources().getDisplayMetrics().widthPixels);
        crop(a, R.id.edit_tabs_changepicture_crop_34);
        // A 3:4 crop gives width about three quarters of height, within 1 pixel: height 400 gives
        // width 300.
        assertEquals(3 * shown(a).getHeight() / 4, shown(a).getWidth(), 1);
        a.findViewById(R.id.edit_flip_button).performClick();

        a.findViewById(R.id.draw_screen).performClick();
        Intent draw = drawingScreenOpened(a);
        assertEquals(BrushActivity.class.getName(), draw.getComponent().getClassName());
        // A library sketch opens the brush screen with free off, origin "sketch" and its sketch id
        // 1001.
        assertFalse(draw.getBooleanExtra("extra_free", true));
        assertEquals("sketch", draw.getStringExtra("extra_origin"));
        assertEquals(1001, draw.getIntExtra("extra_sketch_id", -1));
        Bitmap saved = BitmapFactory.decodeFile(draw.getStringExtra("image_gallery"));
        assertTrue(isBlue(saved.getPixel(saved.getWidth() - 2, 10)));
        assertFalse(isBlue(saved.getPixel(1, 10)));
        // Projects from library sketches are saved unlocked.
        assertEquals("0", row("projects", draw.getStringExtra("image_existing"), "locked"));

        // As in the picture editor, the cancelled result's error_text is toasted.
        shadowOf(a).receiveResult(draw, Activity.RESULT_CANCELED, new Intent().putExtra("error_text", "no brush"));
        assertEquals("no brush", ShadowToast.getTextOfLatestToast());

        // "draw" saves it as another unlocked project and opens the drawing screen with it
        a.findViewById(R.id.draw_ar_text).performClick();
        // This drawing screen is taken from the screens by stepping rather than popped with
        // drawingScreenOpened.
        DrawBaseActivity drawing = screens.stepTo(DrawBaseActivity.class);
        Intent trace = drawing.getIntent();
        assertFalse(trace.getBooleanExtra("extra_free", true));
        assertEquals("sketch", trace.getStringExtra("extra_origin"));
        assertEquals(1001, trace.getIntExtra("extra_sketch_id", -1));
        assertEquals("0", row("projects", trace.getStringExtra("image_existing"), "locked"));
        assertEquals("0", row("projects", trace.getStringExtra("image_existing"), "is_brush"));
        // The drawing screen's sketch path must be the saved image of the new project.
        assertEquals(new File(trace.getStringExtra("image_gallery")).getPath(), new File(drawing.getSketchPath()).getPath());
    }

    @Test
    public void undecodablePictureClosesEditors() throws Exception {
        File bad = new File(app().getCacheDir(), "bad.png");
        // Three bytes that no image decoder accepts.
        Files.write(bad.toPath(), new byte[]{1, 2, 3});
        PictureEditActivity p = start(PictureEditActivity.class, new Intent(app(), PictureEditActivity.class)
                .putExtra(PictureEditActivity.EXTRA_FILEPATH, bad.getPath()));
        // The picture editor is already finishing when start returns; the sketch editor finishes
        // later, so it is waited for.
        assertTrue(p.isFinishing());
        SketchEditActivity s = start(SketchEditActivity.class, new Intent(app(), SketchEditActivity.class)
                .putExtra(SketchEditActivity.EXTRA_FILEPATH, bad.getPath()));
        waitFor(s::isFinishing);
        // the decoded picture would reach the screen on the main looper here, and throw there
        AppHost.waitFor(() -> false, 1000);
    }
}
