/*
 * Lets CameraActivity create a project from a photo only once write-storage and camera permissions
 * are held. startProjectFromPhoto either goes ahead at once, or it stores the photo path in a
 * static pending request and asks the system using request code 0. The activity must pass its
 * permission result to onPermissionsResult. That method replays the stored request only if every
 * permission was granted, then clears it. The pending request holds the activity through a
 * WeakReference, so it never keeps a destroyed activity alive.
 */
package tech.valnodor.huawei.selectgallery.camera;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class CameraActivityPermissions {
    private static final String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /**
     * Only one request is held at a time. A second call before the result arrives replaces the
     * first, so only the latest photo path is replayed.
     */
    private static GrantableRequest pendingPhotoRequest;

    static void startProjectFromPhoto(CameraActivity target, String photoPath) {
        if (PermissionUtils.hasSelfPermissions(target, permissions)) {
            target.createNewProjectFromPhoto(photoPath);
        } else {
            pendingPhotoRequest = new CameraActivityPermissions.PendingPhotoRequest(target, photoPath);
            ActivityCompat.requestPermissions(target, permissions, 0);
        }
    }

    /**
     * Code 0 continues the pending photo once granted; the request is dropped either way.
     */
    static void onPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode == 0) {
            if (PermissionUtils.verifyPermissions(grantResults) && pendingPhotoRequest != null) {
                pendingPhotoRequest.grant();
            }
            // Cleared whether the permissions were granted or denied, so a later result for code 0
            // cannot replay an old photo.
            pendingPhotoRequest = null;
        }
    }

    private static final class PendingPhotoRequest implements GrantableRequest {

        private final WeakReference<CameraActivity> weakTarget;

        private final String photoPath;

        private PendingPhotoRequest(CameraActivity target, String photoPath) {
            this.weakTarget = new WeakReference<>(target);
            this.photoPath = photoPath;
        }

        @Override
        public void grant() {
            CameraActivity target = weakTarget.get();
            // Returns quietly if the activity has already been garbage-collected.
            if (target == null) return;
            target.createNewProjectFromPhoto(photoPath);
        }

        @Override
        public void proceed() {
            CameraActivity target = weakTarget.get();
            if (target == null) return;
            // Asks again with the same code 0, so the answer still reaches onPermissionsResult.
            ActivityCompat.requestPermissions(target, permissions, 0);
        }

        @Override
        public void cancel() {

        }
    }
}
