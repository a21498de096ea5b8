/*
 * Parcelable coupon holding a long value, an institute code and name, and an operator id; its
 * fields carry no serialized names.
 */
package co.evmetec.network2.v1.models;

import android.os.Parcel;
import android.os.Parcelable;

public class CouponV1 implements Parcelable {
    public long couponValue;
    public int couponInstituteCode;
    public String couponInstituteName;
    public String operatorId;

    /**
     * Order must mirror writeToParcel: int, then long, then two strings.
     */
    protected CouponV1(Parcel in) {
        couponInstituteCode = in.readInt();
        couponValue = in.readLong();
        couponInstituteName = in.readString();
        operatorId = in.readString();
    }

    //region "Parcelable Implementation"

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(couponInstituteCode);
        // Written as a long so the full 64-bit coupon value round-trips; reading it with any other
        // type would misread every later field.
        dest.writeLong(couponValue);
        dest.writeString(couponInstituteName);
        dest.writeString(operatorId);
    }

    /**
     * Android finds this static field to rebuild CouponV1 objects and arrays from a Parcel.
     */
    public static final Creator<CouponV1> CREATOR = new Creator<CouponV1>() {
        @Override
        public CouponV1 createFromParcel(Parcel in) {
            return new CouponV1(in);
        }

        @Override
        public CouponV1[] newArray(int size) {
            return new CouponV1[size];
        }
    };
    //endregion
}
