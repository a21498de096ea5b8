/*
 * Gson model of a bike purchase receipt that pairs plan details (description, price, expiry,
 * barcode, start date) with station, bike and error fields. It is either built empty and filled
 * field by field, or copied from a PlanV1, which fills only the plan fields and the unlocking
 * code.
 */
package co.evmetec.network2.v1.bikes;

import co.evmetec.network2.v1.PlanV1;
import co.evmetec.network2.v1.ResponseBodyV1;

import com.google.gson.annotations.SerializedName;

/**
 * regular {@link PlanV1} using Bike only fields
 */
public class BikeReceiptDataV1 {
    @SerializedName("planDescription")
    public String planDescription;
    @SerializedName("purchasePrice")
    public double purchasePrice;
    @SerializedName("exipringDate")
    public double exipringDate;
    @SerializedName("barcodeData")
    public String barcodeData;
    @SerializedName("startEffectiveDate")
    public Double startEffectiveDate;


    //  Bike STATION and POLE

    @SerializedName("bikeId")
    public int bikeId;
    @SerializedName("stationId")
    public int stationId;
    @SerializedName("unlockingCode")
    public String unlockingCode;
    @SerializedName("stationName")
    public String stationName;
    @SerializedName("bikeError")
    public ResponseBodyV1.Status bikeError;

    /**
     * default c'tor - please create object and set needed fields
     */
    public BikeReceiptDataV1 () {
    }
    /**
     * Copies from the plan only; stationId stays 0 and stationName and bikeError stay null, since
     * the plan supplies none of them.
     */
    public BikeReceiptDataV1(PlanV1 plan) {
        // bikeId starts at -1 here, unlike the int default 0 that the empty constructor leaves.
        this.bikeId = -1;
        this.unlockingCode = plan.unlockingCode;
        this.planDescription = plan.planDescription;
        this.purchasePrice = plan.purchasePrice;
        // With no plan expiry this falls back to the current time in whole seconds: integer
        // division drops the milliseconds, so 5999 ms gives 5.
        this.exipringDate = plan.getExpiringDate()!=null?plan.getExpiringDate().doubleValue(): System.currentTimeMillis()/1000;
        this.barcodeData = plan.barcodeData;
        this.startEffectiveDate = plan.startEffectiveDate;
    }
}
