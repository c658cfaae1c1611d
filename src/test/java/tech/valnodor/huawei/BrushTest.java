/*
 * Robolectric tests for the brush screen, driven through helpers from AppTest such as
 * fromSketchEditor, canvasRunning, tap, idle and waitFor. Each test opens a library sketch through
 * the sketch editor and sends synthetic touch events to the canvas view. It then checks the
 * results in three places: on disk (undo snapshots in the cache directory, project layers and
 * thumbnails), in the database (media and project rows), and in view visibility. Canvas work
 * finishes asynchronously, so tests poll with waitFor rather than asserting straight after an
 * action.
 */
package tech.valnodor.huawei;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.SeekBar;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;

import java.io.File;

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

/** The brush screen: its canvas runs on the GL render thread (GLES does nothing here, files are written). */
public class BrushTest extends AppTest {

    /** A library sketch opened through the sketch editor's "draw on screen". */
    private static BrushActivity open() {
        return canvasRunning(fromSketchEditor(R.id.draw_screen).stepTo(BrushActivity.class));
    }

    /** One finger drawn across the canvas, then the 50 ms until the stroke is committed. */
    private static void stroke(View canvas, float x, float y) {
        // Every event shares the down time t, and event times advance 20 ms per move, so the
        // gesture spans 240 ms.
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, each 10 px right and 12 px down, so the last lands at (x + 100, y + 120).
            // From (50, 50) the path ends at (150, 170), and the UP event repeats that point.
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + 10 * i, y + 12 * i, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x + 100, y + 120, 0));
        // Idling 100 ms gives the commit delay a margin before callers look for undo files.
        idle(100);
    }

    private static File cache(String name) {
        // Undo snapshots named StepNFG.png / StepNBG.png are looked up directly in the Robolectric
        // application's cache directory.
        return new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir().getPath() + File.separator + name);
    }

    private static boolean checked(BrushActivity a, int id) {
        // The id must name a view implementing Checkable; any other view throws
        // ClassCastException.
        return ((Checkable) a.findViewById(id)).isChecked();
    }

    @Test
    public void strokesUndoRedoAndDoneShowTheResult() throws Exception {
        BrushActivity a = open();
        // The project file name passed to the screen; later it names the thumbnail and the shared
        // file.
        String name = a.getIntent().getStringExtra("image_existing");
        View canvas = a.findViewById(R.id.fboActivity_surfaceView);
        stroke(canvas, 50, 50);
        stroke(canvas, 60, 200);
        // each stroke leaves an undo snapshot of both layers
        waitFor(() -> cache("Step2FG.png").exists() && cache("Step2BG.png").exists());
        // With two committed steps and no undo yet, undo is shown and redo stays hidden.
        View undo = a.findViewById(R.id.brush_undo), redo = a.findViewById(R.id.brush_redo);
        assertEquals(View.VISIBLE, undo.getVisibility());
        assertEquals(View.GONE, redo.getVisibility());

        tap(undo);
        // Visibility changes after undo are applied asynchronously, hence polling instead of
        // asserting.
        waitFor(() -> redo.getVisibility() == View.VISIBLE);
        tap(redo);
        // back on the newest step, redo goes away again
        waitFor(() -> redo.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, undo.getVisibility());

        // "done": the time-lapse popup with the picture (MediaCodec video is device-only)
        tap(a.findViewById(R.id.done_button));
        waitFor(() -> a.findViewById(R.id.done_container).getVisibility() == View.VISIBLE);
        // The thumbnail reuses the project's file name under the photo folder's thumbs directory.
        File thumb = new File(EnvironmentStatics.DEFAULT_PHOTOFOLDER + "/thumbs/" + name);
        assertTrue(thumb.length() > 0);
        Cursor media = new ValnoDorDatabaseHelper(app()).getMedia(thumb.getName());
        assertTrue(media.moveToFirst());
        assertEquals("BRPicture", media.getString(media.getColumnIndex("type")));
        // The media row carries the id of the library sketch the screen was opened with (1001 in
        // these fixtures).
        assertEquals(1001, media.getInt(media.getColumnIndex("sketch_id")));

        // the switch shows the picture, which share hands to the chooser
        a.findViewById(R.id.popup_switch).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.res_image).getVisibility());
        tap(a.findViewById(R.id.brush_share));
        // getNextStartedActivity consumes the recorded intent, so it can be read only once.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT; its stream URI ending in
        // thumbs/<name> shows that the thumbnail is what gets shared.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith("thumbs/" + name));

        // the popup's close goes back to drawing; back then asks before leaving
        tap(a.findViewById(R.id.back_button_popup));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.done_container).getVisibility());
        // Back does not close at once; it shows hint_message, and its yes button finishes the
        // activity.
        a.onBackPressed();
        a.findViewById(R.id.hint_message).findViewById(R.id.message_yesbuton).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aShortStrokeIsPaintedAndCommittedAsAnUndoStep() throws Exception {
        BrushActivity a = open();
        View canvas = a.findViewById(R.id.fboActivity_surfaceView);
        // two moves stay buffered (a batch is painted at five points) until the finger lifts
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 80, 90, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 110, 130, 0));
        // The UP event flushes the two buffered moves; being the first stroke, it produces Step1
        // snapshots.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 110, 130, 0));
        waitFor(() -> cache("Step1FG.png").exists() && cache("Step1BG.png").exists());
    }

    @Test
    public void toolsPalettesSlidersAndColourSampling() throws Exception {
        BrushActivity a = open();
        String name = a.getIntent().getStringExtra("image_existing");

        // the first tap chooses the tool, the second opens its palette
        tap(a.findViewById(R.id.brush_marker));
        // Tools are exclusive: choosing the marker unchecks the pencil, and its palette stays
        // hidden until a second tap.
        assertTrue(checked(a, R.id.brush_marker));
        assertFalse(checked(a, R.id.brush_pencil));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.marker_colorpicker_palette).getVisibility());
        tap(a.findViewById(R.id.brush_marker));
        assertEquals(View.VISIBLE, a.findViewById(R.id.marker_colorpicker_palette).getVisibility());
        ((SeekBar) a.findViewById(R.id.marker_colorpicker_size)).setProgress(60);
        // Slider progress maps one to one onto the colour preview's width: progress 60 gives width
        // 60.
        assertEquals(60, a.findViewById(R.id.marker_color_container).getLayoutParams().width);

        tap(a.findViewById(R.id.brush_eraser));
        // The eraser also takes two taps, and opening it closes the marker palette.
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
        // This second DOWN, with no palette open, is the touch that samples the colour.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        View brushColor = a.findViewById(R.id.brush_color);
        // The expected colour is black at alpha 56 × 255 / 100 = 142 in integer arithmetic (14280
        // / 100 truncated).
        waitFor(() -> ((ColorDrawable) brushColor.getBackground()).getColor() == Color.argb(56 * 255 / 100, 0, 0, 0));

        // the sketch opacity slider slides in and sets the canvas' sketch opacity, saved with the project
        tap(a.findViewById(R.id.brush_transparency));
        SeekBar sketchAlpha = a.findViewById(R.id.brush_sketch_alpha);
        waitFor(() -> sketchAlpha.getVisibility() == View.VISIBLE);
        sketchAlpha.setProgress(30);
        // Pausing triggers the project save, which completes asynchronously, so the row is polled.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        ValnoDorDatabaseHelper db = new ValnoDorDatabaseHelper(app());
        waitFor(() -> {
            Cursor row = db.getAllProjectsList();
            // Progress 30 is stored as transparence 0.3; floats are compared within 1e-4.
            return row.moveToFirst() && row.getInt(row.getColumnIndex("is_brush")) == 1 && Math.abs(row.getFloat(row.getColumnIndex("transparence")) - 0.3f) < 1e-4;
        });
        assertTrue(new File(BaseActivity.DEFAULT_PROJECTFOLDER + "resultsFG/" + name).exists());
        assertTrue(new File(BaseActivity.DEFAULT_PROJECTFOLDER + "resultsBG/" + name).exists());
    }

    @Test
    public void pauseSavesTheProjectAndItsLayersInACustomProjectFolder() throws Exception {
        // a folder chosen in the settings, without a trailing separator
        String folder = app().getFilesDir().getPath() + "/My Projects";
        // commit() writes synchronously, so the folder setting is in place before the screen
        // opens.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("projectfolder", folder).commit();
        BrushActivity a = open();
        String name = a.getIntent().getStringExtra("image_existing");
        // Opening the screen already writes the project image into the chosen folder.
        assertTrue(new File(folder, name).length() > 0);

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        // The row helper returns column values as strings, hence "1001".
        waitFor(() -> "1001".equals(row("projects", name, "sketch_id")));
        assertTrue(new File(folder, name).length() > 0);
        // The folder has no trailing separator, so the test adds "/" itself when building the
        // layer paths.
        assertTrue(new File(folder + "/resultsFG/" + name).exists());
        assertTrue(new File(folder + "/resultsBG/" + name).exists());
    }

    @Test
    public void drawInArMakesANewProjectAndOpensTheDrawingScreen() throws Exception {
        // The Screens stack is kept so the test can step on through the AR hand-off and the
        // drawing screen.
        AppHost.Screens screens = fromSketchEditor(R.id.draw_screen);
        BrushActivity a = canvasRunning(screens.stepTo(BrushActivity.class));
        View canvas = a.findViewById(R.id.fboActivity_surfaceView);
        stroke(canvas, 50, 50);
        // The draw-in-AR entry is checked visible after one committed stroke.
        assertEquals(View.VISIBLE, a.findViewById(R.id.brush_draw_ar_text).getVisibility());

        tap(a.findViewById(R.id.brush_draw_ar_text));
        // ToArDrawActivity's intent carries the name of the newly created project, which must
        // already exist on disk and in the database.
        Intent toAr = screens.stepTo(ToArDrawActivity.class).getIntent();
        String name = toAr.getStringExtra("image_existing");
        assertTrue(new File(BaseActivity.DEFAULT_PROJECTFOLDER, name).length() > 0);
        assertTrue(new ValnoDorDatabaseHelper(app()).existsProject(name));
        assertEquals("preview_drawing_tool", toAr.getStringExtra("extra_origin"));

        DrawBaseActivity draw = screens.stepTo(DrawBaseActivity.class);
        // The drawing screen's sketch path joins the default project folder, "/", and the new
        // project name.
        assertEquals(BaseActivity.DEFAULT_PROJECTFOLDER + "/" + name, draw.getSketchPath());
        assertTrue(draw.getIntent().getBooleanExtra("extra_free", false));
        // The new project stays tied to the original library sketch id and is opened in free mode.
        assertEquals(1001, draw.getIntent().getIntExtra("extra_sketch_id", -1));

        // closing the drawing screen returns to the brush screen
        draw.finish();
        // After the drawing screen finishes, stepping back yields the same BrushActivity instance,
        // not a recreated one.
        assertEquals(a, screens.stepTo(BrushActivity.class));
    }
}
