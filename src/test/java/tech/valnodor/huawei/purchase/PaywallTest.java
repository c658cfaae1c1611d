/*
 * Robolectric tests of the pro-version paywall on the store screen: prices and plan choice, the
 * terms box that gates continue, restore, closing itself once the store reports a purchase, and
 * every entry that opens it. Each test launches the app to the main screen and keeps the screens
 * in a field, so helpers can step into the activities it starts; the first start queues the
 * paywall. Owned products are set through IapClient.TEST_ONLY_OWNED_PRODUCT_IDS, and
 * Products.PRODUCTS tells whether pro is unlocked.
 */
package tech.valnodor.huawei.purchase;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.huawei.hms.iap.IapClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import tech.valnodor.huawei.AppHost;
import tech.valnodor.huawei.AppTest;
import tech.valnodor.huawei.MainActivity;
import tech.valnodor.huawei.R;
import tech.valnodor.huawei.settings.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pro-version paywall on the store of this build (AppGallery, on the unpaid HMS IAP stand-in). */
public class PaywallTest extends AppTest {

    /**
     * Set by startApp, which every test calls before touching the screens.
     */
    private AppHost.Screens screens;

    /** The app's start: launcher, hand chooser, main screen (after the start-up purchase refresh). */
    private MainActivity startApp() {
        screens = launchToMain();
        return (MainActivity) screens.top();
    }

    /** The paywall that the main screen opens on the first start, with the store's prices loaded. */
    private BuyAppGalleryStoreActivity firstStartPaywall() {
        startApp();
        // A non-empty bottom price marks the store's catalogue as loaded; the prices are not all
        // there as soon as the screen starts.
        BuyAppGalleryStoreActivity pay = screens.stepTo(BuyAppGalleryStoreActivity.class);
        waitFor(() -> text(pay, R.id.bottom_block_price).length() > 0);
        return pay;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity a, int id) {
        return ((Checkable) a.findViewById(id)).isChecked();
    }

