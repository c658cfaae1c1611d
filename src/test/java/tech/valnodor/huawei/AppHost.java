package tech.valnodor.huawei;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.internal.FacebookInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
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
        // frames come at the display's pace as the clock runs, so endless animations end no idle
        ShadowChoreographer.setPaused(true);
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
        return run(condition, timeoutMs, Duration.ofMillis(20));
    }

    /**
     * {@link #waitFor} with the app's clock held back to 1 ms a turn of the looper (a turn takes
     * 20 ms or more): background threads work and the frames that the looper's work waits on come,
     * but no delay of seconds comes due, however slow the machine.
     */
    public static boolean waitSlowClock(BooleanSupplier condition, long timeoutMs) {
        return run(condition, timeoutMs, Duration.ofMillis(1));
    }

    private static boolean run(BooleanSupplier condition, long timeoutMs, Duration clockStep) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // the app's clock runs with the real one, which the background threads live by
            shadowOf(Looper.getMainLooper()).idleFor(clockStep);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Runs the app while the activity's screen is drawn frame by frame, as a display does (a
     * pager's scroll settles in drawing); Robolectric draws no frames itself.
     */
    public static boolean drawnUntil(Activity activity, BooleanSupplier condition, long timeoutMs) {
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888));
        return waitFor(() -> {
            screen.draw(canvas);
            return condition.getAsBoolean();
        }, timeoutMs);
    }

    /**
     * The activity stack as the system keeps it: starts what the top activity asked for (the
     * caller pauses and stops), and when the top finishes, returns to the one below with its result.
     */
    public static final class Screens {
        private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        private final Deque<Integer> requests = new ArrayDeque<>();

        public Screens(Class<? extends Activity> first, Intent intent) {
            stack.push(Robolectric.buildActivity(first, intent).setup());
        }

        public Activity top() {
            return stack.peek().get();
        }

        /** Moves the stack until an activity of the class is on top (20 s at most); returns it. */
        public <T extends Activity> T stepTo(Class<T> cls) {
            if (!waitFor(() -> {
                step();
                return cls.isInstance(top());
            }, 20000)) {
                throw new AssertionError(cls.getSimpleName() + " did not come on top of " + top());
            }
            return cls.cast(top());
        }

        /** One move of the stack; true when another activity came on top. */
        public boolean step() {
            Activity top = top();
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null) {
                shadowOf(top).getNextStartedActivity();
                if (next.intent.getComponent() == null) {
                    System.out.println("(outside the app: " + next.intent + ")");
                    return false;
                }
                stack.peek().pause().stop();
                try {
                    stack.push(Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName())
                            .asSubclass(Activity.class), next.intent).setup());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                requests.push(next.requestCode);
                runGlSurfaces(top().getWindow().getDecorView());
                return true;
            }
            if (top.isFinishing() && stack.size() > 1) {
                ActivityController<? extends Activity> done = stack.pop();
                int request = requests.pop();
                Activity below = top();
                if (request >= 0) {
                    shadowOf(below).receiveResult(done.getIntent(), shadowOf(top).getResultCode(),
                            shadowOf(top).getResultIntent());
                }
                done.destroy();
                stack.peek().restart().start().resume();
                return true;
            }
            return false;
        }
    }

    /**
     * Stands in for the GL thread of each GLSurfaceView: calls its renderer's surface callbacks
     * with a GL that offers no extensions (a device with a plain renderer).
     */
    public static void runGlSurfaces(View v) {
        if (v instanceof GLSurfaceView) {
            GLSurfaceView.Renderer r = ReflectionHelpers.getField(v, "mRenderer");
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
