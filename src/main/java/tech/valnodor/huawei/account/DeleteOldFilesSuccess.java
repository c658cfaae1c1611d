/*
 * Success callback for UpdateProjectSuccess's deleteFiles request. It logs the old URLs and counts
 * the request done, so the sync's size-versus-count check can match.
 */
package tech.valnodor.huawei.account;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import rx.functions.Action1;

final class DeleteOldFilesSuccess implements Action1<Void> {
    final UpdateProjectSuccess success;

    DeleteOldFilesSuccess(UpdateProjectSuccess success) {
        this.success = success;
    }

    public void call(Void aVoid) {
        Log.d("syncProj", "delete Files : " + Arrays.toString(new ArrayList[]{success.oldUrls}) + " success");
        success.handler.syncHelper.incDoneProcesses(success.handler.context);
    }
}
