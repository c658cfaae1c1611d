/*
 * Drives the app through Robolectric in a loop that runs until RUN_MS has passed or no taps are
 * left. Each pass steps the screens and reads the top activity's visible texts. A new activity or
 * a change in text counts as a new screen, which is saved and restarts the quiet timer. After
 * QUIET_MS without change, the next tap is used; if none is left, the run stops. shots numbers the
 * PNG files in the order they are saved.
 */
package tech.valnodor.huawei;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * The start: Robolectric as the phone. Launches the launcher activity with the real application,
 * runs the app's looper and background work, follows the activities it starts, saves a PNG of
 * each screen under target/screens/ and prints its texts; where the app waits for the user, taps
 * the view ids given in -Dtaps (comma separated), in order ("back" presses Back).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * The screen must stay unchanged this long before a tap is sent or the run ends.
     */
    private static final long QUIET_MS = 3000;
    /**
     * Upper bound on the whole run, even while screens keep changing.
     */
    private static final long RUN_MS = 90000;
    private int shots;

    @Test
    public void start() throws IOException {
        Deque<String> taps = new ArrayDeque<>();
        String given = System.getProperty("taps", "");
        if (!given.isEmpty()) {
            // Example: -Dtaps=next_button,back taps the view with id next_button, then presses
            // Back.
            taps.addAll(Arrays.asList(given.split(",")));
        }
        AppHost.prepare(RuntimeEnvironment.getApplication());
        // the phone plays every video; Robolectric's player is told a length for each (a second)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        AppHost.Screens screens = new AppHost.Screens(ZeroActivity.class, launch);
        String shown = null;
        long quietSince = System.currentTimeMillis();
        long end = quietSince + RUN_MS;
        while (System.currentTimeMillis() < end) {
            AppHost.waitFor(() -> false, 200);
            boolean moved = screens.step();
            String texts = texts(screens.top().getWindow().getDecorView(), new StringBuilder()).toString();
            String now = screens.top().getClass().getSimpleName() + ":" + texts;
            // The key combines the activity class with its texts, so the same texts under another
            // activity still count as a new screen.
            if (moved || !now.equals(shown)) {
                shown = now;
                quietSince = System.currentTimeMillis();
                save(screens.top(), texts);
            } else if (System.currentTimeMillis() - quietSince > QUIET_MS) {
                if (taps.isEmpty()) {
                    break;
                }
                // Each tap is used once; with no taps left, the next quiet period ends the run.
                String id = taps.poll();
                Activity top = screens.top();
                // An unknown name makes getIdentifier return 0, which finds no view; "back" is
                // meant to land here as a command, not a view id.
                View v = top.findViewById(top.getResources().getIdentifier(id, "id", top.getPackageName()));
                System.out.println("tap " + id + (v == null && !id.equals("back") ? ": no such view on this screen" : ""));
                if (v != null) {
                    v.performClick();
                } else if (id.equals("back")) {
                    top.onBackPressed();
                }
                // Restarts the quiet timer so the tap's effect has QUIET_MS to appear before the
                // next tap.
                quietSince = System.currentTimeMillis();
            }
        }
    }

    private void save(Activity activity, String texts) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Waits up to a second for the window to get a width, since a view not yet laid out cannot
        // be drawn.
        AppHost.waitFor(() -> root.getWidth() > 0, 1000);
        File dir = new File("target/screens");
        dir.mkdirs();
        // The screen's texts are still printed under this label when there is no size to draw.
        String name = "(not laid out yet)";
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            // The counter goes up only when a PNG is written: the third saved screen of
            // MainActivity is named "03-MainActivity.png".
            name = String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName());
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        System.out.println("screen " + name + " " + activity.getClass().getName() + ": " + texts);
    }

    private static StringBuilder texts(View v, StringBuilder out) {
        // A hidden view is skipped along with everything beneath it.
        if (!v.isShown()) {
            return out;
        }
        // A TextView with text adds that text and ends the walk of that branch; an empty TextView
        // adds nothing, and only a ViewGroup is descended into.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Texts are joined with " | ", with no separator before the first.
            out.append(out.length() > 0 ? " | " : "").append(((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }
}
