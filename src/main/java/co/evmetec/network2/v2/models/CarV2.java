/*
 * Describes a car mapped by Gson from snake_case JSON and passed between components through a
 * Parcel. checkData requires both ids to be at least 1 and all three strings to be non-null,
 * throwing DataCheckException at the first rule that fails. The static overload applies the same
 * check to each car in a list.
 */
package co.evmetec.network2.v2.models;

import android.os.Parcel;
import android.os.Parcelable;

import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.DataChecker;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CarV2 implements Parcelable, DataChecker {
    public static final Creator<CarV2> CREATOR = new Creator<CarV2>() {
        @Override
        public CarV2 createFromParcel(Parcel in) {
            return new CarV2(in);
        }

        @Override
        public CarV2[] newArray(int size) {
            return new CarV2[size];
        }
    };
    public long id;
    @SerializedName("profile_id")
    public int profileID;
    @SerializedName("photo_url")
    public String photoURL;
    @SerializedName("license_plate")
    public String licensePlate;
    /**
     * Private with only a getter, so outside code can read it but not change it.
     */
    @SerializedName("profile_name")
    private String profileName;

    /**
     * Read order must match writeToParcel: id, profileID, photoURL, licensePlate, profileName.
     */
    protected CarV2(Parcel in) {
        id = in.readLong();
        profileID = in.readInt();
        photoURL = in.readString();
        licensePlate = in.readString();
        profileName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(profileID);
        dest.writeString(photoURL);
        dest.writeString(licensePlate);
        dest.writeString(profileName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getProfileName() {
        return profileName;
    }

    @Override
    public void checkData() throws DataCheckException {
        // Rules run in order and the message names the failing field. An id absent from the JSON
        // stays 0 and fails this first test.
        if (1 > id) {
            throw new DataCheckException("id < 1");
        }
        if (1 > profileID) {
            throw new DataCheckException("profileID < 1");
        }
        if (null == photoURL) {
            throw new DataCheckException("null == photoURL");
        }
        if (null == licensePlate) {
            throw new DataCheckException("null == licensePlate");
        }
        if (null == profileName) {
            throw new DataCheckException("null == profileName");
        }
    }

    /**
     * Iterate all items and check them for correctness
     *
     * @param cars list
     * @throws DataCheckException if any item fails
     */
    public static void checkData(ArrayList<CarV2> cars) throws DataCheckException {
        // The list must be non-null; an empty list passes, and the first bad car stops the loop
        // with its exception.
        for (CarV2 car : cars) {
            car.checkData();
        }
    }
}
