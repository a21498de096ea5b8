/*
 * Contract offered for sale, read from JSON by Gson, passed between Android components as a
 * Parcelable and also marked Serializable. The Parcel constructor and writeToParcel must keep the
 * same field order. compareTo orders contracts by ettb_id, except that two contracts whose etta_id
 * both equal ETT_A_STORED_VALUE are ordered by counter_value. getAnalyticsId builds a dashed id
 * from the type, predefined contract and profile ids, and clone gives a shallow copy.
 */
package co.evmetec.network2.v1;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class ContractV1 implements Comparable<ContractV1>, Serializable, Parcelable, Cloneable {

    @SerializedName("id")
    public int id;
    /**
     * Price held as an integer in cents.
     */
    @SerializedName("price")
    public int priceCents;
    @SerializedName("is_permitted_for_anonymous")
    public boolean isForAnonymous;
    @SerializedName(value = "etta_id")
    public int etta_id;
    @SerializedName(value = "ettb_id")
    public int ettb_id;
    @SerializedName(value = "ettb")
    public int ettb;

    @SerializedName(value = "counter_value")
    public int counter_value;
    @SerializedName(value = "customer_profile")
    public CustomerProfileV1 passengerProfile;
    public ArrayList<String> operators;
    @SerializedName(value = "validity_period")
    public ValidityPeriodV1 validity_period;
    @SerializedName(value = "predefined_contract")
    public PredefinedContractV1 predefinedContract;
    @SerializedName(value = "cheaper_in_profiles")
    public ArrayList<Integer> cheaperProfilesList;
    public boolean monthlyFlexable;
    /**
     * etta_id value that makes compareTo order by counter_value instead of ettb_id.
     */
    public static final int ETT_A_STORED_VALUE = 6;


    /**
     * Reads fields in exactly the order writeToParcel writes them; any mismatch corrupts every
     * later field.
     */
    protected ContractV1(Parcel in) {
        id = in.readInt();
        priceCents = in.readInt();
        isForAnonymous = in.readByte() != 0;
        etta_id = in.readInt();
        ettb_id = in.readInt();
        ettb = in.readInt();

        counter_value = in.readInt();
        passengerProfile = in.readParcelable(CustomerProfileV1.class.getClassLoader());
        operators = in.createStringArrayList();
        validity_period = in.readParcelable(ValidityPeriodV1.class.getClassLoader());
        predefinedContract = in.readParcelable(PredefinedContractV1.class.getClassLoader());
        // readList fills an existing list, so it is created first; the null class loader is enough
        // for the Integer values writeList stored.
        cheaperProfilesList = new ArrayList<>();
        in.readList(cheaperProfilesList, null);
        monthlyFlexable = in.readByte() != 0;
    }

    public static final Creator<ContractV1> CREATOR = new Creator<ContractV1>() {
        @Override
        public ContractV1 createFromParcel(Parcel in) {
            return new ContractV1(in);
        }

        @Override
        public ContractV1[] newArray(int size) {
            return new ContractV1[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(priceCents);
        dest.writeByte((byte) (isForAnonymous ? 1 : 0));
        dest.writeInt(etta_id);
        dest.writeInt(ettb_id);
        dest.writeInt(ettb);

        dest.writeInt(counter_value);
        dest.writeParcelable(passengerProfile, flags);
        dest.writeStringList(operators);
        dest.writeParcelable(validity_period, flags);
        dest.writeParcelable(predefinedContract, flags);
        dest.writeList(cheaperProfilesList);
        dest.writeByte((byte) (monthlyFlexable ? 1 : 0));
    }

    /**
     * Ordering falls back to ettb_id whenever the etta_id values differ or are equal but not the
     * stored-value type.
     */
    @Override
    public int compareTo(ContractV1 contract) {
        if (etta_id == contract.etta_id) {
            // ett a, compare stored value
            if (etta_id == ETT_A_STORED_VALUE) {
                // For two stored-value contracts with counters 50 and 20 this returns 30, so the
                // smaller counter sorts first.
                return counter_value - contract.counter_value;
            }
        }
        // For ettb_id 3 against 5 this returns -2, placing the first contract earlier.
        return ettb_id - contract.ettb_id;
    }

    /**
     * Returns null when either the predefined contract or the passenger profile is missing,
     * because both ids are part of the result.
     */
    public String getAnalyticsId() {
        if (predefinedContract == null || passengerProfile == null) {
            return null;
        }

        // The two type ids are joined with no separator, so etta 6, ettb 3, predefined 12 and
        // profile 1 give "63-12-1".
        return String.format(Locale.ENGLISH, "%d%d-%d-%d",
                etta_id, ettb_id,
                predefinedContract.id, passengerProfile.id);
    }

    /**
     * Object.clone copies field values, so the clone shares the profile, lists and nested objects
     * with the original.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
