package co.evmetec.network2.v1;

import co.evmetec.network2.v1.requests.DashLoginRequest;
import co.evmetec.network2.v1.responses.DashLoginResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Mirrors EvmeTecApiV1.dashLogin, with the same path, body and response type.
 */
public interface EvmeTecApiDashInsecure {

	/**
	 * The path has no leading slash, so Retrofit resolves it against the base URL's path.
	 */
	@POST("users/me")
	Call<DashLoginResponseBody> dashLogin(
			@Body DashLoginRequest dashLoginRequest);

}
