package tech.valnodor.huawei;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.huawei.hms.iap.IapClient;


import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import butterknife.internal.DebouncingOnClickListener;

import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.EnvironmentStatics;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.draw.DrawBaseActivity;
import tech.valnodor.huawei.draw.SimpleView;
import tech.valnodor.huawei.draw.crosses.DrawCrossesActivity;
import tech.valnodor.huawei.draw.gpu.MainRenderer;
import tech.valnodor.huawei.profile.photogallery.PhotoGalleryActivity;
import tech.valnodor.huawei.purchase.BuyAppGalleryStoreActivity;
import tech.valnodor.huawei.purchase.Products;
import tech.valnodor.huawei.server.response.auth.ProjectsData;
import tech.valnodor.huawei.server.service.ServerService;
import tech.valnodor.huawei.server.service.ServiceGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawing screens (paper tracing on the camera path; ARCore, camera and GL are device-only). */
public class DrawTest extends AppTest {

    /** A project as the sketch editor leaves it: the picture in the project folder and its row. */
    static String project(String name, boolean brush) throws Exception {
        File folder = new File(BaseActivity.DEFAULT_PROJECTFOLDER);
        folder.mkdirs();
        File f = new File(folder, name);
        png(f, 0xff336699);
        new ValnoDorDatabaseHelper(org.robolectric.RuntimeEnvironment.getApplication()).addProject(name, false, brush);
        return f.getPath();
    }

    static void png(File f, int color) throws IOException {
        Bitmap b = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The intent SketchEditActivity.openCameraActivity builds for a library sketch. */
    static Intent sketchIntent(Class<?> screen, String path, boolean locked) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("image_gallery", path);
        intent.putExtra("image_existing", new File(path).getName());
        intent.putExtra("extra_free", locked);
        intent.putExtra("extra_origin", "sketch");
        intent.putExtra("extra_sketch_id", 7);
        return intent;
    }

