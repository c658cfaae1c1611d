package tech.valnodor.huawei.school;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.huawei.hms.iap.IapClient;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import tech.valnodor.huawei.AppHost;
import tech.valnodor.huawei.AppTest;
import tech.valnodor.huawei.MainActivity;
import tech.valnodor.huawei.R;
import tech.valnodor.huawei.ZeroActivity;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.brush.BrushActivity;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.draw.DrawBaseActivity;
import tech.valnodor.huawei.draw.crosses.DrawCrossesActivity;
import tech.valnodor.huawei.purchase.BuyAppGalleryStoreActivity;
import tech.valnodor.huawei.purchase.BuyProVersionActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The School tab: courses, lessons, the lesson page, and starting or buying a lesson. */
public class SchoolTest extends AppTest {

    private AppHost.Screens screens;
    private final int[] pagerState = {ViewPager.SCROLL_STATE_IDLE};

    @After
    public void serverBack() {
        System.setProperty("valnodor.api.url", server.getBaseUrl());
    }

    /** From the launcher to the School tab, the first-run hand choice made and its popups closed. */
    private MainActivity toSchool() {
        screens = launchToMain();
        closeStartPopups(screens);
        school().pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                pagerState[0] = state;
            }
        });
        return (MainActivity) screens.top();
    }

    /** The crosses screen that the main screen opens. */
    private DrawCrossesActivity crossesOpened() {
        return screens.stepTo(DrawCrossesActivity.class);
    }

    /** The user closes the paywall over the main screen. */
    private void closePaywall() {
        screens.stepTo(BuyAppGalleryStoreActivity.class).onBackPressed();
        screens.stepTo(MainActivity.class);
    }

    private SchoolFragment school() {
        return (SchoolFragment) ((MainActivity) screens.top()).getSupportFragmentManager()
                .findFragmentByTag(MainActivity.SCHOOL_FRAGMENT_TAG);
    }

    /** The page the school pager shows. */
    private Fragment page() {
        shadowOf(Looper.getMainLooper()).idle();
        SchoolFragment s = school();
        return (Fragment) s.pager.getAdapter().instantiateItem(s.pager, s.pager.getCurrentItem());
    }

    private RecyclerView list() {
        return ((SchoolLessonsFragment) page()).recyclerView;
    }

    /** Each row of the list as its title, with "+lock" when the lock overlay shows and "+free" on a free lesson. */
    private String rows() {
        StringBuilder rows = new StringBuilder();
        RecyclerView rv = list();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = row(rv, i);
            View lock = row.findViewById(R.id.lesson_block);
            rows.append(i == 0 ? "" : ", ").append(((TextView) row.findViewById(R.id.lesson_title)).getText())
                    .append(lock != null && lock.getVisibility() == View.VISIBLE ? "+lock" : "")
                    .append(row.findViewById(R.id.lesson_free) != null ? "+free" : "");
        }
        return rows.toString();
    }

    /** The page's rows, once it has loaded as many as expected. */
    private void assertRows(String expected) {
        int count = expected.split(", ").length;
        waitFor(() -> {
            Fragment page = page();
            RecyclerView rv = page instanceof SchoolLessonsFragment ? ((SchoolLessonsFragment) page).recyclerView : null;
            return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() == count;
        });
        assertEquals(expected, rows());
    }

    private static View row(RecyclerView rv, int position) {
        return holder(rv, position).itemView;
    }

    /** Taps the title of the row with this title. */
    private void open(String title) {
        RecyclerView rv = list();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            TextView t = row(rv, i).findViewById(R.id.lesson_title);
            if (t.getText().toString().equals(title)) {
                t.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private void tapHeader(int position) {
        school().feedHeader.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    /**
     * Lets the school pager's page change run to its end, as the user sees it before the next tap:
     * the screen is drawn frame by frame (drawing runs the pager's scroll), which Robolectric skips.
     */
    private void settle() {
        drawnUntil(screens.top(), () -> pagerState[0] == ViewPager.SCROLL_STATE_IDLE);
    }

    private void back() {
        screens.top().onBackPressed();
        settle();
    }

    @Test
    public void schoolTabShowsCoursesLessonsLocksFollowRowAndBanner() {
        toSchool();
        assertEquals(0, school().pager.getCurrentItem());
        assertRows("Follow us on Instagram, Free lessons+free, Animals and flowers+lock");
        tapHeader(1);
        // Apple is the free lesson of the day, Cup waits for it, Cat and Rose are pro lessons
        assertRows("Follow us on Instagram, Apple+free, Cup+lock, Cat+lock, Rose+lock");
        View banner = school().getView().findViewById(R.id.main_banner_button);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        assertEquals(7, screens.stepTo(BuyAppGalleryStoreActivity.class).getIntent().getIntExtra("extra_from", -1));
    }

    @Test
    public void boughtLessonPackLiftsItsLocks() {
        IapClient.TEST_ONLY_OWNED_PRODUCT_IDS.add("tech.valnodor.lessonpack.1");
        toSchool();
        tapHeader(1);
        assertRows("Follow us on Instagram, Apple+free, Cup+lock, Cat, Rose");
        open("Cat");
        View lessonPage = page().getView();
        waitFor(() -> lessonPage.findViewById(R.id.draw_ar_text).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, lessonPage.findViewById(R.id.purchase_lock_group).getVisibility());
    }

    @Test
    public void headerTabsSwipeAndSearch() {
        toSchool();
        tapHeader(1);
        assertEquals(1, school().pager.getCurrentItem());
        EditText search = school().getView().findViewById(R.id.school_search_edittext);
        assertEquals("Search lessons", search.getHint().toString());
        search.setText("Ca");
        assertRows("Follow us on Instagram, Cat+lock");
        // a swipe back to the courses selects their tab
        school().pager.setCurrentItem(0);
        settle();
        assertTrue(((Checkable) school().feedHeader.findViewHolderForAdapterPosition(0).itemView).isChecked());
        search.setText("Anim");
        assertRows("Follow us on Instagram, Animals and flowers+lock");
    }

    @Test
    public void courseAndLessonPagesOpenAndBackStepsOut() {
        toSchool();
        open("Free lessons");
        assertEquals(1, school().pager.getCurrentItem());
        assertEquals("Free lessons", ((SchoolLessonsFragment) page()).title.getText().toString());
        assertRows("Lessons anyone can take, Apple+free, Cup+lock");
        open("Apple");
        assertEquals(2, school().pager.getCurrentItem());
        SchoolLessonPageFragment lesson = (SchoolLessonPageFragment) page();
        waitFor(() -> lesson.titleView.getText().toString().equals("Apple"));
        RecyclerView steps = lesson.stepsRecyclerView;
        assertEquals(3, steps.getAdapter().getItemCount());
        View step = row(steps, 1);
        assertEquals("Add the stem and a leaf.", ((TextView) step.findViewById(R.id.text)).getText().toString());
        SimpleDraweeView image = step.findViewById(R.id.main_image);
        waitFor(() -> image.getHierarchy().hasImage());
        back();
        assertEquals(1, school().pager.getCurrentItem());
        assertRows("Lessons anyone can take, Apple+free, Cup+lock");
        // a swipe on to all lessons, where a lesson opens beside the open course
        school().pager.setCurrentItem(2);
        settle();
        open("Cat");
        SchoolLessonPageFragment cat = (SchoolLessonPageFragment) page();
        waitFor(() -> cat.titleView.getText().toString().equals("Cat"));
        back();
        back();
        assertEquals(0, school().pager.getCurrentItem());
        assertEquals(2, school().pager.getAdapter().getCount());
    }

    /** The "Apple" lesson's page, opened from all lessons once its draw button shows. */
    private View appleLessonWithoutCrosses() {
        toSchool();
        // the user switched crosses off in the settings
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("is_crosses", false).apply();
        tapHeader(1);
        open("Apple");
        View lessonPage = page().getView();
        waitFor(() -> lessonPage.findViewById(R.id.draw_ar_text).getVisibility() == View.VISIBLE);
        return lessonPage;
    }

    @Test
    public void drawInArConvertsStepsWritesProjectAndOpensDrawingScreen() {
        View lessonPage = appleLessonWithoutCrosses();
        lessonPage.findViewById(R.id.draw_ar_text).performClick();
        Activity draw = screens.stepTo(DrawBaseActivity.class);
        assertTrue(!draw.isFinishing());
        Intent in = draw.getIntent();
        assertEquals(Arrays.asList("Draw a circle for the apple.", "Add the stem and a leaf.", "Shade the side away from the light."),
                in.getStringArrayListExtra("extra_school_steps"));
        String content = server.getBaseUrl() + "content/";
        assertEquals(Arrays.asList(content + "grey.png", content + "red.png", content + "green.png"),
                in.getStringArrayListExtra("extra_school_images_online"));
        assertEquals(Arrays.asList(2, 32, 4), in.getIntegerArrayListExtra("extra_school_instruments"));
        assertEquals(1, in.getIntExtra("extra_school_lesson_id", 0));
        assertEquals(0, in.getIntExtra("extra_school_current_step", -1));
        assertEquals(false, in.getBooleanExtra("extra_free", true));
        assertEquals("lesson", in.getStringExtra("extra_origin"));
        // the step images came from the server through the sketch conversion into the cache
        ArrayList<String> steps = in.getStringArrayListExtra("extra_school_images_local");
        assertEquals(pixel("red"), BitmapFactory.decodeFile(steps.get(1)).getPixel(128, 128));
        // the project: the first step's picture in the project folder, and its row
        String project = in.getStringExtra("image_existing");
        assertEquals(pixel("grey"), BitmapFactory.decodeFile(BaseActivity.DEFAULT_PROJECTFOLDER + "/" + project).getPixel(128, 128));
        Cursor row = new ValnoDorDatabaseHelper(app()).getProject(project);
        assertEquals(1, row.getCount());
        row.close();
        // the drawing screen shows the lesson's steps
        TextView stepText = draw.findViewById(R.id.school_step_text);
        draw.findViewById(R.id.school_infobutton).performClick();
        assertEquals("Draw a circle for the apple.", stepText.getText().toString());
        draw.findViewById(R.id.school_nextstep_button).performClick();
        waitFor(() -> "Add the stem and a leaf.".equals(stepText.getText().toString()));
    }

    @Test
    public void lessonStartsAgainWhenOnlyALaterStepImageIsMissingFromTheCache() {
        View lessonPage = appleLessonWithoutCrosses();
        lessonPage.findViewById(R.id.draw_ar_text).performClick();
        DrawBaseActivity draw = screens.stepTo(DrawBaseActivity.class);
        // the cache lost the second step's picture; the first one's is still there
        File second = new File(draw.getIntent().getStringArrayListExtra("extra_school_images_local").get(1));
        assertTrue(second.delete());
        draw.onBackPressed();
        tap(draw.findViewById(R.id.hint_message).findViewById(R.id.message_yesbuton));
        waitFor(draw::isFinishing);
        screens.stepTo(MainActivity.class);
        // the main screen's resume shows the paywall; the user closes it and starts the lesson again
        closePaywall();
        waitFor(() -> lessonPage.findViewById(R.id.draw_ar_text).getVisibility() == View.VISIBLE);
        lessonPage.findViewById(R.id.draw_ar_text).performClick();
        assertTrue(!screens.stepTo(DrawBaseActivity.class).isFinishing());
        assertTrue(second.exists());
    }

    @Test
    public void drawOnScreenOpensBrushScreenWithTheSteps() {
        toSchool();
        tapHeader(1);
        open("Apple");
        View lessonPage = page().getView();
        waitFor(() -> lessonPage.findViewById(R.id.draw_screen).getVisibility() == View.VISIBLE);
        lessonPage.findViewById(R.id.draw_screen).performClick();
        Activity brush = canvasRunning(screens.stepTo(BrushActivity.class));
        assertTrue(brush.getIntent().getStringExtra("image_existing").startsWith("valnodor_brush_"));
        assertEquals(Arrays.asList(2, 32, 4), brush.getIntent().getIntegerArrayListExtra("extra_school_instruments"));
        assertEquals("Draw a circle for the apple.", ((TextView) brush.findViewById(R.id.step_info)).getText().toString());
        // the first step's tool is the pencil (2); the marker (3) stays hidden
        assertEquals(View.VISIBLE, brush.findViewById(R.id.brush_pencil).getVisibility());
        assertEquals(View.INVISIBLE, brush.findViewById(R.id.brush_marker).getVisibility());
        assertEquals(View.INVISIBLE, brush.findViewById(R.id.prev_step).getVisibility());

        // the first tool tap starts the lesson at its next step; its tools are marker and pencil (32)
        TextView info = brush.findViewById(R.id.step_info);
        tap(brush.findViewById(R.id.brush_pencil));
        assertEquals("Add the stem and a leaf.", info.getText().toString());
        assertEquals(View.VISIBLE, brush.findViewById(R.id.brush_pencil).getVisibility());
        assertEquals(View.VISIBLE, brush.findViewById(R.id.brush_marker).getVisibility());
        assertEquals(View.INVISIBLE, brush.findViewById(R.id.brush_brush).getVisibility());
        assertEquals(View.VISIBLE, brush.findViewById(R.id.brush_eraser).getVisibility());
        // the last step has the paint brush (4), which is chosen for the user
        tap(brush.findViewById(R.id.next_step));
        assertEquals("Shade the side away from the light.", info.getText().toString());
        assertEquals(View.INVISIBLE, brush.findViewById(R.id.next_step).getVisibility());
        assertEquals(View.INVISIBLE, brush.findViewById(R.id.brush_marker).getVisibility());
        assertTrue(((Checkable) brush.findViewById(R.id.brush_brush)).isChecked());
        tap(brush.findViewById(R.id.prev_step));
        assertEquals("Add the stem and a leaf.", info.getText().toString());
        // an unpaid user's lesson counts as a tried free lesson
        assertTrue(app().getSharedPreferences("valnodorPrivatePrefs", 0).getBoolean("freelesson_once_tried", false));
    }

    @Test
    public void stepTapOpensCrossesScreenAtThatStepAndUsesUpTheFreeLesson() {
        toSchool();
        tapHeader(1);
        open("Apple");
        RecyclerView steps = ((SchoolLessonPageFragment) page()).stepsRecyclerView;
        row(steps, 2).findViewById(R.id.main_image).performClick();
        DrawCrossesActivity draw = crossesOpened();
        assertEquals(2, draw.currentStep);
        assertEquals(pixel("green"), BitmapFactory.decodeFile(BaseActivity.DEFAULT_PROJECTFOLDER + "/"
                + draw.getIntent().getStringExtra("image_existing")).getPixel(128, 128));
        // the crosses screen steps back and on through the lesson's texts
        TextView text = draw.findViewById(R.id.school_step_text);
        View next = draw.findViewById(R.id.school_nextstep_button);
        tap(draw.findViewById(R.id.school_prevstep_button));
        assertEquals("Add the stem and a leaf.", text.getText().toString());
        assertEquals(View.VISIBLE, next.getVisibility());
        tap(next);
        assertEquals("Shade the side away from the light.", text.getText().toString());
        assertEquals(View.INVISIBLE, next.getVisibility());
        // the user draws a while (the screen lays out round a display cutout 500 ms after its start), then saves
        idle(1000);
        draw.onBackPressed();
        tap(draw.findViewById(R.id.hint_message).findViewById(R.id.message_yesbuton));
        waitFor(draw::isFinishing);
        screens.stepTo(MainActivity.class);
        back();
        // the unpaid user has used up today's free lesson: Cup is the next one
        assertRows("Follow us on Instagram, Apple, Cup+free, Cat+lock, Rose+lock");
    }

    @Test
    public void lockedLessonShowsLockBuyOpensPaywallAndItsStepsDrawLocked() {
        toSchool();
        tapHeader(1);
        open("Cat");
        View lessonPage = page().getView();
        waitFor(() -> lessonPage.findViewById(R.id.purchase_lock_group).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, lessonPage.findViewById(R.id.draw_ar_text).getVisibility());
        lessonPage.findViewById(R.id.buy_lesson_button).performClick();
        Activity pay = screens.stepTo(BuyAppGalleryStoreActivity.class);
        assertEquals(3, pay.getIntent().getIntExtra("extra_sketch_id", -1));
        assertEquals(0, pay.getIntent().getIntExtra("extra_from", -1));
        // the store stand-in sells nothing: the lesson stays locked, its steps open locked
        closePaywall();
        waitFor(() -> lessonPage.findViewById(R.id.purchase_lock_group).getVisibility() == View.VISIBLE);
        row(((SchoolLessonPageFragment) page()).stepsRecyclerView, 0).findViewById(R.id.main_image).performClick();
        DrawCrossesActivity draw = crossesOpened();
        assertEquals(true, draw.getIntent().getBooleanExtra("extra_free", false));
        // the crosses screen's own limit: a minute after the sketch is placed, the paywall for the lesson
        draw.sketchPositionFound();
        idle(59000);
        assertNull(shadowOf(draw).peekNextStartedActivity());
        idle(2000);
        assertTrue(draw.isFinishing());
        Intent limit = shadowOf(draw).getNextStartedActivity();
        assertEquals(BuyAppGalleryStoreActivity.class.getName(), limit.getComponent().getClassName());
        assertEquals(3, limit.getIntExtra("extra_sketch_id", -1));
        assertEquals(BuyProVersionActivity.FROM_LESSONS, limit.getIntExtra("extra_from", -1));
    }

    @Test
    public void courseOfThirteenLessonsListsItsLastLessonAfterTheFollowRows() {
        MatrixCursor lessons = new MatrixCursor(new String[]{"_id", "title", "subtitle", "image_url", "locked"});
        for (int id = 1; id <= 13; id++) {
            lessons.addRow(new Object[]{id, "Lesson " + id, "", "", 0});
        }
        LessonsListAdapter adapter = new LessonsListAdapter(lessons, 0, "Thirteen lessons", 0, new ArrayList<>(), 0);
        // the course's title row, follow rows at 7 and 14, and all 13 lessons
        assertEquals(16, adapter.getItemCount());
        assertEquals(3, adapter.getItemViewType(14));
        assertEquals(1, adapter.getItemViewType(15));
    }

    @Test
    public void tryAgainLoadsLessonsAndPacksFromTheServer() throws Exception {
        // the server is out of reach while the app starts
        System.setProperty("valnodor.api.url", "https://localhost:1/");
        screens = new AppHost.Screens(ZeroActivity.class, new Intent(Intent.ACTION_MAIN));
        waitFor(() -> screens.top().findViewById(R.id.zero_lefthand).isShown());
        System.setProperty("valnodor.api.url", server.getBaseUrl());
        toMain(screens);
        waitFor(() -> page().getView() != null && page().getView().findViewById(R.id.not_found_container).isShown());
        page().getView().findViewById(R.id.school_try_again_button).performClick();
        waitFor(() -> page().getView() != null && page().getView().findViewById(R.id.lessons_list).isShown());
        assertRows("Follow us on Instagram, Free lessons+free, Animals and flowers+lock");
        Cursor cat = new ValnoDorDatabaseHelper(app()).getLessonSet(3).toBlocking().first();
        assertEquals(2, cat.getCount());
        cat.moveToFirst();
        assertEquals("tech.valnodor.lessonpack.1", cat.getString(cat.getColumnIndex("set_product_id")));
    }

    @Test
    public void followRowCountsTheTapAndOpensTheProfile() {
        MainActivity main = toSchool();
        row(list(), 0).performClick();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app()).getInt("extra_follow_clicked_int", 0));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.instagram.android", view.getPackage());
        waitFor(() -> ((TextView) row(list(), 0).findViewById(R.id.lesson_title)).getText().toString().equals("Follow us on TikTok"));
        assertRows("Follow us on TikTok, Free lessons+free, Animals and flowers+lock");
    }

    /** The colour of a placeholder picture that the server stand-in serves. */
    private static int pixel(String name) {
        return BitmapFactory.decodeFile("stubs/server/images/" + name + ".png").getPixel(128, 128);
    }
}
