/*
 * Name/value string pair that can travel in Android Parcels. writeToParcel writes name then value,
 * and the Parcel constructor reads them back in the same order, so the two must stay matched.
 */
package co.evmetec.common;

import android.os.Parcel;
import android.os.Parcelable;

public class HOAppProperties implements Parcelable {

    public String name;
    public String value;


    public HOAppProperties(String name, String value){
        this.name = name;
        this.value = value;
    }

    protected HOAppProperties(Parcel in) {
        name = in.readString();
        value = in.readString();
    }

    /**
     * CREATOR is the static field Android looks up to rebuild instances from a Parcel.
     */
    public static final Creator<HOAppProperties> CREATOR = new Creator<HOAppProperties>() {
        @Override
        public HOAppProperties createFromParcel(Parcel in) {
            return new HOAppProperties(in);
        }

        @Override
        public HOAppProperties[] newArray(int size) {
            return new HOAppProperties[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(value);
    }
}
