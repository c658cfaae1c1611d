/*
 * Success callback for UpdateMediaSuccess's deleteFiles request. It logs the removed old URLs and
 * counts the request done; the row was set OK before this request started.
 */
package tech.valnodor.huawei.account;

import android.util.Log;

import java.util.Arrays;

import rx.functions.Action1;

final class DeleteMediaFilesSuccess implements Action1<Void> {
    final UpdateMediaSuccess success;

    DeleteMediaFilesSuccess(UpdateMediaSuccess success) {
        this.success = success;
    }

    public void call(Void aVoid) {
        Log.d("syncMedia", "delete Files : " + Arrays.toString(success.oldUrls.toArray()) + " success");
        success.handler.syncHelper.incDoneProcesses(success.handler.syncHelper.context);
    }
}
