/*
 * Gates several MainActivity actions behind runtime permission checks: each entry point runs its
 * action at once when every listed permission is already held, and otherwise asks the system using
 * a fixed request code from 2 to 6. The activity has to forward its permission result to
 * onPermissionsResult, which maps that code back to the action and runs it only when the grant
 * results verify. Actions that take arguments save them in a static pending request that holds the
 * activity weakly, and that request is granted and then cleared when the result arrives. Actions
 * without arguments are simply called again on the target.
 */
package tech.valnodor.huawei;

import android.graphics.Bitmap;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissions {
    /**
     * Each array is the full set an entry point checks and requests; missing any one entry sends
     * the request for the whole set.
     */
    private static final String[] assetPermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};
    private static final String[] lessonPermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};
    private static final String[] storagePermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final String[] photoPermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};
    private static final String[] accountPermissions = new String[]{"android.permission.GET_ACCOUNTS"};

    // Calls deferred until the permission result arrives
    private static GrantableRequest pendingAssetRequest;

    /**
     * Holds at most one lesson request; a second call made before the result arrives replaces the
     * first, so only the latest parameters run on grant.
     */
    private static GrantableRequest pendingLessonRequest;

    /**
     * Request code 6 ties this account permission request to the case 6 branch, which calls the
     * same setter once the permission is granted.
     */
    static void setTestFairyIdWithPermission(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, accountPermissions)) {
            target.setTestFairyId();
        } else {
            ActivityCompat.requestPermissions(target, accountPermissions, 6);
        }
    }

    /**
     * Needs only storage write; request code 4 routes the result back to deleteProjects.
     */
    static void deleteProjectsWithPermission(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, storagePermissions)) {
            target.deleteProjects();
        } else {
            ActivityCompat.requestPermissions(target, storagePermissions, 4);
        }
    }

    /**
     * Request code 5 routes the result back to onPickPhoto.
     */
    static void pickPhotoWithPermission(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, photoPermissions)) {
            target.onPickPhoto();
        } else {
            ActivityCompat.requestPermissions(target, photoPermissions, 5);
        }
    }

    /**
     * The result callback carries only the code and grant results, so the bitmap and colorIndex
     * must be captured here to be reused after the grant.
     */
    static void createProjectFromAsset(MainActivity target, Bitmap bitmap, int colorIndex) {
        if (PermissionUtils.hasSelfPermissions(target, assetPermissions)) {
            target.createNewProjectFromAsset(bitmap, colorIndex);
        } else {
            // Overwrites any earlier pending asset request, so only the most recent bitmap is
            // created if two calls happen before the result.
            pendingAssetRequest = new AssetRequest(target, bitmap, colorIndex);
            ActivityCompat.requestPermissions(target, assetPermissions, 2);
        }
    }

    /**
     * The lesson argument is stored as stepIndex and export as startAfterSave, then passed back in
     * the same order on grant.
     */
    static void createProjectLesson(MainActivity target, int paletteKey, int lesson, boolean export, boolean openInUnity) {
        if (PermissionUtils.hasSelfPermissions(target, lessonPermissions)) {
            target.createNewProjectLesson(paletteKey, lesson, export, openInUnity);
        } else {
            pendingLessonRequest = new LessonRequest(target, paletteKey, lesson, export, openInUnity);
            ActivityCompat.requestPermissions(target, lessonPermissions, 3);
        }
    }

    /**
     * Codes 2 and 3 run the saved pending request, codes 4 to 6 call the action directly, and any
     * other code is ignored.
     */
    static void onPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    GrantableRequest grantableRequest = pendingAssetRequest;
                    if (grantableRequest != null) {
                        grantableRequest.grant();
                    }
                }
                // Cleared whether the permissions were granted or denied, so a denial discards the
                // saved arguments and a repeated code 2 result does nothing.
                pendingAssetRequest = null;
                break;
            case 3:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    GrantableRequest grantableRequest2 = pendingLessonRequest;
                    if (grantableRequest2 != null) {
                        grantableRequest2.grant();
                    }
                }
                pendingLessonRequest = null;
                break;
            case 4:
                // On denial the action is dropped with no retry or message.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.deleteProjects();
                    return;
                }
                return;
            case 5:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onPickPhoto();
                    return;
                }
                return;
            case 6:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.setTestFairyId();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Keeps the activity in a WeakReference so the static pending field does not keep a destroyed
     * activity alive; grant and proceed do nothing once it is collected.
     */
    private static final class AssetRequest implements GrantableRequest {
        private final int assetIndex;
        private final Bitmap bitmap;
        private final WeakReference<MainActivity> weakTarget;

        /**
         * Re-asks with code 2 so the result reaches the same branch that grants this request.
         */
        @Override
        public void proceed() {
            MainActivity target = this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, MainActivityPermissions.assetPermissions, 2);
            }
        }

        @Override
        public void cancel() {
        }

        /**
         * Creates the project from the captured bitmap and index, which are passed on as the
         * colorIndex argument.
         */
        @Override
        public void grant() {
            MainActivity target = this.weakTarget.get();
            if (target != null) {
                target.createNewProjectFromAsset(this.bitmap, this.assetIndex);
            }
        }

        private AssetRequest(MainActivity target, Bitmap bitmap, int assetIndex) {
            this.weakTarget = new WeakReference<>(target);
            this.bitmap = bitmap;
            this.assetIndex = assetIndex;
        }
    }

    /**
     * Stores the four lesson arguments until the permission result arrives, holding the activity
     * weakly in the same way as AssetRequest.
     */
    private static final class LessonRequest implements GrantableRequest {
        private final boolean openInUnity;
        private final int paletteKey;
        private final boolean startAfterSave;
        private final int stepIndex;
        private final WeakReference<MainActivity> weakTarget;

        @Override
        public void proceed() {
            MainActivity target = this.weakTarget.get();
            if (target != null) {
                // Uses code 3 so the result is routed to the case that grants this request.
                ActivityCompat.requestPermissions(target, MainActivityPermissions.lessonPermissions, 3);
            }
        }

        @Override
        public void cancel() {
        }

        @Override
        public void grant() {
            MainActivity target = this.weakTarget.get();
            if (target != null) {
                target.createNewProjectLesson(this.paletteKey, this.stepIndex, this.startAfterSave, this.openInUnity);
            }
        }

        private LessonRequest(MainActivity target, int paletteKey, int stepIndex, boolean startAfterSave, boolean openInUnity) {
            this.weakTarget = new WeakReference<>(target);
            this.paletteKey = paletteKey;
            this.stepIndex = stepIndex;
            this.startAfterSave = startAfterSave;
            this.openInUnity = openInUnity;
        }
    }
}
