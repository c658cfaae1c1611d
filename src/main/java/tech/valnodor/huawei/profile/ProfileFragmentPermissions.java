/*
 * Gates the profile fragment's adapter setup behind storage-write and camera permissions.
 * setAdapterWithPermission sets the adapter at once when both are held and otherwise asks with
 * request code 8. onAdapterPermissionResult then sets it only if every result is a grant.
 */
package tech.valnodor.huawei.profile;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import permissions.dispatcher.PermissionUtils;

/**
 * Wrapper for managing requests of permission
 */
final class ProfileFragmentPermissions {

    private static final String[] requiredPermissions = new String[]{WRITE_EXTERNAL_STORAGE, CAMERA};

    static void setAdapterWithPermission(ProfileFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), requiredPermissions)) {
            target.setAdapter();
        } else {
            target.requestPermissions(requiredPermissions, 8);
        }
    }


    static void onAdapterPermissionResult(ProfileFragment target,
                                          int requestCode,
                                          int[] grantResults) {
        switch (requestCode) {
            // Other request codes are ignored, so this value must match the code passed to
            // requestPermissions above.
            case 8:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.setAdapter();
                }
                break;
            default:
                break;
        }
    }
}
