/*
 * Declares the token and registration endpoints, which RestClientIV2 builds against the flavor
 * host. The two token overloads differ only in their path. The first always posts to token/sso.
 * The second fills {method} from its argument, so token(req, "sso") reaches the same path.
 */
package co.evmetec.network2.v2;

import co.evmetec.network2.v2.requests.RegisterRequestSMS;
import co.evmetec.network2.v2.requests.RegisterRequestSSO;
import co.evmetec.network2.v2.requests.TokenRequest;
import co.evmetec.network2.v2.responses.RegisterResponse;
import co.evmetec.network2.v2.responses.TokenResponseBodyV2;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface EvmeTecIApiV2 {
    /**
     * async.
     */
    @POST("token/sso")
    Call<TokenResponseBodyV2> token(
            @Body TokenRequest tokenRequest);

    /**
     * async.
     */
    @POST("token/{method}")
    Call<TokenResponseBodyV2> token(
            @Body TokenRequest tokenRequest,
            @Path("method") String method);

    /**
     * async.
     */
    @POST("passengers/sso")
    Call<RegisterResponse> registerPassenger(
            @Body RegisterRequestSSO registerRequest);

    /**
     * async.
     */
    @POST("passengers/sms")
    Call<ResponseBody> registerPassengerSms(
            @Body RegisterRequestSMS registerRequest);


}
