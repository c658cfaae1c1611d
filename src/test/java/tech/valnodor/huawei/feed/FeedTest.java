/*
 * Robolectric tests for the Library tab's FeedFragment, driven by tapping views and polling with
 * waitFor or drawnUntil until the wanted state appears. Each test first reaches the main screen in
 * one of two ways. openFeedFromStart goes through the normal start. openFeed starts MainActivity
 * directly, where nothing is loaded, and presses "try again". The small helpers then find the
 * FeedFragment and its child list pages or section page by looking them up in the fragment
 * managers. The screens field is set by the opening step and is later used to follow activity
 * launches with stepTo, so it must be assigned before any stepTo call in the same test.
 */
package tech.valnodor.huawei.feed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.huawei.hms.iap.IapClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import tech.valnodor.huawei.AppHost;
import tech.valnodor.huawei.AppTest;
import tech.valnodor.huawei.MainActivity;
import tech.valnodor.huawei.R;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.pictureedit.SketchEditActivity;
import tech.valnodor.huawei.purchase.BuyAppGalleryStoreActivity;
import tech.valnodor.huawei.purchase.Products;
import tech.valnodor.huawei.settings.SettingsActivity;
import tech.valnodor.huawei.view.CheckableTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedTest extends AppTest {

    /**
     * Replaced by every opening helper and by tryAgainWithoutNetworkShowsTheError. Tests that call
     * screens.stepTo without one of those would use the previous value or null.
     */
    private AppHost.Screens screens;

    /** The app's start: launcher, hand chooser, main screen (which loaded the sections), Library tab. */
    private MainActivity openFeedFromStart() {
        screens = launchToMain();
        MainActivity main = (MainActivity) screens.top();
        closeStartPopups(screens);
        tap(main.findViewById(R.id.feed));
        // feed(main) stays null until the Library fragment has a view. Two header children means
        // both tab titles, Themes and Artists, are laid out.
        waitFor(() -> feed(main) != null && feed(main).pager.getAdapter() != null
                && ((RecyclerView) main.findViewById(R.id.feed_pager_header)).getChildCount() == 2);
        return main;
    }

    /**
     * The main screen as the start opens it, here with nothing loaded yet: the Library tab offers
     * "try again", which loads the sections from the server.
     */
    private MainActivity openFeed() {
        // Skips the launcher and hand chooser, so the Library tab starts empty and shows the
        // no-internet container instead of lists.
        screens = new AppHost.Screens(MainActivity.class, new Intent(app(), MainActivity.class));
        MainActivity main = (MainActivity) screens.top();
        main.findViewById(R.id.feed).performClick();
        waitFor(() -> feed(main) != null && main.findViewById(R.id.no_internet_container).getVisibility() == View.VISIBLE);
        View noInternet = main.findViewById(R.id.no_internet_container);
        // The pressed button starts the load. Its result is judged only by the waitFor below,
        // because the click returns before the server answers.
        main.findViewById(R.id.no_internet_try_again).performClick();
        // both answers are in when the progress is gone
        waitFor(() -> noInternet.getVisibility() == View.INVISIBLE
                && main.findViewById(R.id.waiting_progress_long).getVisibility() == View.INVISIBLE
                && page(main, 26) != null && page(main, 26).feedPageAdapter != null
                && page(main, 27) != null && page(main, 27).feedPageAdapter != null
                && ((RecyclerView) main.findViewById(R.id.feed_pager_header)).getChildCount() == 2);
        return main;
    }

    /**
     * Returns null when another tab is current or the fragment's view is not yet made. Polling
     * conditions can then test it first and only dereference it after a non-null check.
     */
    private static FeedFragment feed(MainActivity main) {
        Fragment f = main.getCurrentNavigationFragment();
        return f instanceof FeedFragment && f.getView() != null ? (FeedFragment) f : null;
    }

    /** The list page of themes (26) or artists (27). */
    private static FeedPageFragment page(MainActivity main, int parentId) {
        // Assumes feed(main) is not null, so callers must already be on a drawn Library tab. If
        // several fragments match, the first in the manager's list wins. Fragments without a view
        // are skipped so that detached pages are not returned.
        for (Fragment f : feed(main).getChildFragmentManager().getFragments()) {
            if (f instanceof FeedPageFragment && ((FeedPageFragment) f).parentId == parentId && f.getView() != null) {
                return (FeedPageFragment) f;
            }
        }
        return null;
    }

    /**
     * Null until a section has been opened and its page has a view. The first matching fragment is
     * taken.
     */
    private static FeedSectionPageFragment sectionPage(MainActivity main) {
        for (Fragment f : feed(main).getChildFragmentManager().getFragments()) {
            if (f instanceof FeedSectionPageFragment && f.getView() != null) {
                return (FeedSectionPageFragment) f;
            }
        }
        return null;
    }

    /** Opens the first theme's section from the themes page and waits until its page is in view. */
    private static void openFirstThemeSection(MainActivity main) {
        FeedFragment feed = feed(main);
        // Clicking the header of row 0 inserts the section page at pager index 1. The pager is
        // settled when scrollX equals exactly one page width, for example 1080 for a 1080-wide
        // pager.
        holder(page(main, 26).feedRecycler, 0).itemView.findViewById(R.id.section_header).performClick();
        drawnUntil(main, () -> feed.pager.getScrollX() == feed.pager.getWidth());
    }

    private static String title(RecyclerView list, int position) {
        // The cast holds only for holders made by FeedPageAdapter, so the list passed in must be a
        // themes or artists page, not a section grid.
        return ((FeedPageAdapter.ViewHolder) holder(list, position)).titleView.getText().toString();
    }

    @Test
    public void libraryShowsSectionsWithPreviewsAndLocks() {
        MainActivity main = openFeedFromStart();
        RecyclerView header = main.findViewById(R.id.feed_pager_header);
        assertEquals("Themes", ((TextView) header.getChildAt(0)).getText().toString());
        assertEquals("Artists", ((TextView) header.getChildAt(1)).getText().toString());
        waitFor(() -> page(main, 26) != null && page(main, 26).feedPageAdapter != null);

        RecyclerView themes = page(main, 26).feedRecycler;
        // Three themes in the order Animals, Flowers, Cars. The first has no lock and the third
        // does, which the later checks use.
        assertEquals(3, themes.getAdapter().getItemCount());
        assertEquals("Animals", title(themes, 0));
        assertEquals("Flowers", title(themes, 1));
        assertEquals("Cars", title(themes, 2));
        FeedPageAdapter.ViewHolder animals = (FeedPageAdapter.ViewHolder) holder(themes, 0);
        assertEquals(View.GONE, animals.mLock.getVisibility());
        // the previews come from the server through Fresco
        waitFor(() -> animals.mBigImageView.getHierarchy().hasImage() && animals.mSmallBottomRight.getHierarchy().hasImage());
        assertEquals(View.VISIBLE, ((FeedPageAdapter.ViewHolder) holder(themes, 2)).mLock.getVisibility());

        waitFor(() -> page(main, 27) != null && page(main, 27).feedPageAdapter != null);
        RecyclerView artists = page(main, 27).feedRecycler;
        assertEquals("Line art", title(artists, 0));
        assertEquals("Portraits", title(artists, 1));
        assertEquals(View.VISIBLE, ((FeedPageAdapter.ViewHolder) holder(artists, 1)).mLock.getVisibility());
    }

    @Test
    public void tabsSwipeAndSearch() {
        MainActivity main = openFeed();
        FeedFragment feed = feed(main);
        RecyclerView header = main.findViewById(R.id.feed_pager_header);
        // The tab click moves the pager and changes the search hint at once. The header's checked
        // state updates later, so it is polled.
        header.getChildAt(1).performClick();
        assertEquals(1, feed.pager.getCurrentItem());
        assertEquals("Search artists", feed.feedSearch.getHint().toString());
        waitFor(() -> ((CheckableTextView) header.getChildAt(1)).isChecked());

        // a swipe back to the themes page
        feed.pager.setCurrentItem(0);
        waitFor(() -> ((CheckableTextView) header.getChildAt(0)).isChecked());
        assertFalse(((CheckableTextView) header.getChildAt(1)).isChecked());

        // "low" occurs only in "Flowers", not in "Animals" or "Cars", so one row is left.
        feed.feedSearch.setText("low");
        waitFor(() -> page(main, 26).feedRecycler.getAdapter().getItemCount() == 1);
        assertEquals("Flowers", title(page(main, 26).feedRecycler, 0));
        // With no match, the not-found view replaces the list: the list becomes INVISIBLE, not
        // GONE.
        feed.feedSearch.setText("nothing like it");
        waitFor(() -> page(main, 26).notFoundContainer.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, page(main, 26).feedRecycler.getVisibility());
    }

    @Test
    public void sectionOpensItsGridAndBackReturns() {
        MainActivity main = openFeed();
        FeedFragment feed = feed(main);
        openFirstThemeSection(main);
        assertEquals(1, feed.pager.getCurrentItem());
        FeedSectionPageFragment section = sectionPage(main);
        RecyclerView grid = section.feedRecycler;
        waitFor(() -> grid.getAdapter() != null);
        // The first theme's grid has five cells. Cell 4 is the last, so its image loading shows
        // that every cell was bound. An unlocked section hides its lock with INVISIBLE.
        assertEquals(5, grid.getAdapter().getItemCount());
        FeedSectionPageAdapter.ViewHolder cell = (FeedSectionPageAdapter.ViewHolder) holder(grid, 4);
        waitFor(() -> cell.mImageView.getHierarchy().hasImage());
        assertEquals(View.INVISIBLE, section.lock.getVisibility());

        // Back while a section is open closes the section: the page count drops from 3 to 2 and
        // the pager returns to the themes page. The activity must not finish.
        main.onBackPressed();
        drawnUntil(main, () -> feed.pager.getAdapter().getCount() == 2);
        assertEquals(0, feed.pager.getCurrentItem());
        assertEquals(2, feed.pager.getAdapter().getCount());
        assertFalse(main.isFinishing());
    }

    @Test
    public void searchWithASectionOpenFiltersTheListPages() {
        MainActivity main = openFeed();
        FeedFragment feed = feed(main);
        openFirstThemeSection(main);
        // Typing while the section sits at index 1 rebuilds the themes page at index 0 with the
        // filter applied. That is why page(main, 26) is looked up again instead of reusing a
        // reference.
        feed.feedSearch.setText("low");
        // the themes page beside the section is made again, with the word
        waitFor(() -> page(main, 26) != null && page(main, 26).feedPageAdapter != null
                && page(main, 26).feedRecycler.getAdapter().getItemCount() == 1);
        assertEquals("Flowers", title(page(main, 26).feedRecycler, 0));
    }

    @Test
    public void backOnThemesWithAThemeSectionStillOpenLeavesTheApp() {
        MainActivity main = openFeed();
        FeedFragment feed = feed(main);
        openFirstThemeSection(main);
        // a swipe on to the artists, then the themes tab: the section stays open behind
        feed.pager.setCurrentItem(2);
        drawnUntil(main, () -> feed.pager.getScrollX() == 2 * feed.pager.getWidth());
        ((RecyclerView) main.findViewById(R.id.feed_pager_header)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Switching via the header leaves the section page in place, so the count is still 3. Back
        // from the themes page then finishes the activity instead of closing the section.
        drawnUntil(main, () -> feed.pager.getScrollX() == 0);
        assertEquals(0, feed.pager.getCurrentItem());
        assertEquals(3, feed.pager.getAdapter().getCount());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void freeSketchIsConvertedAndOpensTheSketchEditor() {
        Activity editor = tapFeedSketch().stepTo(SketchEditActivity.class);
        Intent intent = editor.getIntent();
        // The centre pixel of the converted file and of the shown bitmap must both match the first
        // pixel of blue.png. That checks the colour survived conversion and loading, without
        // depending on the image size.
        assertEquals(1001, intent.getIntExtra("extra_sketch_id", -1));
        // the sketch (blue.png) passed through CVJNINative.convertSketch into the editor's file
        Bitmap sketch = BitmapFactory.decodeFile(intent.getStringExtra(SketchEditActivity.EXTRA_FILEPATH));
        int blue = BitmapFactory.decodeFile("stubs/server/images/blue.png").getPixel(0, 0);
        assertEquals(blue, sketch.getPixel(sketch.getWidth() / 2, sketch.getHeight() / 2));
        ImageView shown = editor.findViewById(R.id.image_container);
        waitFor(() -> shown.getDrawable() instanceof BitmapDrawable);
        Bitmap editing = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(blue, editing.getPixel(editing.getWidth() / 2, editing.getHeight() / 2));
    }

    @Test
    public void lockedSketchOpensThePaywallAndUnlocksNothing() {
        MainActivity main = openFeed();
        // Row 2, Cars, is locked, so tapping its small top-left preview leads to the paywall
        // carrying sketch 1007 instead of to the editor.
        FeedPageAdapter.ViewHolder cars = (FeedPageAdapter.ViewHolder) holder(page(main, 26).feedRecycler, 2);
        cars.mSmallTopLeft.performClick();
        Activity pay = screens.stepTo(BuyAppGalleryStoreActivity.class);
        assertEquals(1007, pay.getIntent().getIntExtra("extra_sketch_id", -1));
        // Leaving the paywall without buying must return to MainActivity and keep Products locked.
        pay.onBackPressed();
        screens.stepTo(MainActivity.class);
        assertFalse(Products.PRODUCTS.isUnlocked());

        // the grid of a locked section leads there too
        cars.itemView.findViewById(R.id.section_header).performClick();
        waitFor(() -> sectionPage(main) != null);
        FeedSectionPageFragment section = sectionPage(main);
        // A locked section shows its lock as VISIBLE, unlike the INVISIBLE lock of an unlocked
        // section.
        assertEquals(View.VISIBLE, section.lock.getVisibility());
        RecyclerView grid = section.feedRecycler;
        waitFor(() -> grid.getAdapter() != null);
        // Cell 0 of the locked grid carries sketch 1006 into the paywall.
        holder(grid, 0).itemView.findViewById(R.id.image).performClick();
        assertEquals(1006, screens.stepTo(BuyAppGalleryStoreActivity.class).getIntent().getIntExtra("extra_sketch_id", -1));
        assertFalse(Products.PRODUCTS.isUnlocked());
    }

    @Test
    public void lockedSketchOpensOnceTheStoreReportsPaid() {
        MainActivity main = openFeed();
        FeedPageAdapter.ViewHolder cars = (FeedPageAdapter.ViewHolder) holder(page(main, 26).feedRecycler, 2);
        assertEquals(View.VISIBLE, cars.mLock.getVisibility());
        // bought elsewhere: the app's restore reads the store, and the locked sketch opens
        paid(main);
        // This is the same tap as in the locked test, but after paid(main) it reaches
        // SketchEditActivity with the same sketch id.
        cars.mSmallTopLeft.performClick();
        assertEquals(1007, screens.stepTo(SketchEditActivity.class).getIntent().getIntExtra("extra_sketch_id", -1));
    }

    @Test
    public void localeChangeLoadsTheSectionsAgain() {
        MainActivity main = openFeed();
        SQLiteDatabase db = new ValnoDorDatabaseHelper(main).getWritableDatabase();
        // Emptying the sections table first means that any rows found later can only come from the
        // reload that the locale broadcast starts.
        db.delete("sections", null, null);
        main.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Five rows is the total the server stubs yield for both list pages together.
        waitFor(() -> DatabaseUtils.queryNumEntries(db, "sections") == 5);
    }

    @Test
    public void leavingDuringARefreshCrashesNothing() {
        // A bare ActivityController is used instead of Screens, so the test itself can drive
        // pause, stop and destroy.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class)).setup();
        MainActivity main = screen.get();
        main.findViewById(R.id.feed).performClick();
        waitFor(() -> main.findViewById(R.id.no_internet_container).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.no_internet_try_again).performClick();
        // back before the server answers: the main screen closes and is destroyed; the answer
        // that comes then would throw on the main looper here
        main.onBackPressed();
        screen.pause().stop().destroy();
        // The condition never becomes true, so this simply keeps the looper running for the whole
        // 2000 wait. That lets the late server answer arrive after destroy. The test passes if
        // nothing throws.
        AppHost.waitFor(() -> false, 2000);
    }

    @Test
    public void tryAgainWithoutNetworkShowsTheError() {
        screens = new AppHost.Screens(MainActivity.class, new Intent(app(), MainActivity.class));
        MainActivity main = (MainActivity) screens.top();
        main.findViewById(R.id.feed).performClick();
        waitFor(() -> main.findViewById(R.id.no_internet_container).getVisibility() == View.VISIBLE);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, try again shows an alert instead of loading, and the no-internet
        // container stays visible.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(R.id.no_internet_try_again).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No internet connection", shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_internet_container).getVisibility());
    }

    @Test
    public void termsNoticeLinksToTermsAndClosesForGood() {
        MainActivity main = openFeed();
        View notice = main.findViewById(R.id.terms_message_container);
        assertEquals(View.VISIBLE, notice.getVisibility());
        TextView message = main.findViewById(R.id.terms_message);
        Spanned text = (Spanned) message.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The first clickable span must cover exactly "terms of use". Its click starts
        // SettingsActivity with start_page 6.
        assertEquals("terms of use", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(message);
        Intent terms = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(6, terms.getIntExtra("start_page", -1));

        main.findViewById(R.id.terms_message_close).performClick();
        assertEquals(View.GONE, notice.getVisibility());
        // Closing hides the notice and stores terms_message_closed as true in the default shared
        // preferences. The visit to another tab and back below checks that the rebuilt Library tab
        // reads that flag.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("terms_message_closed", false));
        // back to the Library tab later: the notice stays closed
        main.findViewById(R.id.school).performClick();
        // Waiting for feed(main) to become null proves the Library fragment was really replaced,
        // so the notice is checked on a newly made view.
        waitFor(() -> feed(main) == null);
        main.findViewById(R.id.feed).performClick();
        waitFor(() -> feed(main) != null && feed(main).pager.getAdapter() != null);
        assertEquals(View.GONE, main.findViewById(R.id.terms_message_container).getVisibility());
    }

    @Test
    public void proBannerOpensThePaywallWithARandomSketch() {
        MainActivity main = openFeed();
        main.findViewById(R.id.main_banner_button).performClick();
        Intent intent = screens.stepTo(BuyAppGalleryStoreActivity.class).getIntent();
        int sketch = intent.getIntExtra("extra_sketch_id", -1);
        // The banner picks a random sketch. Only its range, above 1000 and at most 2010, is fixed.
        // extra_from is 8 for this entry point.
        assertTrue(sketch > 1000 && sketch <= 2010);
        assertEquals(8, intent.getIntExtra("extra_from", -1));
    }

    @Test
    public void paidUserSeesNoBannerAndNoLocks() {
        // The annual subscription is registered as owned before the app starts, so Products
        // reports unlocked after the normal start. The banner button, its text and the lock on the
        // Cars row are all GONE.
        IapClient.TEST_ONLY_OWNED_PRODUCT_IDS.add(Products.ANNUAL_SUBSCRIPTION_SKU);
        MainActivity main = openFeedFromStart();
        assertTrue(Products.PRODUCTS.isUnlocked());
        assertEquals(View.GONE, main.findViewById(R.id.main_banner_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_banner_text).getVisibility());
        waitFor(() -> page(main, 26) != null && page(main, 26).feedPageAdapter != null);
        assertEquals(View.GONE, ((FeedPageAdapter.ViewHolder) holder(page(main, 26).feedRecycler, 2)).mLock.getVisibility());
    }
}
