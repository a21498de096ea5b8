/*
 * Model of a validity period, an active flag with start and end dates kept as raw strings, read by
 * Gson from snake_case keys. It is Serializable and Parcelable; the Parcel form writes the flag as
 * a byte and then both strings, in the order the Parcel constructor reads them.
 */
package co.evmetec.network2.v1;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ValidityPeriodV1 implements Serializable, Parcelable {

    @SerializedName("is_active")
    public boolean is_active;

    @SerializedName("validity_start_date")
    public String validity_start_date;

    @SerializedName("validity_end_date")
    public String validity_end_date;

    protected ValidityPeriodV1(Parcel in) {
        // Any nonzero byte reads as true, matching the 1 or 0 written by writeToParcel.
        is_active = in.readByte() != 0;
        validity_start_date = in.readString();
        validity_end_date = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor.
        dest.writeByte((byte) (is_active ? 1 : 0));
        dest.writeString(validity_start_date);
        dest.writeString(validity_end_date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ValidityPeriodV1> CREATOR = new Creator<ValidityPeriodV1>() {
        @Override
        public ValidityPeriodV1 createFromParcel(Parcel in) {
            return new ValidityPeriodV1(in);
        }

        @Override
        public ValidityPeriodV1[] newArray(int size) {
            return new ValidityPeriodV1[size];
        }
    };
}
