package tech.valnodor.huawei.server.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services of ValnoDorApi. The server's base URL is the system property
 * valnodor.api.url (it must end with "/"), read on every call, so a setting made before a service
 * is built points it at another server.
 */
public class ServiceGenerator {
    private static final String API_URL_PROPERTY = "valnodor.api.url";
    private static final String DEFAULT_API_URL = "https://localhost:8443/";

    /**
     * With a token, every request of the service carries it in the Authorization header as
     * "Bearer <token>"; with null, requests go out without one.
     */
    public static <S> S createService(Class<S> serviceClass, final String token) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        if (token != null) {
            httpClient.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request().newBuilder()
                            .header("Authorization", "Bearer " + token)
                            .build();
                    return chain.proceed(request);
                }
            });
        }

        // Every model field carries @Expose; Gson leaves out null fields when it writes a body.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL))
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        return retrofit.create(serviceClass);
    }
}
