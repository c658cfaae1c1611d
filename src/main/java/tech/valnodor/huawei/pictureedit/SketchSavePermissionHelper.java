/*
 * Does the same permission-gated save for SketchEditActivity, using request code 10. The save runs
 * at once when storage and camera permission are both held. Otherwise the request is kept in a
 * static slot until the activity forwards the result to onPermissionResult. That method then saves
 * only if all permissions were granted, and always empties the slot for code 10.
 */
package tech.valnodor.huawei.pictureedit;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Helper class for saving a sketch project with storage and camera permission check.
 */
final class SketchSavePermissionHelper {
    private final static String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE , Manifest.permission.CAMERA};
    /**
     * Holds the single save awaiting an answer. Each new request overwrites it, so only the latest
     * save option survives.
     */
    private static GrantableRequest pendingRequest;

    static void saveWithPermission(final SketchEditActivity target, boolean isFromValnodor) {
        if (PermissionUtils.hasSelfPermissions(target, permissions)) {
            target.saveBitmapProject(isFromValnodor);
        } else {
            // Records the flag now because the save itself only happens later, inside grant.
            pendingRequest = new SketchSaveRequest(target, isFromValnodor);
            ActivityCompat.requestPermissions(target, permissions, 10);
        }

    }

    static void onPermissionResult(final SketchEditActivity target,
                                   final int requestCode, final int[] result) {
        // Results whose code is not 10 leave the pending request untouched.
        if (requestCode == 10) {
            if (PermissionUtils.verifyPermissions(result)) {
                if (pendingRequest != null) {
                    pendingRequest.grant();
                }
            }
            // Reset whatever the outcome, so one answer never triggers two saves.
            pendingRequest = null;
        }
    }

    private static final class SketchSaveRequest
            implements GrantableRequest {
        /**
         * Weakly held, so the static pending request does not pin the activity. If the activity is
         * gone, the request silently does nothing.
         */
        private final WeakReference<SketchEditActivity> activityRef;
        private final boolean saveOption;

        private SketchSaveRequest(final SketchEditActivity activity,
                                  final boolean option) {
            this.activityRef = new WeakReference<>(activity);
            this.saveOption = option;
        }

        @Override
        public void proceed() {
            final SketchEditActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            // Repeats the original request under code 10, so the result returns to
            // onPermissionResult above.
            ActivityCompat.requestPermissions(activity, permissions, 10);
        }

        @Override
        public void cancel() {

        }

        @Override
        public void grant() {
            final SketchEditActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            activity.saveBitmapProject(saveOption);
        }
    }
}
