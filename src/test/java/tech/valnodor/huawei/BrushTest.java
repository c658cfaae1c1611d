package tech.valnodor.huawei;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Checkable;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.EnvironmentStatics;
import tech.valnodor.huawei.brush.BrushActivity;
import tech.valnodor.huawei.brush.ToArDrawActivity;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.draw.DrawBaseActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.valnodor.huawei.DrawTest.idle;
import static tech.valnodor.huawei.DrawTest.project;
import static tech.valnodor.huawei.DrawTest.sketchIntent;
import static tech.valnodor.huawei.DrawTest.tap;

/** The brush screen: its canvas runs on the GL render thread (GLES does nothing here, files are written). */
public class BrushTest extends AppTest {

    /** Opens the screen as SketchEditActivity.openCameraActivity does for "draw on screen". */
    private static ActivityController<BrushActivity> open(Intent intent) {
        BrushActivity.clearBrushCache(org.robolectric.RuntimeEnvironment.getApplication(),
                PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()));
        ActivityController<BrushActivity> c = Robolectric.buildActivity(BrushActivity.class, intent).setup();
        surface(c.get().findViewById(R.id.fboActivity_surfaceView));
        return c;
    }

    /** The window's surface comes up once the view is laid out, as on a device. */
    static void surface(SurfaceView v) {
        waitFor(() -> v.getWidth() > 0);
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(v).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : h.getCallbacks()) {
            c.surfaceCreated(h);
            c.surfaceChanged(h, 1, v.getWidth(), v.getHeight());
        }
    }

    /** One finger drawn across the canvas, then the 50 ms until the stroke is committed. */
    private static void stroke(View canvas, float x, float y) {
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + 10 * i, y + 12 * i, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x + 100, y + 120, 0));
        idle(100);
    }

    private static File cache(String name) {
        return new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir().getPath() + File.pathSeparator + name);
    }

    private static boolean checked(BrushActivity a, int id) {
        return ((Checkable) a.findViewById(id)).isChecked();
    }

    @Test
    public void strokesUndoRedoAndDoneShowTheResult() throws Exception {
        BrushActivity a = open(sketchIntent(BrushActivity.class, project("valnodor_20240103000000.png", true), false)).get();
        View canvas = a.findViewById(R.id.fboActivity_surfaceView);
        stroke(canvas, 50, 50);
        stroke(canvas, 60, 200);
        // each stroke leaves an undo snapshot of both layers
        waitFor(() -> cache("Step2FG.png").exists() && cache("Step2BG.png").exists());
        View undo = a.findViewById(R.id.brush_undo), redo = a.findViewById(R.id.brush_redo);
        assertEquals(View.VISIBLE, undo.getVisibility());
        assertEquals(View.GONE, redo.getVisibility());

        tap(undo);
        waitFor(() -> redo.getVisibility() == View.VISIBLE);
        tap(redo);
        // back on the newest step, redo goes away again
        waitFor(() -> redo.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, undo.getVisibility());

        // "done": the time-lapse popup with the picture (MediaCodec video is device-only)
        tap(a.findViewById(R.id.done_button));
        waitFor(() -> a.findViewById(R.id.done_container).getVisibility() == View.VISIBLE);
        File thumb = new File(EnvironmentStatics.DEFAULT_PHOTOFOLDER + "/thumbs/valnodor_20240103000000.png");
        assertTrue(thumb.length() > 0);
        Cursor media = new ValnoDorDatabaseHelper(app()).getMedia(thumb.getName());
        assertTrue(media.moveToFirst());
        assertEquals("BRPicture", media.getString(media.getColumnIndex("type")));
        assertEquals(7, media.getInt(media.getColumnIndex("sketch_id")));

        // the switch shows the picture, which share hands to the chooser
        a.findViewById(R.id.popup_switch).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.res_image).getVisibility());
        tap(a.findViewById(R.id.brush_share));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith("thumbs/valnodor_20240103000000.png"));

        // the popup's close goes back to drawing; back then asks before leaving
        tap(a.findViewById(R.id.back_button_popup));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.done_container).getVisibility());
        a.onBackPressed();
        a.findViewById(R.id.hint_message).findViewById(R.id.message_yesbuton).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void toolsPalettesSlidersAndColourSampling() throws Exception {
        ActivityController<BrushActivity> c = open(sketchIntent(BrushActivity.class, project("valnodor_20240103000001.png", true), false));
        BrushActivity a = c.get();

        // the first tap chooses the tool, the second opens its palette
        tap(a.findViewById(R.id.brush_marker));
        assertTrue(checked(a, R.id.brush_marker));
        assertFalse(checked(a, R.id.brush_pencil));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.marker_colorpicker_palette).getVisibility());
        tap(a.findViewById(R.id.brush_marker));
        assertEquals(View.VISIBLE, a.findViewById(R.id.marker_colorpicker_palette).getVisibility());
        ((SeekBar) a.findViewById(R.id.marker_colorpicker_size)).setProgress(60);
        assertEquals(60, a.findViewById(R.id.marker_color_container).getLayoutParams().width);

        tap(a.findViewById(R.id.brush_eraser));
        tap(a.findViewById(R.id.brush_eraser));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.marker_colorpicker_palette).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.eraser_colorpicker_size).getVisibility());
        ((SeekBar) a.findViewById(R.id.eraser_colorpicker_size)).setProgress(100);
        // eraser diameter: 2 × (10 × 90 / 100 + 10)
        assertEquals(38, a.findViewById(R.id.eraser_size_image).getLayoutParams().width);

        // the brush takes the colour sampled from the canvas (white paper here; GL reads zeros)
        tap(a.findViewById(R.id.brush_brush));
        assertTrue(checked(a, R.id.brush_brush));
        tap(a.findViewById(R.id.brush_colorpicker));
        View canvas = a.findViewById(R.id.fboActivity_surfaceView);
        long t = SystemClock.uptimeMillis();
        // a touch while a palette was open only closes the palettes
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        View brushColor = a.findViewById(R.id.brush_color);
        waitFor(() -> ((ColorDrawable) brushColor.getBackground()).getColor() == Color.argb(56, 0, 0, 0));

        // the sketch opacity slider slides in and sets the canvas' sketch opacity, saved with the project
        tap(a.findViewById(R.id.brush_transparency));
        SeekBar sketchAlpha = a.findViewById(R.id.brush_sketch_alpha);
        waitFor(() -> sketchAlpha.getVisibility() == View.VISIBLE);
        sketchAlpha.setProgress(30);
        c.pause();
        ValnoDorDatabaseHelper db = new ValnoDorDatabaseHelper(app());
        waitFor(() -> {
            Cursor row = db.getAllProjectsList();
            return row.moveToFirst() && row.getInt(row.getColumnIndex("is_brush")) == 1 && Math.abs(row.getFloat(row.getColumnIndex("transparence")) - 0.3f) < 1e-4;
        });
        assertTrue(new File(BaseActivity.DEFAULT_PROJECTFOLDER + "resultsFG/valnodor_20240103000001.png").exists());
        assertTrue(new File(BaseActivity.DEFAULT_PROJECTFOLDER + "resultsBG/valnodor_20240103000001.png").exists());
    }

    @Test
    public void lessonStepsShowTheirTextAndTools() throws Exception {
        ArrayList<String> local = new ArrayList<>();
        for (String color : new String[]{"grey", "red", "green"}) {
            File f = new File(app().getCacheDir().getPath() + File.pathSeparator + "temp_" + color + ".png");
            DrawTest.png(f, Color.GRAY);
            local.add(f.getPath());
        }
        // as MainActivity.goToLesson opens free practice
        Intent intent = new Intent(app(), BrushActivity.class);
        intent.putExtra("extra_school_mode", true);
        intent.putExtra("image_existing", new File(project("valnodor_brush_20240103000002.png", true)).getName());
        intent.putExtra("extra_school_steps", new ArrayList<>(Arrays.asList("Circle", "Stem", "Shade")));
        intent.putExtra("extra_school_images_local", local);
        intent.putExtra("extra_school_instruments", new ArrayList<>(Arrays.asList(2, 23, 4)));
        intent.putExtra("extra_school_lesson_id", 1);
        intent.putExtra("extra_school_current_step", 0);
        intent.putExtra("extra_free", false);
        intent.putExtra("extra_origin", "lesson");
        BrushActivity a = open(intent).get();
        TextView info = a.findViewById(R.id.step_info);
        assertEquals("Circle", info.getText().toString());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.prev_step).getVisibility());

        // the first tool tap starts the lesson at its next step; its tools are pencil and marker (2, 3)
        tap(a.findViewById(R.id.brush_marker));
        assertEquals("Stem", info.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.brush_pencil).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.brush_marker).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.brush_brush).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.brush_eraser).getVisibility());

        // the last step has the paint brush (4), which is chosen for the user
        tap(a.findViewById(R.id.next_step));
        assertEquals("Shade", info.getText().toString());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.next_step).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.brush_marker).getVisibility());
        assertTrue(checked(a, R.id.brush_brush));
        tap(a.findViewById(R.id.prev_step));
        assertEquals("Stem", info.getText().toString());
        // an unpaid user's lesson counts as a tried free lesson
        assertTrue(app().getSharedPreferences("valnodorPrivatePrefs", 0).getBoolean("freelesson_once_tried", false));
    }

    @Test
    public void drawInArMakesANewProjectAndOpensTheDrawingScreen() throws Exception {
        AppHost.Screens screens = new AppHost.Screens(BrushActivity.class,
                sketchIntent(BrushActivity.class, project("valnodor_20240103000003.png", true), false));
        BrushActivity a = (BrushActivity) screens.top();
        surface(a.findViewById(R.id.fboActivity_surfaceView));
        View canvas = a.findViewById(R.id.fboActivity_surfaceView);
        stroke(canvas, 50, 50);
        assertEquals(View.VISIBLE, a.findViewById(R.id.brush_draw_ar_text).getVisibility());

        tap(a.findViewById(R.id.brush_draw_ar_text));
        waitFor(() -> { screens.step(); return screens.top() instanceof ToArDrawActivity; });
        Intent toAr = screens.top().getIntent();
        String name = toAr.getStringExtra("image_existing");
        assertTrue(new File(BaseActivity.DEFAULT_PROJECTFOLDER, name).length() > 0);
        assertTrue(new ValnoDorDatabaseHelper(app()).existsProject(name));
        assertEquals("preview_drawing_tool", toAr.getStringExtra("extra_origin"));

        waitFor(() -> { screens.step(); return screens.top() instanceof DrawBaseActivity; });
        DrawBaseActivity draw = (DrawBaseActivity) screens.top();
        assertEquals(BaseActivity.DEFAULT_PROJECTFOLDER + "/" + name, draw.getSketchPath());
        assertTrue(draw.getIntent().getBooleanExtra("extra_free", false));
        assertEquals(7, draw.getIntent().getIntExtra("extra_sketch_id", -1));

        // closing the drawing screen returns to the brush screen
        draw.finish();
        waitFor(() -> { screens.step(); return screens.top() == a; });
    }
}
