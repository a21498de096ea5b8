/*
 * Parcelable holder for a multi-passenger boarding: a self-activation flag, a bike count and lists
 * of boarding profiles and boarding entities, which can be passed through Intents or Bundles.
 * hasVehicle and hasProfile report whether the matching list is non-null and non-empty.
 */
package co.evmetec.hoponv2;

import android.os.Parcel;
import android.os.Parcelable;

import co.evmetec.network2.v2.requests.ValidationRequestBodyV2;

import java.util.ArrayList;

public class MultiDetectionObject implements Parcelable {
    public boolean activateSelf;
    public int bikeCount;

    public ArrayList<ValidationRequestBodyV2.BoardingProfile> boardingProfiles;
    public ArrayList<ValidationRequestBodyV2.BoardingEntity> boardingEntities;

    public MultiDetectionObject() {

    }

    /**
     * Reads the fields in exactly the order that writeToParcel writes them; changing one side
     * without the other scrambles the rebuilt object.
     */
    protected MultiDetectionObject(Parcel in) {
        // The boolean is stored as one byte, 1 for true and 0 for false.
        activateSelf = in.readByte() != 0;
        bikeCount = in.readInt();
        boardingProfiles = in.createTypedArrayList(ValidationRequestBodyV2.BoardingProfile.CREATOR);
        boardingEntities = in.createTypedArrayList(ValidationRequestBodyV2.BoardingEntity.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (activateSelf ? 1 : 0));
        dest.writeInt(bikeCount);
        // writeTypedList writes a null list as a marker that createTypedArrayList reads back as
        // null, so null lists stay null after a round trip.
        dest.writeTypedList(boardingProfiles);
        dest.writeTypedList(boardingEntities);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MultiDetectionObject> CREATOR = new Creator<MultiDetectionObject>() {
        @Override
        public MultiDetectionObject createFromParcel(Parcel in) {
            return new MultiDetectionObject(in);
        }

        @Override
        public MultiDetectionObject[] newArray(int size) {
            return new MultiDetectionObject[size];
        }
    };

    /**
     * Vehicle presence is judged only from boardingEntities, and profile presence only from
     * boardingProfiles.
     */
    public boolean hasVehicle() {
        return boardingEntities != null && boardingEntities.size() > 0;
    }

    public boolean hasProfile() {
        return boardingProfiles != null && boardingProfiles.size() > 0;
    }

}
