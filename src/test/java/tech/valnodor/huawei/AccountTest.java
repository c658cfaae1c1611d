/*
 * Drives the account screen against the stub server that AppTest starts, checking sign-up, log-in,
 * field checks, server errors, password restore and the terms and close controls. Each test opens
 * a fresh AccountActivity, fills its fields and taps its buttons through the small helpers below.
 * It then lets the main looper run until the screen finishes or shows the expected message.
 * Success is judged by the auth token that the screen stores in the default shared preferences.
 */
package tech.valnodor.huawei;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.UUID;

import tech.valnodor.huawei.account.AccountActivity;
import tech.valnodor.huawei.server.service.ServerService;
import tech.valnodor.huawei.server.service.ServiceGenerator;
import tech.valnodor.huawei.settings.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    /**
     * start builds and sets up the activity and idles the main looper, so the screen is ready for
     * input when it is returned.
     */
    private AccountActivity open() {
        return start(AccountActivity.class, new Intent(app(), AccountActivity.class));
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void tap(Activity a, int id) {
        tap(a.findViewById(id));
    }

    /**
     * Stays null until a log-in or sign-up succeeds, which fieldChecksAndServerErrorsShowMessages
     * relies on.
     */
    private String token() {
        return PreferenceManager.getDefaultSharedPreferences(app()).getString("extra_auth_token", null);
    }

    /**
     * Returns "" while the message view is hidden, so leftover text in a hidden view never matches
     * an expected message.
     */
    private static String message(Activity a) {
        TextView m = a.findViewById(R.id.account_message);
        return m.getVisibility() == View.VISIBLE ? m.getText().toString() : "";
    }

    @Test
    public void signUpRegistersLogsInAndStoresToken() {
        // A random 8-character part keeps each run's e-mail unused on the server, which lives on
        // across tests.
        String email = "new" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        AccountActivity a = open();
        type(a, R.id.account_name, "Bea Sketcher");
        type(a, R.id.account_email, email);
        type(a, R.id.account_pass, PASSWORD);
        tap(a, R.id.account_signup_button);
        // Waits until the screen closes itself, which it does after the server has answered.
        waitFor(a::isFinishing);

        // the token stored is one the server knows for this new account
        String name = ServiceGenerator.createService(ServerService.class, token()).getCurrentUser()
                .toBlocking().first().getData().getName();
        assertEquals("Bea Sketcher", name);
    }

    @Test
    public void logInWithExistingAccount() {
        String email = newAccount();
        AccountActivity a = open();
        // The login switch hides the name field and relabels the same button, so one button serves
        // both sign-up and log-in.
        tap(a, R.id.account_login);
        assertEquals(View.GONE, a.findViewById(R.id.account_name).getVisibility());
        assertEquals(a.getString(R.string.auth_login), ((TextView) a.findViewById(R.id.account_signup_button)).getText().toString());
        type(a, R.id.account_email, email);
        type(a, R.id.account_pass, PASSWORD);
        tap(a, R.id.account_signup_button);
        waitFor(a::isFinishing);
        assertTrue(token() != null);
    }

    @Test
    public void fieldChecksAndServerErrorsShowMessages() {
        String email = newAccount();
        AccountActivity a = open();
        // a short password is refused before any request
        type(a, R.id.account_name, "Ann");
        type(a, R.id.account_email, "other" + email);
        // Eight characters are refused here, while PASSWORD's nine pass the check below.
        type(a, R.id.account_pass, "12345678");
        tap(a, R.id.account_signup_button);
        assertEquals(a.getString(R.string.auth_password_length_error), message(a));

        // a taken e-mail: the server's error reaches the screen
        type(a, R.id.account_email, email);
        type(a, R.id.account_pass, PASSWORD);
        tap(a, R.id.account_signup_button);
        waitFor(() -> message(a).equals(a.getString(R.string.auth_login_error)));

        // a wrong password
        tap(a, R.id.account_login);
        type(a, R.id.account_pass, "wrong12345");
        tap(a, R.id.account_signup_button);
        waitFor(() -> message(a).equals(a.getString(R.string.auth_login_error)));

        // restoring the password of an unknown e-mail
        type(a, R.id.account_email, "nobody" + email);
        // The restore link uses whatever e-mail is typed, so an unknown address shows the e-mail
        // error instead of closing the screen.
        tap(a, R.id.account_clickhere);
        waitFor(() -> message(a).equals(a.getString(R.string.auth_email_error)));
        assertTrue(!a.isFinishing());
        assertNull(token());
    }

    @Test
    public void restorePasswordOfKnownEmail() {
        String email = newAccount();
        AccountActivity a = open();
        tap(a, R.id.account_login);
        type(a, R.id.account_email, email);
        tap(a, R.id.account_clickhere);
        waitFor(() -> message(a).equals(a.getString(R.string.auth_restore_password_success)));
    }

    @Test
    public void termsLinkOpensTermsPageAndCloseFinishes() {
        AccountActivity a = open();
        tap(a, R.id.account_terms);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // The terms link passes page 6 to the settings screen through this extra; -1 would mean
        // the extra was missing.
        assertEquals(6, next.getIntExtra("start_page", -1));
        tap(a, R.id.account_close);
        assertTrue(a.isFinishing());
    }
}
