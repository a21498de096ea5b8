/*
 * Gson holder for the "stations" array of a response.
 */
package co.evmetec.network2.v1;

import co.evmetec.network2.v1.bikes.BikeStationV1;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StationsListV1 {
    @SerializedName("stations")
    public List<BikeStationV1> stations;
}
