/*
 * Coupon model read from JSON by Gson and passed between Android components as a Parcelable. The
 * parcel constructor and writeToParcel move the same six fields in the same order, with the
 * contract start date carried as a Serializable, so the two must change together.
 */
package co.evmetec.network2.v1.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class CodeCoupon implements Parcelable {
    @SerializedName("couponToken")
    public String couponToken;

    @SerializedName("couponInstituteName")
    public String couponInstituteName;

    @SerializedName("couponValueType")
    public String couponValueType;

    @SerializedName("contractId")
    public String contractId;

    @SerializedName("contract_start_date")
    public Date contractStartDate;

    @SerializedName("operatorId")
    public String operatorId;

    /**
     * Reads in writeToParcel's order, which puts couponInstituteName last rather than in
     * declaration order; reordering either side alone would shift each later value into the wrong
     * field.
     */
    protected CodeCoupon(Parcel in) {
        couponToken = in.readString();
        couponValueType = in.readString();
        contractId = in.readString();
        // The cast matches the Date that writeToParcel stores through writeSerializable.
        contractStartDate = (Date) in.readSerializable();
        operatorId = in.readString();
        couponInstituteName = in.readString();
    }

    //region "Parcelable Implementation"

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(couponToken);
        dest.writeString(couponValueType);
        dest.writeString(contractId);
        dest.writeSerializable(contractStartDate);
        dest.writeString(operatorId);
        dest.writeString(couponInstituteName);
    }

    /**
     * CREATOR is the static field Android looks up to rebuild CodeCoupon objects and arrays from a
     * Parcel.
     */
    public static final Creator<CodeCoupon> CREATOR = new Creator<CodeCoupon>() {
        @Override
        public CodeCoupon createFromParcel(Parcel in) {
            return new CodeCoupon(in);
        }

        @Override
        public CodeCoupon[] newArray(int size) {
            return new CodeCoupon[size];
        }
    };
    //endregion
}
