package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

public class ZoneDestinationV1 implements Comparable<ZoneDestinationV1> {
    @SerializedName("destinationZoneCode")
    public Long destinationZoneCode;
    @SerializedName("destinationZoneDesc")
    public String destinationZoneDesc;
    @SerializedName("price")
    public Double price;
    @SerializedName("orderIndex")
    public Double orderIndex;

    /**
     * Orders by orderIndex, and both values must be non-null. The values are compared with
     * Double.compare, so 1.5 sorts after 1.2.
     */
    @Override
    public int compareTo(ZoneDestinationV1 o) {
        return Double.compare(orderIndex, o.orderIndex);
    }
}
