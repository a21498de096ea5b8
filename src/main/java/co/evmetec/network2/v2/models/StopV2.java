/*
 * Models a stop with its id, name and sequence number, parsed from JSON and carried as a
 * Parcelable.
 */
package co.evmetec.network2.v2.models;

import android.os.Parcel;
import android.os.Parcelable;

import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.DataChecker;

import com.google.gson.annotations.SerializedName;

public class StopV2 implements Parcelable, DataChecker {

    @SerializedName("stop_id")
    public String stopId;

    /**
     * Package-private, so only code in this package reads the sequence.
     */
    @SerializedName("stop_sequence")
    int stopSequence;

    @SerializedName("stop_name")
    public String stopName;

    /**
     * Reads stopSequence last, after the name, matching writeToParcel rather than the order in
     * which the fields are declared.
     */
    protected StopV2(Parcel in) {
        stopId = in.readString();
        stopName = in.readString();
        stopSequence = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stopId);
        dest.writeString(stopName);
        dest.writeInt(stopSequence);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StopV2> CREATOR = new Creator<StopV2>() {
        @Override
        public StopV2 createFromParcel(Parcel in) {
            return new StopV2(in);
        }

        @Override
        public StopV2[] newArray(int size) {
            return new StopV2[size];
        }
    };

    /**
     * The body is empty, so every stop passes validation whatever its fields hold.
     */
    @Override
    public void checkData() throws DataCheckException {

    }
}
