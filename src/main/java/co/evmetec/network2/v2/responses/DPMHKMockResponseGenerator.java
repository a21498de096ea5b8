/*
 * Answers OkHttp requests with canned JSON taken from Android raw resources instead of the
 * network. createMockResponse removes the first path segment and dispatches on method and path to
 * a private builder, each returning status 200 with application/json content. Most builders pipe a
 * raw resource into a streamed body; the travel builder round-trips its resource through Gson.
 * Apart from the inherited Context, the only state is a compiled pattern that is never changed, so
 * any call order works.
 */
package co.evmetec.network2.v2.responses;

import android.content.Context;

import co.evmetec.network2.R;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.Okio;

import org.aaronhe.threetengson.ThreeTenGsonAdapter;

/**
 * Each call creates a fresh Matcher from the shared Pattern, so calls never see another call's
 * match state.
 */
public class DPMHKMockResponseGenerator extends AbsMockResponseGenerator {

    /**
     * Date pattern applied by Gson to java.util.Date fields both when parsing the travel resource
     * and when writing it back.
     */
    private final static String API_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Matches "store/" plus digits anywhere in the trimmed path; "x/store/12" yields group(1) =
     * "12".
     */
    private Pattern storePlanIDPattern = Pattern.compile("store/(\\d+)");

    public DPMHKMockResponseGenerator(Context context) {
        super(context);
    }

    /**
     * Dispatches on method first, then on exact path strings, and finally on the store-id pattern.
     */
    @Override
    public Response createMockResponse(Request request) throws IOException {
        request.url().encodedPath();
        // Starts at index 1 to skip the first segment and rejoins the rest with "/", so
        // "/v1/passenger/me/plans" becomes "passenger/me/plans"; a one-segment path yields "".
        StringBuilder pathBuilder = new StringBuilder();
        for (int i = 1 ; i < request.url().encodedPathSegments().size() ; i++) {
            pathBuilder.append(request.url().encodedPathSegments().get(i));
            if(i < request.url().encodedPathSegments().size() - 1)
                pathBuilder.append("/");
        }
        String path = pathBuilder.toString();
        // The method check ignores case; there is no "tracking" branch here, so a POST to
        // "tracking" falls through to the generic empty-JSON reply.
        if (request.method().equalsIgnoreCase("post")) {
            // Requests with POST method
            if (path.equals("token/sso")) {
                return createSSOResponse(request);
            } else if (path.equals("travel")) {
                return createTravelResponse(request);
            } else {
                Matcher matcher = storePlanIDPattern.matcher(path);
                if (matcher.find()) {
                    // A digit string longer than an int can hold makes Integer.valueOf throw
                    // NumberFormatException, which propagates to the caller.
                    return createStorePostResponse(request, Integer.valueOf(matcher.group(1)));
                }
                // Unrouted POSTs still succeed with status 200 and an empty JSON body.
                return createGenericPostResponse(request);
            }
        } else if (request.method().equalsIgnoreCase("get")) {
            // Requests with GET method
            if (path.equals("passenger/me/plans")) {
                return createPlansResponse(request);
            } else if (path.equals("passenger/me/history")) {
                return createHistoryResponse(request);
            } else if (path.equals("store")) {
                return createStoreResponse(request);
            } else {
                Matcher matcher = storePlanIDPattern.matcher(path);
                if (matcher.find()) {
                    // Exact "store" is caught above, so only paths with an id after "store/" land
                    // here.
                    return createStoreGetResponse(request, Integer.valueOf(matcher.group(1)));
                }
            }
        }
        // Reached for methods other than GET and POST, and for GET paths that match nothing; the
        // caller receives null.
        return null;
    }

    private Response createStorePostResponse(Request request, int id) throws IOException {
        InputStream inputStream = getContext().getResources().openRawResource(R.raw.store_post_id);
        // available() supplies the declared content length before the stream is wrapped; the body
        // reads the resource lazily, and closing the body closes the stream through Okio.
        int size = inputStream.available();
        BufferedSource bufferSource = Okio.buffer(Okio.source(inputStream));
        ResponseBody responseBody = ResponseBody.create(MediaType.parse("application/json"), size, bufferSource);

        return new Response.Builder()
                .protocol(Protocol.HTTP_1_1)
                .request(request)
                .code(200)
                .message("OK")
                .body(responseBody)
                .build();
    }

    private Response createStoreGetResponse(Request request, int id) throws IOException {
        int data_id;
        // Ids 3 and 4 pick their own files; every other id, for example 9, is served the id-3
        // file.
        switch (id){
            case 3:
                data_id = R.raw.store_get_id_3;
                break;
            case 4:
                data_id = R.raw.store_get_id_4;
                break;
            default:
                data_id = R.raw.store_get_id_3;
                break;
        }

        InputStream inputStream = getContext().getResources().openRawResource(data_id);
        int size = inputStream.available();
        BufferedSource bufferSource = Okio.buffer(Okio.source(inputStream));
        ResponseBody responseBody = ResponseBody.create(MediaType.parse("application/json"), size, bufferSource);

        return new Response.Builder()
                .protocol(Protocol.HTTP_1_1)
                .request(request)
                .code(200)
                .message("OK")
                .body(responseBody)
                .build();
    }

