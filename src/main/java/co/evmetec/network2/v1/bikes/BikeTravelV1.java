/*
 * Gson model of one bike ride: the plans used, station, bike and pole ids, travel time, zone and
 * stop descriptions, route name, agency, and a callback result code.
 */
package co.evmetec.network2.v1.bikes;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Travel of a bike ride.
 */
public class BikeTravelV1 {

    /**
     * Named values for callbackResultCode; any other code the server sends has no name here.
     */
    public static final int CALLBACK_NOT_RESULT = -1;
    public static final int CALLBACK_SUCCESS = 0;
    public static final int CALLBACK_ERROR_STATION_NO_ACCEESS = 3;
    public static final int CALLBACK_ERROR_TIMEOUT = 5;

    @SerializedName("plans")
    public List<BikePlanV1> plans;

    /**
     * stationId, bikeId and poleId are boxed, so they are null when the JSON omits them, unlike
     * the int fields below, which default to 0.
     */
    @SerializedName("stationId")
    public Integer stationId;

    @SerializedName("bikeId")
    public Integer bikeId;

    @SerializedName("poleId")
    public Integer poleId;

    @SerializedName("travelTime")
    public Double travelTime;

    @SerializedName("departureZoneDescription")
    public String departureZoneDescription;

    @SerializedName("destinationZoneDescription")
    public String destinationZoneDescription;

    @SerializedName("stopOnDescription")
    public String stopOnDescription;

    @SerializedName("stopOffDescription")
    public String stopOffDescription;

    @SerializedName("routeShortName")
    public String routeShortName;

    @SerializedName("agencyId")
    public int agencyId;

    /**
     * A missing key leaves this at 0, which equals CALLBACK_SUCCESS rather than
     * CALLBACK_NOT_RESULT.
     */
    @SerializedName("callbackResultCode")
    public int callbackResultCode;
}
