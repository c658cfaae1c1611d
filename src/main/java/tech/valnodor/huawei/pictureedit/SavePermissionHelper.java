/*
 * Runs PictureEditActivity's project save only with storage and camera permission. If both are
 * held, it saves at once. Otherwise it records the save as a pending request and asks the system.
 * The activity must route its permission results to onPermissionResult, which runs the recorded
 * save only if every permission was granted.
 */
package tech.valnodor.huawei.pictureedit;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Helper class for saving a project with storage and camera permission check.
 */
final class SavePermissionHelper {
    private final static String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE , Manifest.permission.CAMERA};
    /**
     * Shared by all callers and holding at most one save. A newer call to saveWithPermission
     * replaces the older one before its answer arrives.
     */
    private static GrantableRequest pendingRequest;

    static void saveWithPermission(final PictureEditActivity target, boolean isFromValnodor) {
        if (PermissionUtils.hasSelfPermissions(target, permissions)) {
            target.saveBitmapProject(isFromValnodor);
        } else {
            // The save flag is stored with the request, so the later save uses the same option as
            // this call.
            pendingRequest = new SaveRequest(target, isFromValnodor);
            ActivityCompat.requestPermissions(target, permissions, 7);
        }

    }

    static void onPermissionResult(final PictureEditActivity target,
                                   final int requestCode, final int[] result) {
        if (requestCode == 7) {
            if (PermissionUtils.verifyPermissions(result)) {
                if (pendingRequest != null) {
                    pendingRequest.grant();
                }
            }
            // Cleared on grant and on denial alike, so a later result with code 7 cannot replay
            // this save.
            pendingRequest = null;
        }
    }

    private static final class SaveRequest
            implements GrantableRequest {
        /**
         * A weak reference, so a pending request does not keep a destroyed activity alive. Both
         * proceed and grant do nothing once it has been collected.
         */
        private final WeakReference<PictureEditActivity> activityRef;
        private final boolean saveOption;

        private SaveRequest(final PictureEditActivity activity,
                            final boolean option) {
            this.activityRef = new WeakReference<PictureEditActivity>(activity);
            this.saveOption = option;
        }

        @Override
        public void proceed() {
            final PictureEditActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            // Asks again with the same permissions and code 7, so the answer comes back through
            // onPermissionResult.
            ActivityCompat.requestPermissions(activity, permissions, 7);
        }

        @Override
        public void cancel() {

        }

        @Override
        public void grant() {
            final PictureEditActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            activity.saveBitmapProject(saveOption);
        }
    }
}
