/*
 * Builds a Retrofit for station location data, using body logging and a 90 second read timeout.
 * The co.evmetec.v2.stationsURL system property overrides the base URL, and JSON is parsed with
 * RestClientIV2's Gson.
 */
package co.evmetec.network2.v2;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClientForStationsLocation {

    private static final String BASE_URL = "https://s3-eu-west-1.amazonaws.com/static.transit-app.example/app_data/production/";
    private static Retrofit retrofit = null;

    public static Retrofit getClientForStationsInstance()
    {

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .readTimeout(90, TimeUnit.SECONDS)
                .build();

        // Each call builds a new client and overwrites the static field, so every call returns a
        // new instance.
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("co.evmetec.v2.stationsURL", BASE_URL))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(RestClientIV2.createGson()))
                .build();
        return retrofit;
    }
}
