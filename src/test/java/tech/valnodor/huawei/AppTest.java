package tech.valnodor.huawei;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import butterknife.internal.DebouncingOnClickListener;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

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

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /**
     * What a phone keeps together and Robolectric leaves apart: ButterKnife's clicks come on again
     * by a post to the main looper, which the end of a test drops; the public directories (Pictures)
     * lie in the external storage directory, which FileProvider's external-path is relative to.
     */
    @Before
    public void likeAPhone() {
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }
}
