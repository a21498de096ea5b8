/*
 * Gson model of one pole at a bike station, with an active flag, sortable by pole number.
 */
package co.evmetec.network2.v1.bikes;

import com.google.gson.annotations.SerializedName;

public class BikeStationPoleV1 implements Comparable<BikeStationPoleV1>{

    @SerializedName("poleId")
    public int poleId;

    @SerializedName("poleNumber")
    public int poleNumber;

    @SerializedName("active")
    public boolean active;

    @Override
    public int compareTo(BikeStationPoleV1 o) {
        // Orders poles by ascending pole number; pole 3 against pole 7 returns -4, so pole 3 sorts
        // first.
        return poleNumber - o.poleNumber;
    }
}
