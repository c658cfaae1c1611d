/*
 * Robolectric tests of the main screen: switching tabs, keeping the open tab across a recreate,
 * the one-time spotlight hints, the first-start chain of popups, the daily reminder, the news
 * popup, the rate-us banner and leaving with back. The tests pick which popups appear by seeding
 * keys in the default preferences and in the private file valnodorPrivatePrefs before the activity
 * starts. quietMain seeds those keys so that no popup is due, and launchToMain goes through the
 * app's start path into the main screen. Started activities are checked with
 * peekNextStartedActivity, which leaves each intent in place.
 */
package tech.valnodor.huawei;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

import tech.valnodor.huawei.application.PreventMemoryLeakActivity;
import tech.valnodor.huawei.draw.crosses.DrawCrossesActivity;
import tech.valnodor.huawei.feed.FeedFragment;
import tech.valnodor.huawei.hints.LaunchHintActivity;
import tech.valnodor.huawei.pictureedit.GamePopupActivity;
import tech.valnodor.huawei.profile.ProfileFragment;
import tech.valnodor.huawei.purchase.BuyAppGalleryStoreActivity;
import tech.valnodor.huawei.school.SchoolFragment;
import tech.valnodor.huawei.selectgallery.SelectGalleryActivity;
import tech.valnodor.huawei.settings.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private SharedPreferences privatePrefs() {
        return app().getSharedPreferences("valnodorPrivatePrefs", Context.MODE_PRIVATE);
    }

    /** The main screen with no popup due: first-start offer and video hints behind, no news. */
    private AppHost.Screens quietMain() {
        // commit, unlike apply, writes synchronously, so the values are on disk before
        // MainActivity reads them.
        privatePrefs().edit().putBoolean("start_popup_showed", false).putInt("launch_video_hint_count", 3).commit();
        return new AppHost.Screens(MainActivity.class, new Intent());
    }

    /** Runs the main looper over the next frame (posts wait behind a frame's layout pass). */
    private static void idle() {
        idle(50);
    }

    private static Intent nextStarted(Activity a) {
        // Peeking does not remove the intent, so calling this twice in a row returns the same
        // intent, as the lesson checks do after waitFor.
        return shadowOf(a).peekNextStartedActivity();
    }

    @Test
    public void tabsSwitchAndSettingsReturnsToTheOpenTab() {
        AppHost.Screens screens = quietMain();
        MainActivity main = (MainActivity) screens.top();
        // School is the tab that is checked on a fresh start.
        assertTrue(main.school.isChecked());

        // Settings opens its screen; back from it, the open tab shows checked again
        tap(main.settings);
        assertEquals(SettingsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        screens.step();
        screens.top().onBackPressed();
        screens.step();
        // Returning from Settings re-checks the open tab in a posted step, so the looper has to
        // run before the check marks are read.
        idle();
        assertTrue(main.school.isChecked());
        assertFalse(main.settings.isChecked());

        tap(main.feed);
        assertTrue(main.feed.isChecked());
        assertFalse(main.school.isChecked());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.body) instanceof FeedFragment);
        // Feed shows the header logo, while Profile and School show a title string instead.
        assertEquals(View.VISIBLE, main.headerLogo.getVisibility());

        tap(main.profile);
        assertTrue(main.profile.isChecked());
        assertFalse(main.feed.isChecked());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.body) instanceof ProfileFragment);
        assertEquals(app().getString(R.string.header_profile), main.headerTitle.getText().toString());

        tap(main.school);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.body) instanceof SchoolFragment);
        assertEquals(app().getString(R.string.header_school), main.headerTitle.getText().toString());
    }

    @Test
    public void openTabOutlivesARecreate() {
        // The same seeding as quietMain, written out because this test builds the controller
        // itself so it can save and restore it.
        privatePrefs().edit().putBoolean("start_popup_showed", false).putInt("launch_video_hint_count", 3).commit();
        ActivityController<MainActivity> before = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        tap(before.get().profile);

        // the screen turns: the activity is made again from its saved state (Icepick's currentCheck)
        Bundle state = new Bundle();
        // Pause, save, stop and destroy run in lifecycle order, so the bundle holds the state a
        // real turn of the screen would leave.
        before.pause().saveInstanceState(state).stop().destroy();
        // setup(state) hands the saved bundle to the new activity, which must bring Profile back
        // rather than the default School tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup(state).get();
        idle();
        assertTrue(main.profile.isChecked());
        assertFalse(main.school.isChecked());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.body) instanceof ProfileFragment);
    }

    @Test
    public void spotlightHintsShowOncePerTabAndGalleryButton() {
        MainActivity main = (MainActivity) quietMain().top();
        View circle = main.findViewById(R.id.mainhint_circle);
        TextView title = main.findViewById(R.id.mainhint_title);
        // No hint shows until a tab is switched.
        assertEquals(View.GONE, circle.getVisibility());

        tap(main.feed);
        assertEquals(View.VISIBLE, circle.getVisibility());
        assertEquals(app().getString(R.string.mainhint_feed_title), title.getText().toString());
        // The shown flag is written as soon as the hint appears, so it is stored before it is
        // dismissed.
        assertTrue(prefs().getBoolean("prefs_mainhint_feed_shown", false));
        tap(circle);
        assertEquals(View.GONE, circle.getVisibility());

        tap(main.school);
        assertEquals(app().getString(R.string.mainhint_school_title), title.getText().toString());
        // Tapping the top background also dismisses the hint; School's flag is then stored, so
        // going back to Feed shows nothing.
        tap(main.findViewById(R.id.mainhint__bg_top));
        tap(main.feed);
        assertEquals(View.GONE, circle.getVisibility());

        // the gallery button: the first tap explains it, the next one opens the picker
        tap(main.galleryButton);
        assertEquals(View.VISIBLE, circle.getVisibility());
        assertEquals(app().getString(R.string.mainhint_bottom_title), title.getText().toString());
        // The first gallery tap only shows the hint and starts no activity.
        assertNull(nextStarted(main));
        tap(circle);
        tap(main.galleryButton);
        assertEquals(SelectGalleryActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void firstStartOffersProThenVideoHintsThenTheFreeLesson() {
        // Every media source is reported as 3000 ms long with no preparation delay, so the hint
        // videos can prepare and play under the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AppHost.Screens screens = launchToMain();
        MainActivity main = (MainActivity) screens.top();
        // With no start keys seeded, the Pro offer comes first; backing out of it leads on to the
        // video hints.
        screens.stepTo(BuyAppGalleryStoreActivity.class).onBackPressed();
        Activity hint = screens.stepTo(LaunchHintActivity.class);
        TextView title = hint.findViewById(R.id.starthint_popup_title);
        View next = hint.findViewById(R.id.starthint_popup_next_button);
        int[] titles = {R.string.launch_hint_title_0, R.string.launch_hint_title_1, R.string.launch_hint_title_2};
        for (int page = 0; page < 3; page++) {
            idle();
            // The player is read through reflection from the view's private field named player.
            MediaPlayer video = ReflectionHelpers.getField(hint.findViewById(R.id.res_player), "player");
            assertTrue(video.isPlaying());
            assertTrue(video.isLooping());
            assertEquals(app().getString(titles[page]), title.getText().toString());
            tap(next);
        }
        // The third next closes the hint screen.
        assertTrue(hint.isFinishing());
        screens.step();

        // the next free lesson (the first) opens in the drawing screen
        waitFor(() -> nextStarted(main) != null);
        Intent draw = nextStarted(main);
        // the GL probe found no ESSL3 here, so the crosses mode is on
        assertEquals(DrawCrossesActivity.class.getName(), draw.getComponent().getClassName());
        // Lesson 1 is the first free lesson, and the origin extra records that it came from the
        // start hint.
        assertEquals(1, draw.getIntExtra("extra_school_lesson_id", 0));
        assertEquals("try_start_hint", draw.getStringExtra("extra_origin"));
    }

    @Test
    public void dailyNotificationOpensTheFreeLessonOffer() {
        Calendar before = Calendar.getInstance();
        quietMain();
        // The two readings bracket the launch, so a run that crosses midnight still has a valid
        // expected day.
        Calendar after = Calendar.getInstance();
        // a locked app arms tomorrow's 9:00 reminder
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        before.add(Calendar.DAY_OF_MONTH, 1);
        after.add(Calendar.DAY_OF_MONTH, 1);
        String day = String.format("%tF", at);
        // %tF formats yyyy-MM-dd; the trigger day must be the day after either reading, e.g.
        // launched just before midnight on day D, both D+1 and D+2 are accepted.
        assertTrue(day, day.equals(String.format("%tF", before)) || day.equals(String.format("%tF", after)));

        // the alarm fires: a notification that opens the app
        alarms.fireAlarm(alarm);
        idle();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder is posted with notification id 0.
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals(app().getString(R.string.test_free_lesson), shadowOf(n).getContentTitle().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ZeroActivity.class.getName(), open.getComponent().getClassName());

        AppHost.Screens screens = launchToMain(open);
        MainActivity main = (MainActivity) screens.top();
        // Running ten seconds of posted work lets the app record lesson 1 as done and then start
        // the offer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(privatePrefs().getStringSet("extra_done_lessons", null).contains("1"));
        assertTrue(screens.step());
        Activity offer = screens.top();
        assertTrue(offer instanceof GamePopupActivity);
        tap(offer.findViewById(R.id.brush_draw_button));
        screens.step();
        waitFor(() -> nextStarted(main) != null);
        // Accepting the offer starts lesson 2, the next one after the done lesson 1.
        assertEquals(2, nextStarted(main).getIntExtra("extra_school_lesson_id", 0));
    }

    @Test
    public void freeLessonOfferClosesWithoutFreeLessons() {
        // offline start: no course of free lessons in the database
        Activity offer = Robolectric.buildActivity(GamePopupActivity.class, new Intent()).setup().get();
        // With no free lessons to offer, the popup finishes as soon as it is set up.
        assertTrue(offer.isFinishing());
    }

    @Test
    public void newsPopupShowsOncePerNews() {
        privatePrefs().edit().putBoolean("start_popup_showed", false).putInt("launch_video_hint_count", 3).commit();
        AppHost.Screens screens = launchToMain();
        Activity news = screens.stepTo(NewsActivity.class);
        assertEquals("New lessons", ((TextView) news.findViewById(R.id.brush_popup_title)).getText().toString());
        // The shown news id is stored in showed_news_list, which is what suppresses it on the next
        // launch.
        assertTrue(prefs().getStringSet("showed_news_list", null).contains("1"));
        tap(news.findViewById(R.id.back_button_popup));
        assertTrue(news.isFinishing());

        AppHost.Screens again = launchToMain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second launch within a second starts nothing, so the same news is not shown again.
        assertNull(nextStarted(again.top()));
    }

    @Test
    public void rateUsBannerAfterSixVisits() {
        // Seeding show_count to 5 makes this launch the one that shows the banner.
        privatePrefs().edit().putInt("show_count", 5).commit();
        MainActivity main = (MainActivity) quietMain().top();
        assertEquals(View.VISIBLE, main.rateUsContainer.getVisibility());
        assertEquals("Do you like the app? Rate us on AppGallery", main.rateUsSubtitle.getText().toString());
        tap(main.findViewById(R.id.message_yes_button));
        // Answering sets show_count to -1.
        assertEquals(-1, privatePrefs().getInt("show_count", 0));
        assertEquals(View.INVISIBLE, main.rateUsContainer.getVisibility());
        Intent market = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Yes opens the store page through an ACTION_VIEW link that ends in the app's package id.
        assertTrue(market.getDataString().endsWith("id=tech.valnodor.huawei"));

        privatePrefs().edit().putInt("show_count", 5).commit();
        MainActivity other = (MainActivity) quietMain().top();
        tap(other.findViewById(R.id.message_no_button));
        assertEquals(-1, privatePrefs().getInt("show_count", 0));
        Intent mail = nextStarted(other);
        // No also sets the count to -1, but starts a chooser instead of the store link.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
    }

    @Test
    public void backFromMainLeavesTheApp() {
        MainActivity main = (MainActivity) quietMain().top();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        Intent leave = nextStarted(main);
        // Back does not simply close the app: it starts PreventMemoryLeakActivity.
        assertEquals(PreventMemoryLeakActivity.class.getName(), leave.getComponent().getClassName());
        // That activity finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(PreventMemoryLeakActivity.class, leave).setup().get().isFinishing());
    }
}
