package co.evmetec.network2.v1;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The customer (passenger) profile a contract is sold for, e.g. adult or student. The id is part
 * of ContractV1.getAnalyticsId. Parcel layout is id, name.
 */
public class CustomerProfileV1 implements Serializable, Parcelable {

    @SerializedName("id")
    public int id;
    @SerializedName("name")
    public String name;

    protected CustomerProfileV1(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    public static final Creator<CustomerProfileV1> CREATOR = new Creator<CustomerProfileV1>() {
        @Override
        public CustomerProfileV1 createFromParcel(Parcel in) {
            return new CustomerProfileV1(in);
        }

        @Override
        public CustomerProfileV1[] newArray(int size) {
            return new CustomerProfileV1[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }
}
