/*
 * Declares the Retrofit endpoints of the version 2 passenger API. Retrofit builds the
 * implementation, and each method returns a Call that the caller runs, either with execute on the
 * current thread or with enqueue for a callback. Paths are relative, so they resolve against the
 * base URL of whichever Retrofit instance creates this interface. That instance's converter
 * serializes the @Body arguments and parses the typed responses. Methods that return the okhttp
 * ResponseBody hand the raw body to the caller, who reads it and must close it. The string
 * constants supply the orientation and entity_type query values.
 */
package co.evmetec.network2.v2;

import android.os.Bundle;

import androidx.annotation.StringDef;

import co.evmetec.network2.v2.models.PassengerV2;
import co.evmetec.network2.v2.requests.AddCarRequestBodyV2;
import co.evmetec.network2.v2.requests.BeRequestBodyV2;
import co.evmetec.network2.v2.requests.CreatePaymentRequestBodyV2;
import co.evmetec.network2.v2.requests.FeedBackRequestBodyV2;
import co.evmetec.network2.v2.requests.StoreBuyRequest;
import co.evmetec.network2.v2.requests.StoreMultiBuyRequest;
import co.evmetec.network2.v2.requests.ValidationRequestBodyV2;
import co.evmetec.network2.v2.requests.ValidationUpdateRequestBodyV2;
import co.evmetec.network2.v2.responses.BeResponse;
import co.evmetec.network2.v2.responses.BusStationsResponseBodyV2;
import co.evmetec.network2.v2.responses.CarResponseBodyV2;
import co.evmetec.network2.v2.responses.CarsResponseBodyV2;
import co.evmetec.network2.v2.responses.CreatePaymentMethodResponse;
import co.evmetec.network2.v2.responses.PassengerProfilesResponse;
import co.evmetec.network2.v2.responses.PassengerResponseBodyV2;
import co.evmetec.network2.v2.responses.PaymentMethodsResponseBody;
import co.evmetec.network2.v2.responses.PlanResponse;
import co.evmetec.network2.v2.responses.PlansResponseBodyV2;
import co.evmetec.network2.v2.responses.ProfilesResponseBodyV2;
import co.evmetec.network2.v2.responses.PromotionsResponseBodyV2;
import co.evmetec.network2.v2.responses.RoutesResponse;
import co.evmetec.network2.v2.responses.StopsResponse;
import co.evmetec.network2.v2.responses.StoreBuyResponseBody;
import co.evmetec.network2.v2.responses.StorePlanResponseBody;
import co.evmetec.network2.v2.responses.StorePlansResponseBody;
import co.evmetec.network2.v2.responses.TravelHistoryResponseBodyV2;
import co.evmetec.network2.v2.responses.ValidationResponseBodyV2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Several methods share a path and differ only in the body they send. putProfile and putProfile2
 * both PUT passengers/me/profiles/{profileId}. buyStorePlan and buyStorePlans both POST
 * entities/me/entity_tickets. The two createPaymentMethod overloads both POST
 * passengers/me/payment_methods, one with a body and one without, so the choice between them is
 * the body the server receives. Retrofit checks a method's annotations the first time that method
 * is invoked on the proxy, so a parameter without a Retrofit annotation fails at that point, not
 * at compile time.
 */
public interface EvmeTecApiV2 {
    /**
     * Values for the orientation query of stops(); that parameter is a plain String, so nothing
     * checks the argument against this set.
     */
    String STOPS_ORIENTATION_BACKWARD = "backward";
    String STOPS_ORIENTATION_FORWARD = "forward";
    String STOPS_ORIENTATION_BOTHWAYS = "bothWays";
    /**
     * Entity type names admitted by EntityType; profiles() marks its entity_type query with that
     * annotation, so lint flags any other string passed there.
     */
    String ENTITY_TYPE_BIKE = "Bike";
    String ENTITY_TYPE_CAR = "Car";
    String ENTITY_TYPE_PASSENGER = "Passenger";

