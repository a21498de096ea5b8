/*
 * Pairs an auth token string with its passenger, passes both between Android components as a
 * Parcelable, and checks that both are present before delegating to the passenger's own checkData.
 */
package co.evmetec.network2.v2.models;

import android.os.Parcel;
import android.os.Parcelable;

import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.DataChecker;

@SuppressWarnings({"WeakerAccess", "unused"})

public class TokenV2 implements Parcelable, DataChecker {

    public String token;

    public PassengerV2 passenger;

    // passenger is read with PassengerV2's class loader so the nested Parcelable can be rebuilt,
    // and it must stay after token to match writeToParcel.
    protected TokenV2(Parcel in) {
        token = in.readString();
        passenger = in.readParcelable(PassengerV2.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeParcelable(passenger, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TokenV2> CREATOR = new Creator<TokenV2>() {
        @Override
        public TokenV2 createFromParcel(Parcel in) {
            return new TokenV2(in);
        }

        @Override
        public TokenV2[] newArray(int size) {
            return new TokenV2[size];
        }
    };

    // token is tested before passenger, and passenger.checkData runs only once passenger is known
    // to be non-null.
    @Override
    public void checkData() throws DataCheckException {
        if (null == token) {
            throw new DataCheckException("null == token");
        }

        if (null == passenger) {
            throw new DataCheckException("null == passenger");
        }
        passenger.checkData();
    }
}
