/*
 * Keeps one Retrofit instance and its EvmeTecIApiV2 proxy for the process, built on the first
 * getClient from the host in the flavor settings. Requests pass through InsecureInterceptor and
 * then the body-logging interceptor, and reads time out after 90 seconds. The getError methods
 * reuse the same Gson converter to parse error bodies, and createGson supplies a ThreeTen-aware
 * Gson that the stations client also uses.
 */
package co.evmetec.network2.v2;

import android.content.Context;

import co.evmetec.data.AppLaunchBase;
import co.evmetec.network2.v2.responses.HOErrorResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.aaronhe.threetengson.ThreeTenGsonAdapter;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lazily created singleton that holds the Retrofit behind EvmeTecIApiV2.
 */
public class RestClientIV2 {
    private static final String TAG = "RestClientIV2";
    /**
     * Cached instance; resetClient clears it, so the next getClient builds a new client from the
     * current flavor settings.
     */
    private static RestClientIV2 restClient = null;

    public EvmeTecIApiV2 iApi;

    public Retrofit insecureRetrofit;

    private RestClientIV2(Context context) {

        String host = AppLaunchBase.getInstance(context).getFlavorSettings2().getUrl();
        AppLaunchBase.getInstance(context).getFlavorSettings2().getMockCode();

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new InsecureInterceptor())
                .addInterceptor(logging)
                .readTimeout(90, TimeUnit.SECONDS)
                .build();

        // A null host leaves both iApi and insecureRetrofit null, and that instance stays cached
        // until resetClient is called.
        if (host != null) {
            insecureRetrofit = new Retrofit.Builder()
                    .baseUrl(host)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create(createGson()))
                    .build();

            iApi = insecureRetrofit.create(EvmeTecIApiV2.class);
        }
    }

    /**
     * ThreeTenGsonAdapter.registerAll adds type adapters for the ThreeTen date and time types to
     * the builder before create is called.
     */
    public static Gson createGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        return ThreeTenGsonAdapter.registerAll(gsonBuilder).create();
    }

    public static void resetClient() {
        restClient = null;
    }

    public static RestClientIV2 getClient(Context context) {
        if (restClient == null)
            restClient = new RestClientIV2(context);

        return restClient;
    }

    /**
     * Parses an error body into HOErrorResponse through the Gson converter registered on
     * insecureRetrofit; any read or parse failure propagates as the thrown Exception.
     */
    public HOErrorResponse getError(ResponseBody body) throws Exception {
        Converter<ResponseBody, HOErrorResponse> errorConverter =
                insecureRetrofit.responseBodyConverter(HOErrorResponse.class, new Annotation[0]);

        return errorConverter.convert(body);
    }

    /**
     * Uses whichever converter Retrofit selects for type, here the Gson factory, and returns the
     * result as T without a type check.
     */
    public <T> T getError(ResponseBody body, Type type) throws Exception {
        Converter<ResponseBody, T> errorConverter =
                insecureRetrofit.responseBodyConverter(type, new Annotation[0]);

        return errorConverter.convert(body);
    }

}
