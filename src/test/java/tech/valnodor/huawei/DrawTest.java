package tech.valnodor.huawei;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.EnvironmentStatics;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.draw.DrawBaseActivity;
import tech.valnodor.huawei.draw.SimpleView;
import tech.valnodor.huawei.draw.crosses.DrawCrossesActivity;
import tech.valnodor.huawei.draw.gpu.MainRenderer;
import tech.valnodor.huawei.draw.gpu.video.BaseRenderThread;
import tech.valnodor.huawei.draw.gpu.video.RenderHandler;
import tech.valnodor.huawei.pictureedit.PictureEditActivity;
import tech.valnodor.huawei.pictureedit.SketchEditActivity;
import tech.valnodor.huawei.profile.photogallery.PhotoGalleryActivity;
import tech.valnodor.huawei.purchase.BuyAppGalleryStoreActivity;
import tech.valnodor.huawei.purchase.BuyProVersionActivity;
import tech.valnodor.huawei.server.response.auth.ProjectsData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawing screens (paper tracing on the camera path; ARCore, camera and GL are device-only). */
public class DrawTest extends AppTest {

    /** A library sketch from the Library tab through the sketch editor's "draw" to the drawing screen. */
    private static DrawBaseActivity sketchOnDrawingScreen() {
        return fromSketchEditor(R.id.draw_ar_text).stepTo(DrawBaseActivity.class);
    }

    /** A project saved with its placement (sketch 7), reopened from the profile's projects grid on its drawing screen. */
    private <T extends Activity> T reopenedFromProjectsGrid(String name, Class<T> screen) throws Exception {
        png(projectFolder() + name, 0xff336699);
        ValnoDorDatabaseHelper db = new ValnoDorDatabaseHelper(app());
        db.addProject(name, false, false);
        db.updateProject(name, 0.7f, 12f, -4f, 1.5f, 0.5f, 7, -1, -1);
        AppHost.Screens screens = profileScreens();
        RecyclerView grid = projectsGrid((MainActivity) screens.top());
        waitForItems(grid, 1);
        tap(tile(grid, name));
        return screens.stepTo(screen);
    }

