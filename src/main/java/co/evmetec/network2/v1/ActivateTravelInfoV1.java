/*
 * Gson request body for activating travel, using boxed fields so values left unset stay null.
 */
package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class ActivateTravelInfoV1 {

    @SerializedName("busCode")
    public String busCode;
    @SerializedName(value = "cacheId")
    public Long cacheId;
    @SerializedName("routeId")
    public Long routeId;
    @SerializedName("departureZoneCode")
    public Long departureZoneCode;
    @SerializedName("destinationZoneCode")
    public Long destinationZoneCode;
    @SerializedName("autoBuy")
    public Boolean autoBuy;

    public String toString(){
        // Null boxed fields print as "null", since %d and %s both accept null; for example busCode
        // "12" and cacheId 5 give "busCode:12,cacheId:5,routeId:null,...".
        return String.format(Locale.ENGLISH, "busCode:%s,cacheId:%d,routeId:%d,departureZoneCode:%d,destinationZoneCode:%d,autoBuy:%s", busCode, cacheId, routeId, departureZoneCode, destinationZoneCode, autoBuy);
    }
}
