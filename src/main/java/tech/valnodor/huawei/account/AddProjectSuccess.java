/*
 * Success callback for addProject. It stores the server-assigned id on the row named by fileName
 * and marks it OK, which lets the next sync match the row to its server entry. It then counts the
 * addProject request done.
 */
package tech.valnodor.huawei.account;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import rx.functions.Action1;

import tech.valnodor.huawei.server.response.auth.ProjectResponse;

final class AddProjectSuccess implements Action1<ProjectResponse> {
    private final ProjectUploadHandler handler;

    AddProjectSuccess(ProjectUploadHandler handler) {

        this.handler = handler;

    }

    public void call(ProjectResponse projectResponse) {
        Log.d("syncProj", "addProjectFromServer success");
        int server_id = projectResponse.getData().getId();
        SQLiteDatabase db = handler.helper.getWritableDatabase();
        // A throw from either write skips setTransactionSuccessful, so endTransaction rolls back
        // and incDoneProcesses is never reached.
        db.beginTransaction();
        try {
            handler.helper.setServerProjectId(handler.fileName, server_id);
            handler.helper.setProjectSync(handler.context, handler.fileName, SyncHelper.SYNC_STATUS_OK);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        handler.syncHelper.incDoneProcesses(handler.context);
    }
}
