/*
 * Builds and caches one Retrofit client for the v2 API. The constructor reads the base URL and
 * mock code from the flavor settings and the token from SecureStorageV2. It then chains a
 * SecureInterceptor and a body logger into OkHttp with a 90-second read timeout, and creates the
 * EvmeTecApiV2 proxy with the ThreeTen-aware Gson from createGson. getClient keeps the instance in
 * a static field until resetClient clears it. updateToken changes the token on the shared
 * interceptor without a rebuild, and getError reuses the same converter to parse error bodies.
 */
package co.evmetec.network2.v2;

import android.content.Context;
import android.util.Log;

import co.evmetec.data.AppLaunchBase;
import co.evmetec.network2.CredentialException;
import co.evmetec.network2.SecureStorageV2;
import co.evmetec.network2.v2.responses.HOErrorResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.annotation.Annotation;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.aaronhe.threetengson.ThreeTenGsonAdapter;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClientV2 {
    private static final String TAG = "RestClientV2";
    public static final String API_DATE_FORMAT_DATE_ONLY = "yyyy-MM-dd";
    /**
     * The one cached instance returned by getClient; stays until resetClient sets it back to null.
     */
    private static RestClientV2 restClient2;
    public EvmeTecApiV2 api;
    public Retrofit secureRetrofit;
    private SecureInterceptor interceptor;


    private RestClientV2(final Context context) {

        String baseUrl = AppLaunchBase.getInstance(context).getFlavorSettings2().getUrl();
        int mock = AppLaunchBase.getInstance(context).getFlavorSettings2().getMockCode();
        HttpLoggingInterceptor log = new HttpLoggingInterceptor()
                .setLevel(HttpLoggingInterceptor.Level.BODY);
        // keep the auth token out of the request log
        log.redactHeader("Authorization");
        // Stays null when secure storage throws CredentialException; the exception is only logged
        // at verbose level and the client is still built.
        String token = null;
        try {
            token = SecureStorageV2.getInstance(context).getTokenV2();
        } catch (CredentialException e) {
            Log.v(TAG, "SecureStorageV2.getInstance", e);
        }

        // With no URL configured nothing is created, so api, secureRetrofit and interceptor all
        // remain null.
        if (null != baseUrl) {

            interceptor = new SecureInterceptor(context, token, mock);

            // SecureInterceptor is added before the logger, so the logger sees the headers it
            // sets; a mock response is returned before the logger runs and is not logged.
            final OkHttpClient secureClient = new OkHttpClient.Builder()
                    .addInterceptor(interceptor)
                    .addInterceptor(log)
                    .readTimeout(90, TimeUnit.SECONDS)
                    .build();

            secureRetrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(secureClient)
                    .addConverterFactory(GsonConverterFactory.create(createGson()))
                    .build();
            api = secureRetrofit.create(EvmeTecApiV2.class);
        }
    }

    /**
     * Registers the ThreeTen adapters so ZonedDateTime fields in the model classes can be read
     * from and written to JSON.
     */
    public static Gson createGson() {
        return ThreeTenGsonAdapter.registerAll(new GsonBuilder()).create();
    }

    /**
     * create and return instance of this object with configured okhttp and retrofit APIs
     *
     * @param context context for access SecureStorageV2
     * @return instance of RestClientV2
     */
    public static RestClientV2 getClient(Context context) throws CredentialException {
        // The context from the first call decides the URL, mock code and token; contexts passed
        // later are ignored until resetClient runs.
        if (null == restClient2) {
            restClient2 = new RestClientV2(context);
        }
        return restClient2;
    }

    /**
     * The next getClient call builds a new instance, rereading the flavor settings and stored
     * token.
     */
    public static void resetClient() {
        restClient2 = null;
    }

    /**
     * Asks Retrofit for its Gson converter for HOErrorResponse with no annotations and applies it
     * to the error body; conversion errors propagate to the caller.
     */
    public HOErrorResponse getError(ResponseBody errorBody)throws Exception {
       return (HOErrorResponse) secureRetrofit.responseBodyConverter(HOErrorResponse.class, new Annotation[0])
                .convert(errorBody);
    }

    /**
     * Requests made after this call carry the new token, because the interceptor reads the field
     * on each request.
     */
    public void updateToken(String token) {
        interceptor.setToken(token);
    }


}
