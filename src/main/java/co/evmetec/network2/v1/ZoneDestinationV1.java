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
     * Orders by orderIndex, and both values must be non-null. The difference is truncated to int,
     * so 1.5 against 1.2 gives 0 and the two compare as equal.
     */
    @Override
    public int compareTo(ZoneDestinationV1 o) {
        return (int) (orderIndex - o.orderIndex);
    }
}
