/*
 * Retrofit endpoint that fetches the station location list from a JSON file relative to the
 * client's base URL.
 */
package co.evmetec.hoponv2;

import co.evmetec.hoponv2.database.StationsLocation;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface EvmeTecApiForStationsLocation {
    @GET("lubeck_stations.json")
    Call<List<StationsLocation>> getStationsLocation();
}
