/*
 * Request body that always sends isDefault as true.
 */
package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

public class DefaultCardBodyV1 {

    @SerializedName("isDefault")
    public final boolean isDefault;

    public DefaultCardBodyV1() {
        this.isDefault = true;
    }
}
