/*
 * Describes one passenger profile: validity and audit timestamps, profile ids, a Status and a map
 * of request data. It is mapped by Gson and passed between components through a Parcel. The static
 * helpers return the first profile in a list whose Status is pending or approved. checkData
 * requires profileId of at least 1, a non-null profileName and a Status whose own checkData
 * passes.
 */
package co.evmetec.network2.v2.models;

import android.os.Parcel;
import android.os.Parcelable;

import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.DataChecker;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

import org.threeten.bp.ZonedDateTime;

public class PassengerProfileV2 implements Parcelable, DataChecker {
    public static final Creator<PassengerProfileV2> CREATOR = new Creator<PassengerProfileV2>() {
        @Override
        public PassengerProfileV2 createFromParcel(Parcel in) {
            return new PassengerProfileV2(in);
        }

        @Override
        public PassengerProfileV2[] newArray(int size) {
            return new PassengerProfileV2[size];
        }
    };
    /**
     * ZonedDateTime fields need the ThreeTen adapters registered by RestClientV2.createGson to be
     * read from JSON.
     */
    @SerializedName("valid_from")
    public ZonedDateTime validFrom;
    @SerializedName("valid_until")
    public ZonedDateTime validUntil;
    @SerializedName("created_at")
    public ZonedDateTime createdAt;
    @SerializedName("updated_at")
    public ZonedDateTime updatedAt;
    @SerializedName("profile_id")
    public long profileId;
    /**
     * Human readable profile name.
     */
    @SerializedName("profile_name")
    public String profileName;
    public long id;
    public Status status;
    @SerializedName("entity_profile_id")
    public long entityProfileId;
    @SerializedName("request_data")
    public HashMap<String, String> requestData;

    /**
     * Still written to and read from the Parcel, so its slot in the field order must stay.
     */
    @Deprecated
    public String name;


    /**
     * Order must match writeToParcel: four dates, profileId, profileName, id, entityProfileId,
     * name, status, requestData. A new field must be added at the same position in both methods.
     * The dates and the map travel as Serializable objects.
     */
    protected PassengerProfileV2(Parcel in) {
        validFrom = (ZonedDateTime) in.readSerializable();
        validUntil = (ZonedDateTime) in.readSerializable();
        createdAt = (ZonedDateTime) in.readSerializable();
        updatedAt = (ZonedDateTime) in.readSerializable();
        profileId = in.readLong();
        profileName = in.readString();
        id = in.readLong();
        entityProfileId = in.readLong();
        name = in.readString();
        status = in.readParcelable(Status.class.getClassLoader());
        requestData = (HashMap<String, String>) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(validFrom);
        dest.writeSerializable(validUntil);
        dest.writeSerializable(createdAt);
        dest.writeSerializable(updatedAt);
        dest.writeLong(profileId);
        dest.writeString(profileName);
        dest.writeLong(id);
        dest.writeLong(entityProfileId);
        dest.writeString(name);
        dest.writeParcelable(status, flags);
        dest.writeSerializable(requestData);
    }

    /**
     * Returns the first pending profile in list order, or null for a null list or no match. Each
     * element's status must be non-null, which checkData guarantees.
     */
    public static PassengerProfileV2 getPeding(ArrayList<PassengerProfileV2> profileV2s) {
        if (null != profileV2s) {
            for (PassengerProfileV2 profileV2 : profileV2s) {
                if (profileV2.status.isPending()) {
                    return profileV2;
                }
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void checkData() throws DataCheckException {
        // Validation stops at the first failing rule, and each message is prefixed with the class
        // name.
        if (1 > profileId) {
            throw new DataCheckException(getClass().getName() + " profileId < 1");
        }
        if (null == profileName) {
            throw new DataCheckException(getClass().getName() + " null == profileName");
        }
        if (1 > profileId) {
            throw new DataCheckException(getClass().getName() + " id < 1");
        }
        if (null == status) {
            throw new DataCheckException(getClass().getName() + " null == status");
        }
        // Delegates to Status.checkData, so a status object whose name is null also fails the
        // profile.
        status.checkData();
    }

    /**
     * Same scan as getPeding but for the approved status; null list or no match gives null.
     */
    public static PassengerProfileV2 getFirstApprovedProfile(ArrayList<PassengerProfileV2> profileV2s) {
        if (null != profileV2s) {
            for (PassengerProfileV2 profileV2 : profileV2s) {
                if (profileV2.status.isApproved()) {
                    return profileV2;
                }
            }
        }
        return null;
    }

    /**
     * Wraps a status name and free-text description; the is* methods compare the name with the
     * three constants.
     */
    public static class Status implements Parcelable, DataChecker {
        public static final Creator<Status> CREATOR = new Creator<Status>() {
            @Override
            public Status createFromParcel(Parcel in) {
                return new Status(in);
            }

            @Override
            public Status[] newArray(int size) {
                return new Status[size];
            }
        };
        public static final String STATUS_PENDING = "pending";
        public static final String STATUS_APPROVED = "approved";
        public static final String STATUS_REJECTED = "rejected";
        public String name;
        public String description;


        protected Status(Parcel in) {
            name = in.readString();
            description = in.readString();
        }

        /**
         * Calls equals on the constant, so a null name yields false instead of throwing.
         */
        public boolean isPending() {
            return STATUS_PENDING.equals(name);
        }

        public boolean isApproved() {
            return STATUS_APPROVED.equals(name);
        }

        public boolean isRejected() {
            return STATUS_REJECTED.equals(name);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(description);
        }

        @Override
        public void checkData() throws DataCheckException {
            if (null == name) {
                throw new DataCheckException(getClass().getName() + " null == name");
            }
        }
    }

}
