package co.evmetec.network2.v1;

import co.evmetec.network2.v1.models.DashCredentials;
import co.evmetec.network2.v1.models.DashHEmptyResponse;
import co.evmetec.network2.v1.models.DashPhone;
import co.evmetec.network2.v1.models.DashTokenParameters;
import co.evmetec.network2.v1.responses.AgencyResponseBodyV1;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Token, user and agency calls that sit outside EvmeTecApiV1; which client they use depends on the
 * Retrofit instance that creates this interface.
 */
public interface EvmeTecApiEAV1 {

	@POST("tokens")
	Call<DashCredentials> createToken(
			@Body DashTokenParameters dashTokenParameters);

	/**
	 * Same path as EvmeTecApiV1.sendSMS, but POST rather than PUT.
	 */
	@POST("users")
	Call<DashHEmptyResponse> createUser(
			@Body DashPhone dashPhone);

	@GET("agencies")
	Call<AgencyResponseBodyV1> agencies(
			@Query("language") String language);

}
