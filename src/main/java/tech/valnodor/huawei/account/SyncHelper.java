/*
 * Two-way sync of local projects and media with a server. syncProjects fetches the server project
 * list and walks each local row through syncProject, which picks upload, download, remote delete
 * or nothing from the row's is_sync and is_deleted columns and the updated timestamps. It then
 * downloads server projects that no local row claimed and removes rows marked for removal, and
 * when its requests have ended it starts syncMedia(true), which does the same for media. Every
 * request's Subscription goes into the static currentObservables and its callbacks bump
 * doneObservables. A 300 ms poll on the activity's handler treats equal counts as the end of a
 * sync. syncProject(id, listener) and syncOneMedia(id, listener) apply the same per-row logic to
 * one row.
 */
package tech.valnodor.huawei.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.jetbrains.annotations.NotNull;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tech.valnodor.huawei.MainActivity;
import tech.valnodor.huawei.ZeroActivity;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.BaseApplication;
import tech.valnodor.huawei.application.EnvironmentStatics;
import tech.valnodor.huawei.database.table.ProjectsTable;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.purchase.Products;
import tech.valnodor.huawei.server.query.Project;
import tech.valnodor.huawei.server.response.auth.MediaData;
import tech.valnodor.huawei.server.response.auth.MediaResponse;
import tech.valnodor.huawei.server.response.auth.MediasListResponse;
import tech.valnodor.huawei.server.response.auth.ProjectResponse;
import tech.valnodor.huawei.server.response.auth.ProjectsData;
import tech.valnodor.huawei.server.response.auth.ProjectsListResponse;
import tech.valnodor.huawei.server.service.ValnoDorApi;
import tech.valnodor.huawei.view.L;
import tech.valnodor.huawei.view.OnSyncFinishedListener;

public class SyncHelper {
    /**
     * Values of the is_sync column. The per-row sync treats 1 and above (NOT_DOWNLOADED, OK) as
     * having a server copy, and PROCESS and ERROR as never uploaded. NOT_DOWNLOADED also marks a
     * preview-only fetch of a brush project or video, and a failed update.
     */
    public static final int SYNC_STATUS_PROCESS = 0;
    public static final int SYNC_STATUS_NOT_DOWNLOADED = 1;
    public static final int SYNC_STATUS_OK = 2;
    public static final int SYNC_STATUS_ERROR = -1;
    /**
     * Static, so shared by every SyncHelper: syncProjects sets it, the end-of-sync polls in
     * syncProjects and syncMedia clear it, and the single-row syncs wait while it is set.
     */
    public static boolean isSyncing = false;
    /**
     * Each request a sync starts adds its Subscription here, and its callbacks call
     * incDoneProcesses. The polls see a sync as finished when size equals doneObservables, so a
     * callback that starts a follow-up request must add it before counting itself.
     */
    public static volatile ArrayList<Subscription> currentObservables = new ArrayList<>();
    /**
     * Reset to 0 only by stopSync, together with a fresh list.
     */
    public static volatile int doneObservables = 0;
    /**
     * Used here as a monitor: it serialises downloadToFile.
     */
    public static final ArrayList<String> downloadSem = new ArrayList<>();
    /**
     * Lock for the doneObservables increment; volatile alone does not make ++ atomic across the
     * worker threads and the main thread.
     */
    private static final ArrayList<String> writeSem = new ArrayList<>();
    Context context;
    /**
     * Reached directly by the handler classes in this package for their follow-up requests.
     */
    ValnoDorApi valnoDorApi;

    public SyncHelper(Context context) {
        this.context = context;
        valnoDorApi = new ValnoDorApi();
    }

    public SyncHelper(Context context, ValnoDorApi valnoDorApi) {
        this.context = context;
        this.valnoDorApi = valnoDorApi;
    }

