/*
 * Deletes the current photo of ViewPhotoActivity only while write-storage permission is held,
 * otherwise asking for it first. The activity must pass its permission results to
 * onPermissionResult, which deletes once the grant arrives.
 */
package tech.valnodor.huawei.pictureedit;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * Helper class for deleting with storage permission check.
 */
final class DeletePermissionHelper {
    private final static String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static void deleteWithPermission(final ViewPhotoActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, permissions)) {
            target.delete();
        } else {
            ActivityCompat.requestPermissions(target, permissions, 11);
        }

    }

    static void onPermissionResult(final ViewPhotoActivity target,
                                   final int requestCode, final int[] result) {
        // Request code 11 ties this answer to the request above. Results carrying other codes are
        // ignored.
        if (requestCode == 11) {
            if (PermissionUtils.verifyPermissions(result)) {
                target.delete();
            }
        }
    }
}
