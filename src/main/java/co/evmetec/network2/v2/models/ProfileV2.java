/*
 * Models a profile with its entity type, group, ticket price id, display order and flags, along
 * with its list of ProfileParameterV2 form fields. The parameter list is parcelled as a typed
 * list, so each parameter goes through its own writeToParcel and CREATOR. Profiles are equal and
 * hashed by name, sort by displayOrder, and are validated one at a time or as a whole list through
 * checkData.
 */
package co.evmetec.network2.v2.models;

import android.os.Parcel;
import android.os.Parcelable;

import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.DataChecker;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ProfileV2 implements Parcelable, DataChecker, Comparable<ProfileV2> {


    public long id;
    public String name;
    @SerializedName("entity_type")
    public String entityType;
    @SerializedName("group_name")
    String groupName;

    @SerializedName("profile_parameters")
    public ArrayList<ProfileParameterV2> profileParameters;

    @SerializedName("is_auto_approve")
    public boolean isAutoApprove;

    @SerializedName("is_requestable")
    public boolean isRequestable;

    @SerializedName("ticket_price_id")
    public long ticketPriceId;

    @SerializedName("display_order")
    public int displayOrder;

    public ProfileV2() {
    }


    /**
     * Order must mirror writeToParcel. createTypedArrayList rebuilds each parameter with its
     * CREATOR, and returns null when writeTypedList was given a null list.
     */
    protected ProfileV2(Parcel in) {
        id = in.readLong();
        name = in.readString();
        entityType = in.readString();
        groupName = in.readString();
        profileParameters = in.createTypedArrayList(ProfileParameterV2.CREATOR);
        isAutoApprove = in.readByte() != 0;
        isRequestable = in.readByte() != 0;
        ticketPriceId = in.readLong();
        displayOrder = in.readInt();
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void checkData() throws DataCheckException {

        // Ids below 1, including 0 from an absent JSON field, are rejected.
        if (id < 1) {
            throw new DataCheckException(getClass().getName() + " id < 1");
        }

        if (null == name) {
            throw new DataCheckException(getClass().getName() +" null == name");
        }

        if (null == entityType) {
            throw new DataCheckException(getClass().getName() + " null == entityType");
        }

    }

    /**
     * Unlike PlanV2's list check, a null or empty list is itself an error. Otherwise each profile
     * is checked in order, and the first failure stops the loop.
     */
    public static void checkData(final ArrayList<ProfileV2> profiles) throws DataCheckException {
        if (null == profiles) {
            throw new DataCheckException("null == profiles");
        }

        if (profiles.size() < 1) {
            throw new DataCheckException("profiles.size() < 1)");
        }

        for (final ProfileV2 profile : profiles) {
            profile.checkData();
        }
    }

    /**
     * Compares by name only, and this.name must be non-null here, while hashCode maps a null name
     * to 0. Objects of other types are never equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ProfileV2){
            ProfileV2 other = (ProfileV2) obj;
            return this.name.equals(other.name);
        }else{
            return false;
        }

    }

    @Override
    public int hashCode() {
        return null == name ? 0 : name.hashCode();
    }

    /**
     * Ascending displayOrder, computed by subtraction as in ProfileParameterV2.
     */
    @Override
    public int compareTo(ProfileV2 other) {
        return displayOrder-other.displayOrder;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(entityType);
        dest.writeString(groupName);
        dest.writeTypedList(profileParameters);
        dest.writeByte((byte) (isAutoApprove ? 1 : 0));
        dest.writeByte((byte) (isRequestable ? 1 : 0));
        dest.writeLong(ticketPriceId);
        dest.writeInt(displayOrder);
    }

    public static final Creator<ProfileV2> CREATOR = new Creator<ProfileV2>() {
        @Override
        public ProfileV2 createFromParcel(Parcel in) {
            return new ProfileV2(in);
        }

        @Override
        public ProfileV2[] newArray(int size) {
            return new ProfileV2[size];
        }
    };


}