    /**
     * Serves the whole store listing for GET "store" from the store resource.
     */
    private Response createStoreResponse(Request request) throws IOException {
        InputStream inputStream = getContext().getResources().openRawResource(R.raw.store);
        int size = inputStream.available();
        BufferedSource bufferSource = Okio.buffer(Okio.source(inputStream));
        ResponseBody responseBody = ResponseBody.create(MediaType.parse("application/json"), size, bufferSource);

        return new Response.Builder()
                .protocol(Protocol.HTTP_1_1)
                .request(request)
                .code(200)
                .message("OK")
                .body(responseBody)
                .build();
    }

    /**
     * Serves GET "passenger/me/history" from the history resource.
     */
    private Response createHistoryResponse(Request request) throws IOException {
        InputStream inputStream = getContext().getResources().openRawResource(R.raw.history);
        int size = inputStream.available();
        BufferedSource bufferSource = Okio.buffer(Okio.source(inputStream));
        ResponseBody responseBody = ResponseBody.create(MediaType.parse("application/json"), size, bufferSource);

        return new Response.Builder()
                .protocol(Protocol.HTTP_1_1)
                .request(request)
                .code(200)
                .message("OK")
                .body(responseBody)
                .build();
    }

    /**
     * Serves GET "passenger/me/plans" from the plans resource.
     */
    private Response createPlansResponse(Request request) throws IOException {
        InputStream inputStream = getContext().getResources().openRawResource(R.raw.plans);
        int size = inputStream.available();
        BufferedSource bufferSource = Okio.buffer(Okio.source(inputStream));
        ResponseBody responseBody = ResponseBody.create(MediaType.parse("application/json"), size, bufferSource);

        return new Response.Builder()
                .protocol(Protocol.HTTP_1_1)
                .request(request)
                .code(200)
                .message("OK")
                .body(responseBody)
                .build();
    }

    /**
     * Generic POST reply: status 200 with an empty JSON body.
     */
    private Response createGenericPostResponse(Request request) {
        return new Response.Builder()
                .protocol(Protocol.HTTP_1_1)
                .request(request)
                .code(200)
                .message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), "{}"))
                .build();
    }

    /**
     * Serves POST "token/sso" from the token_sso resource.
     */
    private Response createSSOResponse(Request request) throws IOException {
        InputStream inputStream = getContext().getResources().openRawResource(R.raw.token_sso);
        int size = inputStream.available();
        BufferedSource bufferSource = Okio.buffer(Okio.source(inputStream));
        ResponseBody responseBody = ResponseBody.create(MediaType.parse("application/json"), size, bufferSource);

        return new Response.Builder()
                .protocol(Protocol.HTTP_1_1)
                .request(request)
                .code(200)
                .message("OK")
                .body(responseBody)
                .build();
    }

    /**
     * Parses the travel resource into ValidationResponseBodyV2 and writes it out again, so JSON
     * keys the class lacks do not reach the reply.
     */
    private Response createTravelResponse(Request request) throws IOException {
        String result;
        // Build image url
        int currentTimeInt = Integer.valueOf(new SimpleDateFormat("HHmm", Locale.ENGLISH).format(System.currentTimeMillis()));

        String backgroundImageUrl = String.format(Locale.ENGLISH, "https://s3-eu-west-1.amazonaws.com/test.transit.example/bg_travel_images/demoApp/1/%04d.jpg", currentTimeInt);

        InputStream inputStream = getContext().getResources().openRawResource(R.raw.travel);

        // Retrieve data
        Gson gson = ThreeTenGsonAdapter.registerAll(new GsonBuilder()
                .setDateFormat(API_DATE_FORMAT))
                .create();
        // ZonedDateTime fields are ISO-8601 text (the ThreeTen adapters the app's Gson uses too);
        // java.util.Date fields must fit API_DATE_FORMAT. The text is read as UTF-8.
        ValidationResponseBodyV2 response;
        // Closing in finally covers a parse failure too, because this stream is not handed to a
        // response body.
        try {
            response = gson.fromJson(
                    new InputStreamReader(inputStream, "UTF-8"),
                    ValidationResponseBodyV2.class);
        } finally {
            inputStream.close();
        }

        new Date(System.currentTimeMillis());

        // The same Gson instance writes the object back, keeping the date formats used when
        // reading it.
        result = gson.toJson(response);

        // With no charset on the media type, the string is sent as UTF-8 bytes, which also fix the
        // content length.
        ResponseBody responseBody = ResponseBody.create(MediaType.parse("application/json"), result);
        return new Response.Builder()
                .protocol(Protocol.HTTP_1_1)
                .request(request)
                .code(200)
                .message("OK")
                .body(responseBody)
                .build();
    }
}
