/*
 * Gson wrapper that reads the "agencies" JSON array into a list.
 */
package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AgenciesListV1 {

    @SerializedName("agencies")
    public ArrayList<AgencyV1> agencies;
}
