/*
 * Error callback for the deleteFiles request that UpdateMediaSuccess sends for an updated item's
 * old files. It logs the URLs and counts the request done, and the row stays OK.
 */
package tech.valnodor.huawei.account;

import android.util.Log;

import java.util.Arrays;

import rx.functions.Action1;

final class DeleteMediaFilesFailure implements Action1<Throwable> {
    private final UpdateMediaSuccess success;

    DeleteMediaFilesFailure(UpdateMediaSuccess success) {
        this.success = success;
    }

    public void call(Throwable throwable) {
        Log.d("syncMedia", "delete Files : " + Arrays.toString(success.oldUrls.toArray()) + " fail " + throwable.getMessage());
        success.handler.syncHelper.incDoneProcesses(success.handler.syncHelper.context);
    }
}
