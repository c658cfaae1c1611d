/*
 * Success callback for updateProject. It marks the project row OK, then asks the server to delete
 * the files the project used before the update, with DeleteOldFilesSuccess/Failure counting that
 * request. The status is already OK, so a failed delete does not change it.
 */
package tech.valnodor.huawei.account;

import android.util.Log;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import tech.valnodor.huawei.server.response.auth.ProjectResponse;

class UpdateProjectSuccess implements Action1<ProjectResponse> {
    final ProjectUploadHandler handler;
    final ArrayList oldUrls;

    UpdateProjectSuccess(ProjectUploadHandler handler, ArrayList oldUrls) {
        this.handler = handler;
        this.oldUrls = oldUrls;
    }

    public void call(ProjectResponse response) {
        Log.d("syncProj", "updateProjectFromServer success");

        // update is_sync
        handler.helper.setProjectSync(handler.context, handler.fileName, SyncHelper.SYNC_STATUS_OK);

        // delete old file
        SyncHelper.currentObservables.add(handler.syncHelper.valnoDorApi.deleteFiles(handler.token, oldUrls)
                .subscribeOn(handler.syncHelper.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DeleteOldFilesSuccess(this), new DeleteOldFilesFailure(this)));

        // Counted only after the deleteFiles request is in currentObservables, keeping the poll
        // from seeing equal counts between the two requests.
        handler.syncHelper.incDoneProcesses(handler.context);
    }
}
