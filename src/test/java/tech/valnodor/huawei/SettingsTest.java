/*
 * Robolectric tests for the settings screen, which keeps its pages in a ViewPager that grows and
 * shrinks as a stack: the hand page, the sign-up and log-in forms, web pages, links that leave the
 * app, and the subscription button. Each test builds the activity with open(), which runs setup()
 * and then idles the main looper so posted start-up work has run. scroll() settles the pager after
 * a page is pushed or popped, and page() finds the fragment for that page. Assertions read the
 * default SharedPreferences, where the screen writes the hand, the drawing mode and the auth
 * token.
 */
package tech.valnodor.huawei;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import tech.valnodor.huawei.browser.BrowserFragment;
import tech.valnodor.huawei.purchase.Products;
import tech.valnodor.huawei.settings.SettingsActivity;
import tech.valnodor.huawei.settings.page.SettingsHandPage;
import tech.valnodor.huawei.settings.page.SettingsLoginPage;
import tech.valnodor.huawei.settings.page.SettingsSignUpPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    /**
     * The same preferences the screen writes to, so a key set by a tap can be checked here, and a
     * key committed here is seen by the next open().
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Settings as the main screen's settings tab opens it. */
    private static SettingsActivity open() {
        // setup() runs create, start and resume on an Intent with no extras, so the screen starts
        // at its root page with the pager holding one item.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().get();
        idle();
        return settings;
    }

    /**
     * Moves the main looper's clock on by 50 ms and runs whatever was due in that time, so work
     * the screen posts during start-up or after a tap has run before the test asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Robolectric draws no frames: here each frame's draw runs the pager's scrolling (at most 600 ms). */
    private static void scroll(ViewPager pager) {
        // 50 frames of 16 ms each give 800 ms of looper time, more than the 600 ms a scroll can
        // take, so the current item and the adapter count are final when the loop ends.
        for (int frame = 0; frame < 50; frame++) {
            pager.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /**
     * Matches the exact class with ==, so a subclass of type is not returned; gives the first
     * match among the fragments the manager holds, or null when that page is not open.
     */
    private static <T extends Fragment> T page(SettingsActivity settings, Class<T> type) {
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == type) {
                return type.cast(f);
            }
        }
        return null;
    }

    @Test
    public void pageStackWithHandPageAndBack() {
        SettingsActivity settings = open();
        // Pushing a page takes the pager from item 0 to item 1; the assertions after each scroll
        // check that move and the later pop.
        ViewPager pager = settings.findViewById(R.id.settings_viewpager);
        tap(settings.findViewById(R.id.settings_hands_button));
        scroll(pager);
        assertEquals(1, pager.getCurrentItem());
        View hands = page(settings, SettingsHandPage.class).getView();
        assertEquals(View.VISIBLE, hands.findViewById(R.id.settings_right_handed_checkbox).getVisibility());
        // One tap both writes lefthanded=true and moves the check mark, so the right-hand mark
        // must become INVISIBLE as the left-hand one shows.
        tap(hands.findViewById(R.id.settings_left_handed_button));
        assertTrue(prefs().getBoolean("lefthanded", false));
        assertEquals(View.VISIBLE, hands.findViewById(R.id.settings_left_handed_checkbox).getVisibility());
        assertEquals(View.INVISIBLE, hands.findViewById(R.id.settings_right_handed_checkbox).getVisibility());

        // The first back press pops the hand page. The adapter count drops to 1, so the page is
        // removed and not only scrolled away from, and the activity stays open.
        settings.onBackPressed();
        scroll(pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertFalse(settings.isFinishing());
        // At the root page there is nothing to pop, so back finishes the activity.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void drawingModeSwitchStoresCrosses() {
        // commit() writes synchronously, so the value is in place before open() reads it; the mode
        // switch only shows when this flag is true.
        prefs().edit().putBoolean("essl3_supported", true).commit();
        SettingsActivity settings = open();
        View checkbox = settings.findViewById(R.id.settings_mode_default_checkbox);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_mode_container).getVisibility());
        // With is_crosses unset the default mode is on, so its check mark starts hidden.
        assertEquals(View.INVISIBLE, checkbox.getVisibility());
        tap(settings.findViewById(R.id.settings_modes_button));
        assertTrue(prefs().getBoolean("is_crosses", false));
        assertEquals(View.VISIBLE, checkbox.getVisibility());
        // A second tap flips the mode back. The default of true in the read below makes the
        // assertion fail if the key was removed rather than set to false.
        tap(settings.findViewById(R.id.settings_modes_button));
        assertFalse(prefs().getBoolean("is_crosses", true));

        // without ESSL3 only the crosses mode runs: no switch
        prefs().edit().putBoolean("essl3_supported", false).commit();
        // A fresh screen is needed because the flag is read when the screen opens, not while it is
        // shown.
        assertEquals(View.GONE, open().findViewById(R.id.settings_mode_container).getVisibility());
    }

    @Test
    public void signUpRegistersLogsInAndStoresTheToken() {
        SettingsActivity settings = open();
        tap(settings.findViewById(R.id.settings_tosignup_button));
        scroll(settings.findViewById(R.id.settings_viewpager));
        View form = page(settings, SettingsSignUpPage.class).getView();
        View send = form.findViewById(R.id.settings_login_button);
        // nanoTime makes each run's address new, so signing up never meets an account that an
        // earlier run left on the server.
        String email = "signup" + System.nanoTime() + "@example.com";
        ((EditText) form.findViewById(R.id.settings_email)).setText(email);
        ((EditText) form.findViewById(R.id.settings_pass)).setText(PASSWORD);
        // Email and password alone leave the send button disabled; it is enabled only once the
        // name is filled in as well.
        assertFalse(send.isEnabled());
        ((EditText) form.findViewById(R.id.settings_name)).setText("Ann");
        assertTrue(send.isEnabled());
        tap(send);

        // Sign-up and log-in go over the network, so the test waits until the token appears in
        // preferences instead of asserting right after the tap.
        waitFor(() -> prefs().getString("extra_auth_token", null) != null);
        // the server knows the account by its e-mail and password, and the token as its user
        login(email);
        // The stored token is used as the API credential, and the current user's name must be the
        // one typed into the form.
        assertEquals("Ann", api(prefs().getString("extra_auth_token", null)).getCurrentUser().toBlocking().first().getData().getName());
        // and the form closes
        ViewPager pager = settings.findViewById(R.id.settings_viewpager);
        scroll(pager);
        // A count of 1 after the scroll shows that a successful sign-up pops the form page.
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    public void logInPageOpensEmptyAfterTheSignUpPageAndKeepsItsOwnTextAcrossARecreate() {
        // The controller is kept so the same activity can later be paused, have its state saved
        // and be destroyed as in a configuration change.
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup();
        idle();
        tap(c.get().findViewById(R.id.settings_tosignup_button));
        scroll(c.get().findViewById(R.id.settings_viewpager));
        View signUp = page(c.get(), SettingsSignUpPage.class).getView();
        ((EditText) signUp.findViewById(R.id.settings_name)).setText("Ann");
        ((EditText) signUp.findViewById(R.id.settings_email)).setText("ann@example.com");
        ((EditText) signUp.findViewById(R.id.settings_pass)).setText(PASSWORD);
        // Back pops the filled sign-up page; the log-in page pushed next must not take over its
        // text.
        c.get().onBackPressed();
        scroll(c.get().findViewById(R.id.settings_viewpager));
        tap(c.get().findViewById(R.id.settings_tologin_button));
        scroll(c.get().findViewById(R.id.settings_viewpager));
        View logIn = page(c.get(), SettingsLoginPage.class).getView();
        assertEquals("", ((EditText) logIn.findViewById(R.id.settings_email)).getText().toString());
        assertEquals("", ((EditText) logIn.findViewById(R.id.settings_pass)).getText().toString());
        // With both fields empty, the log-in button stays disabled.
        assertFalse(logIn.findViewById(R.id.settings_login_button).isEnabled());

        // what the user types on a page stays with it when the screen is made anew (a rotation)
        ((EditText) logIn.findViewById(R.id.settings_email)).setText("bob@example.com");
        Bundle state = new Bundle();
        // The order pause, saveInstanceState, stop, destroy matches what the platform does on a
        // rotation; the Bundle holds the fragment and view state.
        c.pause().saveInstanceState(state).stop().destroy();
        // setup(state) restores the page stack from the Bundle, so the log-in page is found again
        // with the email typed before.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup(state).get();
        idle();
        assertEquals("bob@example.com", ((EditText) page(again, SettingsLoginPage.class).getView()
                .findViewById(R.id.settings_email)).getText().toString());
    }

    @Test
    public void logInWithAWrongPasswordShowsAnErrorAndStoresNoToken() {
        String email = newAccount();
        SettingsActivity settings = open();
        tap(settings.findViewById(R.id.settings_tologin_button));
        // Here the page is awaited by polling for its fragment instead of calling scroll(); the
        // fragment exists once the page has been added.
        waitFor(() -> page(settings, SettingsLoginPage.class) != null);
        View form = page(settings, SettingsLoginPage.class).getView();
        ((EditText) form.findViewById(R.id.settings_email)).setText(email);
        ((EditText) form.findViewById(R.id.settings_pass)).setText("wrongpass1");
        tap(form.findViewById(R.id.settings_login_button));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app().getString(R.string.auth_login_error), ShadowToast.getTextOfLatestToast());
        // A failed log-in shows the error toast and writes no token.
        assertNull(prefs().getString("extra_auth_token", null));

        ((EditText) form.findViewById(R.id.settings_pass)).setText(PASSWORD);
        tap(form.findViewById(R.id.settings_login_button));
        waitFor(() -> prefs().getString("extra_auth_token", null) != null);
    }

    @Test
    public void webPagesShowTheirTitleAndAnOfflinePanel() {
        SettingsActivity settings = open();
        tap(settings.findViewById(R.id.settings_about_button));
        waitFor(() -> page(settings, BrowserFragment.class) != null);
        View about = page(settings, BrowserFragment.class).getView();
        assertEquals(app().getString(R.string.settings_about_app),
                ((TextView) about.findViewById(R.id.settings_title)).getText().toString());
        WebView web = about.findViewById(R.id.browser_webview);
        assertEquals("https://drawing-app.example/about/", shadowOf(web).getLastLoadedUrl());

        // offline: the panel instead of the page, and retry loads it once the network is back
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so it can be put back before the retry.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline to the code that checks for
        // connectivity.
        shadowOf(cm).setActiveNetworkInfo(null);
        // A new screen is opened after the network is dropped, because the browser page checks the
        // connection when it is opened.
        SettingsActivity offline = open();
        tap(offline.findViewById(R.id.settings_privacy_button));
        waitFor(() -> page(offline, BrowserFragment.class) != null);
        View privacy = page(offline, BrowserFragment.class).getView();
        assertEquals(View.VISIBLE, privacy.findViewById(R.id.no_connection_container).getVisibility());
        // While offline the WebView has loaded nothing, and the panel covers it.
        assertNull(shadowOf((WebView) privacy.findViewById(R.id.browser_webview)).getLastLoadedUrl());
        shadowOf(cm).setActiveNetworkInfo(network);
        // Retry runs only after the network info is back, so the check passes and the policy page
        // loads while the panel hides.
        tap(privacy.findViewById(R.id.no_connection_retry));
        assertEquals(View.INVISIBLE, privacy.findViewById(R.id.no_connection_container).getVisibility());
        assertEquals("https://drawing-app.example/policy/",
                shadowOf((WebView) privacy.findViewById(R.id.browser_webview)).getLastLoadedUrl());
    }

    @Test
    public void rateContactBugLogAndSocialLinksLeaveTheApp() {
        SettingsActivity settings = open();
        tap(settings.findViewById(R.id.settings_rateus_button));
        // getNextStartedActivity takes the oldest started intent from the shadow's queue, so each
        // tap's intent is read in the order the taps happened.
        Intent market = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=tech.valnodor.huawei", market.getDataString());

        tap(settings.findViewById(R.id.settings_contactus_button));
        // The contact intent is wrapped in a chooser, so the real email intent is the one in
        // EXTRA_INTENT.
        Intent contact = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hi@drawing-app.example", contact.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        tap(settings.findViewById(R.id.settings_sendbug_button));
        // The bug report is started only after posted work has run, so the looper is moved on a
        // full second before the intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent bug = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@drawing-app.example", bug.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> logs = bug.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The log is attached as a content Uri from the app's own provider authority, not as a raw
        // file path, with a path that ends at Logs/logcat.txt.
        assertEquals("tech.valnodor.huawei.provider", logs.get(0).getAuthority());
        assertTrue(logs.get(0).getPath().endsWith("Logs/logcat.txt"));

        tap(settings.findViewById(R.id.settings_follow_inst));
        Intent social = shadowOf(settings).getNextStartedActivity();
        // The social link sends a web URL to one specific app package.
        assertEquals("com.instagram.android", social.getPackage());
        assertEquals("https://www.instagram.com/drawing.app", social.getDataString());
    }

    @Test
    public void cancelSubscriptionOnlyForAPaidUser() {
        // A user who has not paid never sees the cancel button.
        assertEquals(View.GONE, open().findViewById(R.id.settings_cancel_subscription_button).getVisibility());

        // paid() is given a screen to set the purchase state; a second, fresh screen is then
        // opened so the button's visibility is worked out from that state.
        paid(open());
        SettingsActivity paid = open();
        View cancel = paid.findViewById(R.id.settings_cancel_subscription_button);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        tap(cancel);
        Uri manage = shadowOf(paid).getNextStartedActivity().getData();
        assertEquals("pay", manage.getScheme());
        // The manage-subscription intent uses the pay scheme and names the annual SKU in its sku
        // query parameter.
        assertEquals(Products.ANNUAL_SUBSCRIPTION_SKU, manage.getQueryParameter("sku"));
    }
}
