/*
 * Push payload holding a title, an alert text and a bike receipt, with a toString that flattens
 * the receipt fields into one line of text.
 */
package co.evmetec.network2.v0;

import co.evmetec.network2.v1.bikes.BikeReceiptDataV1;

import com.google.gson.annotations.SerializedName;

public class ParsePushBikeObjectV0 {

        @SerializedName("title")
        public String title;
        @SerializedName("alert")
        public String alert;
        @SerializedName("data")
        public BikeReceiptDataV1 data;

        /**
         * Requires data to be non-null; otherwise the first field access throws
         * NullPointerException. Every part after the first starts with a space, so the output
         * reads like "bikeId7 unlockingCode 1234 planDescription ...".
         */
        public String toString(){

            String bikeId_ = "bikeId" + data.bikeId;
            String an_ = " unlockingCode " + data.unlockingCode;
            String pd_ = " planDescription " + data.planDescription;
            String pp_ = " purchasePrice " + data.purchasePrice;
            String expiring_ = " exipringDate " + data.exipringDate;
            String sId_ = " stationId " + data.stationId;
            String sn_ = " stationName " + data.stationName;
            String bc_ = " barcodeData ";

            return bikeId_+an_+pd_+pp_+expiring_+sId_+sn_+bc_;
        }
    }
