/*
 * Describes one ticket validation as parsed from JSON: ticket, route, stop and agency details, QR
 * payload, charged amount, timestamps, free-form metadata, and the car or passenger it applies to.
 * Instances pass between Android components as Parcelables, and the Parcel constructor reads
 * fields in the exact order writeToParcel writes them. checkData requires ticket name, ticket
 * type, agency name and travel time. compareTo orders validations that have a passenger ahead of
 * those without.
 */
package co.evmetec.network2.v2.models;

import android.os.Parcel;
import android.os.Parcelable;

import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.DataChecker;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import org.threeten.bp.ZonedDateTime;

@SuppressWarnings({"WeakerAccess", "unused"})

public class ValidationV2 implements Parcelable, DataChecker, Comparable<ValidationV2> {

    // Same constant values as in StorePlanV2; this class does not compare against them itself.
    public static final String TICKET_TYPE_TIME_BASED = "time_based";

    public static final String ENTITY_TYPE_PASSENGER = "Passenger";
    public static final String ENTITY_TYPE_CAR = "Car";
    public static final String ENTITY_TYPE_BIKE = "Bike";

    @SerializedName("ticket_name")
    public String ticketName;

    @SerializedName("ticket_type")
    public String ticketType;

    @SerializedName("route_name")
    public String routeName;

    @SerializedName("boarding_stop_name")
    public String boardingStopName;

    @SerializedName("destination_stop_zone_name")
    public String destinationStopZoneName;


    @SerializedName("agency_name")
    public String agencyName;

    @SerializedName("agency_logo_url")
    public String agencyLogoURL;

    @SerializedName("validation_image_url")
    public String validationImageURL;

    @SerializedName("encrypted_qr_data")
    public String encryptedQRData;

    @SerializedName("vehicle_id")
    public String vehicleID;

    @SerializedName("profile_name")
    public String profileName;

    @SerializedName("route_id")
    public String routeId;

    @SerializedName("boarding_stop_id")
    public String boardingStopId;

    @SerializedName("trip_id")
    public String tripId;

    @SerializedName("entity_type")
    public String entityType;

    // Kept as a long and not required by checkData, so a missing JSON value leaves it at 0.
    @SerializedName("charged_amount")
    public long chargedAmount;

    // car or passenger may be null; compareTo looks only at whether passenger is present.
    public CarV2 car;

    public PassengerV2 passenger;

    @SerializedName("travel_time")
    public ZonedDateTime travelTime; // Validation time

    @SerializedName("last_stop_time")
    public ZonedDateTime lastStopTime;

    @SerializedName("validity_time")
    public ZonedDateTime validityTime;

    @SerializedName("unique_id")
    public String uniqueId;

    // Parceled as a Java-serialized HashMap and cast back unchecked on read.
    @SerializedName("meta_data")
    public HashMap<String, String> metaData;

    @SerializedName("last_valid_stop")
    public String lastValidStop;

    // No-arg constructor, which Gson can use to create an instance before filling fields from
    // JSON.
    public ValidationV2() {
    }

    // Alias accessors that return ticketName and destinationStopZoneName unchanged.
    public String getPlanName(){
        return this.ticketName;
    }

    public String getDestination_stop_zone_name(){
        return this.destinationStopZoneName;
    }


    // Reads the strings, the amount, the two nested Parcelables, three timestamps, the ID, the
    // metadata and the last stop in writeToParcel's order; car and passenger use their own
    // classes' loaders so the nested objects can be rebuilt.
    protected ValidationV2(Parcel in) {
        ticketName = in.readString();
        ticketType = in.readString();
        routeName = in.readString();
        boardingStopName = in.readString();
        destinationStopZoneName = in.readString();
        agencyName = in.readString();
        agencyLogoURL = in.readString();
        validationImageURL = in.readString();
        encryptedQRData = in.readString();
        vehicleID = in.readString();
        profileName = in.readString();
        routeId = in.readString();
        boardingStopId = in.readString();
        tripId = in.readString();
        entityType = in.readString();
        chargedAmount = in.readLong();
        car = in.readParcelable(CarV2.class.getClassLoader());
        passenger = in.readParcelable(PassengerV2.class.getClassLoader());
        travelTime = (ZonedDateTime)in.readSerializable();
        lastStopTime = (ZonedDateTime)in.readSerializable();
        validityTime = (ZonedDateTime)in.readSerializable();
        uniqueId = in.readString();
        metaData = (HashMap<String, String>) in.readSerializable();
        lastValidStop = in.readString();
    }

    // Defines the layout that the Parcel constructor reads back; any field added here must be read
    // at the same position there.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ticketName);
        dest.writeString(ticketType);
        dest.writeString(routeName);
        dest.writeString(boardingStopName);
        dest.writeString(destinationStopZoneName);
        dest.writeString(agencyName);
        dest.writeString(agencyLogoURL);
        dest.writeString(validationImageURL);
        dest.writeString(encryptedQRData);
        dest.writeString(vehicleID);
        dest.writeString(profileName);
        dest.writeString(routeId);
        dest.writeString(boardingStopId);
        dest.writeString(tripId);
        dest.writeString(entityType);
        dest.writeLong(chargedAmount);
        dest.writeParcelable(car, flags);
        dest.writeParcelable(passenger, flags);
        dest.writeSerializable(travelTime);
        dest.writeSerializable(lastStopTime);
        dest.writeSerializable(validityTime);
        dest.writeString(uniqueId);
        dest.writeSerializable(metaData);
        dest.writeString(lastValidStop);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ValidationV2> CREATOR = new Creator<ValidationV2>() {
        @Override
        public ValidationV2 createFromParcel(Parcel in) {
            return new ValidationV2(in);
        }

        @Override
        public ValidationV2[] newArray(int size) {
            return new ValidationV2[size];
        }
    };

    // Stops at the first missing field and names only that field in the message; route, stop, QR
    // and the car and passenger fields are not required.
    @Override
    public void checkData() throws DataCheckException {
        if (null == ticketName) {
            throw new DataCheckException("ticketName");
        }

        if (null == ticketType) {
            throw new DataCheckException("ticketType");
        }

        if (null == agencyName) {
            throw new DataCheckException("agencyName");
        }


        if (null == travelTime) {
            throw new DataCheckException("travelTime");
        }
    }


    /*
        Sorting Logic:
        Personal plans, then non-transit(car) plans
     */
    @Override
    public int compareTo(ValidationV2 o) {
        // Maps a present passenger to 1 and an absent one to 0, then returns other minus self. For
        // example, this with a passenger against o without gives 0 - 1 = -1, so validations with a
        // passenger sort first. Two of the same kind compare equal and keep their relative order
        // in a stable sort.
        int other = (null == o.passenger) ? 0 : 1;
        int self = (null == this.passenger) ? 0 : 1;

        return other - self;
    }
}
