/*
 * Serializable Gson model of a route, with its id and its departure, description and direction as
 * strings.
 */
package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TravelRouteV1 implements Serializable {

    /**
     * A primitive int, so a missing routeId reads as 0.
     */
    @SerializedName("routeId")
    public int routeId;

    @SerializedName("routeDeparture")
    public String routeDeparture;

    @SerializedName("routeDescription")
    public String routeDescription;

    @SerializedName("routeDirection")
    public String routeDirection;
}
