package co.evmetec.network2.v1;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One stop of a route, as listed by the routeStops call (keyed there by route id). pickupType and
 * dropOffType tell whether passengers may board or leave at the stop. The parcel order is the
 * field order.
 */
public class RouteStopV1 implements Parcelable {

    @SerializedName("stopId")
    public long stopId;
    @SerializedName("stopCode")
    public long stopCode;
    @SerializedName("stopName")
    public String stopName;
    @SerializedName("stopSequence")
    public int stopSequence;
    @SerializedName("zoneCode")
    public Long zoneCode;
    @SerializedName("pickupType")
    public int pickupType;
    @SerializedName("dropOffType")
    public int dropOffType;
    @SerializedName("latitude")
    public double latitude;
    @SerializedName("longitude")
    public double longitude;

    protected RouteStopV1(Parcel in) {
        stopId = in.readLong();
        stopCode = in.readLong();
        stopName = in.readString();
        stopSequence = in.readInt();
        // A null zone is written as a 0 byte with no value after it.
        zoneCode = in.readByte() == 0 ? null : in.readLong();
        pickupType = in.readInt();
        dropOffType = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public static final Creator<RouteStopV1> CREATOR = new Creator<RouteStopV1>() {
        @Override
        public RouteStopV1 createFromParcel(Parcel in) {
            return new RouteStopV1(in);
        }

        @Override
        public RouteStopV1[] newArray(int size) {
            return new RouteStopV1[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(stopId);
        dest.writeLong(stopCode);
        dest.writeString(stopName);
        dest.writeInt(stopSequence);
        if (zoneCode == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(zoneCode);
        }
        dest.writeInt(pickupType);
        dest.writeInt(dropOffType);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }
}
