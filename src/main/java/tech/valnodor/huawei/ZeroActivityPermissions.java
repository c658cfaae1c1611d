/*
 * Runs ZeroActivity's section load only once the internet permission is held, asking with request
 * code 12 otherwise. The activity must pass its permission result to onPermissionsResult, which
 * calls loadSections again if the permission was granted.
 */
package tech.valnodor.huawei;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class ZeroActivityPermissions {
    static void loadSectionsWithPermission(ZeroActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, internetPermissions)) {
            target.loadSections();
        } else {
            ActivityCompat.requestPermissions(target, internetPermissions, 12);
        }
    }

    private static final String[] internetPermissions = new String[]{"android.permission.INTERNET"};

    static void onPermissionsResult(ZeroActivity target, int requestCode, int[] grantResults) {
        // Results for other codes are ignored, and a denial leaves the sections unloaded.
        if (requestCode != 12) {
            return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
            target.loadSections();
        }
    }
}
