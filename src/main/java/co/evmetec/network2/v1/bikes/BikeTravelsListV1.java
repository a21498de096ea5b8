/*
 * Gson wrapper whose travels array lists bike rides.
 */
package co.evmetec.network2.v1.bikes;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BikeTravelsListV1 {

    @SerializedName("travels")
    public List<BikeTravelV1> travels;
}
