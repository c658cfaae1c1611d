package tech.valnodor.huawei.account;

import android.util.Log;

import rx.functions.Action1;

/**
 * NOT_DOWNLOADED keeps the project marked as on the server, so the next sync updates it again.
 */
final class UpdateProjectFailure implements Action1<Throwable> {
    private final ProjectUploadHandler handler;

    UpdateProjectFailure(ProjectUploadHandler handler) {

        this.handler = handler;

    }

    public void call(Throwable throwable) {
        Log.e("syncProj", "updateProjectFromServer " + throwable.getMessage());
        handler.helper.setProjectSync(handler.context, handler.fileName, SyncHelper.SYNC_STATUS_NOT_DOWNLOADED);
        handler.syncHelper.incDoneProcesses(handler.context);
    }
}
