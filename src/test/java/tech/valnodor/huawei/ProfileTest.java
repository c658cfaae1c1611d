/*
 * Robolectric tests of the profile tab: the header for signed-out and signed-in users, the banners
 * that depend on the cached lessons, the projects grid, the media gallery grid and selecting and
 * deleting items. Data is put in place before openProfile runs: image files go into the project or
 * photo folder with rows from addProject, updateProject or putMedia, and the lessons come from
 * ValnoDorApi and are stored with putLessons. Server calls block with toBlocking().first(), and
 * images are compared by drawing a drawee view and reading its middle pixel.
 */
package tech.valnodor.huawei;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import tech.valnodor.huawei.account.AccountActivity;
import tech.valnodor.huawei.brush.BrushActivity;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.draw.DrawBaseActivity;
import tech.valnodor.huawei.pictureedit.BrushResultActivity;
import tech.valnodor.huawei.purchase.BuyAppGalleryStoreActivity;
import tech.valnodor.huawei.server.response.auth.AuthData;
import tech.valnodor.huawei.server.service.ValnoDorApi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    /** The colour in the middle of what a drawee view shows. */
    static int shownColor(SimpleDraweeView v) {
        // Drawing the whole drawable hierarchy into a 20 by 20 bitmap and reading the middle pixel
        // (10,10) gives the exact colour of a solid test image, which the tests compare against
        // plain Color constants.
        Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        Drawable d = v.getTopLevelDrawable();
        d.setBounds(0, 0, 20, 20);
        d.draw(new Canvas(b));
        return b.getPixel(10, 10);
    }

    // ---- tests ----

    @Test
    public void signedOutProfileOffersSignUp() {
        MainActivity main = openProfile();
        TextView name = main.findViewById(R.id.user_name);
        // A signed-out profile shows the generic auth_name text and the sign-up button.
        assertEquals(main.getString(R.string.auth_name), name.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_button).getVisibility());
        tap(main.findViewById(R.id.user_button));
        started(main, AccountActivity.class);
        // the picture of a signed-out user leads there too
        tap(main.findViewById(R.id.user_image));
        started(main, AccountActivity.class);
    }

    @Test
    public void freeCourseWithoutLessonsShowsTheProBannerInsteadOfTheTryBanner() throws Exception {
        ValnoDorDatabaseHelper db = new ValnoDorDatabaseHelper(app());
        // toBlocking().first() waits for the first lesson list the Observable emits before storing
        // it.
        db.putLessons(new ValnoDorApi().getLessons("en").toBlocking().first());
        // the free course (id 4) lists no lessons
        db.getWritableDatabase().execSQL("UPDATE courses SET lessonids = '[]' WHERE _id = 4");
        View profile = profile(openProfile()).getView();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.main_banner_button).getVisibility());
        // With the free course empty, the try banner is hidden and the main banner button shows.
        assertEquals(View.GONE, profile.findViewById(R.id.banner_try_container).getVisibility());
    }

    @Test
    public void tryBannerOpensTheFreeLessonItShows() throws Exception {
        new ValnoDorDatabaseHelper(app()).putLessons(new ValnoDorApi().getLessons("en").toBlocking().first());
        AppHost.Screens screens = profileScreens();
        tap(screens.top().findViewById(R.id.banner_try_container));
        // the banner shows the first free lesson, "Apple"
        assertEquals(1, screens.stepTo(DrawBaseActivity.class).getIntent().getIntExtra("extra_school_lesson_id", 0));
    }

    static byte[] pngBytes(int color) throws IOException {
        // The colour is part of the file name, so each colour gets its own cache file, e.g.
        // Color.RED (-65536) is written to pic-65536.png.
        File f = png(RuntimeEnvironment.getApplication().getCacheDir() + "/pic" + color + ".png", color);
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void signedInProfileShowsUserAndChangesPicture() throws Exception {
        String token = signIn();
        // the user's picture on the server is red
        String id = api(token).uploadUserPic(RequestBody.create(pngBytes(Color.RED), MediaType.parse("application/octet")))
                .toBlocking().first().getData().getId();
        AuthData picture = new AuthData();
        picture.setPicture(id);
        api(token).updateCurrentUser(picture).toBlocking().first();

        MainActivity main = openProfile();
        TextView name = main.findViewById(R.id.user_name);
        // The name arrives from the server after the screen opens, so the test waits for it.
        waitFor(() -> name.getText().toString().equals("Ann Painter"));
        String username = api(token).getCurrentUser().toBlocking().first().getData().getUsername();
        // The handle is shown as the server's username with an @ in front.
        assertEquals("@" + username, ((TextView) main.findViewById(R.id.user_username)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.user_button).getVisibility());
        SimpleDraweeView image = main.findViewById(R.id.user_image);
        waitFor(() -> shownColor(image) == Color.RED);

        // the user picks a blue picture
        tap(image);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        File picked = png(app().getCacheDir() + "/picked.png", Color.BLUE);
        // Answering the chooser with a file Uri stands for the user picking that image.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> shownColor(image) == Color.BLUE);
        // the server now holds it as the user's picture
        waitFor(() -> !api(token).getCurrentUser().toBlocking().first().getData().getPicture().endsWith(id));
        String url = api(token).getCurrentUser().toBlocking().first().getData().getPicture();
        try (InputStream in = new URL(url).openStream()) {
            // The server returns exactly the picked file's bytes.
            assertArrayEquals(Files.readAllBytes(picked.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void dropDownAndLogOut() throws Exception {
        signIn();
        File project = png(projectFolder() + "kept.png", Color.GREEN);
        MainActivity main = openProfile();
        waitFor(() -> main.findViewById(R.id.user_button).getVisibility() == View.GONE);
        View dropDown = main.findViewById(R.id.auth_dropdown);
        tap(main.findViewById(R.id.user_dots));
        assertEquals(View.VISIBLE, dropDown.getVisibility());
        tap(main.findViewById(R.id.user_dots));
        // The dots toggle the dropdown, but it only reaches INVISIBLE after a wait.
        waitFor(() -> dropDown.getVisibility() == View.INVISIBLE);

        tap(main.findViewById(R.id.user_dots));
        tap(main.findViewById(R.id.user_logout));
        // Logging out removes the stored auth token.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app()).getString("extra_auth_token", null));
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_button).getVisibility());
        assertEquals(main.getString(R.string.auth_name), ((TextView) main.findViewById(R.id.user_name)).getText().toString());
        waitFor(() -> dropDown.getVisibility() == View.INVISIBLE);
        // an unpaid user's projects stay on the device
        assertTrue(project.exists());
    }

    @Test
    public void projectsGridOpensProjectWithItsSettings() throws Exception {
        png(projectFolder() + "valnodor_20240101120000.png", Color.GREEN);
        ValnoDorDatabaseHelper db = new ValnoDorDatabaseHelper(app());
        // as the sketch editor saves a project, then the drawing screen its placement
        db.addProject("valnodor_20240101120000.png", false, false);
        // Opacity 0.7, shiftX 12, scale 1.5, rotate 30 and sketch id 77 are checked below in the
        // extras that open the project.
        db.updateProject("valnodor_20240101120000.png", 0.7f, 12f, -4f, 1.5f, 30f, 77, -1, -1);
        // a lesson's project, with the lessons as the app caches them at start
        db.putLessons(new ValnoDorApi().getLessons("en").toBlocking().first());
        png(projectFolder() + "valnodor_lesson.png", Color.GREEN);
        db.addProject("valnodor_lesson.png", false, false);
        // This row ties the project to lesson 1 at step 1, which the drawing screen receives as
        // its lesson and step.
        db.updateProject("valnodor_lesson.png", 0.5f, 0f, 0f, 1f, 0f, -1, 1, 1);
        // a project painted on the screen
        png(projectFolder() + "valnodor_brush_20240101120000.png", Color.BLUE);
        db.addProject("valnodor_brush_20240101120000.png", false, true);
        // a file in the project folder that the database does not know
        png(projectFolder() + "valnodor_found.png", Color.YELLOW);

        MainActivity main = openProfile();
        RecyclerView grid = projectsGrid(main);
        // Four tiles: the three projects with rows plus the file with no row.
        waitForItems(grid, 4);
        ValnoDorDatabaseHelper check = new ValnoDorDatabaseHelper(app());
        // Opening the grid adds a row for the file it found.
        assertTrue(check.existsProject("valnodor_found.png"));

        tap(tile(grid, "valnodor_20240101120000.png"));
        Intent open = started(main, DrawBaseActivity.class);
        assertEquals("valnodor_20240101120000.png", open.getStringExtra("image_existing"));
        assertEquals(0.7f, open.getFloatExtra("opacity", 0), 0.001);
        assertEquals(12f, open.getFloatExtra("shiftX", 0), 0.001);
        assertEquals(1.5f, open.getFloatExtra("scale", 0), 0.001);
        assertEquals(30f, open.getFloatExtra("rotate", 0), 0.001);
        assertEquals(77, open.getIntExtra("extra_sketch_id", 0));
        assertFalse(open.getBooleanExtra("extra_free", true));

        tap(tile(grid, "valnodor_brush_20240101120000.png"));
        // A project saved as painted on the screen opens in BrushActivity instead of the drawing
        // screen.
        assertEquals("valnodor_brush_20240101120000.png", started(main, BrushActivity.class).getStringExtra("image_existing"));

        // a project of a lesson opens on its step, with the step pictures made from the lesson's
        tap(tile(grid, "valnodor_lesson.png"));
        Intent lesson = started(main, DrawBaseActivity.class);
        assertEquals(1, lesson.getIntExtra("extra_school_lesson_id", 0));
        assertEquals(1, lesson.getIntExtra("extra_school_current_step", 0));
        ArrayList<String> steps = lesson.getStringArrayListExtra("extra_school_images_local");
        // One local image per step of the lesson; the step it opens on has a non-empty file.
        assertEquals(3, steps.size());
        assertTrue(new File(steps.get(1)).length() > 0);

        // a found file counts as locked: an unpaid user is sent to the paywall
        tap(tile(grid, "valnodor_found.png"));
        // Unlike the other projects, the found file sends an unpaid user to the purchase screen.
        started(main, BuyAppGalleryStoreActivity.class);
    }

    @Test
    public void selectAndDeleteProjects() throws Exception {
        File a = png(projectFolder() + "valnodor_a.png", Color.GREEN);
        File b = png(projectFolder() + "valnodor_b.png", Color.BLUE);
        ValnoDorDatabaseHelper db = new ValnoDorDatabaseHelper(app());
        db.addProject("valnodor_a.png", false, false);
        db.addProject("valnodor_b.png", false, false);
        MainActivity main = openProfile();
        RecyclerView grid = projectsGrid(main);
        waitForItems(grid, 2);

        tile(grid, "valnodor_a.png").performLongClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.header_select_group).getVisibility());
        tap(main.findViewById(R.id.header_select_delete));
        waitForItems(grid, 1);
        assertFalse(a.exists());
        assertTrue(b.exists());
        assertFalse(new ValnoDorDatabaseHelper(app()).existsProject("valnodor_a.png"));
        // After the delete the selection header is no longer visible.
        assertTrue(main.findViewById(R.id.header_select_group).getVisibility() != View.VISIBLE);
    }

    @Test
    public void galleryShowsOpensAndDeletesMedia() throws Exception {
        File photo = png(photoFolder() + "valnodor_photo.png", Color.RED);
        File video = video("valnodor_clip.mov", 125000);
        ValnoDorDatabaseHelper db = new ValnoDorDatabaseHelper(app());
        // as the drawing screens record them
        db.putMedia(photo, -1, -1, -1, false);
        db.putMedia(video, -1, -1, -1, false);

        MainActivity main = openProfile();
        RecyclerView grid = galleryGrid(main);
        waitForItems(grid, 2);
        // The grid shows a time label for the video's duration.
        assertEquals("02:06", ((TextView) grid.findViewById(R.id.text_time)).getText().toString());

        tap(tile(grid, "valnodor_photo.png"));
        Intent open = started(main, BrushResultActivity.class);
        // The gallery passes just the file name in extra_filepath.
        assertEquals("valnodor_photo.png", open.getStringExtra("extra_filepath"));

        tile(grid, "valnodor_clip.mov").performLongClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.header_select_group).getVisibility());
        tap(main.findViewById(R.id.header_select_delete));
        waitForItems(grid, 1);
        assertFalse(video.exists());
        // Only the selected video is deleted; the photo stays.
        assertTrue(photo.exists());
    }
}
