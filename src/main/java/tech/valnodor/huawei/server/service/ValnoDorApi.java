/*
 * Wraps ServerService in the calls the app makes, routing each one to one of two Retrofit
 * instances. service, built without a token, handles news, sections, lessons, packs, login,
 * register and password reset. tokenService, built by addToken or set by the second constructor,
 * handles projects, media, files and the current account, and it stays null until one of those two
 * sets it. The upload helpers turn Files and byte arrays into OkHttp request bodies before
 * delegating; every other method returns the service's Observable unchanged.
 */
package tech.valnodor.huawei.server.service;

import java.io.File;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import rx.Observable;

import tech.valnodor.huawei.application.BaseApplication;
import tech.valnodor.huawei.server.query.Facebook;
import tech.valnodor.huawei.server.query.Login;
import tech.valnodor.huawei.server.query.Project;
import tech.valnodor.huawei.server.query.Register;
import tech.valnodor.huawei.server.query.RestorePass;
import tech.valnodor.huawei.server.response.auth.AuthData;
import tech.valnodor.huawei.server.response.auth.AuthResponse;
import tech.valnodor.huawei.server.response.auth.MediaData;
import tech.valnodor.huawei.server.response.auth.MediaResponse;
import tech.valnodor.huawei.server.response.auth.MediasListResponse;
import tech.valnodor.huawei.server.response.auth.ProjectResponse;
import tech.valnodor.huawei.server.response.auth.ProjectsListResponse;
import tech.valnodor.huawei.server.response.auth.UploadFilesResponse;
import tech.valnodor.huawei.server.response.auth.UserpicResponse;
import tech.valnodor.huawei.server.response.news.NewsResponse;
import tech.valnodor.huawei.server.response.schoolnet.LessonsResponse;
import tech.valnodor.huawei.server.response.schoolpack.LessonpackResponse;
import tech.valnodor.huawei.server.response.sections.SectionsResponse;

public class ValnoDorApi {
    public static final String TAG = "ValnoDorApi";

    /**
     * Holds the last token installed by addToken; each call compares against it, so tokenService
     * is rebuilt only when the token changes.
     */
    String token = "";
    private ServerService service;
    private ServerService tokenService;

    /**
     * Builds only the token-free service; tokenService stays null until addToken runs.
     */
    public ValnoDorApi() {
        service = ServiceGenerator.createService(ServerService.class, null);
    }

    /**
     * Builds a new token-bearing service only when the token differs from the stored one, so
     * repeated calls with the same token reuse the existing instance. When
     * BaseApplication.isInTest is set it does nothing, which keeps the service injected through
     * the second constructor in place.
     */
    public void addToken(String token) {
        if (!BaseApplication.isInTest && !this.token.equals(token)) {
            this.token = token;
            tokenService = ServiceGenerator.createService(ServerService.class, this.token);
        }
    }

    public Observable<NewsResponse> getNews(String locale) {
        return service.getNews(locale);
    }

    /**
     * Sends sectionId as a decimal string; for example, 12 becomes section_id=12.
     */
    public Observable<SectionsResponse> getSectionObservable(String locale, int sectionId) {
        return service.getSections(locale, String.valueOf(sectionId));
    }

    public Observable<LessonsResponse> getLessons(String locale) {
        return service.getLessons(locale);
    }

    public Observable<LessonpackResponse> getLessonsSetObservable() {
        return service.getLessonPacks();
    }

    /**
     * Like every method below that takes a token, this call goes through tokenService, which was
     * built with the token given to addToken.
     */
    public Observable<ProjectsListResponse> getProjects(String token) {
        return tokenService.getProjects();
    }

    public Observable<ProjectResponse> addProject(String token,Project project) {
        return tokenService.addProject(project);
    }

    public Observable<ProjectResponse> updateProject(String id, String token, Project project) {
        return tokenService.updateProject(id, project);
    }

    public Observable<ProjectResponse> deleteProject(String token, String id) {
        return tokenService.deleteProject(id);
    }

