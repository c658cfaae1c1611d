/*
 * Success callback for a server deleteProject request. It then asks the server to delete the
 * project's stored files, whose URLs syncProject collected before the delete.
 * DeleteFilesSuccess/Failure count that second request, while this class counts the delete itself.
 */
package tech.valnodor.huawei.account;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import tech.valnodor.huawei.server.response.auth.ProjectResponse;

class ProjectDeleteHandler implements Action1<ProjectResponse> {
    final SyncHelper syncHelper;
    final String token;
    final ArrayList urls;
    final Context context;

    public ProjectDeleteHandler(SyncHelper syncHelper, String token, ArrayList urls, Context context) {
        this.syncHelper = syncHelper;
        this.token = token;
        this.urls = urls;
        this.context = context;
    }

    public void call(ProjectResponse response) {

        Log.d("syncProj", "success delete");


        SyncHelper.currentObservables.add(syncHelper.valnoDorApi.deleteFiles(token, urls)
                .subscribeOn(syncHelper.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DeleteFilesSuccess(this), new DeleteFilesFailure(this)));

        // Counted after deleteFiles is added to currentObservables, so the completion poll cannot
        // see equal counts between the two requests.
        syncHelper.incDoneProcesses(context);
    }
}
