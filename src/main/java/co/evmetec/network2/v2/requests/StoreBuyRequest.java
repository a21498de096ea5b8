/*
 * Asks to buy one ticket price, optionally with a validity start date that is derived from a
 * millisecond timestamp.
 */
package co.evmetec.network2.v2.requests;

import com.google.gson.annotations.SerializedName;

import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class StoreBuyRequest {
    @SerializedName(value = "ticket_price_id")
    long ticketPriceID;

    @SerializedName(value = "validity_start_date")
    String validityStartDate;

    public StoreBuyRequest(final long ticketPriceID) {
        this.ticketPriceID = ticketPriceID;
    }

    /**
     * Converts epoch milliseconds to a calendar date in the device's default zone. For example, 0
     * gives "1970-01-01" in UTC but "1969-12-31" in a zone behind UTC. If this is never called,
     * the date stays null.
     */
    public void setValidationStartTimeMs(final long timeMs){
        this.validityStartDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timeMs), ZoneId.systemDefault()).format(DateTimeFormatter.ISO_LOCAL_DATE);
    }
}
