/*
 * Robolectric tests for syncing projects (pictures with their placement values) and media (photos,
 * videos with previews) between the device's folders and database rows and the server reached
 * through ValnoDorApi. A test builds local files and rows, or server records uploaded as another
 * device would, then starts a sync by opening or tapping the profile tab, or by opening a single
 * item, and waits for the "sync ended!" toast. Checks compare the server's records and downloaded
 * bytes with the local files and with the rows' server_id, is_sync and updated_at columns. Paid
 * status is set first with paidMain(); the last test shows an unpaid user is never synced.
 */
package tech.valnodor.huawei;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tech.valnodor.huawei.account.AccountActivity;
import tech.valnodor.huawei.account.SyncHelper;
import tech.valnodor.huawei.database.table.ProjectsTable;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.draw.DrawBaseActivity;
import tech.valnodor.huawei.pictureedit.BrushResultActivity;
import tech.valnodor.huawei.profile.ProfileFragment;
import tech.valnodor.huawei.server.query.Project;
import tech.valnodor.huawei.server.response.auth.FilesData;
import tech.valnodor.huawei.server.response.auth.MediaData;
import tech.valnodor.huawei.server.response.auth.ProjectsData;
import tech.valnodor.huawei.server.service.ValnoDorApi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sync of projects and media with the server stand-in; it runs for a paid, signed-in user. */
public class SyncTest extends AppTest {

    /** A main screen on which the app's own restore of purchases found the store paid. */
    private MainActivity paidMain() {
        // A main screen has to exist before paid() can record the purchase, and syncing needs that
        // paid state.
        MainActivity main = start(MainActivity.class, new Intent(app(), MainActivity.class));
        paid(main);
        return main;
    }

    /** Waits for the end of the full sync (projects, then media): "sync ended!". */
    private static void waitForSyncEnd() {
        // The wait needs isSyncing to be false as well as the toast, so the next step starts with
        // no sync running; reset() clears the toast so a later wait cannot match this one.
        waitFor(() -> "sync ended!".equals(ShadowToast.getTextOfLatestToast()) && !SyncHelper.isSyncing);
        ShadowToast.reset();
    }

