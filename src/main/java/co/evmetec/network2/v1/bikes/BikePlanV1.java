/*
 * Gson model of one plan in a bike travel: plan and purchase profile ids, a type code, a
 * description, and the plan's value beside the amount used, each with its own display text.
 */
package co.evmetec.network2.v1.bikes;

import com.google.gson.annotations.SerializedName;

public class BikePlanV1 {

    @SerializedName("passengerPlanId")
    public int passengerPlanId;

    @SerializedName("purchaseProfileId")
    public int purchaseProfileId;

    @SerializedName("planType")
    public int planType;

    @SerializedName("planDescription")
    public String planDescription;

    @SerializedName("planValue")
    public double planValue;

    @SerializedName("planUtilized")
    public double planUtilized;

    @SerializedName("planUtilizedDescription")
    public String planUtilizedDescription;
}
