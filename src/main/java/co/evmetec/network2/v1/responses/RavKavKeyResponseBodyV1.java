/*
 * Standalone response model that does not extend ResponseBodyV1; it maps the data, status and
 * badParams JSON keys onto public fields.
 */
package co.evmetec.network2.v1.responses;

import co.evmetec.network2.v1.RavKavKeyV1;
import co.evmetec.network2.v1.RavkavStatusV1;

import com.google.gson.annotations.SerializedName;

public class RavKavKeyResponseBodyV1 {
    @SerializedName("data")
    public RavKavKeyV1 data;
    @SerializedName("status")
    public RavkavStatusV1 status;
    @SerializedName("badParams")
    public String badParams;
}
