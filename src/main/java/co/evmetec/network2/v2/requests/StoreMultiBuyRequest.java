/*
 * Describes a basket purchase of several ticket prices with amounts, plus flags and an optional
 * start date. It is built with the flag constructor, filled through the tickets list, and dated
 * with setValidationStartTimeMs. It can also pass between Android components as a Parcel, which
 * rebuilds it through CREATOR and the Parcel constructor.
 */
package co.evmetec.network2.v2.requests;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class StoreMultiBuyRequest implements Parcelable {

    @SerializedName(value = "for_me")
    public boolean forMe;

    @SerializedName(value = "validity_start_date")
    public String validityStartDate;

    @SerializedName(value = "force_buy")
    public boolean forceBuy;

    public ArrayList<StoreBuyTicket> tickets;

    public StoreMultiBuyRequest(boolean forceBuy, boolean forMe) {
        this.forceBuy = forceBuy;
        this.forMe = forMe;

        this.tickets = new ArrayList<>();
    }

    /**
     * Reads tickets, forceBuy, forMe and then the date, which is exactly the order writeToParcel
     * writes them. Both methods must change together, or values land in the wrong fields.
     */
    protected StoreMultiBuyRequest(Parcel in) {
        this.tickets = in.createTypedArrayList(StoreBuyTicket.CREATOR);
        // Booleans travel as one byte each. Any nonzero byte reads as true, matching the 1 or 0
        // that writeToParcel writes.
        this.forceBuy = in.readByte() != 0;
        this.forMe = in.readByte() != 0;
        this.validityStartDate = in.readString();
    }

    /**
     * Android looks up this static field by name to rebuild instances, including for the typed
     * array list of tickets.
     */
    public static final Creator<StoreMultiBuyRequest> CREATOR = new Creator<StoreMultiBuyRequest>() {
        @Override
        public StoreMultiBuyRequest createFromParcel(Parcel in) {
            return new StoreMultiBuyRequest(in);
        }

        @Override
        public StoreMultiBuyRequest[] newArray(int size) {
            return new StoreMultiBuyRequest[size];
        }
    };

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the list first through each ticket's own writeToParcel, then the two flag bytes, then
     * the possibly null date string.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.tickets);
        dest.writeByte((byte) (this.forceBuy ? 1 : 0));
        dest.writeByte((byte) (this.forMe ? 1 : 0));
        dest.writeString(this.validityStartDate);
    }

    /**
     * One line of the basket: a ticket price id and how many of it. It parcels as a long followed
     * by an int.
     */
    public static class StoreBuyTicket implements Parcelable {
        @SerializedName(value = "ticket_price_id")
        public long ticketPriceId;

        public int amount;

        public StoreBuyTicket(long ticketPriceId, int amount) {
            this.ticketPriceId = ticketPriceId;
            this.amount = amount;
        }

        /**
         * Reads the long before the int, mirroring writeToParcel below.
         */
        protected StoreBuyTicket(Parcel in) {
            this.ticketPriceId = in.readLong();
            this.amount = in.readInt();
        }

        public static final Creator<StoreBuyTicket> CREATOR = new Creator<StoreBuyTicket>() {
            @Override
            public StoreBuyTicket createFromParcel(Parcel in) {
                return new StoreBuyTicket(in);
            }

            @Override
            public StoreBuyTicket[] newArray(int size) {
                return new StoreBuyTicket[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.ticketPriceId);
            dest.writeInt(this.amount);
        }
    }

    /**
     * Uses the same millisecond-to-local-date conversion as StoreBuyRequest, so a given timestamp
     * produces the same date string in both requests.
     */
    public void setValidationStartTimeMs(long timeMs){
        this.validityStartDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timeMs), ZoneId.systemDefault()).format(DateTimeFormatter.ISO_LOCAL_DATE);
    }
}
