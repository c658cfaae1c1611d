/*
 * Robolectric tests that drive the stand-alone photo gallery, the result popup it opens and the
 * swiping photo viewer, all against files in the photo folder that carry matching media rows. Each
 * test first creates its media with photo or video, so the file and its database row both exist
 * before any screen starts. AppHost.Screens follows the chain of started activities: step moves to
 * a newly started screen, and top returns the current one. Tiles are found in the gallery grid by
 * file name, and shared reads the Uri out of the last share chooser a screen started.
 */
package tech.valnodor.huawei;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.pictureedit.BrushResultActivity;
import tech.valnodor.huawei.pictureedit.ViewPhotoActivity;
import tech.valnodor.huawei.profile.ProfileMyProjectsAdapter;
import tech.valnodor.huawei.profile.photogallery.PhotoGalleryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The captures: the stand-alone gallery, the result popup and the photo viewer. */
public class GalleryTest extends AppTest {

    /** A photo of the drawing screens, with its media row. */
    private File photo(String name) throws Exception {
        // Photos and videos get identical putMedia arguments, so the two kinds of media differ
        // only in the file itself.
        File f = png(photoFolder() + "/" + name, Color.RED);
        new ValnoDorDatabaseHelper(app()).putMedia(f, -1, 7, -1, false);
        return f;
    }

    /** A time-lapse of the camera path: the video, its thumbnail and its media row. */
    private File video(String name) throws Exception {
        // This calls the two-argument video overload inherited from the test base, not this
        // helper, and then adds the media row for the result.
        File f = video(name, 5000);
        new ValnoDorDatabaseHelper(app()).putMedia(f, -1, 7, -1, false);
        return f;
    }

