/*
 * Builds one Retrofit instance whose OkHttp client signs every outgoing request before it is sent.
 * The constructor asks the subclass for credentials once and captures them in an interceptor. For
 * each call, the interceptor reads the request body, hashes method, body, timestamp and token with
 * HMAC-SHA1 keyed by the user secret, and adds the result as an Authorization header. The same
 * Gson setup, with the ThreeTen date adapters, serves both the converter factory and the
 * error-body parsing in getError.
 */
package co.evmetec.network2.v1;

import android.content.Context;
import android.util.Base64;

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

/**
 * A base network client class which initializes the Retrofit instance to be used in derivatives, with an inner interceptor for the EvmeTec authorization scheme
 */
public abstract class AbsRectClientV1 {

    private static final String AUTHORIZATION_HEADER = "Authorization";
    /**
     * Locale.ENGLISH is passed when filling this template so the %d timestamp is always written
     * with ASCII digits.
     */
    private static final String AUTHORIZATION_HEADER_FORMAT = "EvmeTec oauth_signature=\"%s\",oauth_signature_method=\"%s\",oauth_timestamp=\"%d\",oauth_token=\"%s\",oauth_version=\"%s\"";
    private static final String AUTH_VERSION = "1.0";

    private static final String AUTH_SIGN_METHOD = "HMAC-SHA1";

    /**
     * Called from the base constructor, before the subclass constructor body runs, so
     * implementations cannot rely on subclass fields assigned in their own constructors.
     */
    abstract SecureStorageV2.CredentialsV1 getCredentialsV1(Context context) throws CredentialException;

    /**
     * Set once in the constructor; getError also relies on it to find the Gson converter.
     */
    public Retrofit retrofit;

    protected AbsRectClientV1(final Context context, String baseUrl) throws CredentialException {
        // Credentials are read once here, so a token change later is not seen by this client's
        // interceptor.
        final SecureStorageV2.CredentialsV1 credentialsV1 = getCredentialsV1(context);
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        Interceptor authInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // The timestamp is in milliseconds and is used both in the signed text and in the
                // header, so the server can rebuild the same string.
                long timestamp = System.currentTimeMillis();

                String token = credentialsV1.token;
                String method = request.method();
                // A request with no body signs the empty string, giving text such as
                // "GET++1700+abc" for token "abc".
                String body = request.body() == null ? "" : bodyToString(request);

                String hash = createAuthorizationHash(context, body, method, timestamp, credentialsV1.token, credentialsV1.userSecret);
                // hmacSha1 returns null on any exception, and this makes the whole call fail with
                // an IOException instead of going out unsigned.
                if (hash == null) {
                    throw new IOException("Could not sign request");
                }
                String authorizationHeader = String.format(Locale.ENGLISH, AUTHORIZATION_HEADER_FORMAT, hash, AUTH_SIGN_METHOD, timestamp, token, AUTH_VERSION);

                // header() replaces any existing Authorization value rather than adding a second
                // one.
                Request.Builder builder = request.newBuilder()
                        .header(AUTHORIZATION_HEADER, authorizationHeader);
                request = builder.build();
                return chain.proceed(request);
            }
        };

        // The auth interceptor is added before logging, so the logged request is the signed one.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(authInterceptor)
                .addInterceptor(logging)
                .readTimeout(90, TimeUnit.SECONDS)
                .build();

        // Relative paths in API interfaces resolve against baseUrl, which Retrofit requires to end
        // in a slash.
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(createGson()))
                .build();
    }

    private static String hmacSha1(String key, String value) {
        try {
            // Get an hmac_sha1 key from the raw key bytes
            Mac mac = Mac.getInstance("HmacSHA1");
            // The user secret becomes the HMAC key as UTF-8 bytes.
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), mac.getAlgorithm());
            // Get an hmac_sha1 Mac instance and initialize with the signing key
            mac.init(signingKey);
            // Compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(value.getBytes());
            // Base64.DEFAULT ends its output with a newline; a 20-byte SHA-1 MAC gives 28
            // characters plus that newline, and the newline is stripped next so it cannot break
            // the header.
            String base64 = Base64.encodeToString(rawHmac, Base64.DEFAULT);
            return removeLineFeedFromToken(base64);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return null;
    }

    private static String removeLineFeedFromToken(String base64) {
        return base64.replace("\n", "");
    }

    private static String bodyToString(final Request request) {
        try {
            // The copy shares the same body object; writeTo streams it into an in-memory okio
            // Buffer, which is then read back as UTF-8 text.
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }

    private String createAuthorizationHash(Context context, String body, String method, long timestamp, String token, String userSecret) {
        // Fields are joined with "+" in the fixed order method, body, timestamp, token; the server
        // must use this exact order, so reordering breaks every signature.
        String encryptionText = method + "+" + body + "+" + String.valueOf(timestamp) + "+" + token;
        String HMACSHA1 = hmacSha1(userSecret, encryptionText);
        return HMACSHA1;
    }

    /**
     * Parses an error response body into HOErrorResponse using the Retrofit Gson converter;
     * returns null if reading or parsing throws IOException.
     */
    public HOErrorResponse getError(ResponseBody responseBody) {
        Converter<ResponseBody, HOErrorResponse> converter = retrofit.responseBodyConverter(HOErrorResponse.class, new Annotation[] {});
        try {
            return converter.convert(responseBody);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Registers the ThreeTen date and time type adapters on a default GsonBuilder so those types
     * can be read from and written to JSON.
     */
    public static Gson createGson() {
        GsonBuilder builder = new GsonBuilder();
        return ThreeTenGsonAdapter.registerAll(builder).create();
    }
}
