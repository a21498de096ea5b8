/*
 * Gson model of a travel history search: the date range as raw strings, a count and the list of
 * travels.
 */
package co.evmetec.network2.v1;

import co.evmetec.network2.v1.models.TravelV1;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TravelHistorySearchResultsV1 {
    @SerializedName("startDate")
    public String startDate;
    @SerializedName("endDate")
    public String endDate;
    /**
     * Read from its own JSON key, not derived from travels; it is 0 when absent.
     */
    @SerializedName("travelCount")
    public int travelCount;
    @SerializedName("travels")
    public List<TravelV1> travels;
}
