/*
 * Builds canned OkHttp responses by reading JSON from Android raw resources, with no network
 * traffic. createMockResponse drops the first path segment, then routes on the HTTP method and the
 * remaining path to one private builder per endpoint. Every builder replies with status 200 and an
 * application/json body. Most builders stream a raw resource straight into the body, while the
 * travel builder decodes its resource with Gson and encodes it again. The Context held by the base
 * class and a read-only pattern are the only shared state, so calls need no set order.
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
 * Holds only the base Context and a compiled Pattern; each call makes its own Matcher, so repeated
 * calls share no match state.
 */
public class BVGMockResponseGenerator extends AbsMockResponseGenerator {

    /**
     * Pattern Gson uses for java.util.Date fields when it reads the travel resource and when it
     * writes the decoded object back out.
     */
    private final static String API_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Captures the digits after "store/", so "store/4" gives group(1) = "4"; because the router
     * calls find(), a longer path such as "a/store/4/b" matches as well.
     */
    private Pattern storePlanIDPattern = Pattern.compile("store/(\\d+)");

    public BVGMockResponseGenerator(Context context) {
        super(context);
    }

    /**
     * Picks a builder from the method and the trimmed path; POST and GET each have their own table
     * of exact path matches, then a store-id pattern check.
     */
    public Response createMockResponse(Request request) throws IOException {
        request.url().encodedPath();
        // Joins each encoded segment after the first with "/", so "/v1/store/3" becomes "store/3";
        // segments stay percent-encoded, and a trailing slash leaves an empty last segment, so
        // "/v1/store/" gives "store/", which no exact match below accepts.
        StringBuilder pathBuilder = new StringBuilder();
        for (int i = 1; i < request.url().encodedPathSegments().size(); i++) {
            pathBuilder.append(request.url().encodedPathSegments().get(i));
            if (i < request.url().encodedPathSegments().size() - 1)
                pathBuilder.append("/");
        }
        String path = pathBuilder.toString();
        // equalsIgnoreCase lets "post" and "POST" route alike, while the paths below are compared
        // exactly and case-sensitively.
        if (request.method().equalsIgnoreCase("post")) {
            // Requests with POST method
            if (path.equals("token/sso")) {
                return createSSOResponse(request);
            } else if (path.equals("travel")) {
                return createTravelResponse(request);
            } else if (path.equals("tracking")) {
                return createTrackingResponse(request);
            } else {
                Matcher matcher = storePlanIDPattern.matcher(path);
                if (matcher.find()) {
                    // Integer.valueOf parses the captured digits; a digit run too long for an int
                    // throws NumberFormatException out of this method.
                    return createStorePostResponse(request, Integer.valueOf(matcher.group(1)));
                }
                // Any POST path without a route still succeeds, with an empty JSON body.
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
                    // Only reached when the path is not exactly "store", so "store" gets the
                    // listing and "store/3" gets a single item chosen by id.
                    return createStoreGetResponse(request, Integer.valueOf(matcher.group(1)));
                }
            }
        }
        // Null for any method other than GET or POST and for GET paths no branch handles, so
        // callers must be ready for a null Response.
        return null;
    }

    /**
     * Tracking posts are acknowledged with status 200 and an empty JSON body.
     */
    private Response createTrackingResponse(Request request) {
        return new Response.Builder()
                .protocol(Protocol.HTTP_1_1)
                .request(request)
                .code(200)
                .message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), "{}"))
                .build();
    }

    private Response createStorePostResponse(Request request, int id) throws IOException {
        InputStream inputStream = getContext().getResources().openRawResource(R.raw.store_post_id);
        // The count from available() becomes the body's declared content length; the stream stays
        // open and is read lazily, and closing the response body closes it through the Okio
        // source.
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
        // Maps the id to a resource: 3 and 4 have their own files, and any other id, for example 7
        // from "store/7", falls back to the id-3 file.
        switch (id) {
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
     * Answers GET "store" with the store resource, streamed the same way as the other raw-resource
     * builders.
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
     * Answers GET "passenger/me/history" with the history resource as a streamed body.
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
     * Answers GET "passenger/me/plans" with the plans resource as a streamed body.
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
     * Fallback for POST paths with no route: status 200 and an empty JSON body.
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
     * Answers POST "token/sso" with the token_sso resource as a streamed body.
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
     * Unlike the streaming builders, decodes the travel resource into ValidationResponseBodyV2 and
     * encodes it again, so the reply carries only the fields that class declares, written by this
     * Gson's adapters.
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
        // java.util.Date fields must match API_DATE_FORMAT. The reader decodes UTF-8.
        ValidationResponseBodyV2 response;
        // The finally closes the raw stream even when parsing throws, since here the stream is
        // never handed to a body that would close it.
        try {
            response = gson.fromJson(
                    new InputStreamReader(inputStream, "UTF-8"),
                    ValidationResponseBodyV2.class);
        } finally {
            inputStream.close();
        }

        new Date(System.currentTimeMillis());

        // Encoding with the same Gson means ZonedDateTime and Date fields go out through the
        // adapters and pattern that read them.
        result = gson.toJson(response);

        // A String body with no charset in its media type is encoded as UTF-8, and its content
        // length comes from those bytes.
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
