/*
 * Carries a feedback target whose route is fixed at construction while the stop and trip are set
 * afterwards.
 */
package co.evmetec.network2.v2.requests;

import com.google.gson.annotations.SerializedName;

public class FeedBackRequestBodyV2 {
    @SerializedName(value = "stop_id")
    public String stopId;
    @SerializedName(value = "trip_id")
    public String tripId;

    @SerializedName(value = "route_id")
    final String routeId;

    /**
     * The route id is final and so must be known up front; stopId and tripId are assigned directly
     * on the public fields.
     */
    public FeedBackRequestBodyV2(String routeId) {
        this.routeId = routeId;
    }
}
