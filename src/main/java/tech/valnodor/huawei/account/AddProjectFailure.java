/*
 * Error callback for addProject. It marks the project row ERROR, below NOT_DOWNLOADED, so the next
 * sync uploads it again as new, and counts the addProject request done.
 */
package tech.valnodor.huawei.account;

import android.util.Log;

import rx.functions.Action1;

final class AddProjectFailure implements Action1<Throwable> {
    private final ProjectUploadHandler handler;

    AddProjectFailure(ProjectUploadHandler handler) {

        this.handler = handler;

    }

    public void call(Throwable throwable) {
        Log.e("syncProj", "add " + throwable.getMessage());

        handler.helper.setProjectSync(handler.context, handler.fileName, SyncHelper.SYNC_STATUS_ERROR);
        handler.syncHelper.incDoneProcesses(handler.context);
    }
}
