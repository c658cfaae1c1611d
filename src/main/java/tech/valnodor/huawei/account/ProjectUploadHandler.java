/*
 * Continues a project upload after uploadFiles returns. It writes each stored file name into the
 * matching Project URL field, then takes one of two paths. When the row is new it creates the
 * server project with addProject. Otherwise it records the server copy's current file URLs and
 * sends updateProject for serverId. AddProjectSuccess/Failure and UpdateProjectSuccess/Failure
 * read its fields for the database helper, file name, token and context. Each follow-up request
 * joins SyncHelper.currentObservables before this upload is counted done.
 */
package tech.valnodor.huawei.account;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.server.query.Project;
import tech.valnodor.huawei.server.response.auth.FilesData;
import tech.valnodor.huawei.server.response.auth.ProjectsData;
import tech.valnodor.huawei.server.response.auth.UploadFilesResponse;

class ProjectUploadHandler implements Action1<UploadFilesResponse> {
    final SyncHelper syncHelper;
    final Project project;
    final boolean isNew;
    final String token;
    final ValnoDorDatabaseHelper helper;
    final String fileName;
    final Context context;
    final ProjectsData serverData;
    final int serverId;

    public ProjectUploadHandler(SyncHelper syncHelper, Project project, boolean isNew, String token, ValnoDorDatabaseHelper helper, String fileName, Context context, ProjectsData serverData, int serverId) {
        this.syncHelper = syncHelper;
        this.project = project;
        this.isNew = isNew;
        this.token = token;
        this.helper = helper;
        this.fileName = fileName;
        this.context = context;
        this.serverData = serverData;
        this.serverId = serverId;
    }

    public void call(final UploadFilesResponse filesResponse) {
        Log.d("syncProj", "uploadFile success");
        for (FilesData file : filesResponse.getData()) {
            int id;
            switch (file.getFormName()) {
                case "file0": {
                    id = 1;
                    break;
                }
                case "file1": {
                    id = 2;
                    break;
                }
                case "file2": {
                    id = 3;
                    break;
                }
                case "file3": {
                    id = 4;
                    break;
                }
                default: {
                    id = -1;
                    break;
                }
            }
            // file1 sets the outline layer, file2 the paint layer and file3 the drawing; file0 and
            // any unknown name fall into default and set the image URL. uploadServerProject lists
            // the main image first, then resultsFG, resultsBG and the thumbnail for a brush
            // project. A plain upload with only file0 therefore changes just the image URL.
            switch (id) {
                default: {
                    project.setImageUrl(file.getStorageName());
                    break;
                }
                case 2: {
                    project.setOutlineLayerUrl(file.getStorageName());
                    break;
                }
                case 3: {
                    project.setPaintLayerUrl(file.getStorageName());
                    break;
                }
                case 4: {
                    project.setDrawingUrl(file.getStorageName());
                    break;
                }
            }
        }

        // isNew comes from syncProject for a row never uploaded, so there is no server id to
        // update. AddProjectSuccess stores the id that addProject returns.
        if (isNew) {
            SyncHelper.currentObservables.add(syncHelper.valnoDorApi.addProject(token, project)
                    .subscribeOn(syncHelper.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new AddProjectSuccess(this), new AddProjectFailure(this)));
        } else {
            // serverData is non-null here: syncProject only uploads an existing row after finding
            // its id in the server list. Null and empty URLs are dropped; the rest, dark image and
            // drawing included, go to deleteFiles once UpdateProjectSuccess sees the update
            // succeed.
            final ArrayList oldUrls = new ArrayList();

            for (String url : new String[]{
                    serverData.getImageUrl(),
                    serverData.getDarkImageUrl(),
                    serverData.getDrawingUrl(),
                    serverData.getPaintLayerUrl(),
                    serverData.getOutlineLayerUrl()}) {
                if (url != null && !url.equals("")) {
                    oldUrls.add(url);
                }
            }
            
            SyncHelper.currentObservables.add(syncHelper.valnoDorApi.updateProject(String.valueOf(serverId), token, project)
                    .subscribeOn(syncHelper.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new UpdateProjectSuccess(this, oldUrls), new UpdateProjectFailure(this)));
        }

        // Counted after the follow-up request is added, so the list size stays one ahead until
        // AddProject or UpdateProject callbacks count that request.
        syncHelper.incDoneProcesses(context);
    }
}
