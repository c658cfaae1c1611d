/*
 * Success callback for updateMedia. It marks the row OK, then asks the server to delete the files
 * the item used before the update, with DeleteMediaFilesSuccess/Failure counting that request. The
 * status is already OK, so a failed file delete leaves it OK.
 */
package tech.valnodor.huawei.account;

import android.util.Log;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import tech.valnodor.huawei.server.response.auth.MediaResponse;

class UpdateMediaSuccess implements Action1<MediaResponse> {
    final MediaUploadHandler handler;
    final ArrayList oldUrls;

    UpdateMediaSuccess(MediaUploadHandler handler, ArrayList oldUrls) {
        this.handler = handler;
        this.oldUrls = oldUrls;
    }

    public void call(MediaResponse response) {
        Log.d("syncMedia", "updateProjectFromServer success");

        // update is_sync
        handler.helper.setMediaSync(handler.syncHelper.context, handler.fileName, SyncHelper.SYNC_STATUS_OK);

        // delete old file
        SyncHelper.currentObservables.add(handler.syncHelper.valnoDorApi.deleteFiles(handler.token, oldUrls)
                .subscribeOn(handler.syncHelper.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DeleteMediaFilesSuccess(this), new DeleteMediaFilesFailure(this)));

        // Counted after deleteFiles is added, so the list size stays ahead of doneObservables
        // until the delete ends.
        handler.syncHelper.incDoneProcesses(handler.syncHelper.context);
    }
}
