/*
 * Declares the server's REST endpoints for Retrofit, which generates the implementation at
 * runtime; ValnoDorApi holds two instances, one built without a token and one built with one. Each
 * method returns an RxJava 1 Observable whose response the registered converter turns into the
 * named type, and Retrofit's RxJava adapter sends the request on subscription. Paths are relative,
 * so the base URL given at creation picks the host. Fixed query strings such as limit=-1 are
 * written into the path, and @Query arguments are appended after them.
 */
package tech.valnodor.huawei.server.service;

import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

import tech.valnodor.huawei.server.query.Facebook;
import tech.valnodor.huawei.server.query.Login;
import tech.valnodor.huawei.server.query.Project;
import tech.valnodor.huawei.server.query.Register;
import tech.valnodor.huawei.server.query.RestorePass;
import tech.valnodor.huawei.server.response.BaseResponse;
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

public interface ServerService {

    @GET("images")
    Observable<BaseResponse> getImages();

    @GET("mobile/files")
    Observable<BaseResponse> getSketches();

    /**
     * The locale becomes ?lang=...; Retrofit leaves the parameter out when the locale is null.
     */
    @GET("mobile/pn/pushes/last")
    Observable<NewsResponse> getNews(@Query("lang") String locale);

    /**
     * Joins the fixed child=1&limit=-1 with the arguments, so getSections("en", "12") requests
     * mobile/files?child=1&limit=-1&lang=en&section_id=12.
     */
    @GET("mobile/files?child=1&limit=-1")
    Observable<SectionsResponse> getSections(@Query("lang") String locale, @Query("section_id") String section_id);

    /**
     * Reads mobile/lessons without a limit, while getLessons reads mobile/lessonsv2 with limit=-1.
     * Both map to the same LessonsResponse.
     */
    @GET("mobile/lessons")
    Observable<LessonsResponse> getLessonsOld(@Query("lang") String locale);

    @GET("mobile/lessonsv2?limit=-1")
    Observable<LessonsResponse> getLessons(@Query("lang") String locale);

    @GET("mobile/projects?limit=-1")
    Observable<ProjectsListResponse> getProjects();

    @POST("mobile/projects")
    Observable<ProjectResponse> addProject(@Body Project body);

    /**
     * Retrofit replaces {id} with the URL-encoded id string; the same rule holds for every {id}
     * path below.
     */
    @PUT("mobile/projects/{id}")
    Observable<ProjectResponse> updateProject(@Path("id") String id, @Body Project body);

    @DELETE("mobile/projects/{id}")
    Observable<ProjectResponse> deleteProject(@Path("id") String id);

    @GET("mobile/media?limit=-1")
    Observable<MediasListResponse> getMedias();

    @POST("mobile/media")
    Observable<MediaResponse> addMedia(@Body MediaData body);

    @PUT("mobile/media/{id}")
    Observable<MediaResponse> updateMedia(@Path("id") String id, @Body MediaData body);

    @DELETE("mobile/media/{id}")
    Observable<MediaResponse> deleteMedia(@Path("id") String id);

    @POST("mobile/files/upload")
    @Multipart
    Observable<UploadFilesResponse> uploadFile(@Part MultipartBody.Part file);

    /**
     * Overloads for two, three and four parts follow; ValnoDorApi.uploadFiles chooses among them
     * by list size.
     */
    @POST("mobile/files/upload")
    @Multipart
    Observable<UploadFilesResponse> uploadFiles(@Part MultipartBody.Part file,
                                                @Part MultipartBody.Part file1
    );

    @POST("mobile/files/upload")
    @Multipart
    Observable<UploadFilesResponse> uploadFiles(@Part MultipartBody.Part file,
                                                @Part MultipartBody.Part file1,
                                                @Part MultipartBody.Part file2
    );

    @POST("mobile/files/upload")
    @Multipart
    Observable<UploadFilesResponse> uploadFiles(@Part MultipartBody.Part file,
                                                @Part MultipartBody.Part file1,
                                                @Part MultipartBody.Part file2,
                                                @Part MultipartBody.Part file3
    );

    @HTTP(method = "DELETE", path = "mobile/files", hasBody = true)
    Observable<Void> deleteFile(@Body ArrayList<String> body);

    /**
     * Sends the caller's RequestBody as is, so its media type is set by ValnoDorApi.uploadUserPic.
     */
    @POST("mobile/accounts/userpic")
    Observable<UserpicResponse> uploadUserPic(@Body RequestBody body);

    /**
     * Updates the account with POST on the same path that getCurrentUser reads with GET. The reply
     * is read as a bare boolean.
     */
    @POST("mobile/accounts/current")
    Observable<Boolean> updateCurrentUser(@Body AuthData body);

    @GET("mobile/accounts/current")
    Observable<AuthResponse> getCurrentUser();

    /**
     * Lesson packs sit outside the mobile/ prefix, unlike the other lesson calls.
     */
    @GET("lessonpacks?limit=-1")
    Observable<LessonpackResponse> getLessonPacks();

    @POST("mobile/accounts/login")
    Observable<AuthResponse> login(@Body Login body);

    /**
     * register and restorePassword send lang as a query parameter alongside the JSON body.
     */
    @POST("mobile/accounts/register")
    Observable<AuthResponse> register(@Query("lang") String locale,@Body Register body);

    @POST("mobile/accounts/restore-password")
    Observable<Boolean> restorePassword(@Query("lang") String locale,@Body RestorePass body);

    @POST("mobile/accounts/login/facebook")
    Observable<AuthResponse> facebookAuth(@Body Facebook body);
}
