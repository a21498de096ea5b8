/*
 * Retrofit interface for a raw PUT upload of a request body to a path under the base URL, with
 * extra query parameters, returning the raw response body.
 */
package co.evmetec.network2.v1;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public interface UploadService {

    String BASE_URL = "https://bucket.s3.amazonaws.com/folder";

    @PUT("{url}")
    Call<ResponseBody> uploadFile(
            @Path(value = "url", encoded = true) String url,
            @QueryMap Map<String, String> queryMap,
            @Body RequestBody request);

}