    public Observable<MediasListResponse> getMedia(String token) {
        return tokenService.getMedias();
    }

    public Observable<MediaResponse> addMedia(String token, MediaData mediaData) {
        return tokenService.addMedia(mediaData);
    }

    public Observable<MediaResponse> updateMedia(String id, String token, MediaData mediaData) {
        return tokenService.updateMedia(id, mediaData);
    }

    public Observable<MediaResponse> deleteMedia(String token, String id) {
        return tokenService.deleteMedia(id);
    }

    public Observable<UploadFilesResponse> uploadFile(String token, File file) {
        MultipartBody.Part file0 = MultipartBody.Part.createFormData("file", file.getName(),
                RequestBody.create(file, MediaType.parse("image/*")));

        return tokenService.uploadFile(file0);
    }

    public Observable<UploadFilesResponse> uploadFiles(String token, ArrayList<File> files) {
        // A single file reuses uploadFile, so its part is named "file" rather than "file0".
        if(files.size() == 1) {
            return uploadFile(token, files.get(0));
        } else {
            ArrayList<MultipartBody.Part> fileParts = new ArrayList<>();

            // Parts are named by index; three files become file0, file1 and file2 and are sent
            // through the three-part overload.
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                MultipartBody.Part filePart = MultipartBody.Part.createFormData("file" + i, file.getName(),
                        RequestBody.create(file, MediaType.parse("image/*")));

                fileParts.add(filePart);
            }

            // Only 2 to 4 files are supported; any other count yields an error Observable
            Observable<UploadFilesResponse> result = Observable.error(
                    new IllegalArgumentException("Unsupported number of files: " + files.size()));
            // The three checks are independent, but the sizes exclude each other, so at most one
            // of them replaces the error. An empty list skips the loop and returns the error for 0
            // files.
            if(files.size() == 4)
            result = tokenService.uploadFiles(fileParts.get(0), fileParts.get(1), fileParts.get(2), fileParts.get(3));
            if(files.size() == 3)
                result = tokenService.uploadFiles(fileParts.get(0), fileParts.get(1), fileParts.get(2));
            if(files.size() == 2)
                result = tokenService.uploadFiles(fileParts.get(0), fileParts.get(1));

            return result;
        }
    }

    /**
     * Sends the given strings as the body of a DELETE to mobile/files.
     */
    public Observable<Void> deleteFiles(String token, ArrayList<String> files) {
        return tokenService.deleteFile(files);
    }

    /**
     * Sends the bytes as one raw body, not a multipart form, with the media type parsed from
     * "application/octet".
     */
    public Observable<UserpicResponse> uploadUserPic(String token, byte[] body) {
        RequestBody requestBody = RequestBody.create(body, MediaType.parse("application/octet"));

        return tokenService.uploadUserPic(requestBody);
    }

    public Observable<Boolean> updateCurrentUser(String token,AuthData authData) {
        return tokenService.updateCurrentUser(authData);
    }

    public Observable<AuthResponse> getCurrentUser(String token) {
        return tokenService.getCurrentUser();
    }

    /**
     * Login and the other sign-in and sign-up calls use service, so they work before addToken has
     * run.
     */
    public Observable<AuthResponse> login(Login login) {
        return service.login(login);
    }

    public Observable<AuthResponse> facebookAuth(Facebook facebook) {
        return service.facebookAuth(facebook);
    }

    public Observable<AuthResponse> register(String locale, Register register) {
        return service.register(locale, register);
    }

    public Observable<Boolean> restorePassword(String locale, RestorePass restorePass) {
        return service.restorePassword(locale, restorePass);
    }

    /**
     * Uses one injected ServerService for both roles, so token-free and token-bearing calls reach
     * the same object. A later addToken replaces tokenService unless isInTest is set.
     */
    public ValnoDorApi(ServerService service) {
        this.service = service;
        tokenService = service;
    }
}
