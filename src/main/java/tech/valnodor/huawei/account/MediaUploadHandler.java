/*
 * Continues a media upload once uploadFiles has returned the stored names. It copies each storage
 * name into the MediaData, then takes one of two paths. For a new item it creates the server
 * record with addMedia. For an item already on the server it collects the server copy's old file
 * URLs and sends updateMedia. Its package-visible fields carry the state that
 * AddMediaSuccess/Failure and UpdateMediaSuccess/Failure read. Every follow-up request joins
 * SyncHelper.currentObservables before this upload is counted done.
 */
package tech.valnodor.huawei.account;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.server.response.auth.FilesData;
import tech.valnodor.huawei.server.response.auth.MediaData;
import tech.valnodor.huawei.server.response.auth.UploadFilesResponse;

class MediaUploadHandler implements Action1<UploadFilesResponse> {
    final SyncHelper syncHelper;
    final MediaData media;
    final boolean isNew;
    final String token;
    final ValnoDorDatabaseHelper helper;
    final String fileName;
    final MediaData serverMedia;
    final int serverId;

    public MediaUploadHandler(SyncHelper syncHelper, MediaData media, boolean isNew, String token, ValnoDorDatabaseHelper helper, String fileName, MediaData serverMedia, int serverId) {
        this.syncHelper = syncHelper;
        this.media = media;
        this.isNew = isNew;
        this.token = token;
        this.helper = helper;
        this.fileName = fileName;
        this.serverMedia = serverMedia;
        this.serverId = serverId;
    }

    public void call(UploadFilesResponse filesResponse) {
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
                default: {
                    id = -1;
                    break;
                }
            }
            // Only form name file1 reaches case 2 and sets url; file0 and any unknown name map to
            // 1 or -1, fall into default and set imageUrl. Example: a response with file0 and
            // file1 fills imageUrl and url, while two unknown names both write imageUrl and the
            // later one wins.
            switch (id) {
                default: {
                    media.setImageUrl(file.getStorageName());
                    break;
                }
                case 2: {
                    media.setUrl(file.getStorageName());
                    break;
                }
            }
        }

        if (isNew) {
            SyncHelper.currentObservables.add(syncHelper.valnoDorApi.addMedia(token, media)
                    .subscribeOn(syncHelper.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new AddMediaSuccess(this), new AddMediaFailure(this)));
        } else {
            // Old URLs come from the server's copy before the update, skipping null and empty
            // ones, and UpdateMediaSuccess passes them to deleteFiles once updateMedia succeeds.
            // serverMedia is non-null here because syncOneMedia uploads an existing item only
            // after finding its id in the server list.
            final ArrayList oldUrls = new ArrayList();

            for (String url : new String[]{
                    serverMedia.getImageUrl(),
                    serverMedia.getUrl()}) {
                if (url != null && !url.equals("")) {
                    oldUrls.add(url);
                }
            }

            SyncHelper.currentObservables.add(syncHelper.valnoDorApi.updateMedia(String.valueOf(serverId), token, media)
                    .subscribeOn(syncHelper.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new UpdateMediaSuccess(this, oldUrls), new UpdateMediaFailure(this)));

        }

        // Counted last: the follow-up request is already in currentObservables, so the list size
        // stays ahead of doneObservables until that request's own callback counts it.
        syncHelper.incDoneProcesses(syncHelper.context);
    }
}
