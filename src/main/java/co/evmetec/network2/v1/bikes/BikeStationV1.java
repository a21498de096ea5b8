/*
 * Gson model of a bike station: ids and name, pole counts and the pole list, address and
 * coordinates with a radius, city and region names, and a support flag.
 */
package co.evmetec.network2.v1.bikes;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Bike Station object
 */

public class BikeStationV1 {

    @SerializedName("stationId")
    public int stationId;

    @SerializedName("stationName")
    public String stationName;

    @SerializedName("evmetecCode")
    public int evmetecCode;

    /**
     * activePoles and totalPoles are taken as the server sends them; nothing here checks them
     * against the poles list or each pole's active flag.
     */
    @SerializedName("activePoles")
    public int activePoles;

    @SerializedName("totalPoles")
    public int totalPoles;

    @SerializedName("poles")
    public List<BikeStationPoleV1> poles;

    @SerializedName("address")
    public String address;

    @SerializedName("latitude")
    public double latitude;

    @SerializedName("longtitude")
    public double longtitude;

    @SerializedName("radius")
    public double radius;

    @SerializedName("cityname")
    public String cityname;

    @SerializedName("regionName")
    public String regionName;

    /**
     * Because of this initializer the flag stays false when the JSON has no isEvmeTecSupported
     * key, since Gson builds the object through the implicit no-argument constructor.
     */
    @SerializedName("isEvmeTecSupported")
    public boolean isEvmeTecSupported = false;
}
