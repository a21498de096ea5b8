/*
 * Builds Retrofit clients for EvmeTecApiDash whose requests carry an HMAC-SHA1 signature computed
 * from the HTTP method, the request body, a millisecond timestamp and the user token, keyed by the
 * user secret from SecureStorageV2. Credentials are read once in the constructor and captured by
 * the signing interceptor, so later changes in storage take effect only after resetClient() and a
 * new getClient call. Two instances are cached statically and differ only in how Gson reads dates:
 * the legacy one uses the API_DATE_FORMAT pattern and the other registers ThreeTen adapters.
 * getError parses error bodies with whichever converter the instance was built with.
 */
package co.evmetec.network2.v1;

import android.content.Context;
import android.util.Base64;

import co.evmetec.data.AppLaunchBase;
import co.evmetec.network2.CredentialException;
import co.evmetec.network2.SecureStorageV2;
import co.evmetec.network2.v2.responses.HOErrorResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

import org.aaronhe.threetengson.ThreeTenGsonAdapter;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClientDash {
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String TAG = "RestClientDash";
    private static final String AUTH_SIGN_METHOD = "HMAC-SHA1";
    private static final String AUTH_VERSION = "1.0";
    /**
     * The header lists signature, method, timestamp, token and version in that order; the
     * timestamp is the same millisecond value that was signed.
     */
    private static final String AUTHORIZATION_HEADER_FORMAT = "EvmeTec oauth_signature=\"%s\",oauth_signature_method=\"%s\",oauth_timestamp=\"%d\",oauth_token=\"%s\",oauth_version=\"%s\"";
    public static final String API_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static RestClientDash  secureRestClient;
    private static RestClientDash  secureRestClientLegacy;
    public Retrofit retrofit;
    public EvmeTecApiDash apiInterface;

    protected RestClientDash(final Context context, String restUrl, boolean isDateFormatAsLegacy) throws CredentialException {
        // A CredentialException here aborts construction, so getClient rethrows it and leaves its
        // cached field null for the next attempt.
        final SecureStorageV2.CredentialsV1 credentialsV1=getCredentialsV1(context);

        HttpLoggingInterceptor httpLogger = new HttpLoggingInterceptor();
        httpLogger.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Keep the signed token out of the logs
        httpLogger.redactHeader(AUTHORIZATION_HEADER);

        Interceptor authInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                // The one timestamp is used for both the signature and the header, so the two
                // always agree.
                long currentTime = System.currentTimeMillis();
                String userToken = credentialsV1.token;
                String method = originalRequest.method();
                String body;
                // A request with no body, such as a GET, signs an empty body, giving a string like
                // "GET++<time>+<token>".
                if (originalRequest.body() != null) {
                    body = bodyToString(originalRequest);
                } else {
                    body = "";
                }
                String authenticationHashed = createAuthorizationHash(context, body, method,
                        currentTime, credentialsV1.token, credentialsV1.userSecret);
                // hmacSha1 returns null when signing fails; throwing IOException makes the
                // Retrofit call fail rather than go out unsigned.
                if (authenticationHashed == null) {
                    throw new IOException("Could not sign request");
                }
                // Locale.ENGLISH keeps the %d timestamp in ASCII digits whatever the device
                // locale.
                String authorizationHeader = String.format(Locale.ENGLISH, AUTHORIZATION_HEADER_FORMAT,
                        authenticationHashed, AUTH_SIGN_METHOD,
                        currentTime, userToken, AUTH_VERSION);

                // header() replaces any Authorization header the caller already set.
                Request authenticatedRequest = originalRequest.newBuilder().header(AUTHORIZATION_HEADER, authorizationHeader).build();
                Response originalResponse = chain.proceed(authenticatedRequest);
                return originalResponse;
            }
        };
        // The signing interceptor is added before the logger, so the logger sees the signed
        // request, with the Authorization value redacted.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(authInterceptor)
                .addInterceptor(httpLogger)
                .readTimeout(90, TimeUnit.SECONDS)
                .build();

        // The legacy mode reads java.util.Date fields with the "yyyy-MM-dd HH:mm:ss" pattern; the
        // other mode uses the ThreeTen adapters from createGson().
        if (isDateFormatAsLegacy) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(restUrl)
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setDateFormat(API_DATE_FORMAT).create()))
                    .build();
        }
        else {
            retrofit = new Retrofit.Builder()
                    .baseUrl(restUrl)
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create(createGson()))
                    .build();
        }

        apiInterface = retrofit.create(EvmeTecApiDash.class);
    }

    /**
     * Returns the Base64 HMAC-SHA1 of value keyed by key, or null when any exception occurs, after
     * printing its message.
     */
    private static String hmacSha1(String key, String value) {
        try {
            // Get an hmac_sha1 key from the raw key bytes
            Mac con = Mac.getInstance("HmacSHA1");

            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), con.getAlgorithm());
            con.init(signingKey);

            // Compute the hmac on input data bytes
            return removeLineFeedFromToken(Base64.encodeToString(con.doFinal(value.getBytes()), Base64.DEFAULT));

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return null;
    }

    private static String removeLineFeedFromToken(String originalToken) {
        String temp = originalToken.replace("\n", "");
        return temp;
    }

    /**
     * Writes the body into an okio Buffer and reads it back as UTF-8; on IOException it returns a
     * fixed marker string, and that string is what gets signed.
     */
    private static String bodyToString(final Request request) {
        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }

    private String createAuthorizationHash(Context context, String body, String method,
                                           long currentTimeForSignature, String userToken,
                                           String userSecret)  {
        // For POST, body {"a":1}, time 1000 and token T, the signed string is POST+{"a":1}+1000+T.
        String temp = method + "+" + body + "+" + String.valueOf(currentTimeForSignature) + "+" + userToken;
        return hmacSha1(userSecret, temp);
    }

    /**
     * Returns null when the body cannot be converted, so callers must handle a null error.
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

    /**
     * Called from the constructor before the Retrofit fields are set; it is package-private and
     * not final, so a subclass in this package can supply other credentials.
     */
    SecureStorageV2.CredentialsV1 getCredentialsV1(Context context)throws  CredentialException{
        return SecureStorageV2.getInstance(context).getCredentialsV1();
    }

    /**
     * This cached instance is separate from the one returned by getClientLegacyTime(), so each
     * keeps its own date mode until resetClient().
     */
    public static RestClientDash getClient(Context context) throws  CredentialException{
        // The URL is read on every call but used only when the cached client is created, so a new
        // URL needs resetClient() first.
        String url = AppLaunchBase.getInstance(context).getFlavorSettings2().getUrl();
        if (secureRestClient == null) {
            secureRestClient = new RestClientDash(context, url, false);
        }
        return secureRestClient;
    }

    public static RestClientDash getClientLegacyTime(Context context) throws  CredentialException{
        // Same caching rule as getClient(), but for the legacy date mode.
        String url = AppLaunchBase.getInstance(context).getFlavorSettings2().getUrl();
        if (secureRestClientLegacy == null) {
            secureRestClientLegacy = new RestClientDash(context, url, true);
        }
        return secureRestClientLegacy;
    }

    /**
     * Callers still holding an old instance keep using it with the credentials it was built with.
     */
    public static void resetClient() {
        secureRestClient = null;
        secureRestClientLegacy = null;
    }
}
