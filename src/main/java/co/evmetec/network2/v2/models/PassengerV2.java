/*
 * Holds a passenger's personal, contact and address data, birth date, last update time and list of
 * PassengerProfileV2 entries. It is passed between components through a Parcel, with the profiles
 * nested as a typed list. The helpers look for the first approved profile and check for any
 * pending one. checkData requires only updatedAt.
 */
package co.evmetec.network2.v2.models;

import android.os.Parcel;
import android.os.Parcelable;

import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.DataChecker;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

import org.threeten.bp.ZonedDateTime;

public class PassengerV2 implements Parcelable, DataChecker {
    public static final Creator<PassengerV2> CREATOR = new Creator<PassengerV2>() {
        @Override
        public PassengerV2 createFromParcel(Parcel in) {
            return new PassengerV2(in);
        }

        @Override
        public PassengerV2[] newArray(int size) {
            return new PassengerV2[size];
        }
    };
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    @SerializedName("phone_country_code")
    public String phoneCountryCode;
    public String phone;
    public String email;
    public String city;
    @SerializedName("street_address")
    public String streetAddress;
    @SerializedName("house_number")
    public String houseNumber;
    public String zip;
    @SerializedName("photo_url")
    public String photoUrl;
    @SerializedName("date_of_birth")
    public Date dateOfBirth;
    @SerializedName("updated_at")
    public ZonedDateTime updatedAt;
    /**
     * May be null; both helpers treat null the same as an empty list.
     */
    public ArrayList<PassengerProfileV2> profiles;
    @SerializedName("one_signal_player_id")
    public String oneSignalPlayerId;

    /**
     * No-arg constructor for building a passenger locally; all fields start null.
     */
    public PassengerV2() {

    }

    /**
     * Order must match writeToParcel. Profiles are rebuilt with PassengerProfileV2.CREATOR, and a
     * null list written by writeTypedList reads back as null.
     */
    protected PassengerV2(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        phoneCountryCode = in.readString();
        phone = in.readString();
        email = in.readString();
        city = in.readString();
        streetAddress = in.readString();
        houseNumber = in.readString();
        zip = in.readString();
        photoUrl = in.readString();
        dateOfBirth = (Date) in.readSerializable();
        updatedAt = (ZonedDateTime) in.readSerializable();
        profiles = in.createTypedArrayList(PassengerProfileV2.CREATOR);
        oneSignalPlayerId = in.readString();
    }

    /**
     * Returns the first approved profile in list order, else null; each profile's status must be
     * non-null.
     */
    public PassengerProfileV2 getApprovedProfile() {
        if (null == profiles) {
            return null;
        }
        for (PassengerProfileV2 profile : profiles) {
            if (profile.status.isApproved()) {
                return profile;
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(phoneCountryCode);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(city);
        dest.writeString(streetAddress);
        dest.writeString(houseNumber);
        dest.writeString(zip);
        dest.writeString(photoUrl);
        dest.writeSerializable(dateOfBirth);
        dest.writeSerializable(updatedAt);
        dest.writeTypedList(profiles);
        dest.writeString(oneSignalPlayerId);
    }

    /**
     * Only updatedAt is required here; the nested profiles are not validated by this call.
     */
    @Override
    public void checkData() throws DataCheckException {
        if (null == updatedAt) {
            throw new DataCheckException(getClass().getName() + " null == updatedAt");
        }
    }

    /**
     * Stops at the first pending profile; a null or empty list gives false.
     */
    public boolean hasPending() {
        if (null != profiles) {
            for (PassengerProfileV2 profile : profiles) {
                if (profile.status.isPending()) {
                    return true;
                }
            }
        }
        return false;
    }
}
