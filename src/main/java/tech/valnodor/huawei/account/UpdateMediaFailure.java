package tech.valnodor.huawei.account;

import android.util.Log;

import rx.functions.Action1;

/**
 * NOT_DOWNLOADED keeps the media item marked as on the server, so the next sync updates it again.
 */
final class UpdateMediaFailure implements Action1<Throwable> {
    private final MediaUploadHandler handler;

    UpdateMediaFailure(MediaUploadHandler handler) {

        this.handler = handler;

    }

    public void call(Throwable throwable) {
        Log.e("syncMedia", "updateProjectFromServer " + throwable.getMessage());
        handler.helper.setMediaSync(handler.syncHelper.context, handler.fileName, SyncHelper.SYNC_STATUS_NOT_DOWNLOADED);
        handler.syncHelper.incDoneProcesses(handler.syncHelper.context);
    }
}
