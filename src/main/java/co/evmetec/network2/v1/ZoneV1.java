package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ZoneV1 implements Comparable<ZoneV1> {
    @SerializedName("departureZoneCode")
    public Long departureZoneCode;
    @SerializedName("departureZoneDesc")
    public String departureZoneDesc;
    @SerializedName("orderIndex")
    public Double orderIndex;
    @SerializedName("destinations")
    public List<ZoneDestinationV1> destinations;
    /**
     * Orders by orderIndex, and both values must be non-null. Values are compared numerically,
     * so indexes less than 1 apart, such as 2.9 and 2.1, are ordered correctly.
     */
    @Override
    public int compareTo(ZoneV1 other) {
        return Double.compare(orderIndex, other.orderIndex);
    }
}