    /** The store screen that the activity asked for last, left for the screens to start. */
    private static Intent storeRequest(Activity a) {
        // Peeks rather than pops, so the request stays queued for the screens to start; each entry
        // must use BUY_PRO_RESULT as its request code.
        ShadowActivity.IntentForResult r = shadowOf(a).peekNextStartedActivityForResult();
        assertNotNull(r);
        assertEquals(BuyAppGalleryStoreActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(BuyProVersionActivity.BUY_PRO_RESULT, r.requestCode);
        return r.intent;
    }

    private static String toast() {
        // String.valueOf turns a missing toast into "null", so equals checks on the result do not
        // throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paywallShowsTheStorePlansTermsLinksAndCloses() {
        BuyAppGalleryStoreActivity pay = firstStartPaywall();
        // The first start opens the paywall with FROM_FIRST_START, and the subtitle matches it.
        assertEquals(BuyProVersionActivity.FROM_FIRST_START, pay.getIntent().getIntExtra("extra_from", -1));
        assertEquals("Unlock all lessons", text(pay, R.id.proversion_popup_subtitle));
        assertNotNull(find(pay.findViewById(R.id.purchase_feature_recyclerview), R.id.feature_text, "All sketches in the library"));
        // the prices of the store's catalogue; the year plan is chosen
        assertEquals("USD 19.99", text(pay, R.id.top_block_price));
        assertEquals("Year / USD 29.99 ( ~2USD/month)", text(pay, R.id.center_block_price_2));
        assertEquals("USD 4.99", text(pay, R.id.bottom_block_price));
        assertTrue(checked(pay, R.id.center_block_selected));
        assertEquals("3 days free, then USD 29.99 per year", text(pay, R.id.continue_uptitle));
        assertEquals("Try 3 days free", text(pay, R.id.purchase_continue));

        // Tapping the monthly plan's subtitle selects it, clears the year plan and switches the
        // texts from the trial to the plain monthly price.
        tap(pay.findViewById(R.id.bottom_block_subtitle));
        assertTrue(checked(pay, R.id.bottom_block_selected));
        assertFalse(checked(pay, R.id.center_block_selected));
        assertEquals("USD 4.99 per month", text(pay, R.id.continue_uptitle));
        assertEquals("Continue", text(pay, R.id.purchase_continue));

        // continue follows the terms box
        assertFalse(checked(pay, R.id.purchase_continue));
        tap(pay.findViewById(R.id.continue_checkbox));
        assertTrue(checked(pay, R.id.purchase_continue));

        tap(pay.findViewById(R.id.proversion_popup_bottom_privacy));
        // Privacy opens settings at page 5, terms at page 6.
        Intent page = shadowOf(pay).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(5, page.getIntExtra("start_page", -1));
        tap(pay.findViewById(R.id.proversion_popup_bottom_terms));
        assertEquals(6, shadowOf(pay).getNextStartedActivityForResult().intent.getIntExtra("start_page", -1));

        // Close finishes the paywall and the screens return to the main screen.
        tap(pay.findViewById(R.id.proversion_close));
        assertTrue(pay.isFinishing());
        screens.stepTo(MainActivity.class);
    }

    @Test
    public void continueWantsTheTermsAndTheStoreCancelsThePurchase() {
        BuyAppGalleryStoreActivity pay = firstStartPaywall();
        // Without the terms box, continue only toasts a reminder.
        tap(pay.findViewById(R.id.purchase_continue));
        assertEquals("Please accept the terms first", toast());

        tap(pay.findViewById(R.id.continue_checkbox));
        // The toast count taken before the tap shows when the store's answer arrives as a new
        // toast.
        int shown = ShadowToast.shownToastCount();
        tap(pay.findViewById(R.id.purchase_continue));
        // the store's answer is shown; the paywall stays usable, and nothing is unlocked
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertNotEquals("Please accept the terms first", toast());
        assertFalse(pay.isFinishing());
        assertEquals(View.INVISIBLE, pay.findViewById(R.id.waiting_progress).getVisibility());
        // After the answer no product is unlocked and no purchase recorded.
        assertFalse(Products.PRODUCTS.isUnlocked());
        assertTrue(Products.PRODUCTS.getPurchases().isEmpty());
    }

    @Test
    public void restoreFollowsTheStoreAndOpensTheLockedLesson() {
        MainActivity main = startApp();
        // the first start's paywall is left unopened
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        // The queued first-start paywall is cleared so it is never started.
        shadowOf(main).clearNextStartedActivities();
        View decor = main.getWindow().getDecorView();
        // A one-element array lets the polling lambda hand the found view out.
        View[] cat = new View[1];
        // the Lessons page, scrolled down to a locked lesson
        waitFor(() -> {
            // Each poll scrolls the second pager page's lesson list by 100 pixels until a lesson
            // titled "Cat" is on screen.
            ViewGroup page = (ViewGroup) ((ViewGroup) main.findViewById(R.id.school_pager)).getChildAt(1);
            if (page != null) page.findViewById(R.id.lessons_list).scrollBy(0, 100);
            return (cat[0] = find(decor, R.id.lesson_title, "Cat")) != null;
        });
        tap(cat[0]);
        waitFor(() -> find(decor, R.id.buy_lesson_button, null) != null
                && find(decor, R.id.buy_lesson_button, null).isShown());
        tap(find(decor, R.id.buy_lesson_button, null));
        storeRequest(main);
        Activity pay = screens.stepTo(BuyAppGalleryStoreActivity.class);
        waitFor(() -> text(pay, R.id.bottom_block_price).length() > 0);

        tap(pay.findViewById(R.id.purchase_already));
        // With no owned product, restore toasts failure and leaves the paywall open and pro
        // locked.
        waitFor(() -> toast().equals("Something went wrong"));
        assertFalse(pay.isFinishing());
        assertFalse(Products.PRODUCTS.isUnlocked());

        // With the annual subscription owned, restore finishes the paywall and unlocks pro.
        IapClient.TEST_ONLY_OWNED_PRODUCT_IDS.add(Products.ANNUAL_SUBSCRIPTION_SKU);
        tap(pay.findViewById(R.id.purchase_already));
        waitFor(pay::isFinishing);
        assertEquals("Purchases restored", toast());
        assertTrue(Products.PRODUCTS.isUnlocked());
        // back on the lesson, it opens for drawing
        screens.stepTo(MainActivity.class);
        // The lesson now shows its draw button and hides the buy button.
        waitFor(() -> find(decor, R.id.draw_screen, null).isShown()
                && !find(decor, R.id.buy_lesson_button, null).isShown());
    }

    @Test
    public void paywallClosesItselfWhenTheStoreReportsPaid() {
        MainActivity main = startApp();
        assertFalse(Products.PRODUCTS.isUnlocked());
        // bought elsewhere: the store now reports the subscription
        IapClient.TEST_ONLY_OWNED_PRODUCT_IDS.add(Products.ANNUAL_SUBSCRIPTION_SKU);
        Activity pay = screens.stepTo(BuyAppGalleryStoreActivity.class);
        waitFor(pay::isFinishing);
        assertTrue(Products.PRODUCTS.isUnlocked());
        screens.stepTo(MainActivity.class);
        // the banner's entry opens nothing more
        shadowOf(main).clearNextStartedActivities();
        // With pro unlocked, the banner starts no store screen.
        tap(main.findViewById(R.id.main_banner_button));
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void eachEntryOpensTheStoreScreen() {
        MainActivity main = startApp();
        // the first start's popup has its own request code; closed, the video hint follows it
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        // The first-start popup uses BUY_PRO_RESULT_FIRST_START, unlike the other entries.
        assertEquals(BuyProVersionActivity.BUY_PRO_RESULT_FIRST_START, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        closeStartPopups(screens);

        // school banner, on the courses page: a random lesson
        waitFor(() -> main.findViewById(R.id.main_banner_button).getVisibility() == View.VISIBLE);
        tap(main.findViewById(R.id.main_banner_button));
        Intent school = storeRequest(main);
        assertEquals(BuyProVersionActivity.FROM_BANNER_COURSES, school.getIntExtra("extra_from", -1));
        // The courses banner offers a lesson with a positive sketch id and an online image under
        // the local content address.
        assertTrue(school.getIntExtra("extra_sketch_id", -1) > 0);
        assertTrue(school.getStringExtra("extra_image_online").startsWith("http://localhost/content/"));
        shadowOf(main).clearNextStartedActivities();

        // profile, gallery page: banner and "buy pro" offer a random sketch
        tap(main.findViewById(R.id.profile));
        waitFor(() -> main.findViewById(R.id.user_buypro) != null);
        tap(main.findViewById(R.id.main_banner_button));
        assertEquals(BuyProVersionActivity.FROM_BANNER_GALLERY, storeRequest(main).getIntExtra("extra_from", -1));
        shadowOf(main).clearNextStartedActivities();
        tap(main.findViewById(R.id.user_buypro));
        Intent profile = storeRequest(main);
        assertEquals(BuyProVersionActivity.FROM_BANNER_GALLERY, profile.getIntExtra("extra_from", -1));
        // The profile's buy-pro entry offers a sketch whose id is above 1000.
        assertTrue(profile.getIntExtra("extra_sketch_id", -1) > 1000);
        shadowOf(main).clearNextStartedActivities();

        // the third choice of a popup, back from settings, is the pay popup; its store screen opens
        tap(main.findViewById(R.id.settings));
        screens.stepTo(SettingsActivity.class).onBackPressed();
        screens.stepTo(MainActivity.class);
        assertEquals(BuyProVersionActivity.FROM_NO_MORE_LESSONS, storeRequest(main).getIntExtra("extra_from", -1));
        // The store screen opened from that popup shows the same subtitle as the first start's.
        assertEquals("Unlock all lessons", text(screens.stepTo(BuyAppGalleryStoreActivity.class), R.id.proversion_popup_subtitle));
    }
}
