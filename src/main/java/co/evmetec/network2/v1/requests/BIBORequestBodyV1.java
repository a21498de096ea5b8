/*
 * Holds the body of a bus event report, which Gson writes with the snake_case keys given in
 * @SerializedName. The constructor fills the identifying fields and the route points. The
 * barometer and magnometer readings are set afterwards in pairs, and they stay null until their
 * setter is called.
 */
package co.evmetec.network2.v1.requests;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class BIBORequestBodyV1 {
    @SerializedName(value = "bus_code")
    public long busCode;
    @SerializedName(value = "event_type")
    public String eventType;
    @SerializedName(value = "activity_type")
    public String activityType;
    @SerializedName(value = "detection_type")
    public String detectionType;
    @SerializedName(value = "barometer_avg")
    public String barometerAvg;
    @SerializedName(value = "barometer_val")
    public String barometerVal;
    @SerializedName(value = "magnometer_avg")
    public String magnometerAvg;
    @SerializedName(value = "magnometer_val")
    public String magnometerVal;
    /**
     * This field is package-private unlike its neighbours, but Gson reads fields by reflection, so
     * it is still written out as detection_time; the same holds for parentEvent.
     */
    @SerializedName(value = "detection_time")
    String detectionTime;
    @SerializedName(value = "parent_event")
    String parentEvent;
    /**
     * Each map is one route point with string keys and values, serialized as a JSON object inside
     * the route_points array.
     */
    @SerializedName(value = "route_points")
    public List<Map<String, String>> routePoints;

    /**
     * Leaves the four sensor fields null; the two setters below fill them.
     */
    public BIBORequestBodyV1(long busCode, String eventType, String activityType, String detectionType,
                           String detectionTime, String parentEvent, List<Map<String, String>> routePoints) {
        this.busCode = busCode;
        this.eventType = eventType;
        this.activityType = activityType;
        this.detectionType = detectionType;
        this.detectionTime = detectionTime;
        this.parentEvent = parentEvent;
        this.routePoints = routePoints;
    }

    /**
     * Sets the average and the reading together, so the two barometer fields are always filled as
     * one pair.
     */
    public void setBarometerValues(String barometerAvg, String barometerVal) {
        this.barometerAvg = barometerAvg;
        this.barometerVal = barometerVal;
    }

    public void setMagnometerValues(String magnometerAvg, String magnometerVal) {
        this.magnometerAvg = magnometerAvg;
        this.magnometerVal = magnometerVal;
    }
}
