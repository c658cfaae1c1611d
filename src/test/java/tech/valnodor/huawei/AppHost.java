package tech.valnodor.huawei;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.internal.FacebookInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, shared by the tests and the start: what a phone does around the app and
 * Robolectric does not (content providers of the manifest, the user's permission grants, the
 * camera and video encoder it lists, the surfaces of its windows and the GL thread of a
 * GLSurfaceView, starting the activities the app asks for).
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
        // a back camera with id "0" (the id that Camera2Helper reads), as Robolectric's camera service lists it
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics camera = Shadow.extract(back);
        camera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        camera.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        camera.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1920, 1080)).addOutputSize(new Size(1280, 720)).build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
        // the camcorder profile that the time-lapse reads (camera 1's), and an H.264 encoder in the media codec list
        ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(30,
                CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 10000000, 30,
                1920, 1080, MediaRecorder.AudioEncoder.AAC, 128000, 48000, 2));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        app.registerActivityLifecycleCallbacks(new Windows());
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
     * The windows of the phone: while an activity is started, each SurfaceView of its window that
     * is laid out and shown has a surface (its holder's callbacks are told when it comes and goes);
     * a GLSurfaceView's renderer gets its surface callbacks once, with a GL that offers no
     * extensions (a device with a plain renderer), in place of its GL thread.
     */
    private static final class Windows implements Application.ActivityLifecycleCallbacks {
        private final Set<Activity> started = new HashSet<>();
        private final Set<SurfaceView> withSurface = Collections.newSetFromMap(new WeakHashMap<>());

        @Override
        public void onActivityCreated(Activity a, Bundle saved) {
            View window = a.getWindow().getDecorView();
            window.getViewTreeObserver().addOnGlobalLayoutListener(() -> surfaces(window, started.contains(a)));
        }

        @Override
        public void onActivityStarted(Activity a) {
            started.add(a);
            surfaces(a.getWindow().getDecorView(), true);
        }

        @Override
        public void onActivityStopped(Activity a) {
            started.remove(a);
            surfaces(a.getWindow().getDecorView(), false);
        }

        @Override
        public void onActivityResumed(Activity a) {
        }

        @Override
        public void onActivityPaused(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle out) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
        }

        private void surfaces(View v, boolean windowShown) {
            boolean shown = windowShown && v.isShown() && v.getWidth() > 0;
            if (v instanceof GLSurfaceView) {
                GLSurfaceView.Renderer r = ReflectionHelpers.getField(v, "mRenderer");
                if (r != null && shown && withSurface.add((SurfaceView) v)) {
                    GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                            (p, m, a) -> m.getReturnType() == String.class ? "" : null);
                    r.onSurfaceCreated(gl, null);
                    r.onSurfaceChanged(gl, v.getWidth(), v.getHeight());
                }
            } else if (v instanceof SurfaceView) {
                SurfaceView s = (SurfaceView) v;
                ShadowSurfaceView.FakeSurfaceHolder f = shadowOf(s).getFakeSurfaceHolder();
                WindowSurface h = f instanceof WindowSurface ? (WindowSurface) f : new WindowSurface(f);
                ReflectionHelpers.setField(shadowOf(s), "fakeSurfaceHolder", h);
                if (shown && withSurface.add(s)) {
                    h.create(s.getWidth(), s.getHeight());
                    for (SurfaceHolder.Callback c : h.getCallbacks()) {
                        c.surfaceCreated(h);
                        c.surfaceChanged(h, PixelFormat.RGBA_8888, s.getWidth(), s.getHeight());
                    }
                } else if (!shown && withSurface.remove(s)) {
                    for (SurfaceHolder.Callback c : h.getCallbacks()) {
                        c.surfaceDestroyed(h);
                    }
                    h.surface.release();
                }
            } else if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    surfaces(g.getChildAt(i), windowShown);
                }
            }
        }
    }

    /**
     * A window's surface as a SurfaceView's holder hands it out: a canvas of the view's size, locked
     * at the display's pace, and a Surface valid until it is destroyed (Robolectric's holder has
     * neither).
     */
    private static final class WindowSurface extends ShadowSurfaceView.FakeSurfaceHolder {
        private Bitmap frame;
        private Surface surface = new Surface(new SurfaceTexture(0));

        WindowSurface(ShadowSurfaceView.FakeSurfaceHolder robolectrics) {
            robolectrics.getCallbacks().forEach(this::addCallback);
            surface.release();
        }

        void create(int width, int height) {
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            surface = new Surface(new SurfaceTexture(0));
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                return null;
            }
            return new Canvas(frame);
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }

    /**
     * Robolectric's camera device (robolectric.properties names it), taking a null handler as
     * Android does: the session's callbacks come on the calling thread's looper.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class CameraDevice extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }
}
