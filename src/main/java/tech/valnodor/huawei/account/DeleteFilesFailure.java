/*
 * Error callback for the deleteFiles request that ProjectDeleteHandler sends once the server
 * project is gone. It logs the URL list and counts the request done, and changes no local state.
 */
package tech.valnodor.huawei.account;

import android.util.Log;

import java.util.Arrays;

import rx.functions.Action1;

final class DeleteFilesFailure implements Action1<Throwable> {
    private final ProjectDeleteHandler handler;

    DeleteFilesFailure(ProjectDeleteHandler handler) {
        this.handler = handler;
    }

    public void call(Throwable throwable) {
        Log.d("syncProj", "delete Files : " + Arrays.toString(handler.urls.toArray()) + " fail " + throwable.getMessage());
        handler.syncHelper.incDoneProcesses(handler.context);
    }
}
