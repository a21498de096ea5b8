/*
 * Retrofit interface for a back-office service covering tokens, users and SMS, inspection,
 * vehicles, vehicle types, agencies, boarding pass history and detection sources. Each method
 * returns a Call that runs only when executed or enqueued, with paths resolved against the
 * Retrofit base URL. Typed return values are parsed by the configured converter, while
 * ResponseBody returns leave the raw body to the caller. Path parameters are URL-encoded by
 * Retrofit before being placed in the path.
 */
package co.evmetec.network2.v1;

import co.evmetec.network2.v1.models.DashCredentials;
import co.evmetec.network2.v1.models.DashHEmptyResponse;
import co.evmetec.network2.v1.models.DashPhone;
import co.evmetec.network2.v1.models.DashSMS;
import co.evmetec.network2.v1.models.DashTokenParameters;
import co.evmetec.network2.v1.models.DashVehicle;
import co.evmetec.network2.v1.requests.InspectRequestBody;
import co.evmetec.network2.v1.responses.DashAgenciesResponseBody;
import co.evmetec.network2.v1.responses.DashResponseInspectBody;
import co.evmetec.network2.v2.responses.DashVehiclesResponse;
import co.evmetec.network2.vdash.responses.DashVehicleResponseBody;
import co.evmetec.network2.vdash.responses.ValidationResponseBodyDash;
import co.evmetec.network2.vdash.responses.VehicleTypeResponseBodyDash;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface EvmeTecApiDash {

    @POST("tokens")
    Call<DashCredentials> createToken(@Body DashTokenParameters body);

    @POST("users")
    Call<DashHEmptyResponse> createUser(@Body DashPhone body);

    /**
     * Sends the SMS payload with PUT on the same users path that createUser POSTs to.
     */
    @PUT("users")
    Call<ResponseBody> sendSMS(@Body DashSMS body);

    @DELETE("backoffice_users/me/token")
    Call<ResponseBody> logout();

    @POST("inspection")
    Call<DashResponseInspectBody> inspect(@Body InspectRequestBody body);

    @GET("vehicle_types")
    Call<VehicleTypeResponseBodyDash> vehicleTypes();

    @GET("vehicles")
    Call<DashVehiclesResponse> vehicles();

    /**
     * The response is a bare JSON array, so the return type is an array instead of a wrapper
     * object.
     */
    @GET("agencies")
    Call<DashAgenciesResponseBody[]> agencies();

    @GET("vehicles/{uniqueId}")
    Call<DashVehicleResponseBody> vehicle(@Path("uniqueId") String uniqueId);

    @GET("history/{boardingPassCode}")
    Call<ValidationResponseBodyDash> boardingPass(@Path("boardingPassCode") String boardingPassCode);

    @DELETE("vehicles/{uniqueId}")
    Call<ResponseBody> deleteVehicle(@Path("uniqueId") String uniqueId);

    /**
     * The vehicle id goes in the path while the changed fields travel in the JSON body.
     */
    @POST("vehicles/{uniqueId}")
    Call<ResponseBody> updateVehicle(@Body DashVehicle vehicle, @Path("uniqueId") String uniqueId);

    @HTTP(method = "DELETE", path = "detection_sources", hasBody = true)
    Call<ResponseBody> deleteVehicleDetionSource(@Body ArrayList<DashVehicle.DashDetectionSource> mDeletedDetectionSources);

}
