package tech.valnodor.huawei;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.internal.FacebookInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, shared by the tests and the start: what a phone does around the app and
 * Robolectric does not (content providers of the manifest, the user's permission grants, the GL
 * thread of a GLSurfaceView, starting the activities the app asks for).
 */
public final class AppHost {

    private AppHost() {
    }

    public static void prepare(Application app) {
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        // the permissions of the manifest, granted at install (normal) or by the user (dangerous)
        try {
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, letting background threads work. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            SystemClock.sleep(20);
        }
        return false;
    }

    /** Starts the activity that {@code from} asked for last, as the system would. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            System.out.println("START " + next);
            return null;
        }
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next).setup();
            runGlSurfaces(c.get().getWindow().getDecorView());
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stands in for the GL thread of each GLSurfaceView: calls its renderer's surface callbacks
     * with a GL that offers no extensions (a device with a plain renderer).
     */
    public static void runGlSurfaces(View v) {
        if (v instanceof GLSurfaceView) {
            Object thread = ReflectionHelpers.getField(v, "mGLThread");
            GLSurfaceView.Renderer r = thread == null ? null : ReflectionHelpers.getField(thread, "mRenderer");
            if (r == null) {
                r = ReflectionHelpers.getField(v, "mRenderer");
            }
            if (r != null) {
                GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                        (p, m, a) -> m.getReturnType() == String.class ? "" : null);
                r.onSurfaceCreated(gl, null);
                r.onSurfaceChanged(gl, v.getWidth(), v.getHeight());
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                runGlSurfaces(g.getChildAt(i));
            }
        }
    }
}
