/*
 * Builds a new Retrofit UploadService each call, with no caching. The OkHttp client has long
 * timeouts for large uploads, a body-level logger that redacts Authorization, and, only when an
 * access token is given, an interceptor that adds Accept and Authorization headers. Gson maps
 * unannotated field names to lower case with underscores.
 */
package co.evmetec.network2.v1;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.bind.DateTypeAdapter;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class UploadServiceGenerator {

    private UploadServiceGenerator() {
        // Not for instantiation.
    }

    /**
     * Builds the service with no Authorization interceptor.
     */
    public static UploadService createService(String baseUrl) {
        return createService(baseUrl, null, null);
    }

    public static UploadService createService(String baseUrl, final String accessToken,
                                              final String tokenType) {

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Keep the access token out of the logs
        logging.redactHeader("Authorization");

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .disableHtmlEscaping()
                .create();

        // Connects within 60 seconds but allows five minutes each for reading and writing.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES);

        // With a null token no header interceptor is added at all.
        if (accessToken != null) {
            httpClient.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();

                    Request request = original.newBuilder()
                            .header("Accept", "application/json;versions=1")
                            .header("Authorization", tokenType + " " + accessToken)
                            .build();

                    return chain.proceed(request);
                }
            });
        }

        // Added after the header interceptor, so the logged request shows the added headers, with
        // Authorization redacted.
        httpClient.addInterceptor(logging);

        OkHttpClient client = httpClient.build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        return retrofit.create(UploadService.class);
    }
}
