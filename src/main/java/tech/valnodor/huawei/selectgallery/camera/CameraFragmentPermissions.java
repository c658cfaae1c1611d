/*
 * Checks camera and write-storage permissions before CameraFragment launches the external camera.
 * If they are missing, it asks through the fragment using request code 1. handlePermissionResult
 * must be called from the fragment's result callback; it launches the camera only when every
 * permission in the result was granted. A denial does nothing.
 */
package tech.valnodor.huawei.selectgallery.camera;

import android.Manifest;

import androidx.annotation.NonNull;

import permissions.dispatcher.PermissionUtils;

final class CameraFragmentPermissions {

    private static final String[] permissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static void launchCameraWithPermissionCheck(@NonNull CameraFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), permissions)) {
            target.onLaunchExternalCamera();
            return;
        } else {
            // The request goes through the fragment rather than its activity, so Android delivers
            // the result to the fragment's own callback.
            target.requestPermissions(permissions, 1);
        }
    }

    static void handlePermissionResult(@NonNull CameraFragment target, int requestCode, @NonNull int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onLaunchExternalCamera();
                }
                break;
            default:
                break;
        }
    }
}
