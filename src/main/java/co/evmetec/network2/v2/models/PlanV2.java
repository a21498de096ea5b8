/*
 * Models a purchased ticket, read from JSON through the Gson field names and passed between
 * Android components as a Parcelable. The nested Status holds the server's internal status name.
 * getCurrentStatus and isUseable each combine that name with ticketType and the
 * validFrom/validUntil window to judge the ticket against the current clock. Identity rests on
 * entityTicketID alone, so equals and hashCode treat two copies of the same ticket as one.
 * checkData and the static list helpers validate or scan lists of tickets after parsing.
 */
package co.evmetec.network2.v2.models;

import android.os.Parcel;
import android.os.Parcelable;

import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.DataChecker;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.threeten.bp.ZonedDateTime;

public class PlanV2 implements Parcelable, DataChecker {

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes internalName before description, and the Parcel constructor reads them in the same
     * order; if one side changes, the two strings swap.
     */
    public static class Status implements android.os.Parcelable {

        public String description;

        @SerializedName("internal_name")

        public String internalName;


        protected Status(Parcel in) {
            this.internalName = in.readString();
            this.description = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(internalName);
            dest.writeString(description);
        }

        @Override
        public int describeContents() {
            return 0;
        }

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
    }

    public static final Creator<PlanV2> CREATOR = new Creator<PlanV2>() {
        @Override
        public PlanV2 createFromParcel(Parcel in) {
            return new PlanV2(in);
        }

        @Override
        public PlanV2[] newArray(int size) {
            return new PlanV2[size];
        }
    };

    public static final String TICKET_TYPE_TIME_BASED = "time_based";
    public static final String TICKET_TYPE_PUNCH_BASED = "punch_based" ;

    public static final String STATUS_AVAILABLE = "available";
    public static final String STATUS_ACTIVATED = "activated";
    public static final String STATUS_PENDING_APPROVAL = "pending_approval";
    public static final String STATUS_CANCELED = "canceled";

    public static final String ENTITY_TYPE_BIKE = "Bike";
    public static final String ENTITY_TYPE_CAR =  "Car";
    public static final String ENTITY_TYPE_PASSENGER = "PassengerV2";

    /**
     * Result codes of getCurrentStatus, which returns nothing else.
     */
    public static final int CURRENT_STATUS_VALID = 0;
    public static final int CURRENT_STATUS_EXPIRED = 1;
    public static final int CURRENT_STATUS_FUTURE = 2;
    public static final int CURRENT_STATUS_PENDING = 9;

    @SerializedName("owner_entity_id")
    public long ownerEntityID;
    @SerializedName("entity_ticket_id")
    public long entityTicketID;
    @SerializedName("ticket_store_id")
    public long ticketStoreId;
    @SerializedName("ticket_type")
    public String ticketType;
    @SerializedName("created_at")
    public ZonedDateTime createdAt;
    @SerializedName("remaining_value")
    public long remainingValue;
    @SerializedName("buying_passenger_id")
    public long buyingPassengerID;
    @SerializedName("ticket_name")
    public String ticketName;
    @SerializedName("ticket_price_id")
    public long ticketPriceID;
    /**
     * Has no SerializedName, so Gson maps it from the JSON key of the same name. getCurrentStatus
     * and isUseable read it without a null check, so it must be set before they are called.
     */
    public Status status;
    @SerializedName("valid_from")
    public ZonedDateTime validFrom;
    @SerializedName("valid_until")
    public ZonedDateTime validUntil;
    @SerializedName("encrypted_qr_data")
    public String encryptedQrData;

    @SerializedName("profile_name")
    public String profileName;
    @SerializedName("profile_group")
    public String profileGroup;

    @SerializedName("zone_id")
    public String zoneId;

    @SerializedName("zone_name")
    public String zoneName;

    @SerializedName("zone_description")
    public String zoneDescription;

    @SerializedName("price_paid")
    public long pricePaid;

    /**
     * Checks in a fixed order: pending_approval wins over everything, then canceled or punch-based
     * gives expired, and only activated time-based tickets with both dates can reach future or
     * valid.
     */
    public int getCurrentStatus(){

        if(STATUS_PENDING_APPROVAL.equals(status.internalName)){
            return CURRENT_STATUS_PENDING;
        }

        // Every punch-based ticket is reported as expired here, whatever its remainingValue;
        // isUseable is where punch tickets are judged by remaining value.
        if(STATUS_CANCELED.equals(status.internalName) || TICKET_TYPE_PUNCH_BASED.equals(ticketType)){
            return CURRENT_STATUS_EXPIRED;
        }

        if (TICKET_TYPE_TIME_BASED.equals(ticketType)){

            if(STATUS_ACTIVATED.equals(status.internalName)){

                if (validFrom != null && validUntil != null) {

                    // For example, validFrom tomorrow gives FUTURE, while validFrom yesterday with
                    // validUntil tomorrow falls through to the next test and gives VALID.
                    if(validFrom.isAfter(ZonedDateTime.now())) {
                        // ticket is valid in the future;
                        return CURRENT_STATUS_FUTURE;
                    }

                    if(validUntil.isAfter(ZonedDateTime.now())){
                        return CURRENT_STATUS_VALID;
                    }

                }
            }
        }

        // Reached by time-based tickets that are not activated, that lack either date or whose
        // validUntil has passed, and by any other ticket type.
        return CURRENT_STATUS_EXPIRED;
    }

