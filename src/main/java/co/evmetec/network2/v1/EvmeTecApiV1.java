/*
 * Declares the main Retrofit endpoints for plans, top-up contracts, credit cards, bike stations
 * and travels, analysis events, route stops and the user session. Each method only builds a Call,
 * and nothing is sent until the caller executes or enqueues it. The base URL, headers and JSON
 * converter come from whichever Retrofit instance creates the interface. Several paths are shared,
 * so the HTTP verb and the parameters or body type are what tell those calls apart.
 */
package co.evmetec.network2.v1;

import co.evmetec.network2.v1.models.DashHEmptyResponse;
import co.evmetec.network2.v1.models.DashSMS;
import co.evmetec.network2.v1.models.TokenLanguageParamsV1;
import co.evmetec.network2.v1.requests.BIBORequestBodyV1;
import co.evmetec.network2.v1.requests.DashLoginRequest;
import co.evmetec.network2.v1.responses.AcademiesResponseBodyV1;
import co.evmetec.network2.v1.responses.BikeStationResponseBodyV1;
import co.evmetec.network2.v1.responses.BikeStationsResponseBodyV1;
import co.evmetec.network2.v1.responses.BikeTravelsResponseBodyV1;
import co.evmetec.network2.v1.responses.CodeCouponsResponseBodyV1;
import co.evmetec.network2.v1.responses.ContractsResponseBodyV1;
import co.evmetec.network2.v1.responses.CreditCardsResponseBodyV1;
import co.evmetec.network2.v1.responses.DashLoginResponseBody;
import co.evmetec.network2.v1.responses.GenericResponseBodyV1;
import co.evmetec.network2.v1.responses.PlansResponseBodyV1;
import co.evmetec.network2.v1.responses.RavKavKeyResponseBodyV1;
import co.evmetec.network2.v1.responses.RavkKavParametersResponseBodyV1;
import co.evmetec.network2.v1.responses.RavkavCouponResponseBodyV1;
import co.evmetec.network2.v1.responses.RavkavReformAreaResponseBodyV1;
import co.evmetec.network2.v1.responses.RouteStopsResponseBodyV1;
import co.evmetec.network2.v1.responses.TravelHistoryResponseBodyV1;
import co.evmetec.network2.v1.responses.TravelResponseBodyV1;
import co.evmetec.network2.v1.responses.UnlockBikeResponseBodyV1;
import co.evmetec.network2.v1.responses.UploadLinksResponseBodyV1;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface EvmeTecApiV1 {
	/**
	 * Plain string constants. No method below reads them, and the eventType parameters of
	 * vehicleBe accept any string.
	 */
	String VEHICLE_BE_IN = "in";
	String VEHICLE_BE_IN_ROUTE = "in_route";
	String VEHICLE_BE_OUT = "out";

	/**
	 * Retrofit leaves out a query parameter whose value is null, so a null startDate sends the
	 * request with no startDate key at all.
	 */
	@GET("users/me/plans")
	Call<PlansResponseBodyV1> getUserPlans(
			@Query("startDate") Long startDate);

	@GET("ravKavCoupon")
	Call<RavkavCouponResponseBodyV1> coupons(
			@Query("card_serial") long card_serial);

	/**
	 * Any null argument, including a null addFlexibleContracts, drops that key from the query
	 * string rather than sending an empty value.
	 */
	@GET("ravkavContracts")
	Call<ContractsResponseBodyV1> contracts(
			@Query("device_manufacturer") String deviceManufacturer,
			@Query("device_model_code") String deviceModelCode,
			@Query("device_model_name") String deviceModelName,
			@Query("addFlexibleContracts") Integer addFlexibleContracts);

	@POST("topupToken")
	Call<RavKavKeyResponseBodyV1> buyContract(
			@Body ContractInfoV1 contractInfo);

	@GET("users/me/cc")
	Call<CreditCardsResponseBodyV1> getCreditCards();

	@POST("users/me/cc")
	Call<GenericResponseBodyV1> createCreditCard(
			@Body CreditDetailsV1 creditCard);

	/**
	 * Retrofit URL-encodes the card id into the path. makeCardDefault below targets the same path
	 * with POST and a body.
	 */
	@DELETE("users/me/cc/{ccId}")
	Call<GenericResponseBodyV1> removeCard(@Path("ccId") String cardId);

	@POST("users/me/cc/{ccId}")
	Call<GenericResponseBodyV1> makeCardDefault(@Path("ccId") String cardId,
																							@Body DefaultCardBodyV1 cardBodyV1);

	/**
	 * Shares the bikesStations path with findStationByCode. lat and lon are always sent because
	 * they are primitives, while a null radius is omitted.
	 */
	@GET("bikesStations")
	Call<BikeStationsResponseBodyV1> findStationsByLocation(
			@Query("lat") double latitude,
			@Query("lon") double longitude,
			@Query("radius") Integer radiusOfSearchInMeters);

	@GET("bikesStations/{stationId}")
	Call<BikeStationResponseBodyV1> getBikeStationPoles(
			@Path("stationId") int stationId);

	@GET("bikesStations")
	Call<BikeStationsResponseBodyV1> findStationByCode(
			@Query("evmetecCode") String evmetecCode);

	@POST("travels")
	Call<TravelResponseBodyV1> activateTravel(
			@Body ActivateTravelInfoV1 ActivateTravelInfo);

	@GET("topupParameters")
	Call<RavkKavParametersResponseBodyV1> getRavkavParameters();

	@GET("codeCouponApp")
	Call<CodeCouponsResponseBodyV1> codeCoupons(
			@Query("card_serial") Long cardSerialNumber);

	@GET("universities")
	Call<AcademiesResponseBodyV1> getAcademies();

	/**
	 * Returns the raw OkHttp ResponseBody, which the caller must close after reading it. The other
	 * ResponseBody calls here carry the same duty.
	 */
	@PUT("users")
	Call<ResponseBody> sendSMS(
			@Body DashSMS dashSMS);

	@POST("analysis")
	Call<ResponseBody> bibo(
			@Body BIBORequestBodyV1 bibo);

	/**
	 * Shares POST users/me with changeUserLanguage. Only the body type and the expected response
	 * type differ.
	 */
	@POST("users/me")
	Call<DashLoginResponseBody> dashLogin(
			@Body DashLoginRequest dashLoginRequest);

	@DELETE("tokens")
	Call<DashHEmptyResponse> logout();

	@GET("topupProfileUploadLinks")
	Call<UploadLinksResponseBodyV1> getProfileUploadLinks(
			@Query("card_serial") Long cardSerialNumber,
			@Query("academicSchoolYear") String academicSchoolYear);

	@GET("routeStops")
	Call<RouteStopsResponseBodyV1> getRouteStops(
			@Query("routeId") long routeId,
			@Query("zoneCode") Long zoneCode,
			@Query("pickupType") Integer pickupType,
			@Query("dropOffType") Integer dropOffType);

	/**
	 * Both overloads and bibo use the analysis path: these two with GET, bibo with POST. The
	 * longer overload always sends detection_time as a primitive and drops any null string
	 * argument.
	 */
	@GET("analysis")
	Call<ResponseBody> vehicleBe(
			@Query("bus_code") long busCode,
			@Query("event_type") String eventType);

	@GET("analysis")
	Call<ResponseBody> vehicleBe(
			@Query("bus_code") long busCode,
			@Query("event_type") String eventType,
			@Query("activity_type") String activityType,
			@Query("detection_type") String detectionType,
			@Query("detection_time") long detectionTime,
			@Query("route_points") String routePoints);

	@GET("ravkavReformAreas")
	Call<RavkavReformAreaResponseBodyV1> ravakvReformAreas(
			@Query("contract_id") int contract_id);

	/**
	 * dbOffset and buOffset are both bound to offset. Retrofit appends each non-null one in
	 * parameter order, so passing 0 and 20 yields offset=0&offset=20, while nulls are left out.
	 */
	@GET("travels")
	Call<TravelHistoryResponseBodyV1> getTravelsHistory(@Query("startDate") Long startDate,
																											@Query("endDate") Long endDate,
																											@Query("passengerPlanId") String passengerPlanId,
																											@Query("offset") Integer dbOffset,
																											@Query("limit") Integer limit,
																											@Query("line") String line,
																											@Query("offset") Integer buOffset);



	@POST("users/me")
	Call<ResponseBody> changeUserLanguage(
			@Body TokenLanguageParamsV1 tokenLanguageParamsV1);

	@GET("bikesTravels")
	Call<BikeTravelsResponseBodyV1> getBikeTravels();

	@POST("bikesTravels")
	Call<UnlockBikeResponseBodyV1> unlockBike(
			@Body UnlockBikeParamsV1 unlockBikeParams);
}