    /**
     * async.
     */
    @POST("travel")
    Call<ValidationResponseBodyV2> validation(
            @Body ValidationRequestBodyV2 body);

    /**
     * async.
     */
    @POST("simple_travel")
    Call<ValidationResponseBodyV2> busValidation(
            @Body ValidationRequestBodyV2 body);

    /**
     * async.
     */
    @PUT("travel/{uniqueId}")
    Call<ResponseBody> updateValidation(
        @Path("uniqueId") String uniqueId,
        @Body ValidationUpdateRequestBodyV2 body);

    /**
     * async.
     */
    @POST("feedback/incorrect_travel_data")
    Call<ResponseBody> incorrectTravel(
            @Body FeedBackRequestBodyV2 body);

    /**
     * async.
     */
    @POST("travel/complete_validation")
    Call<ValidationResponseBodyV2> completeValidationAfterPinCode();

    /**
     * async.
     */
    @GET("routes")
    Call<RoutesResponse> routes();

    /**
     * async.
     */
    @GET("stops")
    Call<BusStationsResponseBodyV2> getBusStations(
            @Query("lat") Double lat,
            @Query("lon") Double lon
    );

    /**
     * async.
     */
    @GET("routes/{routeId}/trips/{tripId}/stops")
    Call<StopsResponse> stops(@Path("routeId") String routeId,
                              @Path("tripId") String tripId,
                              @Query("stop_id") String stopId,
                              @Query("number_of_stops") int numberOfStop,
                              @Query("orientation") String orientation);

    /**
     * async.
     */
    @GET("passengers/me")
    @Headers({
        "User-Agent: EvmeTecClient2.0"
    })
    Call<PassengerResponseBodyV2> me();

    /**
     * async.
     */
    @GET("passengers/me/cars")
    Call<CarsResponseBodyV2> cars();

    /**
     * async.
     */
    @GET("passengers/me/entity_tickets/{id}")
    Call<PlanResponse> plan(
            @Path("id") long id);

    /**
     * async.
     */
    @PUT("passengers/me")
    Call<ResponseBody> updatePassenger(
            @Body PassengerV2 passengerV2);

    /**
     * The payment method calls work on one collection: list it here, fetch one by id, create one
     * with or without a body, PUT one by id, and delete one by id.
     */
    @GET("passengers/me/payment_methods")
    Call<PaymentMethodsResponseBody> paymentMethods();

    /**
     * paymentMethodId is a String here but a long in the PUT and DELETE calls; Retrofit writes
     * either into the path via toString, so 42 becomes payment_methods/42.
     */
    @GET("passengers/me/payment_methods/{paymentMethodId}")
    Call<ResponseBody> paymentMethod(@Path("paymentMethodId") String paymentMethodId);

    /**
     * Returns the raw ResponseBody, so the caller parses the profile requests itself and closes
     * the body when done.
     */
    @GET("passengers/me/profile_requests")
    Call<ResponseBody> myProfiles();

    @POST("passengers/me/payment_methods")
    Call<CreatePaymentMethodResponse> createPaymentMethod();

    @PUT("passengers/me/payment_methods/{paymentMethodId}")
    Call<ResponseBody> setPaymentMethod(@Path("paymentMethodId") long paymentMethodId);

    /**
     * DELETE by numeric id; the raw ResponseBody return leaves checking the status and closing the
     * body to the caller.
     */
    @DELETE("passengers/me/payment_methods/{paymentMethodId}")
    Call<ResponseBody> deletePaymentMethod(@Path("paymentMethodId") long paymentMethodId);

    /**
     * Same path as the overload without arguments; here the converter serializes requestBodyV2 as
     * the JSON request body.
     */
    @POST("passengers/me/payment_methods")
    Call<CreatePaymentMethodResponse> createPaymentMethod(
            @Body CreatePaymentRequestBodyV2 requestBodyV2);

