/*
 * Holds one promotion parsed from JSON: its id, description, active flag and placement id.
 */
package co.evmetec.network2.v2.models;

import com.google.gson.annotations.SerializedName;

public class PromotionV2 {

    public String description;
    @SerializedName("is_active")
    public boolean isActive;
    public long id;

    @SerializedName("placement_id")
    public String placementId;
}
