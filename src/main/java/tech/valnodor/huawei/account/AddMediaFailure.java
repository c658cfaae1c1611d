/*
 * Error callback for the addMedia request that MediaUploadHandler starts for a new item. It marks
 * the row ERROR, which the next sync treats as never uploaded, and counts the request done.
 */
package tech.valnodor.huawei.account;

import android.util.Log;

import rx.functions.Action1;

final class AddMediaFailure implements Action1<Throwable> {
    private final MediaUploadHandler handler;

    AddMediaFailure(MediaUploadHandler handler) {

        this.handler = handler;

    }

    public void call(Throwable throwable) {
        Log.e("syncMedia", "addMedia " + throwable.getMessage());

        handler.helper.setMediaSync(handler.syncHelper.context, handler.fileName, SyncHelper.SYNC_STATUS_ERROR);
        handler.syncHelper.incDoneProcesses(handler.syncHelper.context);
    }
}
