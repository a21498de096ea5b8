/*
 * Holds one validation record (passenger, route, boarding and destination stops, ticket, charge
 * and travel time), filled from JSON by Gson and passed between components as a Parcelable.
 * getPhoneWithCountryCode joins the two phone fields into one international number.
 */
package co.evmetec.network2.vdash.models;

import android.os.Parcel;
import android.os.Parcelable;

import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.DataChecker;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

import org.threeten.bp.ZonedDateTime;

public class ValidationDash implements Parcelable, DataChecker {

    public String phone;
    @SerializedName("operator_vehicle_id")
    public String operatorVehicleID;
    @SerializedName("ticket_name")
    public String ticketName;
    @SerializedName("charge_amount")
    public long chargeAmount;
    @SerializedName("route_name")
    public String routeName;
    @SerializedName("boarding_stop_name")
    public String boardingStopName;
    @SerializedName("destination_stop_zone_name")
    public String destinationStopZoneName;
    @SerializedName("route_id")
    public String routeID;
    @SerializedName("profile_name")
    public String profileName;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    @SerializedName("phone_country_code")
    public String phoneCountryCode;
    @SerializedName("travel_time")
    public ZonedDateTime travelTime;



    /**
     * Reads all thirteen fields in the order writeToParcel writes them. chargeAmount is the only
     * long, and travelTime is the only serialized value, so either one out of place shifts every
     * field after it.
     */
    protected ValidationDash(Parcel in) {
        phone = in.readString();
        operatorVehicleID = in.readString();
        ticketName = in.readString();
        chargeAmount = in.readLong();
        routeName = in.readString();
        boardingStopName = in.readString();
        destinationStopZoneName = in.readString();
        routeID = in.readString();
        profileName = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        phoneCountryCode = in.readString();
        travelTime = (ZonedDateTime) in.readSerializable();
    }

    public static final Creator<ValidationDash> CREATOR = new Creator<ValidationDash>() {
        @Override
        public ValidationDash createFromParcel(Parcel in) {
            return new ValidationDash(in);
        }

        @Override
        public ValidationDash[] newArray(int size) {
            return new ValidationDash[size];
        }
    };

    /**
     * Performs no checks, so any parsed content passes and this never throws DataCheckException.
     */
    @Override
    public void checkData() throws DataCheckException {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added here must be added at the same position in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(phone);
        dest.writeString(operatorVehicleID);
        dest.writeString(ticketName);
        dest.writeLong(chargeAmount);
        dest.writeString(routeName);
        dest.writeString(boardingStopName);
        dest.writeString(destinationStopZoneName);
        dest.writeString(routeID);
        dest.writeString(profileName);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(phoneCountryCode);
        dest.writeSerializable(travelTime);
    }

    /**
     * Returns null unless both parts are present. Otherwise it prefixes a plus sign and joins the
     * parts with no separator, so code "44" and phone "1234567" give "+441234567". A phone value
     * that already holds its country code would therefore be doubled.
     */
    public String getPhoneWithCountryCode() {
        if (phoneCountryCode == null || phone == null)
            return null;
        return String.format(Locale.ENGLISH, "+%s%s", phoneCountryCode, phone);
    }
}