    private static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The server's copy is fetched over its URL so its bytes can be compared with the
            // local file's.
            return in.readAllBytes();
        }
    }

    private static List<ProjectsData> serverProjects(String token) {
        // toBlocking().first() waits for the first answer, so the server's list is read as it is
        // at this point.
        return api(token).getProjects().toBlocking().first().getData();
    }

    private static List<MediaData> serverMedia(String token) {
        return api(token).getMedias().toBlocking().first().getData();
    }

    /** A project saved on the device, placed as the drawing screen stores it. */
    private static File localProject(String name, int color, float alpha) throws Exception {
        File f = png(projectFolder() + name, color);
        ValnoDorDatabaseHelper db = new ValnoDorDatabaseHelper(RuntimeEnvironment.getApplication());
        // As the later assertions show, the values after alpha land in shift_x 12, shift_y -4,
        // scale 1.5, rotate 30 and sketch_id 77; the trailing -1 values stand for no lesson and no
        // step.
        db.addProject(name, false, false);
        db.updateProject(name, alpha, 12f, -4f, 1.5f, 30f, 77, -1, -1);
        return f;
    }

    /** A photo taken in the app, as the drawing screens record it. */
    private static File localPhoto(String name, int color) throws Exception {
        File f = png(photoFolder() + name, color);
        // The row is added beside the file, since the gallery and the sync work from both.
        new ValnoDorDatabaseHelper(RuntimeEnvironment.getApplication()).putMedia(f, -1, -1, -1, false);
        return f;
    }

    /** What another device of the same user uploads: returns the new project's id. */
    private static int otherDeviceProject(String token, File picture, float alpha, long updated) {
        // A separate API instance with the same token acts as a second device of this user.
        ValnoDorApi other = new ValnoDorApi();
        other.addToken(token);
        Project p = new Project();
        // The picture is uploaded first, and its storage name becomes the project's image URL.
        p.setImageUrl(other.uploadFile(token, picture).toBlocking().first().getData().get(0).getStorageName());
        p.setAlpha(alpha);
        p.setScale(1);
        p.setSketchId(5);
        p.setLessonId(-1);
        p.setLessonStepIndex(-1);
        p.setType("AR");
        p.setCreatedTimestamp(updated);
        // Created and updated times are equal, so updated is the only time the sync compares for
        // this project.
        p.setUpdatedTimestamp(updated);
        return other.addProject(token, p).toBlocking().first().getData().getId();
    }

    @Test
    public void fullSyncUploadsLocalProjectsAndMedia() throws Exception {
        paidMain();
        String token = signIn();
        File project = localProject("valnodor_20240101120000.png", Color.GREEN, 0.7f);
        File photo = localPhoto("valnodor_photo.png", Color.RED);
        File video = video("valnodor_clip.mov", 5000);
        File preview = new File(photoFolder() + "thumbs/valnodor_clip.png");
        // The video row gets a duration of 4 and takes both of its times from the file's
        // modification time.
        new ValnoDorDatabaseHelper(app()).addMedia(video, -1, -1, -1, false, 4, video.lastModified(), video.lastModified());

        MainActivity main = openProfile();
        waitForSyncEnd();

        List<ProjectsData> projects = serverProjects(token);
        // One local project gives exactly one server project, and its placement values match those
        // set by localProject.
        assertEquals(1, projects.size());
        ProjectsData p = projects.get(0);
        assertEquals(0.7f, p.getAlpha(), 0.001);
        assertEquals(12f, p.getShiftX(), 0.001);
        assertEquals(30f, p.getRotation(), 0.001);
        assertEquals(77, p.getSketchId());
        assertEquals("AR", p.getType());
        assertArrayEquals(bytes(project), download(p.getImageUrl()));
        // After upload the row holds the server's id and is_sync "2"; these two columns are how
        // the device links a row to its server record.
        assertEquals(String.valueOf(p.getId()), row("projects", project.getName(), "server_id"));
        assertEquals("2", row("projects", project.getName(), "is_sync"));

        List<MediaData> media = serverMedia(token);
        assertEquals(2, media.size());
        for (MediaData m : media) {
            // The photo and the video can come back in either order, so each record is checked by
            // its type.
            if (m.getType().equals("ARVideo")) {
                assertArrayEquals(bytes(video), download(m.getUrl()));
                // A video is uploaded together with its preview image from thumbs/, which becomes
                // the record's image URL.
                assertArrayEquals(bytes(preview), download(m.getImageUrl()));
                assertEquals(String.valueOf(m.getId()), row("medias", video.getName(), "server_id"));
            } else {
                assertEquals("ARPicture", m.getType());
                assertArrayEquals(bytes(photo), download(m.getImageUrl()));
                assertEquals(String.valueOf(m.getId()), row("medias", photo.getName(), "server_id"));
            }
        }
        assertEquals("2", row("medias", video.getName(), "is_sync"));
        ImageView icon = main.findViewById(R.id.profile_sync_status_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // After a full sync the profile shows the success icon.
        assertEquals(R.drawable.accounts_sync_success, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void nextSyncTakesServerAndDeviceChanges() throws Exception {
        paidMain();
        String token = signIn();
        File kept = localProject("valnodor_20240101120000.png", Color.GREEN, 0.7f);
        File gone = localProject("valnodor_20240101120001.png", Color.BLUE, 0.5f);
        File older = localProject("valnodor_20240101120002.png", Color.CYAN, 0.6f);
        File photo = localPhoto("valnodor_photo.png", Color.RED);
        MainActivity main = openProfile();
        waitForSyncEnd();
        int keptId = Integer.parseInt(row("projects", kept.getName(), "server_id"));
        int goneId = Integer.parseInt(row("projects", gone.getName(), "server_id"));
        int olderId = Integer.parseInt(row("projects", older.getName(), "server_id"));
        // The ids and the older project's time are read after the first sync, because the second
        // sync is checked against them.
        long olderAt = ProjectsTable.getTimestamp(row("projects", older.getName(), "updated_at"));

        // another device adds a project, deletes one and changes one later than this device did
        File other = png(app().getCacheDir() + "/other.png", Color.YELLOW);
        int newId = otherDeviceProject(token, other, 0.4f, 1700000000L);
        api(token).deleteProject(String.valueOf(goneId)).toBlocking().first();
        Project change = new Project();
        change.setAlpha(0.3f);
        // The server change is 60 s newer than the device's copy, so on the next sync the server's
        // alpha of 0.3 must win over 0.7.
        change.setUpdatedTimestamp(ProjectsTable.getTimestamp(row("projects", kept.getName(), "updated_at")) + 60);
        api(token).updateProject(String.valueOf(keptId), change).toBlocking().first();
        // and one change there that is older than this device's copy
        Project stale = new Project();
        stale.setAlpha(0.1f);
        // This change is 60 s older than the device's copy at olderAt, so the device's alpha of
        // 0.6 must win and go up with time olderAt.
        stale.setUpdatedTimestamp(olderAt - 60);
        api(token).updateProject(String.valueOf(olderId), stale).toBlocking().first();
        // and this device deletes its photo in the gallery
        RecyclerView photos = galleryGrid(main);
        waitForItems(photos, 1);
        // A long press starts selection, and the header delete then removes the photo here, which
        // the next sync must send to the server.
        tile(photos, photo.getName()).performLongClick();
        tap(main.findViewById(R.id.header_select_delete));

        // A second tap on the profile tab starts the second full sync.
        main.findViewById(R.id.profile).performClick();
        waitForSyncEnd();

        // the new project came down with its picture and settings
        String newName = null;
        // The downloaded project gets a local filename, so the rows are scanned for the one whose
        // server_id is newId.
        Cursor c = new ValnoDorDatabaseHelper(app()).getAllProjectsList();
        while (c.moveToNext()) {
            if (c.getInt(c.getColumnIndex("server_id")) == newId) newName = c.getString(c.getColumnIndex("filename"));
        }
        c.close();
        assertTrue(newName != null);
        assertArrayEquals(bytes(other), bytes(new File(projectFolder() + newName)));
        // The transparence column holds the project's alpha.
        assertEquals(0.4f, Float.parseFloat(row("projects", newName, "transparence")), 0.001);
        assertEquals("2", row("projects", newName, "is_sync"));
        // the one deleted there is gone here
        assertEquals(null, row("projects", gone.getName(), "_id"));
        assertFalse(gone.exists());
        // the newer change on the server won; the device's newer copy went up to the server
        assertEquals(0.3f, Float.parseFloat(row("projects", kept.getName(), "transparence")), 0.001);
        ProjectsData up = null;
        for (ProjectsData p : serverProjects(token)) {
            if (p.getId() == olderId) up = p;
        }
        assertEquals(0.6f, up.getAlpha(), 0.001);
        assertEquals(olderAt, up.getUpdatedTimestamp());
        assertEquals(0.6f, Float.parseFloat(row("projects", older.getName(), "transparence")), 0.001);
        // the photo deleted here is gone on the server
        assertEquals(0, serverMedia(token).size());
        assertEquals(null, row("medias", photo.getName(), "_id"));
        RecyclerView grid = projectsGrid(main);
        // Three projects remain: kept, older and the one from the other device.
        waitForItems(grid, 3);
    }

    @Test
    public void projectWhosePictureIsGoneFromTheServerIsNotTakenAsSynced() throws Exception {
        paidMain();
        String token = signIn();
        // another device's project, whose picture is then deleted from the server's storage
        otherDeviceProject(token, png(app().getCacheDir() + "/other.png", Color.YELLOW), 0.4f, 1700000000L);
        // Only the stored picture is deleted; the project record still points at it.
        api(token).deleteFile(new ArrayList<>(Arrays.asList(serverProjects(token).get(0).getImageUrl()))).toBlocking().first();
        openProfile();
        waitForSyncEnd();
        // the download failed, so no row was written and the next sync fetches it again
        assertEquals(0, new ValnoDorDatabaseHelper(app()).getAllProjectsList().getCount());
    }

    @Test
    public void uploadedProjectAndMediaComeBackUnchanged() throws Exception {
        paidMain();
        // Only the account is made here, because signing in goes through the account screen below.
        String email = newAccount();
        byte[] projectBytes = bytes(localProject("valnodor_20240101120000.png", Color.GREEN, 0.7f));
        byte[] photoBytes = bytes(localPhoto("valnodor_photo.png", Color.RED));

        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup();
        MainActivity main = screen.get();
        main.findViewById(R.id.profile).performClick();
        waitFor(() -> profile(main) != null && profile(main).getView() != null);
        // sign in on the account screen; back on the profile tab the sync starts
        tap(main.findViewById(R.id.user_button));
        Intent next = started(main, AccountActivity.class);
        // Main is paused and stopped while the account screen is in front, as if it were covered.
        screen.pause().stop();
        ActivityController<AccountActivity> account = Robolectric.buildActivity(AccountActivity.class, next).setup();
        ((TextView) account.get().findViewById(R.id.account_email)).setText(email);
        ((TextView) account.get().findViewById(R.id.account_pass)).setText(PASSWORD);
        tap(account.get().findViewById(R.id.account_login));
        tap(account.get().findViewById(R.id.account_signup_button));
        // The account screen finishes itself once the sign-in has succeeded.
        waitFor(account.get()::isFinishing);
        account.pause().stop().destroy();
        // Restart and resume bring the profile tab back to the front, and that starts the sync
        // with the new token.
        screen.restart().start().resume();
        waitForSyncEnd();
        String token = PreferenceManager.getDefaultSharedPreferences(app()).getString("extra_auth_token", null);
        ProjectsData uploaded = serverProjects(token).get(0);
        MediaData uploadedPhoto = serverMedia(token).get(0);

        // a paid user's log-out clears the device
        tap(main.findViewById(R.id.user_dots));
        // For a paid user, log-out removes the project rows and empties both folders.
        tap(main.findViewById(R.id.user_logout));
        assertEquals(0, new ValnoDorDatabaseHelper(app()).getAllProjectsList().getCount());
        assertEquals(0, ProfileFragment.getSortedFiles(new File(projectFolder())).length);
        assertEquals(0, ProfileFragment.getSortedFiles(new File(photoFolder())).length);

        // signed in again, the next sync brings both back as they were
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("extra_auth_token", token).apply();
        main.findViewById(R.id.profile).performClick();
        waitForSyncEnd();
        File[] projects = ProfileFragment.getSortedFiles(new File(projectFolder()));
        assertEquals(1, projects.length);
        assertArrayEquals(projectBytes, bytes(projects[0]));
        String name = projects[0].getName();
        assertEquals(0.7f, Float.parseFloat(row("projects", name, "transparence")), 0.001);
        assertEquals(12f, Float.parseFloat(row("projects", name, "shift_x")), 0.001);
        assertEquals(-4f, Float.parseFloat(row("projects", name, "shift_y")), 0.001);
        assertEquals(1.5f, Float.parseFloat(row("projects", name, "scale")), 0.001);
        assertEquals(30f, Float.parseFloat(row("projects", name, "rotate")), 0.001);
        assertEquals("77", row("projects", name, "sketch_id"));
        // The restored updated_at equals the server's time, so the download does not count as a
        // newer local change that would be uploaded again.
        assertEquals(uploaded.getUpdatedTimestamp(), ProjectsTable.getTimestamp(row("projects", name, "updated_at")));
        File[] photos = ProfileFragment.getSortedFiles(new File(photoFolder()));
        assertEquals(1, photos.length);
        assertArrayEquals(photoBytes, bytes(photos[0]));
        assertEquals(String.valueOf(uploadedPhoto.getUpdatedTimestamp()), row("medias", photos[0].getName(), "updated_at"));
        // and the server still holds just those two records, untouched
        assertEquals(1, serverProjects(token).size());
        assertEquals(uploaded.getUpdatedTimestamp(), serverProjects(token).get(0).getUpdatedTimestamp());
        assertEquals(uploaded.getImageUrl(), serverProjects(token).get(0).getImageUrl());
        assertEquals(1, serverMedia(token).size());
        assertEquals(uploadedPhoto.getImageUrl(), serverMedia(token).get(0).getImageUrl());
        waitForItems(galleryGrid(main), 1);
        waitForItems(projectsGrid(main), 1);
    }

    @Test
    public void projectSyncsBeforeOpeningAndAfterSaving() throws Exception {
        paidMain();
        File project = localProject("valnodor_20240101120000.png", Color.GREEN, 0.7f);
        AppHost.Screens screens = profileScreens();
        RecyclerView grid = projectsGrid((MainActivity) screens.top());
        waitForItems(grid, 1);
        // signed in while on the tab: no full sync has run, the project is not uploaded yet
        String token = signIn();
        assertEquals("0", row("projects", project.getName(), "is_sync"));

        tap(tile(grid, project.getName()));
        // Opening a project runs a sync for that one project before the drawing screen is shown.
        DrawBaseActivity draw = screens.stepTo(DrawBaseActivity.class);
        assertEquals(1, serverProjects(token).size());
        assertArrayEquals(bytes(project), download(serverProjects(token).get(0).getImageUrl()));
        assertEquals("2", row("projects", project.getName(), "is_sync"));

        // the drawing screen saves the project when it is left; the server gets the new state
        long second = System.currentTimeMillis() / 1000; // project times have whole seconds
        waitFor(() -> System.currentTimeMillis() / 1000 > second);
        // Pausing the drawing screen saves the project, which writes a new updated_at and syncs
        // it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(draw);
        // The saved file is the one named in the drawing screen's image_existing extra.
        String saved = draw.getIntent().getStringExtra("image_existing");
        long savedAt = ProjectsTable.getTimestamp(row("projects", saved, "updated_at"));
        waitFor(() -> serverProjects(token).get(0).getUpdatedTimestamp() == savedAt
                && "2".equals(row("projects", saved, "is_sync")));
        // The save updates the existing server record instead of making a second one.
        assertEquals(1, serverProjects(token).size());
    }

    @Test
    public void mediaSyncsBeforeOpening() throws Exception {
        paidMain();
        File photo = localPhoto("valnodor_photo.png", Color.RED);
        MainActivity main = openProfile();
        RecyclerView grid = galleryGrid(main);
        waitForItems(grid, 1);
        // Signed in after the tab is open, so the photo is not uploaded until it is opened.
        String token = signIn();

        tap(tile(grid, photo.getName()));
        // Opening a tile uploads the photo before the picture screen starts, and passes the file
        // name in extra_filepath.
        Intent open = started(main, BrushResultActivity.class);
        assertEquals(photo.getName(), open.getStringExtra("extra_filepath"));
        assertEquals(1, serverMedia(token).size());
        assertArrayEquals(bytes(photo), download(serverMedia(token).get(0).getImageUrl()));
        assertEquals("2", row("medias", photo.getName(), "is_sync"));
    }

    @Test
    public void mediaDeletedOnServerLeavesTheGalleryWhenOpened() throws Exception {
        paidMain();
        String token = signIn();
        // a project and its video, made on another device
        File picture = png(app().getCacheDir() + "/other.png", Color.YELLOW);
        int projectId = otherDeviceProject(token, picture, 0.4f, 1700000000L);
        ValnoDorApi other = new ValnoDorApi();
        other.addToken(token);
        File video = new File(app().getCacheDir() + "/clip.mov");
        // A few bytes written as the video file; only its upload and name are used here.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 20, 'f', 't', 'y', 'p', 'q', 't'});
        ArrayList<File> files = new ArrayList<>(Arrays.asList(picture, video));
        MediaData clip = new MediaData();
        for (FilesData f : other.uploadFiles(token, files).toBlocking().first().getData()) {
            // Files are named file0, file1… in the order given, so file0 is the picture and
            // becomes the preview's image URL, while the video's storage name becomes the URL.
            if (f.getFormName().equals("file0")) clip.setImageUrl(f.getStorageName());
            else clip.setUrl(f.getStorageName());
        }
        clip.setType("ARVideo");
        clip.setDuration(5);
        clip.setProjectId(projectId);
        clip.setLessonId(-1);
        clip.setSketchId(-1);
        // The media times are written with three more digits than the project's 1700000000, so
        // they are in milliseconds, not seconds.
        clip.setCreatedTimestamp(1700000000000L);
        clip.setUpdatedTimestamp(1700000000000L);
        int clipId = other.addMedia(token, clip).toBlocking().first().getData().getId();

        // the full sync brings the project and a preview of the video
        MainActivity main = openProfile();
        waitForSyncEnd();
        RecyclerView grid = galleryGrid(main);
        waitForItems(grid, 1);
        String projectName = ProfileFragment.getSortedFiles(new File(projectFolder()))[0].getName();
        // The clip is named after its project with the extension changed, so a project X.png gives
        // X.mov.
        String clipName = projectName.replace(".png", ".mov");
        // A video that came down as a preview only is marked "1", unlike the "2" of fully synced
        // items.
        assertEquals("1", row("medias", clipName, "is_sync"));

        // deleted there, then opened here: the single sync drops the media row, the project stays
        api(token).deleteMedia(String.valueOf(clipId)).toBlocking().first();
        // Opening the clip runs a single sync, which finds the record gone on the server and drops
        // the media row.
        tap(tile(grid, clipName));
        started(main, BrushResultActivity.class);
        assertEquals(null, row("medias", clipName, "_id"));
        assertTrue(row("projects", projectName, "_id") != null);
    }

    @Test
    public void unpaidUserIsNotSynced() throws Exception {
        // The user signs in but paidMain() is not called, so the account stays unpaid.
        String token = signIn();
        localProject("valnodor_20240101120000.png", Color.GREEN, 0.7f);
        File photo = localPhoto("valnodor_photo.png", Color.RED);
        MainActivity main = openProfile();
        // the user shows: the answer that starts a paid user's sync has come
        waitFor(() -> ((TextView) main.findViewById(R.id.user_name)).getText().toString().equals("Ann Painter"));
        // The user info has loaded, which is when a paid user's sync would have started, yet no
        // sync is running.
        assertFalse(SyncHelper.isSyncing);
        RecyclerView grid = galleryGrid(main);
        waitForItems(grid, 1);
        // Opening a photo still works for an unpaid user but uploads nothing.
        tap(tile(grid, photo.getName()));
        started(main, BrushResultActivity.class);
        assertEquals(0, serverProjects(token).size());
        assertEquals(0, serverMedia(token).size());
        // With no sync, the sync status icon stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.profile_sync_status_icon).getVisibility());
    }
}
