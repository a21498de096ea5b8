/*
 * Holds a route's id and short name, parsed from JSON.
 */
package co.evmetec.network2.v2.models;

import com.google.gson.annotations.SerializedName;

public class RouteV2 {

    @SerializedName("route_id")
    public String routeID;

    @SerializedName("route_short_name")
    public String routeShortName;


}
