/*
 * Holds a bus stop's code, name and distance from JSON and passes it between components through a
 * Parcel, writing and reading the three fields in the same order.
 */
package co.evmetec.network2.v2.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class BusStationV2 implements Parcelable {
    @SerializedName("stop_code")
    public String stopCode;
    @SerializedName("stop_name")
    public String stopName;
    /**
     * Boxed, yet writeToParcel unboxes it through writeDouble, so it must be non-null before
     * parceling.
     */
    public Double distance;

    public static final Creator<BusStationV2> CREATOR = new Creator<BusStationV2>() {
        @Override
        public BusStationV2 createFromParcel(Parcel in) {
            return new BusStationV2(in);
        }

        @Override
        public BusStationV2[] newArray(int size) {
            return new BusStationV2[size];
        }
    };


    public BusStationV2() {
    }

    /**
     * Must read in exactly the order writeToParcel writes: code, name, distance.
     */
    protected BusStationV2(Parcel in) {
        stopCode = in.readString();
        stopName = in.readString();
        distance = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stopCode);
        dest.writeString(stopName);
        dest.writeDouble(distance);
    }
}
