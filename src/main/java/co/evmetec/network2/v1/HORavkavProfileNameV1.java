/*
 * Gson-mapped pairing of a ravkav profile id with its display name.
 */
package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

public class HORavkavProfileNameV1 {

    @SerializedName(value = "id")
    public int id;
    @SerializedName(value = "name")
    public String name;
}