    /** The intent ProfileMyProjectsFragment builds to reopen a saved project. */
    static Intent projectIntent(Class<?> screen, String path) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("image_existing", new File(path).getName());
        intent.putExtra("extra_sketch_id", 7);
        intent.putExtra("opacity", 0.7f);
        intent.putExtra("shiftX", 12f);
        intent.putExtra("shiftY", -4f);
        intent.putExtra("scale", 1.5f);
        intent.putExtra("rotate", 0.5f);
        intent.putExtra("extra_free", false);
        intent.putExtra("extra_origin", "project");
        return intent;
    }

    static void assertPlacement(Cursor row, float opacity, float x, float y, float scale, float rotate) {
        assertEquals(opacity, row.getFloat(row.getColumnIndex("transparence")), 1e-4);
        assertEquals(x, row.getFloat(row.getColumnIndex("shift_x")), 1e-4);
        assertEquals(y, row.getFloat(row.getColumnIndex("shift_y")), 1e-4);
        assertEquals(scale, row.getFloat(row.getColumnIndex("scale")), 1e-4);
        assertEquals(rotate, row.getFloat(row.getColumnIndex("rotate")), 1e-4);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A touch of one or more fingers at the given x, y pairs. */
    static MotionEvent touch(long downTime, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
            pc[i].pressure = 0.5f;
            pc[i].size = 1;
        }
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * A tap, then the looper runs. ButterKnife's bindings take one click per looper turn; their
     * post that enables clicks again is lost here when the click starts an activity, so it is
     * done as the looper would.
     */
    static void tap(View v) {
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
    }

    static MainRenderer renderer(Activity a) {
        return ((SimpleView) ((ViewGroup) a.findViewById(R.id.camera_container)).getChildAt(0)).mainRenderer;
    }

    static Cursor projectRow(String sketchIdOrLesson, int value) {
        Cursor c = new ValnoDorDatabaseHelper(org.robolectric.RuntimeEnvironment.getApplication()).getAllProjectsList();
        while (c.moveToNext()) {
            if (c.getInt(c.getColumnIndex(sketchIdOrLesson)) == value) return c;
        }
        return null;
    }

    private static void answerBack(Activity a, boolean yes) {
        a.onBackPressed();
        View hint = a.findViewById(R.id.hint_message);
        assertEquals(View.VISIBLE, hint.getVisibility());
        hint.findViewById(yes ? R.id.message_yesbuton : R.id.message_nobutton).performClick();
    }

    @Test
    public void sketchOpensOnCameraPathWhenArCoreIsUnavailable() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        prefs.edit().putBoolean("is_arcore", true).commit();
        DrawBaseActivity a = start(DrawBaseActivity.class, sketchIntent(DrawBaseActivity.class, project("valnodor_20240102000000.png", false), false));

        // the served ARCore answers that it can't run here: the screen records that and traces on the camera view
        assertFalse(prefs.getBoolean("is_arcore", true));
        assertTrue(((ViewGroup) a.findViewById(R.id.camera_container)).getChildAt(0) instanceof SimpleView);
        assertEquals(40, renderer(a).sketchBitmap.getWidth());
        // wall and floor need ARCore: their switch is hidden and its popup stays closed
        assertEquals(View.INVISIBLE, a.findViewById(R.id.wall_mode_checkbox).getVisibility());
        a.findViewById(R.id.wall_mode_checkbox).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.wall_popup_wall_title).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.photo_button).getVisibility());
    }

    @Test
    public void gesturesPlaceTheSketchAndBackSavesTheProject() throws Exception {
        String path = project("valnodor_20240102000001.png", false);
        DrawBaseActivity a = start(DrawBaseActivity.class, sketchIntent(DrawBaseActivity.class, path, false));
        waitFor(() -> a.findViewById(R.id.camera_container).getWidth() > 0);

        // before the sketch is placed two fingers scale it (100 px apart → 200 px) and turn it a quarter
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 100, 100));
        a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 100, 100, 100, 300));
        a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 100, 300));
        a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 100, 100));

        // the tracker has placed the sketch on the paper (the renderer's callback)
        a.sketchPositionFound();
        idle(100);
        assertTrue(renderer(a).sketchPositionOnceFound);

        // one finger moves it
        t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 150, 200));
        a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 170, 230));
        a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 180, 240));

        // a long press, then a sideways drag changes the opacity on its bar (rightwards is more in portrait)
        t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 200, 200));
        idle(1000);
        SeekBar bar = a.findViewById(R.id.seekBar_transparency);
        assertEquals(View.VISIBLE, bar.getVisibility());
        a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 300, 200));
        a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 300, 200));
        float opacity = renderer(a).opacity;
        assertTrue(opacity > 0.5f);
        assertEquals((int) (opacity * 100) - 10, bar.getProgress());
        idle(3500);
        assertEquals(View.GONE, bar.getVisibility());

        // back asks first; "no" stays, "yes" saves the project and closes
        answerBack(a, false);
        assertFalse(a.isFinishing());
        answerBack(a, true);
        waitFor(a::isFinishing);

        Cursor row = projectRow("sketch_id", 7);
        assertNotNull(row);
        String saved = row.getString(row.getColumnIndex("filename"));
        assertTrue(new File(BaseActivity.DEFAULT_PROJECTFOLDER, saved).exists());
        assertFalse(new File(path).exists());
        assertPlacement(row, opacity, 30f, 40f, 2f, (float) (-1.5 * Math.PI));
    }

    @Test
    public void reopenedProjectKeepsItsPlacement() throws Exception {
        DrawBaseActivity a = start(DrawBaseActivity.class, projectIntent(DrawBaseActivity.class, project("valnodor_20240102000009.png", false)));
        assertEquals(0.7f, renderer(a).opacity, 1e-4);
        // the tracker gets the saved placement back once it finds the sheet; saving keeps it
        answerBack(a, true);
        waitFor(a::isFinishing);
        assertPlacement(projectRow("sketch_id", 7), 0.7f, 12f, -4f, 1.5f, 0.5f);
    }

    /** A new account on the server stand-in, signed in in the app as AccountActivity leaves it. */
    static String signIn() {
        String email = "draw" + System.nanoTime() + "@example.com";
        tech.valnodor.huawei.server.query.Register register = new tech.valnodor.huawei.server.query.Register();
        register.setEmail(email);
        register.setName("Draw");
        register.setPassword("secret");
        ServerService service = ServiceGenerator.createService(ServerService.class, null);
        service.register("en", register).toBlocking().first();
        tech.valnodor.huawei.server.query.Login login = new tech.valnodor.huawei.server.query.Login();
        login.setEmail(email);
        login.setPassword("secret");
        String token = service.login(login).toBlocking().first().getData().getToken();
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putString("extra_auth_token", token).commit();
        return token;
    }

    @Test
    public void savedProjectIsSyncedForAProUser() throws Exception {
        IapClient.TEST_ONLY_OWNED_PRODUCT_IDS.add(Products.ANNUAL_SUBSCRIPTION_SKU);
        String token = signIn();
        DrawBaseActivity a = start(DrawBaseActivity.class, sketchIntent(DrawBaseActivity.class, project("valnodor_20240102000008.png", false), false));
        tech.valnodor.huawei.purchase.BuyProVersionActivity.loadPurchasedItems(a);
        waitFor(Products.PRODUCTS::isUnlocked);

        answerBack(a, true);
        waitFor(a::isFinishing);
        ServerService api = ServiceGenerator.createService(ServerService.class, token);
        waitFor(() -> api.getProjects().toBlocking().first().getData().size() == 1);
        ProjectsData p = api.getProjects().toBlocking().first().getData().get(0);
        assertEquals(7, p.getSketchId());
        assertEquals(0.5f, p.getAlpha(), 1e-4);
        assertNotNull(p.getImageUrl());
    }

    @Test
    public void lessonStepsAreDownloadedConvertedAndShown() throws Exception {
        ArrayList<String> texts = new ArrayList<>(Arrays.asList("Circle", "Stem", "Shade"));
        ArrayList<String> local = new ArrayList<>();
        ArrayList<String> online = new ArrayList<>();
        for (String name : new String[]{"grey", "red", "green"}) {
            local.add(app().getCacheDir().getPath() + File.pathSeparator + "temp_" + name + ".png");
            online.add(server.getBaseUrl() + "content/" + name + ".png");
        }
        // the lesson's first picture, as MainActivity.goToLesson stores it as the project
        String projectPath = project("valnodor_20240102000002.png", false);
        Intent intent = new Intent(app(), DrawBaseActivity.class);
        intent.putExtra("extra_school_mode", true);
        intent.putExtra("image_existing", new File(projectPath).getName());
        intent.putExtra("extra_school_steps", texts);
        intent.putExtra("extra_school_images_local", local);
        intent.putExtra("extra_school_images_online", online);
        intent.putExtra("extra_school_lesson_id", 1);
        intent.putExtra("extra_school_current_step", 0);
        intent.putExtra("extra_free", false);
        intent.putExtra("extra_origin", "lesson");
        DrawBaseActivity a = start(DrawBaseActivity.class, intent);

        // every step picture is fetched from the server and converted into a sketch on disk
        waitFor(() -> local.stream().allMatch(p -> new File(p).length() > 0));
        assertEquals(local.get(0), a.getSketchPath());

        TextView text = a.findViewById(R.id.school_step_text);
        a.findViewById(R.id.school_infobutton).performClick();
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("Circle", text.getText().toString());
        a.findViewById(R.id.school_nextstep_button).performClick();
        assertEquals("Stem", text.getText().toString());
        assertEquals(local.get(1), a.getSketchPath());
        a.findViewById(R.id.school_nextstep_button).performClick();
        assertEquals("Shade", text.getText().toString());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.school_nextstep_button).getVisibility());
        a.findViewById(R.id.school_prevstep_button).performClick();
        assertEquals("Stem", text.getText().toString());
        // an unpaid user's lesson counts as a tried free lesson
        assertTrue(app().getSharedPreferences("valnodorPrivatePrefs", 0).getBoolean("freelesson_once_tried", false));

        answerBack(a, true);
        waitFor(a::isFinishing);
        Cursor row = projectRow("course_id", 1);
        assertNotNull(row);
        assertEquals(1, row.getInt(row.getColumnIndex("step")));
        assertEquals(-1, row.getInt(row.getColumnIndex("sketch_id")));
    }

    @Test
    public void lockedContentOpensThePaywallAMinuteAfterPlacing() throws Exception {
        // a user's own photo comes from the picture editor as locked content
        DrawBaseActivity a = start(DrawBaseActivity.class, sketchIntent(DrawBaseActivity.class, project("valnodor_20240102000003.png", false), true));
        a.sketchPositionFound();
        idle(59000);
        assertNull(shadowOf(a).peekNextStartedActivity());
        idle(2000);
        Intent paywall = shadowOf(a).getNextStartedActivity();
        assertEquals(BuyAppGalleryStoreActivity.class.getName(), paywall.getComponent().getClassName());
        assertEquals(7, paywall.getIntExtra("extra_sketch_id", -1));
        assertTrue(a.isFinishing());

        // a pro user draws on without limit
        IapClient.TEST_ONLY_OWNED_PRODUCT_IDS.add(Products.ANNUAL_SUBSCRIPTION_SKU);
        DrawBaseActivity pro = start(DrawBaseActivity.class, sketchIntent(DrawBaseActivity.class, project("valnodor_20240102000004.png", false), true));
        tech.valnodor.huawei.purchase.BuyProVersionActivity.loadPurchasedItems(pro);
        waitFor(Products.PRODUCTS::isUnlocked);
        pro.sketchPositionFound();
        idle(61000);
        assertNull(shadowOf(pro).peekNextStartedActivity());
        assertFalse(pro.isFinishing());
    }

    @Test
    public void photoGoesThroughItsHintToTheRendererAndIsSaved() throws Exception {
        DrawBaseActivity a = start(DrawBaseActivity.class, sketchIntent(DrawBaseActivity.class, project("valnodor_20240102000005.png", false), false));
        MainRenderer renderer = renderer(a);

        // the first photo shows its two-page hint; the photo is taken once it is closed
        a.findViewById(R.id.photo_button).performClick();
        View hint = a.findViewById(R.id.hint_message_photo);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertFalse(renderer.shouldMakePhoto);
        hint.findViewById(R.id.message_yesbuton).performClick();
        hint.findViewById(R.id.message_gotitbuton).performClick();
        assertTrue(renderer.shouldMakePhoto);

        // the GL thread reads the frame back (on a device) and hands it over
        Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xff00ff00);
        ReflectionHelpers.setField(renderer, "photo", frame);
        renderer.shouldMakePhoto = false;

        ValnoDorDatabaseHelper db = new ValnoDorDatabaseHelper(app());
        waitFor(() -> db.getAllMedias().getCount() == 1);
        Cursor media = db.getAllMedias();
        media.moveToFirst();
        String name = media.getString(media.getColumnIndex("filename"));
        assertEquals("ARPicture", media.getString(media.getColumnIndex("type")));
        assertEquals(7, media.getInt(media.getColumnIndex("sketch_id")));
        File photo = new File(EnvironmentStatics.DEFAULT_PHOTOFOLDER, name);
        Bitmap saved = android.graphics.BitmapFactory.decodeFile(photo.getPath());
        assertEquals(320, saved.getWidth());
        // the frame, with the watermark in the bottom right corner
        assertEquals(0xff00ff00, saved.getPixel(5, 5));
        assertTrue(saved.getPixel(318, 468) != 0xff00ff00);
        waitFor(() -> a.findViewById(R.id.last_photo).getVisibility() == View.VISIBLE);

        // the thumbnail opens the gallery
        a.findViewById(R.id.last_photo).performClick();
        assertEquals(PhotoGalleryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // later photos skip the hint
        a.findViewById(R.id.photo_button).performClick();
        assertTrue(renderer.shouldMakePhoto);
    }

    @Test
    public void timeLapseGoesThroughItsHintToTheVideoHelper() throws Exception {
        DrawBaseActivity a = start(DrawBaseActivity.class, sketchIntent(DrawBaseActivity.class, project("valnodor_20240102000006.png", false), false));
        View hint = a.findViewById(R.id.hint_message_photo);
        a.findViewById(R.id.video_button).performClick();
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(app().getText(R.string.cameracpp_message_video_title), ((TextView) hint.findViewById(R.id.message_title)).getText());
        hint.findViewById(R.id.message_gotitbuton).performClick();
        assertNull(ShadowToast.getLatestToast());

        // the next tap goes to the recorder, which needs the device's video encoder
        a.findViewById(R.id.video_button).performClick();
        assertEquals(app().getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void crossesScreenReopensAProjectPlaysTheHelpVideoAndSaves() throws Exception {
        String path = project("valnodor_20240102000007.png", false);
        DrawCrossesActivity a = start(DrawCrossesActivity.class, projectIntent(DrawCrossesActivity.class, path));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        View player = a.findViewById(R.id.hint_player);

        // the paper help video plays by itself on the first opens
        waitFor(() -> prefs.getInt("video_show_count", 0) == 1);
        assertEquals(View.VISIBLE, player.getVisibility());
        tap(a.findViewById(R.id.hint_player_close));
        assertEquals(View.GONE, player.getVisibility());
        tap(a.findViewById(R.id.need_help));
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(2, prefs.getInt("video_show_count", 0));

        answerBack(a, true);
        waitFor(a::isFinishing);
        Cursor row = projectRow("sketch_id", 7);
        assertTrue(new File(BaseActivity.DEFAULT_PROJECTFOLDER, row.getString(row.getColumnIndex("filename"))).exists());
        assertPlacement(row, 0.7f, 12f, -4f, 1.5f, 0.5f);
    }
}
