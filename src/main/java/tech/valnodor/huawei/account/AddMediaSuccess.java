/*
 * Success callback for addMedia. It saves the id the server assigned to the row and marks it OK,
 * so later syncs find the item in the server list by server_id. It then counts the addMedia
 * request done.
 */
package tech.valnodor.huawei.account;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import rx.functions.Action1;

import tech.valnodor.huawei.server.response.auth.MediaResponse;

final class AddMediaSuccess implements Action1<MediaResponse> {
    private final MediaUploadHandler handler;

    AddMediaSuccess(MediaUploadHandler handler) {

        this.handler = handler;

    }

    public void call(MediaResponse mediaResponse) {
        Log.d("syncMedia", "addMedia success");
        int server_id = mediaResponse.getData().getId();
        SQLiteDatabase db = handler.helper.getWritableDatabase();
        // If either write throws, setTransactionSuccessful is skipped, endTransaction rolls the
        // transaction back, and the exception leaves call before the request is counted.
        db.beginTransaction();
        try {
            handler.helper.setServerMediaId(handler.fileName, server_id);
            handler.helper.setMediaSync(handler.syncHelper.context, handler.fileName, SyncHelper.SYNC_STATUS_OK);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        handler.syncHelper.incDoneProcesses(handler.syncHelper.context);
    }
}
