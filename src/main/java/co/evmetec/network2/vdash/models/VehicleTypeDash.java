/*
 * Describes a vehicle type by an internal name and a display name. It is parsed by Gson, carried
 * as a Parcelable, and accepted by checkData without any checks.
 */
package co.evmetec.network2.vdash.models;

import android.os.Parcel;
import android.os.Parcelable;

import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.DataChecker;

import com.google.gson.annotations.SerializedName;

public class VehicleTypeDash implements Parcelable, DataChecker {

    @SerializedName("internal_name")
    public String internalName;
    public String name;

    /**
     * Sets only internalName, so name stays null until it is assigned.
     */
    public VehicleTypeDash(String internalName){
        this.internalName = internalName;
    }

    /**
     * Reads internalName then name, the same order as writeToParcel.
     */
    protected VehicleTypeDash(Parcel in) {
        internalName = in.readString();
        name = in.readString();
    }

    public static final Creator<VehicleTypeDash> CREATOR = new Creator<VehicleTypeDash>() {
        @Override
        public VehicleTypeDash createFromParcel(Parcel in) {
            return new VehicleTypeDash(in);
        }

        @Override
        public VehicleTypeDash[] newArray(int size) {
            return new VehicleTypeDash[size];
        }
    };

    @Override
    public void checkData() throws DataCheckException {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(internalName);
        dest.writeString(name);
    }
}
