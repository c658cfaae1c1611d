/*
 * Shows a live OpenCV camera preview, and a tap anywhere in the view checks camera and storage
 * permissions before CameraActivity is started for a result. The preview is enabled in onResume
 * and disabled in onPause. Its rotation follows the display rotation and is set when the view is
 * created and again on each configuration change. A new timestamped JPEG file is created first in
 * the public Pictures directory, and its path is passed as the "filepath" extra, where
 * CameraActivity writes the finished photo.
 */
package tech.valnodor.huawei.selectgallery.camera;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.JavaCameraView;
import org.opencv.core.Core;
import org.opencv.core.Mat;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

import tech.valnodor.huawei.MainActivity;
import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseApplication;
import tech.valnodor.huawei.application.BaseFragment;
import tech.valnodor.huawei.view.L;

@RuntimePermissions
public class CameraFragment extends BaseFragment {

    @BindView(R.id.gl_surface_view)
    JavaCameraView cameraView;

    private float cameraRotation;

    /**
     * Creates the Pictures directory when it is missing and throws IOException when it neither
     * exists nor can be made. createTempFile adds random characters between the prefix and ".jpg",
     * so two calls in the same second still get distinct files.
     */
    private File createOutputImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMddhhmmss", Locale.US).format(new Date());
        String imageName = "ValnoDor_" + timeStamp;
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        boolean isDirectoryCreated = directory.exists();
        if (!isDirectoryCreated) {
            isDirectoryCreated = directory.mkdirs();
        }
        if (isDirectoryCreated) {
            return File.createTempFile(imageName, ".jpg", directory);
        } else {
            throw new IOException();
        }
    }

    public void setSizes(int width, int height) {
    }

    /**
     * Maps display rotation to a view angle: 0 gives 90, 90 gives 0, 180 gives 270, and 270 gives
     * 180. cameraRotation keeps that angle, while the view is turned 90 degrees more when
     * isHaloMini is set, so ROTATION_0 stores 90 but rotates the view by 180.
     */
    private void setCameraRotation() {
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int angle;
        switch (rotation) {
            case Surface.ROTATION_90:
                angle = 0;
                break;
            case Surface.ROTATION_180:
                angle = 270;
                break;
            case Surface.ROTATION_270:
                angle = 180;
                break;
            case Surface.ROTATION_0:
            // Any unknown rotation value falls back to the ROTATION_0 angle.
            default:
                angle = 90;
        }
        cameraRotation = angle;
        L.d("canvas", "rotation:" + rotation + " angle: " + angle);
        if (BaseApplication.isHaloMini) {
            angle += 90;
        }
        cameraView.setRotation(angle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setCameraRotation();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.camera_fragment, null);
        ButterKnife.bind(this, view);

        // Frames go back to the view unchanged unless shouldRotateCamera is set.
        cameraView.setCvCameraViewListener(new CameraBridgeViewBase.CvCameraViewListener2() {
            @Override
            public void onCameraViewStarted(int width, int height) {
            }

            @Override
            public void onCameraViewStopped() {
            }

            @Override
            public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
                Mat rgba = inputFrame.rgba();

                if (cameraView.shouldRotateCamera()) {
                    // Flip code -1 flips both axes at once, which turns the frame by 180 degrees
                    // in place without a new Mat.
                    Core.flip(rgba, rgba, -1);
                }
                return rgba;
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the generated helper, which calls onLaunchExternalCamera only once
                // both permissions are granted.
                CameraFragmentPermissions.launchCameraWithPermissionCheck(CameraFragment.this);
            }
        });

        // Needs the bound cameraView, so it runs after ButterKnife.bind.
        setCameraRotation();
        return view;
    }

    /**
     * If the file cannot be created, an alert is shown and nothing is launched; otherwise the
     * result comes back under MainActivity.MAKE_PHOTO_CODE.
     */
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void onLaunchExternalCamera() {
        getActivity();
        Intent cameraIntent = new Intent(getActivity(), CameraActivity.class);
        File outputFile;
        try {
            outputFile = createOutputImageFile();
        } catch (IOException e) {
            new android.app.AlertDialog.Builder(getActivity())
                    .setTitle("Alert").setMessage("Failed to create a new File").show();
            L.e("onLaunchCamera ", "Error : " + e.getMessage());
            return;
        }

        if (outputFile != null) {
            cameraIntent.putExtra("filepath", outputFile.getPath());
            startActivityForResult(cameraIntent, MainActivity.MAKE_PHOTO_CODE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The OpenCV view holds the camera only between onResume and onPause.
        cameraView.disableView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CameraFragmentPermissions.handlePermissionResult(this, requestCode, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraView.enableView();
    }

    /**
     * Each denied permission gets its own short toast.
     */
    @OnPermissionDenied(Manifest.permission.CAMERA)
    void showDeniedCamera() {
        Toast.makeText(getContext(), R.string.permission_camera_denied, Toast.LENGTH_SHORT).show();
    }

    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showDeniedStorage() {
        Toast.makeText(getContext(), R.string.permission_storage_denied, Toast.LENGTH_SHORT).show();
    }
}
