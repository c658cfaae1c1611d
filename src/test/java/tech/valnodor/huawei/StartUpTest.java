/*
 * Robolectric tests for app launch: the splash activity, the first-run hand chooser, the SSL/GL
 * probe screen and the main screen, along with the content that the splash saves into the local
 * SQLite database. Each test starts a new chain of screens at ZeroActivity through AppHost.Screens
 * and moves it on with step() and stepTo() until the expected activity is on top. The offline test
 * shows that the splash also goes on by itself after about five seconds when no content arrives.
 */
package tech.valnodor.huawei;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;

import java.io.File;
import java.time.Duration;

import tech.valnodor.huawei.application.CheckSslActivity;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.school.SchoolFragment;
import tech.valnodor.huawei.server.response.schoolnet.Step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartUpTest extends AppTest {

    private static AppHost.Screens launch() {
        // ACTION_MAIN starts the splash the way the launcher would, and each call begins a
        // separate chain of screens.
        return new AppHost.Screens(ZeroActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void firstRunAsksTheHandThenLaterRunsGoStraightOn() {
        AppHost.Screens screens = launch();
        // The chooser only shows once the splash decides this is a first run, so the test waits
        // for it instead of checking right after launch.
        waitFor(() -> screens.top().findViewById(R.id.zero_lefthand).getVisibility() == View.VISIBLE);
        View go = screens.top().findViewById(R.id.zero_let_s_go);
        // The go button stays INVISIBLE until a hand is picked; the click on the left-hand button
        // makes it visible.
        assertEquals(View.INVISIBLE, go.getVisibility());
        screens.top().findViewById(R.id.left_handed_button).performClick();
        assertEquals(View.VISIBLE, go.getVisibility());
        go.performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        assertTrue(prefs.getBoolean("lefthanded", false));
        // Passing the chooser writes both the hand and hint_shown, and hint_shown is what keeps a
        // later launch from asking again.
        assertTrue(prefs.getBoolean("hint_shown", false));
        CheckSslActivity probe = screens.stepTo(CheckSslActivity.class);
        MainActivity main = screens.stepTo(MainActivity.class);
        // the GL probe is done once the main screen is up: back from there does not return to it
        assertTrue(probe.isFinishing());
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.body) instanceof SchoolFragment);
        // After a first run the main screen opens on the school tab, and the feed tab is not
        // checked.
        assertTrue(main.school.isChecked());
        assertFalse(main.feed.isChecked());

        // a later run: no hand chooser, and the main screen comes once the content is in, before
        // the splash's 5 s fallback (the app's clock is held back while the content loads)
        long started = SystemClock.uptimeMillis();
        AppHost.Screens again = launch();
        View chooser = again.top().findViewById(R.id.zero_lefthand);
        // step() is called on each poll until the main screen is on top; false after the 20000 ms
        // limit would fail the test.
        assertTrue(AppHost.waitSlowClock(() -> {
            again.step();
            return again.top() instanceof MainActivity;
        }, 20000));
        assertNotEquals(View.VISIBLE, chooser.getVisibility());
        // Getting there in under 5000 ms means the loaded content opened the main screen, not the
        // timed fallback.
        assertTrue(SystemClock.uptimeMillis() - started < 5000);
    }

    @Test
    public void splashStoresContentAndDeviceChecks() throws Exception {
        AppHost.Screens screens = launch();
        ZeroActivity zero = (ZeroActivity) screens.top();
        ProgressBar bar = zero.findViewById(R.id.circular_progress_bar_long);
        // The splash's long progress bar reaches 100 only when loading has finished, so the
        // database is read after that.
        waitFor(() -> bar.getProgress() == 100);

        SQLiteDatabase db = new ValnoDorDatabaseHelper(app()).getReadableDatabase();
        // Each count query gets its table plus a WHERE clause; the numbers are what the content
        // seeded for this test should produce.
        assertEquals(3, count(db, "sections WHERE parent_id = 26"));
        assertEquals(2, count(db, "sections WHERE parent_id = 27"));
        assertEquals(4, count(db, "lessons"));
        assertEquals(2, count(db, "lessons WHERE set_product_id = 'tech.valnodor.lessonpack.1'"));
        assertEquals(1, ZeroActivity.newsToShow.getData().getId());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // Both device-check keys must have been written; the first is also checked to hold false,
        // and the default of true means a missing key could not pass.
        assertTrue(prefs.contains(ZeroActivity.PREF_ARCORE));
        assertFalse(prefs.getBoolean(ZeroActivity.PREF_ARCORE, true));
        assertTrue(prefs.contains(ZeroActivity.PREF_HUAWEI));

        // the first free lesson's steps are drawn ahead as sketches
        for (Step step : new ValnoDorDatabaseHelper(app()).getAllSteps(1)) {
            // Each sketch is cached as temp<id>_<position>.png, so a step with id 3 at position 0
            // is temp3_0.png; the wait lasts until the file has bytes, since it is drawn in the
            // background.
            File sketch = new File(app().getCacheDir().getPath() + File.separator + "temp" + step.getId() + "_" + step.getPosition() + ".png");
            waitFor(() -> sketch.length() > 0);
        }
    }

    @Test
    public void offlineTheSplashGoesOnAfterFiveSeconds() {
        // hint_shown=true skips the hand chooser, so the only thing holding the splash is the
        // content load.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("hint_shown", true).commit();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        AppHost.Screens screens = launch();
        // After 4900 ms, still short of 5 s, step() finds no next screen to move to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(screens.step());
        // Another 200 ms takes the clock to 5100 ms, past the fallback, so the chain can reach the
        // main screen with nothing loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        screens.stepTo(MainActivity.class);
        // Offline, no lessons were saved.
        assertEquals(0, count(new ValnoDorDatabaseHelper(app()).getReadableDatabase(), "lessons"));
    }

    /**
     * from is pasted in after FROM, so a caller can add a WHERE clause, as in "lessons WHERE ...";
     * COUNT(*) always returns one row, which moveToFirst reaches, and try-with-resources closes
     * the cursor.
     */
    private static int count(SQLiteDatabase db, String from) {
        try (android.database.Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + from, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