    /** The gallery as the drawing screen's last-photo thumbnail opens it. */
    private static AppHost.Screens gallery() {
        AppHost.Screens screens = new AppHost.Screens(PhotoGalleryActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PhotoGalleryActivity.class));
        // The grid fills after the activity starts, so tile lookups would find nothing until it
        // has at least one child.
        waitFor(() -> grid(screens.top()).getChildCount() > 0);
        return screens;
    }

    private static RecyclerView grid(Activity gallery) {
        return gallery.findViewById(R.id.feed_recycler);
    }

    /** The tile that shows the file. */
    private static View tile(Activity gallery, String name) {
        return tile(grid(gallery), name);
    }

    private static Activity open(AppHost.Screens screens, View tile) {
        tap(tile);
        // Requiring step to succeed makes the test fail right here if the tap started no screen,
        // rather than later on the wrong top activity.
        assertTrue(screens.step());
        return screens.top();
    }

    /** What the share chooser that the screen started sends (taken off both of the host's lists). */
    private static Uri shared(Activity a) {
        // Taking the intent from both lists means the next call to shared reads the next chooser
        // rather than this one again, which the back-to-back shares in the tests rely on.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT, and the shared file is that
        // inner intent's EXTRA_STREAM.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void galleryOpensResultsThatShareDeleteAndClose() throws Exception {
        File photo = photo("valnodor_20240104000000.png");
        File video = video("valnodor_20240104000001.mov");
        AppHost.Screens screens = gallery();
        // One photo and one video, so the grid holds exactly two items.
        assertEquals(2, grid(screens.top()).getAdapter().getItemCount());

        // a time-lapse plays; the switch shows its picture, which share then sends
        Activity result = open(screens, tile(screens.top(), video.getName()));
        assertTrue(result instanceof BrushResultActivity);
        assertEquals(View.VISIBLE, result.findViewById(R.id.res_player).getVisibility());
        tap(result.findViewById(R.id.brush_share));
        // Before the switch, share sends the video file itself.
        assertTrue(shared(result).toString().endsWith(video.getName()));
        result.findViewById(R.id.popup_switch).performClick();
        assertEquals(View.VISIBLE, result.findViewById(R.id.res_image).getVisibility());
        tap(result.findViewById(R.id.brush_share));
        // After the switch, share sends the thumbnail: the video's name with .png in place of
        // .mov, under thumbs.
        assertTrue(shared(result).toString().endsWith("thumbs/valnodor_20240104000001.png"));
        tap(result.findViewById(R.id.back_button_popup));
        assertTrue(result.isFinishing());
        // The popup has finished, so this returns to the gallery; its return value is not checked.
        screens.step();

        // a photo shows without the switch; delete removes it from the disk and the gallery
        result = open(screens, tile(screens.top(), photo.getName()));
        assertEquals(View.VISIBLE, result.findViewById(R.id.res_image).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.popup_switch).getVisibility());
        tap(result.findViewById(R.id.delete_project));
        assertTrue(result.isFinishing());
        assertFalse(photo.exists());
        screens.step();
        // The gallery reloads its list after the popup closes, so the count drops to 1 only after
        // waiting.
        waitFor(() -> grid(screens.top()).getAdapter().getItemCount() == 1);
    }

    @Test
    public void gallerySelectsAndDeletes() throws Exception {
        File a = photo("valnodor_20240104000002.png");
        File b = photo("valnodor_20240104000003.png");
        AppHost.Screens screens = gallery();
        Activity gallery = screens.top();
        View selectHeader = gallery.findViewById(R.id.header_select_group);

        // a long press starts selecting; taps then add and remove tiles
        tile(gallery, a.getName()).performLongClick();
        assertEquals(View.VISIBLE, selectHeader.getVisibility());
        tap(tile(gallery, b.getName()));
        // A second tap on the same tile deselects it, so only a is left in the selection.
        tap(tile(gallery, b.getName()));
        assertFalse(ProfileMyProjectsAdapter.selectedProjects.contains(b));
        // In selection mode taps change the selection and start no result screen.
        assertFalse(screens.step());

        tap(gallery.findViewById(R.id.header_select_delete));
        assertFalse(a.exists());
        assertTrue(b.exists());
        // The header ends INVISIBLE, not GONE, once the delete completes.
        assertEquals(View.INVISIBLE, selectHeader.getVisibility());
        waitFor(() -> grid(gallery).getAdapter().getItemCount() == 1);
        // Delete removes the media row as well as the file.
        assertFalse(new ValnoDorDatabaseHelper(app()).existsMedia(a.getName()));
    }

    @Test
    public void proUsersTapOpensTheResultToo() throws Exception {
        File photo = photo("valnodor_20240104000004.png");
        AppHost.Screens screens = gallery();
        paid((PhotoGalleryActivity) screens.top());
        // the media is not synced yet; outside the main screen the tap still opens it
        assertTrue(open(screens, tile(screens.top(), photo.getName())) instanceof BrushResultActivity);
    }

    @Test
    public void photoViewerSwipesSharesAndDeletes() throws Exception {
        File photo = photo("valnodor_20240104000005.png");
        File video = video("valnodor_20240104000006.mov");
        // The viewer sorts newest first, so the video (2000) comes at index 0 and the photo (1000)
        // at index 1.
        photo.setLastModified(1000);
        video.setLastModified(2000);
        Intent intent = new Intent(app(), ViewPhotoActivity.class);
        intent.putExtra(ViewPhotoActivity.EXTRA_FILENAME, photo.getName());
        ActivityController<ViewPhotoActivity> c = Robolectric.buildActivity(ViewPhotoActivity.class, intent).setup();
        ViewPhotoActivity viewer = c.get();
        ViewPager pager = viewer.findViewById(R.id.gallery_recycler);

        // newest first: the video, then the photo, which opens as asked
        assertEquals(2, pager.getAdapter().getCount());
        // Index 1 because EXTRA_FILENAME named the photo.
        assertEquals(1, pager.getCurrentItem());
        waitFor(() -> viewer.findViewById(R.id.photo_image) != null);
        pager.setCurrentItem(0);
        // Moving to page 0 brings the video page, which shows a player in place of the image view.
        waitFor(() -> viewer.findViewById(R.id.player) != null);

        tap(viewer.findViewById(R.id.settings_button));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.settings_dropdown).getVisibility());
        // Share sends the page now showing, the video.
        tap(viewer.findViewById(R.id.photo_share));
        assertTrue(shared(viewer).toString().endsWith(video.getName()));

        // without the storage permission delete asks for it first, and deletes once it is granted
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Denying first makes delete request the permission instead of deleting.
        shadowOf(app()).denyPermissions(storage);
        tap(viewer.findViewById(R.id.photo_delete));
        assertTrue(video.exists());
        ShadowActivity.PermissionsRequest asked = shadowOf(viewer).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(app()).grantPermissions(storage);
        // The test hands the result back itself, using the recorded request code so the viewer can
        // match it to its own request.
        viewer.onRequestPermissionsResult(asked.requestCode, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(video.exists());
        // Only the page on screen is deleted, and the viewer then finishes.
        assertTrue(photo.exists());
        assertTrue(viewer.isFinishing());
    }
}
