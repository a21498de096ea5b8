/*
 * Builds and caches a Retrofit client for EvmeTecApiDashInsecure whose OkHttp stack has only a
 * body-level logger and a 90-second read timeout. Gson uses the ThreeTen adapters, and getError
 * parses error bodies with the same converter. The base URL comes from the second flavor settings
 * when the cached instance is first created.
 */
package co.evmetec.network2.v1;

import android.content.Context;

import co.evmetec.data.AppLaunchBase;
import co.evmetec.network2.v2.responses.HOErrorResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.aaronhe.threetengson.ThreeTenGsonAdapter;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client for EvmeTecApiDashInsecure with no auth interceptor, so its requests carry no signature.
 * One instance is cached in a static field.
 */
public class RestClientDashInsecure {
    private static final String TAG = "RestClientDashInsecure";

    private static RestClientDashInsecure restClient;
    public Retrofit retrofit;
    public EvmeTecApiDashInsecure api;

    /**
     * No credentials are involved, so unlike the signed clients this constructor cannot throw
     * CredentialException.
     */
    protected RestClientDashInsecure(String baseUrl) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .readTimeout(90, TimeUnit.SECONDS)
                .build();

        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(createGson()))
                .build();

        api = retrofit.create(EvmeTecApiDashInsecure.class);
    }

    /**
     * Returns null when the error body cannot be parsed into HOErrorResponse.
     */
    public HOErrorResponse getError (ResponseBody e) {
        Converter<ResponseBody, HOErrorResponse> errorConverter =
                retrofit.responseBodyConverter(HOErrorResponse.class, new Annotation[0]);
        try {
            return errorConverter.convert(e);
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        }
    }

    public static Gson createGson() {
        return ThreeTenGsonAdapter.registerAll(new GsonBuilder()).create();
    }

    public static RestClientDashInsecure getClient(Context context) {
        // The URL is read on every call but only used when restClient is null, so a changed URL
        // needs resetClient() first.
        String url = AppLaunchBase.getInstance(context).getFlavorSettings2().getUrl();
        if (restClient == null) {
            restClient = new RestClientDashInsecure(url);
        }

        return restClient;
    }
    
    /**
     * The next getClient call builds a fresh client from the current URL.
     */
    public static void resetClient() {
        restClient = null;
    }
}