    /**
     * Copies the whole stream into file, overwriting it, and closes both streams. Errors are logged
     * and rethrown; a failed copy can leave a truncated file behind.
     */
    private void copyInputStreamToFile(InputStream in, File file) throws IOException {
        OutputStream out = null;
        try {

            out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream; the > 0 test also stops on a zero-length read.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Precise rethrow lets the caught Exception leave as the declared IOException, and
            // downloadToFile turns that into -1.
            throw e;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                // The input is closed even when the output file could not be opened, since out is
                // then null.
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches one server media item on a new thread and writes its row inside a transaction. With
     * onlyPreview false, a video's url becomes photoFolder + fileName and its image URL the png
     * under thumbs, while a photo's image URL becomes the file itself and no thumbnail is fetched.
     * With onlyPreview true only the image URL is fetched: to the thumbs png for a video, to the
     * file path for a photo. isNew picks addMedia over updateMedia.
     */
    private void downloadServerMedia(ValnoDorDatabaseHelper databaseHelper, final String fileName, final MediaData mediaData, final boolean isNew, final boolean onlyPreview) {
        currentObservables.add(Observable.just(mediaData)
                .subscribeOn(newThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e("syncMedia", "error occured: " + throwable.getMessage());
                        databaseHelper.setMediaSync(context, fileName, SYNC_STATUS_ERROR);
                        incDoneProcesses(context);
                    }
                })
                .subscribe(new Action1<MediaData>() {
                    @Override
                    public void call(MediaData mediaData) {
                        // Paths below are plain concatenations of this folder and fileName, with
                        // no separator added.
                        String photoFolder = PreferenceManager.getDefaultSharedPreferences(context).getString("photofolder", EnvironmentStatics.DEFAULT_PHOTOFOLDER);
                        SQLiteDatabase db = databaseHelper.getWritableDatabase();
                        db.beginTransaction();
                        try {
                            Log.d("syncMedia", "start download");

                            File extPhotoDir = new File(photoFolder);
                            if (!extPhotoDir.exists()) extPhotoDir.mkdir();
                            File thumbnailsDir = new File(photoFolder + "/thumbs/");
                            if (!thumbnailsDir.exists()) thumbnailsDir.mkdir();

                            // changeToPng swaps .mov or .avi for .png, so "clip.mov" gets
                            // thumbs/clip.png, while a photo "img.png" keeps its name.
                            String thumbnailPath = photoFolder + "/thumbs/" + changeToPng(fileName);
                            if (!onlyPreview) {
                                String[] files = new String[]{photoFolder + fileName, thumbnailPath};
                                String[] urls = new String[]{mediaData.getType().contains("Video") ? mediaData.getUrl() : mediaData.getImageUrl(), mediaData.getType().contains("Video") ? mediaData.getImageUrl() : ""};

                                for (int i = 0; i < files.length; i++) {

                                    String path = files[i];
                                    String urlFromServer = urls[i];

                                    // A photo's second URL is the empty string, so its thumbnail
                                    // download is skipped.
                                    if (urlFromServer != null && !urlFromServer.isEmpty()) {
                                        File file = new File(path);
                                        // downloadToFile returns -1 on IOException. Throwing here
                                        // jumps to the catch below, which deletes the target files
                                        // and skips setTransactionSuccessful.
                                        if (downloadToFile(urlFromServer, file) != 0) {
                                            throw new IOException("download failed: " + urlFromServer);
                                        }
                                        if (!BaseApplication.isInTest) {
                                            // The file at this URI was just replaced, so Fresco's
                                            // cached copy is evicted and the next load reads the
                                            // new file; skipped while BaseApplication.isInTest is
                                            // set.
                                            Fresco.getImagePipeline().evictFromCache(Uri.fromFile(file));
                                        }
                                    }
                                }
                            } else {
                                // For a photo the preview is the photo itself, so the image URL
                                // goes to photoFolder + fileName. A video keeps the thumbs png
                                // path, and its video file is not fetched.
                                if (!mediaData.getType().contains("Video")) {
                                    thumbnailPath = photoFolder + fileName;
                                }

                                String imageUrl = mediaData.getImageUrl();

                                if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equals("")) {
                                    File file = new File(thumbnailPath);
                                    if (downloadToFile(imageUrl, file) != 0) {
                                        throw new IOException("download failed: " + imageUrl);
                                    }
                                    if (!BaseApplication.isInTest) {
                                        Fresco.getImagePipeline().evictFromCache(Uri.fromFile(file));
                                    }
                                }
                            }

                            Log.d("syncMedia", "update locally");
                            // Both calls take the same arguments; the insert is used for a server
                            // item no local row has claimed, and the update for an existing row.
                            if (isNew) {
                                databaseHelper.addMedia(new File(photoFolder + fileName),
                                        mediaData.getLessonId(),
                                        mediaData.getSketchId(),
                                        mediaData.getProjectId(),
                                        mediaData.getType().contains("BR"),
                                        mediaData.getDuration(),
                                        mediaData.getCreatedTimestamp(),
                                        mediaData.getUpdatedTimestamp());
                            } else {
                                databaseHelper.updateMedia(new File(photoFolder + fileName),
                                        mediaData.getLessonId(),
                                        mediaData.getSketchId(),
                                        mediaData.getProjectId(),
                                        mediaData.getType().contains("BR"),
                                        mediaData.getDuration(),
                                        mediaData.getCreatedTimestamp(),
                                        mediaData.getUpdatedTimestamp());
                            }
                            // A video fetched as preview only is marked NOT_DOWNLOADED. A later
                            // full sync with equal timestamps then downloads it, since only OK
                            // counts as unchanged there. Example: onlyPreview true with type
                            // containing "Video" gives 1; any other type gives 2.
                            databaseHelper.setMediaSync(context, fileName, onlyPreview && mediaData.getType().contains("Video") ? SYNC_STATUS_NOT_DOWNLOADED : SYNC_STATUS_OK);
                            if (isNew) {
                                // An existing row already holds its server id, so only a new row
                                // gets one.
                                databaseHelper.setServerMediaId(fileName, mediaData.getId());
                            }
                            db.setTransactionSuccessful();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("syncMedia", "db error:" + e.getMessage());

                            // Clean incorrect files
                            String[] files = new String[]{photoFolder + fileName, photoFolder + "/thumbs/" + changeToPng(fileName)};
                            // This catch also runs for database errors after a good download, so
                            // the files at both paths are removed in that case too.
                            // setTransactionSuccessful was skipped, so endTransaction rolls back.
                            for (String path : files) {
                                File file = new File(path);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        } finally {
                            db.endTransaction();
                        }
                        // Counted for success and failure alike; the catch above keeps exceptions
                        // from reaching the error callback.
                        incDoneProcesses(context);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e("syncMedia", "error occured: " + throwable.getMessage());
                        databaseHelper.setMediaSync(context, fileName, SYNC_STATUS_ERROR);
                        incDoneProcesses(context);
                    }
                }));
    }

    /**
     * Fetches one server project. The main image goes to projectsFolder + fileName, the outline
     * layer to resultsFG and the paint layer to resultsBG, all under the same name. The downloads
     * run before the transaction, so a failed row write keeps the files on disk. A failed download
     * leaves the row unwritten, so the next sync fetches the project again.
     */
    private void downloadServerProject(final Context context, ValnoDorDatabaseHelper databaseHelper, final String fileName, final ProjectsData projectsData, final boolean isNew, final boolean onlyPreview) {
        currentObservables.add(Observable.just(projectsData)
                .subscribeOn(newThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        L.e("error", "error occured: " + throwable.getMessage());
                        incDoneProcesses(context);
                    }
                })
                .subscribe(new Action1<ProjectsData>() {
                    @Override
                    public void call(final ProjectsData projectsData) {
                        Log.d("syncProj", "start download");

                        // Add to file system
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        String projectsFolder = preferences.getString("projectfolder", BaseActivity.DEFAULT_PROJECTFOLDER);
                        String photoFolder = preferences.getString("photofolder", EnvironmentStatics.DEFAULT_PHOTOFOLDER);

                        //add dir for  saving project
                        File extProjectDir = new File(projectsFolder);
                        if (!extProjectDir.exists()) extProjectDir.mkdir();
                        File resultsFGDir = new File(projectsFolder + "/resultsFG/");
                        if (!resultsFGDir.exists()) resultsFGDir.mkdir();
                        File resultsBGDir = new File(projectsFolder + "/resultsBG/");
                        if (!resultsBGDir.exists()) resultsBGDir.mkdir();

                        // A full fetch takes the main image and both layers. A preview fetch takes
                        // only the main image, and a BR project is then left NOT_DOWNLOADED below.
                        if (!onlyPreview) {
                            String[] files = new String[]{projectsFolder + fileName, projectsFolder + "/resultsFG/" + fileName, projectsFolder + "/resultsBG/" + fileName};
                            String[] urls = new String[]{projectsData.getImageUrl(), projectsData.getOutlineLayerUrl(), projectsData.getPaintLayerUrl()};

                            for (int i = 0; i < files.length; i++) {

                                String path = files[i];
                                String urlFromServer = urls[i];

                                // A null or empty layer URL leaves that local file untouched.
                                if (urlFromServer != null && !urlFromServer.isEmpty() && !urlFromServer.equals("")) {
                                    File file = new File(path);
                                    if (downloadToFile(urlFromServer, file) != 0) {
                                        // Thrown before the transaction starts; the exception
                                        // leaves this action, and the error callback below logs it
                                        // and counts the task.
                                        throw new IllegalStateException("download failed: " + urlFromServer);
                                    }
                                    if (!BaseApplication.isInTest) {
                                        Fresco.getImagePipeline().evictFromCache(Uri.fromFile(file));
                                    }
                                }
                            }
                        } else {
                            String path = projectsFolder + fileName;
                            String urlFromServer = projectsData.getImageUrl();
                            if (urlFromServer != null && !urlFromServer.isEmpty() && !urlFromServer.equals("")) {
                                File file = new File(path);
                                if (downloadToFile(urlFromServer, file) != 0) {
                                    throw new IllegalStateException("download failed: " + urlFromServer);
                                }
                                if (!BaseApplication.isInTest) {
                                    Fresco.getImagePipeline().evictFromCache(Uri.fromFile(file));
                                }
                            }
                        }

                        SQLiteDatabase db = databaseHelper.getWritableDatabase();
                        db.beginTransaction();
                        try {

                            Log.d("syncProj", "update locally");
                            try {
                                // The insert has its own try, so if it throws, the update below
                                // still runs against whatever row exists for fileName. The last
                                // argument is true when the server copy has a non-empty drawing
                                // URL.
                                if (isNew) {
                                    databaseHelper.addProjectFromServer(fileName,
                                            false,
                                            projectsData.getCreatedTimestamp(),
                                            projectsData.getUpdatedTimestamp(),
                                            !projectsData.getDrawingUrl().equals(""));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Runs for new and existing rows alike, so a new row gets its
                            // transform, lesson and type values from here; "BR" is the only type
                            // flagged true.
                            databaseHelper.updateProjectFromServer(fileName,
                                    projectsData.getAlpha(),
                                    projectsData.getShiftX(),
                                    projectsData.getShiftY(),
                                    projectsData.getScale(),
                                    projectsData.getRotation(),
                                    projectsData.getSketchId(),
                                    projectsData.getLessonId(),
                                    projectsData.getLessonStepIndex(),
                                    projectsData.getUpdatedTimestamp(),
                                    projectsData.getType().equals("BR")
                            );
                            // A BR project fetched as preview only lacks its layer files, so it is
                            // marked NOT_DOWNLOADED and the next full sync with equal timestamps
                            // fetches all three.
                            databaseHelper.setProjectSync(context,
                                    fileName,
                                    onlyPreview && projectsData.getType().equals("BR") ? SYNC_STATUS_NOT_DOWNLOADED : SYNC_STATUS_OK);
                            if (isNew) {
                                databaseHelper.setServerProjectId(fileName, projectsData.getId());
                            }
                            db.setTransactionSuccessful();
                        } catch (Exception e) {
                            // A database error ends the transaction without success and is only
                            // logged; the task is still counted below rather than in the error
                            // callback.
                            e.printStackTrace();
                        } finally {
                            db.endTransaction();
                        }
                        incDoneProcesses(context);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        L.e("syncProj", "error occured: " + throwable.getMessage());
                        incDoneProcesses(context);
                    }
                }));
    }

