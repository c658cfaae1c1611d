package tech.valnodor.huawei;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubserver.StubServer;
import tech.valnodor.huawei.application.EnvironmentStatics;
import tech.valnodor.huawei.profile.ProfileMyProjectsAdapter;
import tech.valnodor.huawei.purchase.Products;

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
    public void unpaid() {
        IapClient.TEST_ONLY_OWNED_PRODUCT_IDS.clear();
        Products.PRODUCTS.getPurchases().clear();
        ProfileMyProjectsAdapter.selectedProjects.clear();
    }
}