    static void assertPlacement(Cursor row, float opacity, float x, float y, float scale, float rotate) {
        assertEquals(opacity, row.getFloat(row.getColumnIndex("transparence")), 1e-4);
        assertEquals(x, row.getFloat(row.getColumnIndex("shift_x")), 1e-4);
        assertEquals(y, row.getFloat(row.getColumnIndex("shift_y")), 1e-4);
        assertEquals(scale, row.getFloat(row.getColumnIndex("scale")), 1e-4);
        assertEquals(rotate, row.getFloat(row.getColumnIndex("rotate")), 1e-4);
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

    /** Two fingers 100 px apart spread to 200 px and turn a quarter; the second finger lifts. */
    private static void pinch(Activity a) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 100, 100));
        a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 100, 100, 100, 300));
        a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 100, 300));
        a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 100, 100));
    }

    /** One finger drags by (30, 40). */
    private static void drag(Activity a) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 150, 200));
        a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 170, 230));
        a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 180, 240));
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
        DrawBaseActivity a = sketchOnDrawingScreen();

        // the served ARCore answers that it can't run here: the screen records that and traces on the camera view
        assertFalse(prefs.getBoolean("is_arcore", true));
        assertTrue(((ViewGroup) a.findViewById(R.id.camera_container)).getChildAt(0) instanceof SimpleView);
        assertEquals(BitmapFactory.decodeFile(a.getIntent().getStringExtra("image_gallery")).getWidth(),
                renderer(a).sketchBitmap.getWidth());
        // wall and floor need ARCore: their switch is hidden and its popup stays closed
        assertEquals(View.INVISIBLE, a.findViewById(R.id.wall_mode_checkbox).getVisibility());
        a.findViewById(R.id.wall_mode_checkbox).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.wall_popup_wall_title).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.photo_button).getVisibility());
    }

    @Test
    public void gesturesPlaceTheSketchAndBackSavesTheProject() throws Exception {
        DrawBaseActivity a = sketchOnDrawingScreen();
        String path = a.getIntent().getStringExtra("image_gallery");
        waitFor(() -> a.findViewById(R.id.camera_container).getWidth() > 0);

        // before the sketch is placed two fingers scale it (100 px apart → 200 px) and turn it a quarter
        pinch(a);

        // the tracker has placed the sketch on the paper (the renderer's callback)
        a.sketchPositionFound();
        idle(100);
        assertTrue(renderer(a).sketchPositionOnceFound);

        // one finger moves it
        drag(a);

        // a long press, then a sideways drag changes the opacity on its bar (rightwards is more in portrait)
        long t = SystemClock.uptimeMillis();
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

        Cursor row = projectRow("sketch_id", 1001);
        assertNotNull(row);
        String saved = row.getString(row.getColumnIndex("filename"));
        assertTrue(new File(BaseActivity.DEFAULT_PROJECTFOLDER, saved).exists());
        assertFalse(new File(path).exists());
        assertPlacement(row, opacity, 30f, 40f, 2f, (float) (-1.5 * Math.PI));
    }

    @Test
    public void reopenedProjectKeepsItsPlacement() throws Exception {
        DrawBaseActivity a = reopenedFromProjectsGrid("valnodor_20240102000009.png", DrawBaseActivity.class);
        assertEquals(0.7f, renderer(a).opacity, 1e-4);
        // the tracker gets the saved placement back once it finds the sheet; saving keeps it
        answerBack(a, true);
        waitFor(a::isFinishing);
        assertPlacement(projectRow("sketch_id", 7), 0.7f, 12f, -4f, 1.5f, 0.5f);
    }

    @Test
    public void savedProjectIsSyncedForAProUser() throws Exception {
        String token = signIn();
        DrawBaseActivity a = sketchOnDrawingScreen();
        paid(a);

        answerBack(a, true);
        waitFor(a::isFinishing);
        waitFor(() -> api(token).getProjects().toBlocking().first().getData().size() == 1);
        ProjectsData p = api(token).getProjects().toBlocking().first().getData().get(0);
        assertEquals(1001, p.getSketchId());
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
        // the lesson's first picture, as MainActivity.goToLesson stores it as the project; the app
        // converts the step pictures before it opens a lesson, so only an intent written here
        // reaches the screen with them missing
        String projectPath = png(projectFolder() + "valnodor_20240102000002.png", 0xff336699).getPath();
        new ValnoDorDatabaseHelper(app()).addProject("valnodor_20240102000002.png", false, false);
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
        DrawBaseActivity a = (DrawBaseActivity) new AppHost.Screens(DrawBaseActivity.class, intent).top();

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
        String photo = png(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/photo.png", 0xffff0000).getPath();
        AppHost.Screens screens = new AppHost.Screens(PictureEditActivity.class,
                new Intent(app(), PictureEditActivity.class).putExtra(PictureEditActivity.EXTRA_FILEPATH, photo));
        waitFor(() -> ((ImageView) screens.top().findViewById(R.id.image_container)).getDrawable() != null);
        tap(screens.top().findViewById(R.id.draw_ar_text));
        DrawBaseActivity a = screens.stepTo(DrawBaseActivity.class);
        a.sketchPositionFound();
        idle(59000);
        assertNull(shadowOf(a).peekNextStartedActivity());
        idle(2000);
        Intent paywall = shadowOf(a).getNextStartedActivity();
        assertEquals(BuyAppGalleryStoreActivity.class.getName(), paywall.getComponent().getClassName());
        assertEquals(BuyProVersionActivity.FROM_LIBRARY, paywall.getIntExtra("extra_from", -1));
        assertEquals(a.getSketchPath(), paywall.getStringExtra("extra_image"));
        assertTrue(a.isFinishing());

        // a pro user draws on without limit
        DrawBaseActivity pro = (DrawBaseActivity) new AppHost.Screens(DrawBaseActivity.class, a.getIntent()).top();
        paid(pro);
        pro.sketchPositionFound();
        idle(61000);
        assertNull(shadowOf(pro).peekNextStartedActivity());
        assertFalse(pro.isFinishing());
    }

    @Test
    public void photoGoesThroughItsHintToTheRendererAndIsSaved() throws Exception {
        DrawBaseActivity a = sketchOnDrawingScreen();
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
        assertEquals(1001, media.getInt(media.getColumnIndex("sketch_id")));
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
    public void timeLapseGoesThroughItsHintAndRecordsFromTheCamera() throws Exception {
        DrawBaseActivity a = sketchOnDrawingScreen();
        // the camera's preview session runs
        waitFor(() -> renderer(a).mCamera2Helper.cameraConfigured);
        View hint = a.findViewById(R.id.hint_message_photo);
        Checkable button = a.findViewById(R.id.video_button);
        tap(a.findViewById(R.id.video_button));
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(app().getText(R.string.cameracpp_message_video_title), ((TextView) hint.findViewById(R.id.message_title)).getText());
        hint.findViewById(R.id.message_gotitbuton).performClick();
        assertFalse(button.isChecked());

        // the next tap records: the camera's record session starts the recorder with the encoder found
        tap(a.findViewById(R.id.video_button));
        ShadowMediaRecorder recorder = shadowOf(a.recordVideoHelper.mediaRecorder);
        waitFor(() -> recorder.getState() == ShadowMediaRecorder.STATE_RECORDING);
        assertTrue(button.isChecked());
        assertEquals(MediaRecorder.VideoEncoder.H264, recorder.getVideoEncoder());
        assertEquals(1920, recorder.getVideoWidth());
        String video = recorder.getOutputPath();
        assertTrue(video.startsWith(EnvironmentStatics.DEFAULT_PHOTOFOLDER + "/valnodor_") && video.endsWith(".mov"));

        // a tap stops it; the video is listed with the sketch's media and the preview comes back
        tap(a.findViewById(R.id.video_button));
        assertFalse(button.isChecked());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals("1001", row("medias", new File(video).getName(), "sketch_id"));
        assertNull(ShadowToast.getLatestToast());
        waitFor(() -> renderer(a).mCamera2Helper.isOpen() && !a.isFinishing());
    }

    @Test
    public void closingTheScreenWhileRecordingKeepsTheTimeLapse() throws Exception {
        AppHost.Screens screens = fromSketchEditor(R.id.draw_ar_text);
        DrawBaseActivity a = screens.stepTo(DrawBaseActivity.class);
        waitFor(() -> renderer(a).mCamera2Helper.cameraConfigured);
        tap(a.findViewById(R.id.video_button));
        a.findViewById(R.id.hint_message_photo).findViewById(R.id.message_gotitbuton).performClick();
        tap(a.findViewById(R.id.video_button));
        ShadowMediaRecorder recorder = shadowOf(a.recordVideoHelper.mediaRecorder);
        waitFor(() -> recorder.getState() == ShadowMediaRecorder.STATE_RECORDING);
        String video = recorder.getOutputPath();

        // the screen closes with the recording still on: its end stops it and lists the video
        answerBack(a, true);
        waitFor(a::isFinishing);
        screens.stepTo(SketchEditActivity.class);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals("1001", row("medias", new File(video).getName(), "sketch_id"));
    }

    @Test
    public void theRenderThreadsHandlerTakesTheRecordMethodItSends() {
        RenderHandler handler = new RenderHandler(new BaseRenderThread(app(), null, 0) {
            @Override
            protected void draw() {
            }

            @Override
            protected void drawForRecord() {
            }
        });
        handler.setRecordMethod(1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timeLapseWithoutAVideoEncoderSaysSoOnEachTap() throws Exception {
        ShadowMediaCodecList.reset();
        DrawBaseActivity a = sketchOnDrawingScreen();
        waitFor(() -> renderer(a).mCamera2Helper.cameraConfigured);
        tap(a.findViewById(R.id.video_button));
        a.findViewById(R.id.hint_message_photo).findViewById(R.id.message_gotitbuton).performClick();
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            tap(a.findViewById(R.id.video_button));
            assertEquals(app().getString(R.string.error), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(((Checkable) a.findViewById(R.id.video_button)).isChecked());
    }

    /** The editor's drawing screen opens on a converted picture that is gone, closes at once and leaves the editor on top. */
    private static void closesAtOnce(AppHost.Screens screens, Class<? extends Activity> screen) {
        waitFor(() -> shadowOf(screens.top()).peekNextStartedActivityForResult() != null);
        Intent draw = shadowOf(screens.top()).peekNextStartedActivityForResult().intent;
        assertTrue(new File(draw.getStringExtra("image_gallery")).delete());
        Activity a = screens.stepTo(screen);
        waitFor(a::isFinishing);
        assertEquals("Sketch image not found", shadowOf(a).getResultIntent().getStringExtra("error_text"));
        // back on the editor, the screen's delayed work (its cutout layout after 500 ms) is gone with it
        screens.stepTo(SketchEditActivity.class);
        idle(1000);
    }

    @Test
    public void drawingScreensThatCloseAtOnceLeaveNoCrash() throws Exception {
        AppHost.Screens screens = fromSketchEditor(R.id.draw_ar_text);
        closesAtOnce(screens, DrawBaseActivity.class);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("is_crosses", true).commit();
        tap(screens.top().findViewById(R.id.draw_ar_text));
        closesAtOnce(screens, DrawCrossesActivity.class);
    }

    @Test
    public void crossesScreenReopensAProjectPlaysTheHelpVideoTakesGesturesAndSaves() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        prefs.edit().putBoolean("is_crosses", true).commit();
        DrawCrossesActivity a = reopenedFromProjectsGrid("valnodor_20240102000007.png", DrawCrossesActivity.class);
        View player = a.findViewById(R.id.hint_player);

        // the paper help video plays by itself on the first opens
        waitFor(() -> prefs.getInt("video_show_count", 0) == 1);
        assertEquals(View.VISIBLE, player.getVisibility());
        tap(a.findViewById(R.id.hint_player_close));
        assertEquals(View.GONE, player.getVisibility());
        tap(a.findViewById(R.id.need_help));
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(2, prefs.getInt("video_show_count", 0));
        tap(a.findViewById(R.id.hint_player_close));

        // the screen's own gestures: before the sketch is placed two fingers scale (×2) and turn
        // it, once placed one finger moves it (by 30, 40)
        pinch(a);
        a.sketchPositionFound();
        idle(100);
        drag(a);

        // "no" to the save question stays; "yes" saves the placement and closes
        answerBack(a, false);
        assertFalse(a.isFinishing());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.hint_message).getVisibility());
        answerBack(a, true);
        waitFor(a::isFinishing);
        Cursor row = projectRow("sketch_id", 7);
        assertTrue(new File(BaseActivity.DEFAULT_PROJECTFOLDER, row.getString(row.getColumnIndex("filename"))).exists());
        assertPlacement(row, 0.7f, 42f, 36f, 3f, (float) (0.5 - 1.5 * Math.PI));
    }
}