    /**
     * Downloads one URL into file and returns 0, or -1 on IOException. Holding downloadSem means
     * only one download runs at a time across all instances. The cast requires an https URL;
     * anything else throws ClassCastException, which is not caught here.
     */
    private int downloadToFile(String urlFromServer, File file) {
        synchronized (downloadSem) {
            try {
                HttpsURLConnection connection = (HttpsURLConnection) new URL(urlFromServer).openConnection();
                // When BaseApplication holds an SSLContext, its socket factory replaces the
                // platform default for this connection only.
                if (BaseApplication.sslContext != null) {
                    connection.setSSLSocketFactory(BaseApplication.sslContext.getSocketFactory());
                }
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                copyInputStreamToFile(input, file);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("syncProj", "download problem:" + e.getMessage());
                return -1;
            }
        }
        return 0;
    }

    /**
     * Counts one ended request. The callbacks for the requests in currentObservables call this;
     * one that starts another request calls it after adding that request. The count itself does
     * not depend on ctx.
     */
    final void incDoneProcesses(Context ctx) {
        synchronized (writeSem) {
            doneObservables++;
        }
    }

    /**
     * Uploads one local media row. It builds a MediaData from the cursor's current row and makes
     * sure a video has a png preview under thumbs. It then uploads the preview (videos only) and
     * the original in one uploadFiles call and hands the response to MediaUploadHandler. The
     * cursor is read here synchronously, before the caller moves it on. mediaFromServer is the
     * server entry with the row's server id, if any.
     */
    private void uploadServerMedia(ValnoDorDatabaseHelper databaseHelper, Cursor projectLocal, String token, MediaData mediaFromServer, final boolean isNew) {

        final String photoFolder = PreferenceManager.getDefaultSharedPreferences(context).getString("photofolder", EnvironmentStatics.DEFAULT_PHOTOFOLDER);

        final MediaData media = new MediaData();

        // Media timestamps are stored as decimal strings of a long and parsed directly, while
        // projects go through ProjectsTable.getTimestamp. A non-numeric value throws
        // NumberFormatException.
        media.setCreatedTimestamp(Long.parseLong(projectLocal.getString(projectLocal.getColumnIndex("created_at"))));
        media.setUpdatedTimestamp(Long.parseLong(projectLocal.getString(projectLocal.getColumnIndex("updated_at"))));
        media.setProjectId(projectLocal.getInt(projectLocal.getColumnIndex("project_id")));
        media.setSketchId(projectLocal.getInt(projectLocal.getColumnIndex("sketch_id")));
        media.setLessonId(projectLocal.getInt(projectLocal.getColumnIndex("course_id")));
        media.setType(projectLocal.getString(projectLocal.getColumnIndex("type")));
        Log.d("syncMedia", "sending type:" + media.getType());
        media.setDuration(projectLocal.getInt(projectLocal.getColumnIndex("duration")));

        final String fileName = projectLocal.getString(projectLocal.getColumnIndex("filename"));
        final int serverId = projectLocal.getInt(projectLocal.getColumnIndex("server_id"));

        ArrayList<File> files = new ArrayList<>();
        File origin = new File(photoFolder + fileName);
        if (media.getType().contains("Video")) {
            // For "clip.mov" this is photoFolder + "/thumbs/clip.png". fileName must contain a
            // dot, or substring(0, -1) throws.
            String previewName = photoFolder + "/thumbs/" + fileName.substring(0, fileName.lastIndexOf('.')) + ".png";
            File preview = new File(previewName);
            Log.d("preview check", "check exsts in" + previewName);
            // An empty preview counts as missing. The output file is opened before the thumbnail
            // is made, so a failed attempt leaves a zero-length file that the next upload tries
            // again.
            if (!preview.exists() || preview.length() == 0) {
                Log.d("preview check", "not exists");

                // Create output directories if they don't exist
                File thumbsFolder = new File(photoFolder + "/thumbs/");
                if (!thumbsFolder.exists()) thumbsFolder.mkdir();


                // Create preview
                Bitmap bitmap = null;
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(previewName);
                    // createVideoThumbnail returns null when it cannot read the video. compress
                    // then throws inside this try, the catch logs it, and the preview stays empty.
                    bitmap = ThumbnailUtils.createVideoThumbnail(origin.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (bitmap != null) {
                        // recycle releases the bitmap's pixel memory at once instead of waiting
                        // for garbage collection.
                        bitmap.recycle();
                    }
                }
            }
            // The preview is listed before the original; MediaUploadHandler maps form name file1
            // to url and every other name to imageUrl.
            files.add(preview);
        }
        files.add(origin);

        currentObservables.add(valnoDorApi.uploadFiles(token, files)
                .subscribeOn(newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MediaUploadHandler(this, media, isNew, token, databaseHelper, fileName, mediaFromServer, serverId), new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e("syncMedia", "uploadFiles " + throwable.getMessage());
                        // A failed new upload marks ERROR, so the next sync treats the item as
                        // never uploaded. A failed update marks NOT_DOWNLOADED, so the item keeps
                        // its server link and timestamps are compared again.
                        databaseHelper.setMediaSync(context, fileName, isNew ? SYNC_STATUS_ERROR : SYNC_STATUS_NOT_DOWNLOADED);
                        incDoneProcesses(context);
                    }
                }));
    }

    /**
     * Uploads one local project row. It copies the cursor's transform, lesson, step and timestamp
     * columns into a Project, then takes one of two paths. It uploads files and continues in
     * ProjectUploadHandler, or, for an existing AR row outside a lesson, sends only updateProject
     * with the new values.
     */
    private void uploadServerProject(final Context context, ValnoDorDatabaseHelper databaseHelper, Cursor projectLocal, String token, final ProjectsData projectsData, final boolean isNew) {
        final Project project = new Project();

        final String fileName = projectLocal.getString(projectLocal.getColumnIndex("filename"));
        final int serverId = projectLocal.getInt(projectLocal.getColumnIndex("server_id"));
        long updatedTimestamp = ProjectsTable.getTimestamp(projectLocal.getString(projectLocal.getColumnIndex("updated_at")));
        boolean isBrush = projectLocal.getInt(projectLocal.getColumnIndex("is_brush")) == 1;

        // The server record is chosen by serverId in the update paths and by addProject for a new
        // row, so the body carries no id or author.
        project.setId(null);
        project.setAuthorId(null);
        project.setAlpha(projectLocal.getFloat(projectLocal.getColumnIndex("transparence")));
        project.setRotation(projectLocal.getFloat(projectLocal.getColumnIndex("rotate")));
        project.setScale(projectLocal.getFloat(projectLocal.getColumnIndex("scale")));
        project.setShiftX(projectLocal.getFloat(projectLocal.getColumnIndex("shift_x")));
        project.setShiftY(projectLocal.getFloat(projectLocal.getColumnIndex("shift_y")));
        project.setSketchId(projectLocal.getInt(projectLocal.getColumnIndex("sketch_id")));
        project.setLessonId(projectLocal.getInt(projectLocal.getColumnIndex("course_id")));
        project.setLessonStepIndex(projectLocal.getInt(projectLocal.getColumnIndex("step")));
        project.setCreatedTimestamp(ProjectsTable.getTimestamp(projectLocal.getString(projectLocal.getColumnIndex("created_at"))));
        project.setUpdatedTimestamp(updatedTimestamp);
        // is_brush 1 gives "BR", anything else "AR"; downloadServerProject maps "BR" back with
        // equals.
        project.setType(projectLocal.getFloat(projectLocal.getColumnIndex("is_brush")) == 1 ? "BR" : "AR");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String projectsFolder = preferences.getString("projectfolder", BaseActivity.DEFAULT_PROJECTFOLDER);
        String photoFolder = preferences.getString("photofolder", EnvironmentStatics.DEFAULT_PHOTOFOLDER);

        // Files are sent when the project is new, belongs to a lesson (course_id not -1) or is a
        // brush. Example: an existing AR row with course_id -1 takes the else branch, so only its
        // values change on the server and its image there stays as it was.
        if (isNew || project.getLessonId() != -1 || isBrush) {
            ArrayList<File> files = new ArrayList<>();
            files.add(new File(projectsFolder + "/" + fileName));
            // A brush project also sends both layers and the thumbnail from photoFolder/thumbs.
            // ProjectUploadHandler maps form names file1 to file3 onto the outline, paint and
            // drawing URLs.
            if (isBrush) {
                files.add(new File(projectsFolder + "/resultsFG/" + fileName));
                files.add(new File(projectsFolder + "/resultsBG/" + fileName));
                files.add(new File(photoFolder + "/thumbs/" + fileName));
            }

            Log.d("syncProj", "start upload");
            currentObservables.add(valnoDorApi.uploadFiles(token, files)
                    .subscribeOn(newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ProjectUploadHandler(this, project, isNew, token, databaseHelper, fileName, context, projectsData, serverId), new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Log.e("syncProj", "updateProjectFromServer " + throwable.getMessage());
                            // Same rule as media: ERROR makes a new row upload again as new, and
                            // NOT_DOWNLOADED keeps an existing row linked to its server copy.
                            databaseHelper.setProjectSync(context, fileName, isNew ? SYNC_STATUS_ERROR : SYNC_STATUS_NOT_DOWNLOADED);
                            incDoneProcesses(context);
                        }
                    }));
        } else {
            currentObservables.add(valnoDorApi.updateProject(String.valueOf(serverId), token, project)
                    .subscribeOn(newThread())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ProjectResponse>() {
                        @Override
                        public void call(ProjectResponse response) {
                            Log.d("syncProj", "updateProjectFromServer success");
                            // Only values were sent, so success marks OK at once and there are no
                            // old files to delete.
                            databaseHelper.setProjectSync(context, fileName, SYNC_STATUS_OK);
                            incDoneProcesses(context);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Log.e("syncProj", "updateProjectFromServer " + throwable.getMessage());
                            // This branch runs only for rows already on the server (isNew false),
                            // so NOT_DOWNLOADED keeps that link for the next sync.
                            databaseHelper.setProjectSync(context, fileName, SYNC_STATUS_NOT_DOWNLOADED);
                            incDoneProcesses(context);
                        }
                    }));
        }

    }

    /**
     * Replaces every ".mov" and ".avi" anywhere in path, not just the extension: "a.mov" gives
     * "a.png", "a.mov.avi" gives "a.png.png", and other names come back unchanged.
     */
    @NotNull
    public String changeToPng(String path) {
        return path.replace(".mov", ".png").replace(".avi", ".png");
    }

    /**
     * Under the immediate scheduler each request starts on the calling thread; otherwise each
     * request gets its own new thread. Results still come back on the main thread through
     * observeOn.
     */
    public Scheduler newThread() {
        return BaseApplication.isInTest ? Schedulers.immediate() : Schedulers.newThread();
    }

    /**
     * Unsubscribes every tracked request, and unsubscribed requests deliver no further callbacks.
     * Because the fields are static, this also ends requests started through any other SyncHelper.
     */
    public void stopSync() {
        for (Subscription observable : currentObservables) {
            observable.unsubscribe();
        }
        // The counter and a fresh list go back to zero together, so the next poll compares 0 with
        // 0.
        currentObservables.clear();
        currentObservables = new ArrayList<>();
        doneObservables = 0;
    }

    /**
     * Syncs every local media row against the server list. It needs unlocked products and a stored
     * auth token; without either nothing runs and no poll is posted. It does not set isSyncing,
     * but its poll clears it when done. onlyPreview limits downloads to previews.
     */
    public void syncMedia(final boolean onlyPreview) {
        if (Products.PRODUCTS.isUnlocked()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final String authToken = preferences.getString("extra_auth_token", null);
            if (authToken != null) {

                valnoDorApi.addToken(authToken);
                currentObservables.add(valnoDorApi.getMedia(authToken)
                        .subscribeOn(newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<MediasListResponse>() {
                            @Override
                            public void call(MediasListResponse mediasListResponse) {
                                // List of uploaded media
                                ArrayList<Integer> mediaFromServer = new ArrayList<>();
                                // Starts as every server id; ids claimed by a local row are
                                // removed in the loop, so the ids left over are items the device
                                // does not have yet.
                                for (MediaData projectsData : mediasListResponse.getData()) {
                                    mediaFromServer.add(projectsData.getId());
                                    Log.d("syncMedia", "on server:" + projectsData.getId() + " " + projectsData.getType());
                                }
                                Log.d("syncMedia", "was on server:" + mediaFromServer.toString());


                                // Get list of local media
                                ValnoDorDatabaseHelper databaseHelper = new ValnoDorDatabaseHelper(context);
                                // Each row is handled in place as the cursor moves; requests that
                                // syncOneMedia starts read their cursor columns before it returns.
                                Cursor projectsCursor = databaseHelper.getAllMedias();
                                projectsCursor.moveToFirst();

                                ArrayList<String> localRemoved = new ArrayList<String>();

                                while (!projectsCursor.isAfterLast()) {

                                    String fileName = projectsCursor.getString(projectsCursor.getColumnIndex("filename"));
                                    // -2 means the row is to be removed locally. Its server id is
                                    // then re-read, so a locally deleted item that still exists on
                                    // the server is struck from the list and not downloaded again.
                                    int serverId = syncOneMedia(authToken, mediasListResponse, mediaFromServer, projectsCursor, onlyPreview);
                                    if (serverId == -2) {
                                        localRemoved.add(fileName);
                                        serverId = projectsCursor.getInt(projectsCursor.getColumnIndex("server_id"));
                                    }
                                    if (serverId > 0) {
                                        if (mediaFromServer.contains(serverId)) {
                                            // Integer.valueOf is needed: remove(int) would remove
                                            // by index, while remove(Object) drops one matching
                                            // id.
                                            mediaFromServer.remove(Integer.valueOf(serverId));
                                            Log.d("syncProj", "remove from idsFromServer " + serverId);
                                        }
                                    }

                                    projectsCursor.moveToNext();
                                }
                                projectsCursor.close();
                                Log.d("syncMedia", "cursor closed");

                                // add servers medias locally
                                for (MediaData mediaData : mediasListResponse.getData()) {
                                    if (mediaFromServer.contains(mediaData.getId())) {
                                        Log.d("syncMedia", "add locally " + mediaData.getId());

                                        // The item's project id is looked up among local projects
                                        // to borrow that project's file name.
                                        Cursor projects = databaseHelper.getProject(mediaData.getProjectId());
                                        // Videos default to .mov and everything else to .png; a
                                        // url containing "avi" anywhere switches to .avi.
                                        String fileExt = mediaData.getType().contains("Video") ? ".mov" : ".png";

                                        if (mediaData.getUrl() != null && mediaData.getUrl().contains("avi")) {
                                            fileExt = ".avi";
                                        }
                                        String fileName;
                                        // Reuses the project's file name with ".png" replaced by
                                        // the media extension, so project "p.png" with a video
                                        // gives "p.mov".
                                        if (projects.getCount() > 0) {
                                            projects.moveToFirst();
                                            fileName = projects.getString(projects.getColumnIndex("filename")).replace(".png", fileExt);
                                        } else {
                                            Date dateNow = new Date();
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                                            // For example, a video with id 42 becomes "valnodor_",
                                            // then 14 timestamp digits, then "42.mov".
                                            fileName = "valnodor_" + dateFormat.format(dateNow) + mediaData.getId() + fileExt;
                                        }
                                        projects.close();
                                        // downloadServerMedia only subscribes, and download
                                        // failures are handled on its own thread, so this catch
                                        // sees only errors while setting the request up.
                                        try {
                                            downloadServerMedia(databaseHelper, fileName, mediaData, true, onlyPreview);
                                        } catch (Exception e) {
                                            databaseHelper.setMediaSync(context, fileName, SYNC_STATUS_ERROR);
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // remove locals that weren't in server but were in local and were synced (removed on server)
                                String photoFolder = PreferenceManager.getDefaultSharedPreferences(context).getString("photofolder", EnvironmentStatics.DEFAULT_PHOTOFOLDER);

                                File extPhotoDir = new File(photoFolder);
                                if (!extPhotoDir.exists()) extPhotoDir.mkdir();

                                // Removal waits until the cursor is closed. Each file removed sits
                                // at photoFolder + fileName.
                                for (String fileName : localRemoved) {
                                    Log.d("syncMedia", "remove locally " + fileName);
                                    databaseHelper.removeMedia(fileName);
                                    new File(photoFolder + fileName).delete();
                                }

                                // Counted after all per-row and download requests have been added,
                                // so the poll cannot end the sync early.
                                incDoneProcesses(context);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Log.e("syncMedia", "getMedia " + throwable.getMessage());
                                incDoneProcesses(context);
                            }
                        }));

                ((MainActivity) context).mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Polls every 300 ms until each tracked request has been counted. context
                        // must be a MainActivity, or these casts throw.
                        if (currentObservables == null || (currentObservables.size() != doneObservables)) {
                            ((MainActivity) context).mainHandler.postDelayed(this, 300);
                        } else {
                            ((MainActivity) context).refreshGalleryList();
                            // Clears the flag that syncProjects set, after the gallery list has
                            // been refreshed.
                            isSyncing = false;
                            ((MainActivity) context).syncEnded();
                        }
                    }
                }, 300);
            }
        }
    }

    /**
     * Syncs the single media row with local id id, then calls listener.onFinish once every tracked
     * request has ended. While a full sync runs it retries the whole call every 300 ms, and the
     * listener is called from that later attempt. With products locked nothing runs and the
     * listener is not called.
     */
    public void syncOneMedia(final int id, final OnSyncFinishedListener listener) {
        if (Products.PRODUCTS.isUnlocked()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final String authToken = preferences.getString("extra_auth_token", null);
            // Without a token the fetch is skipped, but finishWhenDone still runs, so the listener
            // fires once the current counts match.
            if (authToken != null && !isSyncing) {

                valnoDorApi.addToken(authToken);
                currentObservables.add(valnoDorApi.getMedia(authToken)
                        .subscribeOn(newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<MediasListResponse>() {
                            @Override
                            public void call(MediasListResponse mediasListResponse) {

                                ValnoDorDatabaseHelper databaseHelper = new ValnoDorDatabaseHelper(context);
                                Cursor projectCursor = databaseHelper.getMediaLocal(id);
                                projectCursor.moveToFirst();

                                ArrayList<Integer> mediaFromServer = new ArrayList<>();
                                for (MediaData projectsData : mediasListResponse.getData()) {
                                    mediaFromServer.add(projectsData.getId());
                                }

                                // onlyPreview is false, so a video marked NOT_DOWNLOADED with
                                // equal timestamps gets its full file now.
                                int serverId = syncOneMedia(authToken, mediasListResponse, mediaFromServer, projectCursor, false);
                                if (serverId == -2) {
                                    // A -2 result removes only the database row here; the cursor
                                    // is still open and is closed just after.
                                    databaseHelper.removeMedia(projectCursor.getString(projectCursor.getColumnIndex("filename")));
                                }
                                projectCursor.close();

                                Log.d("syncMedia", "ONE PROj FINISHED:" + id);
                                incDoneProcesses(context);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Log.d("syncMedia", "error:" + throwable.getMessage());
                                incDoneProcesses(context);
                            }
                        }));
            }

            // isSyncing is read again after the request was started, so a full sync that began
            // meanwhile also sends this call into the retry loop.
            if (isSyncing) {
                // Retry once the running sync has finished
                ((BaseActivity) context).mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (isSyncing) {
                            ((BaseActivity) context).mainHandler.postDelayed(this, 300);
                        } else {
                            syncOneMedia(id, listener);
                        }
                    }
                }, 300);
            } else {
                // context must be a BaseActivity for finishWhenDone's handler.
                finishWhenDone(listener);
            }
        }
    }

    /**
     * Checks every 300 ms until every subscription of this sync has ended, then stops the sync and
     * tells the listener.
     */
    private void finishWhenDone(final OnSyncFinishedListener listener) {
        ((BaseActivity) context).mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentObservables == null || !(currentObservables.size() == doneObservables)) {
                    ((BaseActivity) context).mainHandler.postDelayed(this, 300);
                } else {
                    // stopSync zeros both counts, so the next sync starts from an empty list.
                    stopSync();
                    if (listener != null) listener.onFinish();
                }
            }
        }, 300);
    }

    /**
     * Project counterpart of syncOneMedia(id, listener): syncs the one row with local id id,
     * retries every 300 ms while a full sync runs, and otherwise calls listener.onFinish through
     * finishWhenDone. With products locked nothing runs and the listener is not called.
     */
    public void syncProject(final int id, final OnSyncFinishedListener listener) {
        if (Products.PRODUCTS.isUnlocked()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final String authToken = preferences.getString("extra_auth_token", null);
            if (authToken != null && !isSyncing) {

                valnoDorApi.addToken(authToken);
                currentObservables.add(valnoDorApi.getProjects(authToken)
                        .subscribeOn(newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<ProjectsListResponse>() {
                            @Override
                            public void call(ProjectsListResponse projectsListResponse) {

                                ValnoDorDatabaseHelper databaseHelper = new ValnoDorDatabaseHelper(context);
                                Cursor projectCursor = databaseHelper.getProjectLocal(id);
                                projectCursor.moveToFirst();

                                ArrayList<Integer> projectsFromServer = new ArrayList<>();
                                for (ProjectsData projectsData : projectsListResponse.getData()) {
                                    projectsFromServer.add(projectsData.getId());
                                }

                                // onlyPreview is false, so a BR project left NOT_DOWNLOADED with
                                // equal timestamps gets its layer files now.
                                int serverId = syncProject(context, projectCursor, projectsListResponse, authToken, projectsFromServer, false);
                                if (serverId == -2) {
                                    // A -2 result removes the row; no files are deleted on this
                                    // path.
                                    databaseHelper.removeProject(projectCursor.getString(projectCursor.getColumnIndex("filename")));
                                }
                                projectCursor.close();

                                Log.d("syncProject", "ONE PROj FINISHED:" + id);
                                incDoneProcesses(context);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Log.d("syncProject", "error:" + throwable.getMessage());
                                incDoneProcesses(context);
                            }
                        }));
            }

            if (isSyncing) {
                // Retry once the running sync has finished
                ((BaseActivity) context).mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (isSyncing) {
                            ((BaseActivity) context).mainHandler.postDelayed(this, 300);
                        } else {
                            syncProject(id, listener);
                        }
                    }
                }, 300);
            } else {
                finishWhenDone(listener);
            }
        }
    }

    /**
     * Decides what to do with one local project row and starts it. It returns -2 when the row
     * should be removed locally, -1 when products are locked, and the row's stored server id
     * otherwise. Example: is_sync 2, not deleted, server timestamp older than local: the row is
     * uploaded as an update and its server id returned. Example: is_sync 0 and deleted: -2 with no
     * request.
     */
    private int syncProject(Context context, Cursor projectLocal, ProjectsListResponse projectsListResponse, String authToken, ArrayList<Integer> projectsFromServer, boolean onlyPreview) {
        if (Products.PRODUCTS.isUnlocked()) {
            ValnoDorDatabaseHelper databaseHelper = new ValnoDorDatabaseHelper(context);

            int serverId = projectLocal.getInt(projectLocal.getColumnIndex("server_id"));
            int isSynced = projectLocal.getInt(projectLocal.getColumnIndex("is_sync"));
            boolean isDeleted = projectLocal.getInt(projectLocal.getColumnIndex("is_deleted")) == 1;
            int localId = projectLocal.getInt(projectLocal.getColumnIndex("_id"));

            String fileName = projectLocal.getString(projectLocal.getColumnIndex("filename"));

            // last server entry with the local server id
            ProjectsData projectsData = null;
            // Stays null when no server entry has this id; each branch below that reads it first
            // checks projectsFromServer for the id.
            for (ProjectsData project : projectsListResponse.getData()) {
                if (project.getId() == serverId) {
                    projectsData = project;
                }
            }

            // Set to PROCESS while the row is handled. isSynced keeps the value read before this,
            // and the unchanged branch writes it back.
            databaseHelper.setProjectSync(context, fileName, SYNC_STATUS_PROCESS);

            Log.d("syncProj", "local proj serverId:" + serverId + " localId:" + localId + " isSynced:" + isSynced + (isDeleted ? " deleted" : ""));

            long updatedTimestamp = ProjectsTable.getTimestamp(projectLocal.getString(projectLocal.getColumnIndex("updated_at")));
            // 1 or 2 means the row has a server copy; together with not deleted, the server list
            // decides between removal, upload and download.
            if (isSynced >= SYNC_STATUS_NOT_DOWNLOADED && !isDeleted) {
                if (!projectsFromServer.contains(serverId)) {
                    Log.d("syncProj", "remove locally deleted on server");
                    // deleted on server
                    return -2;
                } else {
                    Log.d("syncProj", "update: server:" + ProjectsTable.getStringDate(projectsData.getUpdatedTimestamp()) + " vs local:" + ProjectsTable.getStringDate(updatedTimestamp));
                    // Equal timestamps count as unchanged in a preview sync, or in a full sync
                    // when the row is OK. Example: server 500, local 500, is_sync 1, onlyPreview
                    // false gives no match, and the server copy is downloaded.
                    if ((projectsData.getUpdatedTimestamp() == updatedTimestamp) &&
                            (onlyPreview || !onlyPreview && isSynced == SYNC_STATUS_OK)) {
                        // The same
                        Log.d("syncProj", "the same! doing nothing");
                        databaseHelper.setProjectSync(context, fileName, isSynced);
                    } else {
                        // A newer local copy is uploaded as an update. A newer server copy, or an
                        // equal one not fully downloaded, is fetched into the existing row.
                        if (projectsData.getUpdatedTimestamp() < updatedTimestamp) {
                            // upload local to server
                            uploadServerProject(context, databaseHelper, projectLocal, authToken, projectsData, false);
                        } else {
                            // get from server
                            downloadServerProject(context, databaseHelper, fileName, projectsData, false, onlyPreview);
                        }
                    }
                }
            }
            // This chain runs after the block above; a live row with a server copy matches none of
            // its cases and reaches return serverId.
            if (isSynced < SYNC_STATUS_NOT_DOWNLOADED && isDeleted) {
                Log.d("syncProj", "remove locally wasn't synced");
                // deleted locally before uploading
                return -2;
            } else if (isSynced >= SYNC_STATUS_NOT_DOWNLOADED && isDeleted) {
                // deleted locally, but was on server
                if (projectsFromServer.contains(serverId)) {
                    // The file URLs are collected before deleteProject, so ProjectDeleteHandler
                    // can remove the files once the record is gone. -2 is returned whether or not
                    // the server delete later succeeds.
                    Log.d("syncProj", "delete");
                    ArrayList<String> fileUrls = new ArrayList<>();
                    for (String url : new String[]{
                            projectsData.getImageUrl(),
                            projectsData.getDarkImageUrl(),
                            projectsData.getDrawingUrl(),
                            projectsData.getPaintLayerUrl(),
                            projectsData.getOutlineLayerUrl()}) {
                        if (url != null && !url.equals("")) {
                            fileUrls.add(url);
                        }
                    }
                    // The delete handler adds its deleteFiles request before counting this one.
                    currentObservables.add(valnoDorApi.deleteProject(authToken, String.valueOf(serverId))
                            .subscribeOn(newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new ProjectDeleteHandler(this, authToken, fileUrls, context), new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    Log.e("syncProj", "delete " + throwable.getMessage());
                                    incDoneProcesses(context);
                                }
                            }));
                }
                Log.d("syncProj", "remove locally removed locally");
                // delete locally
                return -2;
            } else if (isSynced < SYNC_STATUS_NOT_DOWNLOADED && !isDeleted) {
                // not synced, not deleted
                uploadServerProject(context, databaseHelper, projectLocal, authToken, projectsData, true);

            }
            // A row just sent as new returns its stored server_id unchanged; callers act on it
            // only when it is above 0.
            return serverId;
        }
        // Locked products: nothing runs, and -1 is not above 0, so callers claim no server id for
        // the row.
        return -1;
    }

    /**
     * Media counterpart of syncProject, with the same return codes (-2 remove locally, -1 products
     * locked, else the stored server id) and the same branch order. Here timestamps are parsed as
     * plain longs, and the server entry is found after the row is marked PROCESS.
     */
    private int syncOneMedia(String authToken, MediasListResponse mediasListResponse, ArrayList<Integer> mediaFromServer, Cursor projectLocal, boolean onlyPreview) {
        if (Products.PRODUCTS.isUnlocked()) {
            ValnoDorDatabaseHelper databaseHelper = new ValnoDorDatabaseHelper(context);

            int serverId = projectLocal.getInt(projectLocal.getColumnIndex("server_id"));
            int isSynced = projectLocal.getInt(projectLocal.getColumnIndex("is_sync"));
            boolean isDeleted = projectLocal.getInt(projectLocal.getColumnIndex("is_deleted")) == 1;
            int localId = projectLocal.getInt(projectLocal.getColumnIndex("_id"));

            String filename = projectLocal.getString(projectLocal.getColumnIndex("filename"));

            // isSynced was read above, so the branches still see the status from before this mark.
            databaseHelper.setMediaSync(context, filename, SYNC_STATUS_PROCESS);

            // last server entry with the local server id
            MediaData mediaData = null;
            for (MediaData media : mediasListResponse.getData()) {
                if (media.getId() == serverId) {
                    mediaData = media;
                }
            }

            Log.d("syncMedia", "local proj serverId:" + serverId + " localId:" + localId + " isSynced:" + isSynced + (isDeleted ? " deleted" : ""));

            // Stored as a decimal long string; a non-numeric value throws NumberFormatException
            // out of the sync loop.
            long updatedTimestamp = Long.parseLong(projectLocal.getString(projectLocal.getColumnIndex("updated_at")));
            if (isSynced >= SYNC_STATUS_NOT_DOWNLOADED && !isDeleted) {
                if (!mediaFromServer.contains(serverId)) {
                    Log.d("syncMedia", "remove locally deleted on server");
                    // deleted on server
                    return -2;
                } else {
                    Log.d("syncMedia", "update: server:" + mediaData.getUpdatedTimestamp() + " vs local:" + updatedTimestamp);
                    // Same rule as projects: equal timestamps count as unchanged only in a preview
                    // sync or when the row is OK. Example: is_sync 1, equal timestamps,
                    // onlyPreview true: status 1 is written back and nothing is fetched.
                    if ((mediaData.getUpdatedTimestamp() == updatedTimestamp) && (onlyPreview || (!onlyPreview && isSynced == SYNC_STATUS_OK))) {
                        // The same
                        Log.d("syncMedia", "the same! doing nothing");
                        databaseHelper.setMediaSync(context, filename, isSynced);
                    } else {
                        // Local newer: the upload goes through updateMedia, after which
                        // UpdateMediaSuccess asks the server to delete the previous files.
                        if (mediaData.getUpdatedTimestamp() < updatedTimestamp) {
                            // upload local to server
                            Log.d("syncMedia", "upload new ts");
                            uploadServerMedia(databaseHelper, projectLocal, authToken, mediaData, false);
                        } else {
                            // get from server
                            downloadServerMedia(databaseHelper, filename, mediaData, false, onlyPreview);
                        }
                    }
                }
            }
            if (isSynced < SYNC_STATUS_NOT_DOWNLOADED && isDeleted) {
                Log.d("syncMedia", "remove locally deleted before syncIcon");
                // deleted locally before uploading
                return -2;
            } else if (isSynced >= SYNC_STATUS_NOT_DOWNLOADED && isDeleted) {
                // deleted locally, but was on server
                if (mediaFromServer.contains(serverId)) {
                    // The URLs are taken from the server entry now, because that entry is the one
                    // about to be deleted.
                    final ArrayList<String> fileUrls = new ArrayList<String>();
                    for (String url : new String[]{mediaData.getImageUrl(), mediaData.getUrl()}) {
                        if (url != null && !url.equals("")) {
                            fileUrls.add(url);
                        }
                    }

                    Log.d("syncMedia", "delete");
                    currentObservables.add(valnoDorApi.deleteMedia(authToken, String.valueOf(serverId))
                            .subscribeOn(newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<MediaResponse>() {
                                @Override
                                public void call(MediaResponse mediaResponse) {
                                    Log.d("syncMedia", "success delete");

                                    // deleteFiles is added before the deleteMedia request is
                                    // counted, which keeps the count behind the list size until
                                    // both have ended.
                                    currentObservables.add(valnoDorApi.deleteFiles(authToken, fileUrls)
                                            .subscribeOn(newThread())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Action1<Void>() {
                                                @Override
                                                public void call(Void aVoid) {
                                                    Log.d("syncMedia", "delete Files : " + Arrays.toString(fileUrls.toArray()) + " success");
                                                    incDoneProcesses(context);
                                                }
                                            }, new Action1<Throwable>() {
                                                @Override
                                                public void call(Throwable throwable) {
                                                    Log.d("syncMedia", "delete Files : " + Arrays.toString(fileUrls.toArray()) + " fail " + throwable.getMessage());
                                                    incDoneProcesses(context);
                                                }
                                            }));

                                    incDoneProcesses(context);
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    Log.e("syncMedia", "delete " + throwable.getMessage());
                                    incDoneProcesses(context);
                                }
                            }));
                }
                Log.d("syncMedia", "remove locally removed locally");
                // delete locally
                return -2;
            } else if (isSynced < SYNC_STATUS_NOT_DOWNLOADED && !isDeleted) {
                // mediaData may be null here; on this path MediaUploadHandler goes to addMedia and
                // never reads the server copy.
                Log.d("syncMedia", "upload !synced && !deleted");
                // not synced, not deleted
                uploadServerMedia(databaseHelper, projectLocal, authToken, mediaData, true);
            }
            return serverId;
        }
        return -1;
    }

    /**
     * Full-sync entry point. It runs only with products unlocked and a network connection, and
     * starts requests only when no sync is running, setting isSyncing and showing the wait
     * indicator on a BaseActivity. When the counts match it refreshes the project list, clears
     * isSyncing, resets the counters and starts syncMedia(true). context must be a MainActivity
     * for the poll.
     */
    public void syncProjects(final boolean onlyPreview) {
        if (Products.PRODUCTS.isUnlocked() && ZeroActivity.isNetworkAvailable(context)) {
            if (!isSyncing) {
                isSyncing = true;
                if (context instanceof BaseActivity) ((BaseActivity) context).showWait();

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                final String authToken = preferences.getString("extra_auth_token", null);
                // Without a token no request is added; after a prior stopSync the poll below then
                // finds 0 of 0 and ends on its first run.
                if (authToken != null) {

                    valnoDorApi.addToken(authToken);
                    currentObservables.add(valnoDorApi.getProjects(authToken)
                            .subscribeOn(newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<ProjectsListResponse>() {
                                @Override
                                public void call(ProjectsListResponse projectsListResponse) {
                                    // List of uploaded projects
                                    ArrayList<Integer> projectsFromServer = new ArrayList<>();
                                    for (ProjectsData project : projectsListResponse.getData()) {
                                        projectsFromServer.add(project.getId());
                                    }
                                    Log.d("syncProj", "was on server:" + projectsFromServer.toString());

                                    // Get list of local projects
                                    ValnoDorDatabaseHelper databaseHelper = new ValnoDorDatabaseHelper(context);
                                    // Each row is passed to syncProject while the cursor points at
                                    // it; requests it starts read their columns before it returns.
                                    Cursor projectsCursor = databaseHelper.getAllProjectsList();
                                    projectsCursor.moveToFirst();

                                    ArrayList<String> localRemoved = new ArrayList<String>();

                                    while (!projectsCursor.isAfterLast()) {
                                        String fileName = projectsCursor.getString(projectsCursor.getColumnIndex("filename"));

                                        // -2 marks the row for removal after the loop. Its server
                                        // id is re-read so a locally deleted project still on the
                                        // server is not downloaded again below.
                                        int serverId = syncProject(context, projectsCursor, projectsListResponse, authToken, projectsFromServer, onlyPreview);
                                        if (serverId == -2) {
                                            localRemoved.add(fileName);
                                            serverId = projectsCursor.getInt(projectsCursor.getColumnIndex("server_id"));
                                        }
                                        if (serverId > 0) {
                                            if (projectsFromServer.contains(serverId)) {
                                                // Integer.valueOf makes this remove the id itself
                                                // rather than the element at that index.
                                                projectsFromServer.remove(Integer.valueOf(serverId));
                                                Log.d("syncProj", "remove from idsFromServer " + serverId);
                                            }
                                        }
                                        projectsCursor.moveToNext();

                                        Log.d("syncProj", "end project sync " + serverId);
                                    }
                                    projectsCursor.close();
                                    Log.d("syncProj", "cursor closed");

                                    // add servers projects locally
                                    for (ProjectsData projectsData : projectsListResponse.getData()) {
                                        // Ids still in the list belong to server projects no local
                                        // row claimed, so each gets a fresh local row and files.
                                        if (projectsFromServer.contains(projectsData.getId())) {
                                            Log.d("syncProj", "add locally " + projectsData.getId());

                                            Date dateNow = new Date();
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

                                            // A missing type is treated as AR, so the name gets no
                                            // brush_ part and the getType().equals calls in
                                            // downloadServerProject have a value to compare.
                                            if (projectsData.getType() == null) projectsData.setType("AR");

                                            // For example, brush project 7 becomes
                                            // "valnodor_brush_", then 14 timestamp digits, then
                                            // "7.png". The id suffix keeps names distinct within
                                            // one second.
                                            String fileName = "valnodor_" + (projectsData.getType().equals("BR") ? "brush_" : "") + dateFormat.format(dateNow) + projectsData.getId() + ".png";
                                            // downloadServerProject only subscribes, and download
                                            // and database errors are handled on its own thread,
                                            // so this catch sees only setup failures.
                                            try {
                                                downloadServerProject(context, databaseHelper, fileName, projectsData, true, onlyPreview);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    // remove locals that weren't in server but were in local and were synced (removed on server)
                                    String projectsFolder = PreferenceManager.getDefaultSharedPreferences(context).getString("projectfolder", BaseActivity.DEFAULT_PROJECTFOLDER);

                                    // Create output directory if it doesn't exist
                                    File extProjectDir = new File(projectsFolder);
                                    if (!extProjectDir.exists()) extProjectDir.mkdir();

                                    // Runs after the cursor is closed; for a local delete still on
                                    // the server, the server deleteProject request was already
                                    // started in syncProject.
                                    for (String fileName : localRemoved) {
                                        Log.d("syncProj", "remove locally " + fileName);
                                        databaseHelper.removeProject(fileName);
                                        new File(projectsFolder + fileName).delete();
                                    }

                                    // Counted after every per-row and download request has been
                                    // added.
                                    incDoneProcesses(context);
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    Log.e("syncProj", "getProjects" + throwable.getMessage());
                                    incDoneProcesses(context);
                                }
                            }));
                }
            }
            ((MainActivity) context).mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The poll runs every 300 ms until every tracked request has been counted; the
                    // null test guards the static list.
                    if (currentObservables == null || !(currentObservables.size() == doneObservables)) {
                        ((MainActivity) context).mainHandler.postDelayed(this, 300);
                    } else {
                        ((MainActivity) context).refreshProjectsList();
                        isSyncing = false;
                        // stopSync unsubscribes the finished requests and zeros both counts, so
                        // the media phase's poll starts from an empty list.
                        stopSync();
                        // Media follow the projects with preview-only downloads; syncMedia's own
                        // poll ends the whole sync.
                        syncMedia(true);
                    }
                }
            }, 300);
        }
    }

}