    /**
     * async.
     */
    @GET("passengers/me/entity_tickets")
    Call<PlansResponseBodyV2> plans(@Query("with_cars") boolean withCars, @Query("full_attributes") boolean full_attributes);

    /**
     * async.
     */
    @GET("passengers/me/history")
    Call<TravelHistoryResponseBodyV2> travelHistory();

    /**
     * async.
     */
    @GET("passengers/me/profiles")
    Call<PassengerProfilesResponse> passengerProfiles(@Query("status") String status);

    /**
     * async.
     */
    @DELETE("passengers/me/profiles/{profileId}")
    Call<ResponseBody> deleteProfile(
            @Path("profileId") long profileId);

    /**
     * async.
     */
    @PUT("passengers/me/profiles/{profileId}")
    Call<ResponseBody> putProfile(
            @Body HashMap<String,String> params,
            @Path("profileId") long profileId);

    /**
     * async.
     */
    @PUT("passengers/me/profiles/{profileId}")
    Call<ResponseBody> putProfile2(
            @Body Bundle params,
            @Path("profileId") long profileId);

    /**
     * async.
     */
    @POST("cars/{carId}/passengers/me")
    Call<ResponseBody> connectCar(
            @Path("carId") long carId);

    /**
     * async.
     */
    @PUT("cars/{carId}")
    Call<ResponseBody> updateCar(
            @Body AddCarRequestBodyV2 addCarRequestBodyV2,
            @Path("carId") long carId);

    /**
     * async.
     */
    @DELETE("passengers/me/cars/{carId}")
    Call<ResponseBody> deleteCar(
            @Path("carId") long carId);

    /**
     * async.
     */
    @POST("cars")
    Call<ResponseBody> addCar(
            @Body AddCarRequestBodyV2 addCarRequestBodyV2
    );

    /**
     * async.
     */
    @GET("tickets_store")
    Call<StorePlansResponseBody> getStorePlanes(@Query("is_available") boolean filter);

    /**
     * async.
     */
    @GET("store/{planId}")
    Call<StorePlanResponseBody> getStorePlan(@Path("planId") int planId);

    /**
     * async.
     */
    @POST("entities/me/entity_tickets")
    Call<StoreBuyResponseBody> buyStorePlan(@Body StoreBuyRequest body);

    /**
     * async.
     */
    @POST("entities/{entityId}/entity_tickets")
    Call<StoreBuyResponseBody> buyStorePlanForCar(@Path("entityId") long entityId, @Body StoreBuyRequest body);

    /**
     * async.
     */
    @POST("entities/me/entity_tickets")
    Call<StoreBuyResponseBody> buyStorePlans(@Body StoreMultiBuyRequest body);

    /**
     * async.
     */
    @POST("entities/{entityId}/entity_tickets")
    Call<StoreBuyResponseBody> buyStoreMultiPlanForCar(@Path("entityId") long entityId, @Body StoreMultiBuyRequest body);

    /**
     * async.
     */
    @GET("cars")
    Call<CarResponseBodyV2> carByPlate(
            @Query("license_plate") String licensePlate
    );

    /**
     * async.
     */
    @GET("profiles")
    Call<ProfilesResponseBodyV2> profiles(@Query("entity_type") @EntityType String entityType);

    /**
     * async.
     */
    @GET("promotions")
    Call<PromotionsResponseBodyV2> promotions();

    /**
     * async.
     */
    @POST("tracking")
    Call<BeResponse> be(@Body BeRequestBodyV2 body);

    /**
     * A string set kept only in source for lint: it constrains arguments annotated with
     * EntityType, here the entity_type query of profiles(), and it leaves no trace at runtime.
     */
    @StringDef(value = {ENTITY_TYPE_PASSENGER, ENTITY_TYPE_CAR, ENTITY_TYPE_BIKE})
    @Retention(RetentionPolicy.SOURCE)
    @interface EntityType { }
}
