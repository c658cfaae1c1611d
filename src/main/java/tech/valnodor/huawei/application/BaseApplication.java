/*
 * Sets up the process once at start. It builds a TLS 1.2 context, then starts the Flurry analytics
 * SDK and the Fresco image pipeline. It also sets logging and fixes the project folder path. The
 * static fields below act as app-wide settings that other classes read. onCreate overwrites some
 * of them after setup.
 */
package tech.valnodor.huawei.application;

import android.app.Application;
import android.util.Log;

import com.facebook.common.logging.FLog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.flurry.android.FlurryAgent;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;

import tech.valnodor.huawei.draw.gpu.CVJNINative;

public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // When isInTest is true, the TLS context, analytics and Fresco are skipped. Only the log
        // level, the folder path and the flag resets run.
        if (!isInTest) {
            try {
                // With null arguments, init uses the platform's default key managers, trust
                // managers and random source. If getInstance throws, sslContext keeps its previous
                // value, which starts as null, and only a stack trace is printed.
                sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                sslContext.createSSLEngine();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }

            // The analytics key is taken from the native getter at startup, and verbose SDK
            // logging is enabled.
            new FlurryAgent.Builder()
                    .withLogEnabled(true)
                    .withLogLevel(Log.VERBOSE)
                    .build(getApplicationContext(), CVJNINative.getB());

            ImagePipelineConfig imageConfig = ImagePipelineConfig.newBuilder(this)
                    .setDownsampleEnabled(true)
                    .build();

            // Init of Facebook Fresco image library
            Fresco.initialize(this, imageConfig);
        }

        FLog.setMinimumLoggingLevel(Log.VERBOSE);

        // The path sits in the app cache directory and ends with a slash, so callers can append a
        // file or folder name directly.
        BaseActivity.DEFAULT_PROJECTFOLDER = this.getCacheDir().getPath() + "/ValnoDor Projects/";

        // These assignments run after setup and override the field initializers. For example,
        // DEBUG starts as true but reads false once onCreate has finished.
        DEBUG = false;
        forceOffArCore = false;
        isInTest = false;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    //***************************************
    // SETTINGS
    public static boolean DEBUG = true;
    public static final boolean freshChatOn = false;
    public static boolean testFairyIsOn = false;
    public static boolean isInTest = false;
    public static boolean forceOffArCore = false;
    public static SSLContext sslContext;
    /**
     * The default model name is kept in a mutable static, so it can be reassigned at runtime.
     */
    public static String HUAWEI_MODEL_NAME = "classifier.v.16.1.2927.patch1";

    /**
     * A mutable list that starts with 4, 6 and 7. Any code holding the reference sees later
     * changes.
     */
    public static ArrayList<Integer> samsungFreeCourses = new ArrayList<Integer>(Arrays.asList(4,6,7));

    public static boolean isHaloMini = false;

    //***************************************

}
