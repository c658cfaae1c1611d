/*
 * Error callback for deleting an updated project's old server files. It logs the URL list, wrapped
 * in a one-element array, and counts the request done; the row keeps the OK status that
 * UpdateProjectSuccess set.
 */
package tech.valnodor.huawei.account;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import rx.functions.Action1;

final class DeleteOldFilesFailure implements Action1<Throwable> {
    private final UpdateProjectSuccess success;

    DeleteOldFilesFailure(UpdateProjectSuccess success) {
        this.success = success;
    }

    public void call(Throwable throwable) {
        Log.d("syncProj", "delete Files : " + Arrays.toString(new ArrayList[]{success.oldUrls}) + " fail " + throwable.getMessage());
        success.handler.syncHelper.incDoneProcesses(success.handler.context);
    }
}
