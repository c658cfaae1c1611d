/*
 * Upscales a bitmap with the HiAI super-resolution engine. It returns the result bitmap, or null
 * when the service cannot be reached or the run fails.
 */
package tech.valnodor.huawei.pictureedit.huawei;

import android.content.Context;
import android.graphics.Bitmap;

import com.huawei.hiai.vision.image.sr.ImageSuperResolution;
import com.huawei.hiai.vision.image.sr.SuperResolutionBase;
import com.huawei.hiai.vision.visionkit.common.Frame;
import com.huawei.hiai.vision.visionkit.image.ImageResult;
import com.huawei.hiai.vision.visionkit.image.sr.SuperResolutionConfiguration;

import tech.valnodor.huawei.view.L;

public class HuaweiHelper {

    public static Bitmap doSuperResolution(Context context, Bitmap photo) {

        // Waits for a connection only once. The check repeats afterwards because the wait does not
        // guarantee success.
        if (!HuaweiConnectManager.getInstance().isConnected())
            HuaweiConnectManager.getInstance().waitConnect();
        if (!HuaweiConnectManager.getInstance().isConnected()) {
            L.e("HuaweiHelper", "Can't connect to server.");
            return null;
        }

        Frame frame = new Frame();
        frame.setBitmap(photo);

        SuperResolutionBase superResolution = new ImageSuperResolution(context);

        // The configuration values are fixed. Every call uses the same settings.
        SuperResolutionConfiguration configuration = new SuperResolutionConfiguration(3.0F, 30);
        superResolution.setSuperResolutionConfiguration(configuration);
        ImageResult imageResult = superResolution.doSuperResolution(frame, null);

        if (imageResult == null) {
            L.e("HuaweiHelper", "Result is null!");
            return null;
        }
        // Any non-zero result code counts as failure. It is logged, and null is returned.
        if (imageResult.getResultCode() != 0) {
            L.e("HuaweiHelper", "Failed to run super-resolution, return : " + imageResult.getResultCode());
            return null;
        }
        // A zero result code may still come with no bitmap, so that case is checked separately.
        if (imageResult.getBitmap() == null) {
            L.e("HuaweiHelper", "Result bitmap is null!");
            return null;
        }

        return imageResult.getBitmap();
    }
}
