/*
 * Success callback for ProjectDeleteHandler's deleteFiles request. It logs the removed URLs and
 * counts the request done; the local row is removed by the sync that returned -2 for it.
 */
package tech.valnodor.huawei.account;

import android.util.Log;

import java.util.Arrays;

import rx.functions.Action1;

final class DeleteFilesSuccess implements Action1<Void> {
    private final ProjectDeleteHandler handler;

    DeleteFilesSuccess(ProjectDeleteHandler handler) {
        this.handler = handler;
    }

    public void call(Void aVoid) {
        Log.d("syncProj", "delete Files : " + Arrays.toString(handler.urls.toArray()) + " success");
        handler.syncHelper.incDoneProcesses(handler.context);

    }
}
