package co.evmetec.hoponv2.database;

import com.google.gson.annotations.SerializedName;

/**
 * A station with a fixed place, read with Gson from the stations list file. Ride validates a
 * passenger standing within 50 m of one with its code as detection source type 6, and offers the
 * list as auto-detection sources. supportVehicle tells whether boarding with a vehicle (e.g. a
 * bike) is allowed there.
 */
public class StationsLocation {

    @SerializedName("name")
    private String name;
    @SerializedName("code")
    private long code;
    @SerializedName("latitude")
    private double latitude;
    @SerializedName("longitude")
    private double longitude;
    @SerializedName("support_vehicle")
    private boolean supportVehicle;

    public String getName() {
        return name;
    }

    public long getCode() {
        return code;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isSupportVehicle() {
        return supportVehicle;
    }
}
