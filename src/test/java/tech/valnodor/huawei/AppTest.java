package tech.valnodor.huawei;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookSdk;
import com.huawei.hms.iap.IapClient;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import rx.Subscription;
import stubserver.StubServer;
import tech.valnodor.huawei.account.SyncHelper;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.EnvironmentStatics;
import tech.valnodor.huawei.brush.BrushActivity;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.hints.LaunchHintActivity;
import tech.valnodor.huawei.pictureedit.SketchEditActivity;
import tech.valnodor.huawei.profile.ProfileFragment;
import tech.valnodor.huawei.profile.ProfileMyProjectsAdapter;
import tech.valnodor.huawei.profile.photogallery.ProfileGalleryAdapter;
import tech.valnodor.huawei.purchase.BuyAppGalleryStoreActivity;
import tech.valnodor.huawei.purchase.BuyProVersionActivity;
import tech.valnodor.huawei.purchase.Products;
import tech.valnodor.huawei.server.query.Login;
import tech.valnodor.huawei.server.query.Register;
import tech.valnodor.huawei.server.service.ServerService;
import tech.valnodor.huawei.server.service.ServiceGenerator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: one Robolectric configuration for all, the server stand-in on loopback,
 * and the host's part of running the app (looper, background work, started activities).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    protected static StubServer server;

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("valnodor.api.url", server.getBaseUrl());
        }
        AppHost.prepare(RuntimeEnvironment.getApplication());
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and waits for the app's background work until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        assertTrue("condition not met in time", AppHost.waitFor(condition, 20000));
    }

    /** {@link #waitFor} while the activity's screen is drawn, as on a device. */
    protected static void drawnUntil(Activity activity, BooleanSupplier condition) {
        assertTrue("condition not met in time", AppHost.drawnUntil(activity, condition, 20000));
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /**
     * Each test is a fresh install in a new process, as on a phone; the JVM keeps statics across
     * tests, so they start over here: ButterKnife's clicks (they come on again by a main-looper post
     * that the end of a test drops), the Facebook SDK's and FileProvider's context and folders. The
     * app's photo folder is a constant fixed in the JVM's first test: it starts empty, and the
     * external storage (FileProvider's external-path, the public Pictures directory) holds it.
     */
    @Before
    public void likeAPhone() throws IOException {
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        ReflectionHelpers.setStaticField(FacebookSdk.class, "applicationContext", app());
        FacebookSdk.setCacheDir(app().getCacheDir());
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        File photos = new File(EnvironmentStatics.DEFAULT_PHOTOFOLDER);
        if (photos.exists()) {
            try (Stream<Path> all = Files.walk(photos.toPath())) {
                all.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        ShadowEnvironment.setExternalStorageDirectory(photos.getParentFile().getParentFile().toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /** Only tests set the store to paid; the app's statics that tests change start over too. */
    @After
    public void freshStatics() {
        IapClient.TEST_ONLY_OWNED_PRODUCT_IDS.clear();
        Products.PRODUCTS.getPurchases().clear();
        ProfileMyProjectsAdapter.selectedProjects.clear();
        ZeroActivity.newsToShow = null;
        SyncHelper.isSyncing = false;
        for (Subscription s : SyncHelper.currentObservables) {
            s.unsubscribe();
        }
        SyncHelper.currentObservables = new ArrayList<>();
        SyncHelper.doneObservables = 0;
    }

    // ---- the app's start

    /**
     * From the launcher (or the intent that opens the app) to the main screen; on the first run
     * the user picks the right hand and goes on.
     */
    protected static AppHost.Screens launchToMain(Intent launch) {
        return toMain(new AppHost.Screens(ZeroActivity.class, launch));
    }

    protected static AppHost.Screens launchToMain() {
        return launchToMain(new Intent(Intent.ACTION_MAIN));
    }

    /** The app's start on to the main screen (the right hand picked if the chooser shows). */
    protected static AppHost.Screens toMain(AppHost.Screens screens) {
        waitFor(() -> {
            Activity top = screens.top();
            if (top instanceof ZeroActivity && top.findViewById(R.id.zero_lefthand).isShown()
                    && top.findViewById(R.id.zero_let_s_go).getVisibility() != View.VISIBLE) {
                top.findViewById(R.id.right_handed_button).performClick();
                top.findViewById(R.id.zero_let_s_go).performClick();
            }
            screens.step();
            return screens.top() instanceof MainActivity;
        });
        return screens;
    }

    /** The first start's popups over the main screen, the paywall (if unpaid) and then the video hint, each closed by the user. */
    protected static void closeStartPopups(AppHost.Screens screens) {
        if (!Products.PRODUCTS.isUnlocked()) {
            screens.stepTo(BuyAppGalleryStoreActivity.class).onBackPressed();
            screens.stepTo(MainActivity.class);
        }
        screens.stepTo(LaunchHintActivity.class).onBackPressed();
        screens.stepTo(MainActivity.class);
    }

    // ---- the user's hand

    /** A tap, then the next frames (the main looper's turn after it lets ButterKnife's next click through). */
    protected static void tap(View v) {
        v.performClick();
        idle(50);
    }

    /** Runs the app's clock on (main looper only). */
    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The first view in the tree with the id (and the text, unless null). */
    protected static View find(View v, int id, String text) {
        if (v.getId() == id && (text == null || text.equals(((TextView) v).getText().toString()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), id, text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The row at a position of a list, scrolled into view. */
    protected static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        list.scrollToPosition(position);
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        waitFor(() -> (holder[0] = list.findViewHolderForAdapterPosition(position)) != null);
        return holder[0];
    }

    /** The brush screen, once the host has given its canvas a surface and its render thread runs. */
    protected static BrushActivity canvasRunning(BrushActivity a) {
        waitFor(() -> ReflectionHelpers.getField(a, "mRenderThread") != null);
        return a;
    }

    // ---- accounts and the store

    protected static final String PASSWORD = "secret123";

    /** A new account on the server stand-in, made through its API; returns its e-mail. */
    protected static String newAccount() {
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        Register register = new Register();
        register.setEmail(email);
        register.setName("Ann Painter");
        register.setPassword(PASSWORD);
        api(null).register("en", register).toBlocking().first();
        return email;
    }

    /** Logs the account in on the server stand-in; returns the token. */
    protected static String login(String email) {
        Login login = new Login();
        login.setEmail(email);
        login.setPassword(PASSWORD);
        return api(null).login(login).toBlocking().first().getData().getToken();
    }

    /** Signs the app in as a new account, as the account screen leaves it; returns the token. */
    protected static String signIn() {
        String token = login(newAccount());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("extra_auth_token", token).commit();
        return token;
    }

    protected static ServerService api(String token) {
        return ServiceGenerator.createService(ServerService.class, token);
    }

    /** The store reports the year subscription; the app's own restore of purchases reads it. */
    protected static void paid(BaseActivity any) {
        IapClient.TEST_ONLY_OWNED_PRODUCT_IDS.add(Products.ANNUAL_SUBSCRIPTION_SKU);
        BuyProVersionActivity.loadPurchasedItems(any);
        waitFor(Products.PRODUCTS::isUnlocked);
    }

    // ---- files and rows as the app leaves them

    protected static String projectFolder() {
        new File(BaseActivity.DEFAULT_PROJECTFOLDER).mkdirs();
        return BaseActivity.DEFAULT_PROJECTFOLDER;
    }

    protected static String photoFolder() {
        new File(EnvironmentStatics.DEFAULT_PHOTOFOLDER).mkdirs();
        return EnvironmentStatics.DEFAULT_PHOTOFOLDER;
    }

    /** A solid 40×60 picture, as the app saves its projects and photos. */
    protected static File png(String path, int color) throws IOException {
        File f = new File(path);
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** A time-lapse in the photo folder, as the drawing screens leave it: the video (the player knows its length) and its thumbnail. */
    protected static File video(String name, int durationMs) throws IOException {
        File f = new File(photoFolder(), name);
        Files.write(f.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(f)),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        png(photoFolder() + "/thumbs/" + name.replace(".mov", ".png"), 0xff0000ff);
        return f;
    }

    /** One column of the local row of a file in "projects" or "medias"; null without a row. */
    protected static String row(String table, String filename, String column) {
        ValnoDorDatabaseHelper db = new ValnoDorDatabaseHelper(RuntimeEnvironment.getApplication());
        try (Cursor c = table.equals("projects") ? db.getProject(filename) : db.getMedia(filename)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        }
    }

    // ---- the profile tab

    /** The main screen, once the requests of its start are answered, on the profile tab. */
    protected static MainActivity openProfile() {
        return (MainActivity) profileScreens().top();
    }

    /** {@link #openProfile}, with the activities that the main screen starts from there. */
    protected static AppHost.Screens profileScreens() {
        AppHost.Screens screens = new AppHost.Screens(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        MainActivity main = (MainActivity) screens.top();
        waitFor(() -> main.currentObservables.stream().allMatch(Subscription::isUnsubscribed));
        tap(main.findViewById(R.id.profile));
        waitFor(() -> profile(main) != null && profile(main).getGalleryFragment() != null
                && profile(main).getGalleryFragment().getView() != null);
        return screens;
    }

    protected static ProfileFragment profile(MainActivity main) {
        return main.getCurrentNavigationFragment() instanceof ProfileFragment ? (ProfileFragment) main.getCurrentNavigationFragment() : null;
    }

    protected static RecyclerView projectsGrid(MainActivity main) {
        ProfileFragment p = profile(main);
        ((RecyclerView) p.getView().findViewById(R.id.profile_pager_header)).getChildAt(1).performClick();
        waitFor(() -> p.getProjectsFragment() != null && p.getProjectsFragment().getView() != null);
        return p.getProjectsFragment().getView().findViewById(R.id.feed_recycler);
    }

    protected static RecyclerView galleryGrid(MainActivity main) {
        return profile(main).getGalleryFragment().getView().findViewById(R.id.feed_recycler);
    }

    protected static void waitForItems(RecyclerView grid, int count) {
        waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null
                && grid.getAdapter().getItemCount() == count && grid.getChildCount() > 0);
    }

    /** The tile of a projects or gallery grid that shows the file, scrolled into view. */
    protected static View tile(RecyclerView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = holder(grid, i);
            if (h instanceof ProfileGalleryAdapter.ViewHolderPhoto && ((ProfileGalleryAdapter.ViewHolderPhoto) h).file.getName().equals(name)) {
                return h instanceof ProfileGalleryAdapter.ViewHolderVideo ? ((ProfileGalleryAdapter.ViewHolderVideo) h).thumbnail : h.itemView.findViewById(R.id.image);
            }
            if (h instanceof ProfileMyProjectsAdapter.ViewHolder && ((ProfileMyProjectsAdapter.ViewHolder) h).file.getName().equals(name)) {
                return h.itemView.findViewById(R.id.image);
            }
        }
        throw new AssertionError("no tile for " + name);
    }

    /** The next activity of that class that the app started (popups may come between). */
    protected static Intent started(Activity a, Class<?> cls) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    // ---- a library sketch

    /**
     * A fresh main screen's Library tab loads its sections ("try again"), and the user taps the
     * free sketch of the Animals section (1001): the main screen converts it and asks for the
     * sketch editor.
     */
    protected static AppHost.Screens tapFeedSketch() {
        AppHost.Screens screens = new AppHost.Screens(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        MainActivity main = (MainActivity) screens.top();
        tap(main.findViewById(R.id.feed));
        View tryAgain = main.findViewById(R.id.no_internet_try_again);
        waitFor(tryAgain::isShown);
        tap(tryAgain);
        View[] title = new View[1];
        waitFor(() -> (title[0] = find(main.getWindow().getDecorView(), R.id.title, "Animals")) != null);
        View row = title[0];
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        tap(row.findViewById(R.id.big_image));
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        return screens;
    }

    /**
     * A library sketch through the sketch editor, whose "draw" (R.id.draw_ar_text) or "draw on
     * screen" (R.id.draw_screen) the user taps: the screens, with its drawing or brush screen to come.
     */
    protected static AppHost.Screens fromSketchEditor(int button) {
        AppHost.Screens screens = tapFeedSketch();
        Activity editor = screens.stepTo(SketchEditActivity.class);
        waitFor(() -> ((ImageView) editor.findViewById(R.id.image_container)).getDrawable() != null);
        tap(editor.findViewById(button));
        return screens;
    }
}
