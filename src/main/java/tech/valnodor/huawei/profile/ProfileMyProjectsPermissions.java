/*
 * Asks for storage-write and camera permissions before a project is opened.
 * openProjectWithPermission opens the project at once when both are held; otherwise it stores the
 * filename in a pending request and asks with request code 9. The fragment forwards its permission
 * results to onProjectPermissionResult, which runs the pending request only when every result is a
 * grant and drops it in both cases.
 */
package tech.valnodor.huawei.profile;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Wrapper for managing requests of permission
 */
final class ProfileMyProjectsPermissions {

    private static final String[] requiredPermissions = new String[]{ WRITE_EXTERNAL_STORAGE, CAMERA};

    static void openProjectWithPermission(ProfileMyProjectsFragment target, String projectFilename) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(),
                requiredPermissions)) {
            target.openExistingProject(projectFilename);
        } else {
            pendingRequest = new PendingProjectRequest(target, projectFilename);
            target.requestPermissions(requiredPermissions,9);
        }
    }

    /**
     * One shared slot: a second request made before the result arrives replaces the first, so only
     * the latest filename is opened.
     */
    private static GrantableRequest pendingRequest;

    static void onProjectPermissionResult(ProfileMyProjectsFragment target,
                                          int requestCode,
                                          int[] grantResults) {
        switch (requestCode) {
            case 9:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingRequest != null) {
                        pendingRequest.grant();
                    }
                }
                pendingRequest = null;
                break;
            default:
                break;
        }
    }

    private final static class PendingProjectRequest implements GrantableRequest {

        /**
         * Held weakly so a waiting request does not keep a destroyed fragment alive; grant and
         * proceed return without acting once it is gone.
         */
        private final WeakReference<ProfileMyProjectsFragment> fragmentRef;
        private final String projectFilename;
        private PendingProjectRequest(ProfileMyProjectsFragment target, String projectFilename) {
            this.fragmentRef = new WeakReference<ProfileMyProjectsFragment>(target);
            this.projectFilename = projectFilename;
        }

        @Override
        public void grant() {
            final ProfileMyProjectsFragment target = fragmentRef.get();
            if (target == null) return;
            target.openExistingProject(projectFilename);
        }

        @Override
        public void proceed() {
            final Fragment target = fragmentRef.get();
            if (target == null) return;
            // Asks again with the same code 9 so the result returns to onProjectPermissionResult.
            target.requestPermissions(requiredPermissions, 9);
        }

        @Override
        public void cancel() {

        }
    }


}
