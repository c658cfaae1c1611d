/*
 * Opens the device's cameras through CameraManager and runs a preview from camera slot 0 in step
 * with a TextureView's surface lifecycle. onCreate builds one Camera2Helper per camera id and logs
 * its JPEG sizes. When the surface becomes available, slot 0 gets the texture and opens its
 * camera; when the surface is destroyed, that camera is closed. The texture must be set before
 * openCamera, because the helper starts its preview session from the open callback.
 */
package tech.valnodor.huawei.draw.camera2;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.util.Log;
import android.view.TextureView;

import androidx.annotation.Nullable;

import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.draw.gpu.ShadersHelper;

public class Camera2Activity extends BaseActivity implements TextureView.SurfaceTextureListener {
    private static final String LOG_TAG = "camera222";
    /**
     * Indexed by numeric camera id; stays null if getCameraIdList throws, and later slots stay
     * null if the loop is cut short by an exception.
     */
    Camera2Helper[] myCameras = null;
    private SurfaceTexture mSTexture;
    private CameraManager mCameraManager = null;
    private int cameraTexture;
    private ShadersHelper shadersHelper;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] idList = mCameraManager.getCameraIdList();
            myCameras = new Camera2Helper[idList.length];
            for(String id: idList) {
                Log.i(LOG_TAG, "cameraID: " + id);
                // The id string is parsed and used as the array index, so camera "0" lands in slot
                // 0, the slot the surface callbacks drive.
                int num = Integer.parseInt(id);
                myCameras[num] = new Camera2Helper(mCameraManager, id);

                myCameras[num].viewFormatSize(ImageFormat.JPEG);
            }
        } catch (CameraAccessException e) {
            Log.e(LOG_TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Covers the cases where onCreate failed or found no camera 0; preview is then skipped
        // with only a log line.
        if (myCameras == null || myCameras.length == 0 || myCameras[0] == null) {
            Log.e(LOG_TAG, "no camera available for preview");
            return;
        }
        myCameras[0].setTexture(surface);
        myCameras[0].openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The camera is closed, and returning true lets the TextureView release the SurfaceTexture.
        if (myCameras != null && myCameras.length > 0 && myCameras[0] != null) {
            myCameras[0].closeCamera();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