    /**
     * Returns false only when ticketStoreId is exactly 24; every other id, including 0 from an
     * absent JSON field, yields true.
     */
    public boolean shouldShowPhoto() {

        boolean shouldShowPhoto = ticketStoreId != 24;;
        return  shouldShowPhoto;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a new field must go at the
     * same position in both. The ZonedDateTime values go through Java serialization, and a null
     * written there comes back as null.
     */
    protected PlanV2(Parcel in) {
        ticketName = in.readString();
        entityTicketID = in.readLong();
        buyingPassengerID = in.readLong();
        ownerEntityID = in.readLong();
        ticketStoreId = in.readLong();
        ticketType = in.readString();
        remainingValue = in.readLong();
        ticketPriceID = in.readLong();
        profileName = in.readString();
        profileGroup = in.readString();
        // The class loader lets the Parcel find the nested Status CREATOR.
        status = in.readParcelable(Status.class.getClassLoader());
        createdAt = (ZonedDateTime) in.readSerializable();
        validFrom = (ZonedDateTime) in.readSerializable();
        validUntil = (ZonedDateTime) in.readSerializable();
        encryptedQrData = in.readString();
        zoneId = in.readString();
        zoneName = in.readString();
        zoneDescription = in.readString();
        pricePaid = in.readLong();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ticketName);
        dest.writeLong(entityTicketID);
        dest.writeLong(buyingPassengerID);
        dest.writeLong(ownerEntityID);
        dest.writeLong(ticketStoreId);
        dest.writeString(ticketType);
        dest.writeLong(remainingValue);
        dest.writeLong(ticketPriceID);
        dest.writeString(profileName);
        dest.writeString(profileGroup);
        dest.writeParcelable(status, flags);
        dest.writeSerializable(createdAt);
        dest.writeSerializable(validFrom);
        dest.writeSerializable(validUntil);
        dest.writeString(encryptedQrData);
        dest.writeString(zoneId);
        dest.writeString(zoneName);
        dest.writeString(zoneDescription);
        dest.writeLong(pricePaid);
    }

    @Override
    public boolean equals(Object obj) {

        // Equality is by entityTicketID only; two objects with differing status or dates still
        // count as the same ticket. Any non-PlanV2 argument falls back to reference equality and
        // so is unequal.
        if (obj instanceof PlanV2){
            PlanV2 other = (PlanV2) obj;
            return this.entityTicketID == other.entityTicketID;
        }else{
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the way Long.hashCode does, so tickets that are equal
        // by entityTicketID always share a hash; id 5 hashes to 5.
        return (int) (entityTicketID ^ (entityTicketID >>> 32));
    }

    /**
     * Only ticketName and ticketType are required; status and the dates are not checked here.
     */
    @Override
    public void checkData() throws DataCheckException {

        if(null == ticketName){
            throw  new DataCheckException( getClass().getName() + " null == ticketName" );
        }

        if(null == ticketType){
            throw  new DataCheckException( getClass().getName() + " null == ticketType" );
        }
    }

    /**
     * Canceled tickets are rejected first; the result then depends on ticketType.
     */
    public boolean isUseable(){

        if(STATUS_CANCELED.equals(status.internalName)){
            return  false;
        }

        if (TICKET_TYPE_PUNCH_BASED.equals(ticketType)){
            return remainingValue > 0;
        }

        // A time-based ticket that is not activated, such as one that is available or
        // pending_approval, counts as usable, while getCurrentStatus reports the same ticket as
        // pending or expired.
        if (TICKET_TYPE_TIME_BASED.equals(ticketType)){
            if (STATUS_ACTIVATED.equals(status.internalName))
            {
                if (validFrom != null && validUntil != null) {
                    // Both bounds are strict: a ticket is not yet usable when validFrom equals the
                    // current instant, and no longer usable when validUntil equals it.
                    boolean startTime = validFrom.compareTo(ZonedDateTime.now()) < 0;
                    boolean endTime = validUntil.compareTo(ZonedDateTime.now()) > 0;
                    return startTime && endTime;
                }
                return false;
            }
            else
                return true;
        }

        // Tickets whose type is neither time-based nor punch-based, or null, are never usable.
        return  false;


    }


    /**
     * A null list passes without error; otherwise the first item that fails throws, and the rest
     * go unchecked.
     */
    public static void checkData(ArrayList<PlanV2> items) throws DataCheckException {

        if(null != items){
            for (PlanV2 item : items){
                item.checkData();
            }
        }
    }

    /**
     * Returns true at the first pending_approval item. A null list, and items without a status,
     * count as not pending.
     */
    public static boolean hasPending( ArrayList<PlanV2> items){

        if(null != items){
            for (PlanV2 item : items){
                if(item.status != null && STATUS_PENDING_APPROVAL.equals(item.status.internalName)){
                    return true;
                }
            }
        }

        return false;
    }

}
