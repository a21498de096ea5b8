/*
 * Gson model of an unlock reply: a receipt, a cache id and the contracts on offer. TelOFunContract
 * is also Parcelable so one contract can travel in a Bundle or Intent, writing and reading its
 * three fields in the same fixed order.
 */
package co.evmetec.network2.v1;

import android.os.Parcel;
import android.os.Parcelable;

import co.evmetec.network2.v1.bikes.BikeReceiptDataV1;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UnlockBikeV1 {

    @SerializedName("subscription")
    public BikeReceiptDataV1 subscription;

    @SerializedName("cacheId")
    public Long cacheId;

    /**
     * Null when the reply has no "contracts" key.
     */
    @SerializedName("contracts")
    public ArrayList<TelOFunContract> contracts;

    public static class TelOFunContract implements Parcelable {

        /**
         * Expected values of subscriptionType.
         */
        public static final String SUBSCRIPTION_TYPE_DAILY = "Daily";
        public static final String SUBSCRIPTION_TYPE_MONTHLY  = "Monthly";

        @SerializedName("plansProfileId")
        public long plansProfileId;

        /**
         * Has no SerializedName, so Gson maps it from the JSON key "price".
         */
        public double price;

        @SerializedName("subscriptionType")
        public String subscriptionType;

        /**
         * Must read long, double, string in the order writeToParcel writes them, or the fields get
         * mixed up.
         */
        protected TelOFunContract(Parcel in) {
            plansProfileId = in.readLong();
            price = in.readDouble();
            subscriptionType = in.readString();
        }

        public static final Creator<TelOFunContract> CREATOR = new Creator<TelOFunContract>() {
            @Override
            public TelOFunContract createFromParcel(Parcel in) {
                return new TelOFunContract(in);
            }

            @Override
            public TelOFunContract[] newArray(int size) {
                return new TelOFunContract[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order here must match the Parcel constructor.
            dest.writeLong(plansProfileId);
            dest.writeDouble(price);
            dest.writeString(subscriptionType);
        }
    }
}
