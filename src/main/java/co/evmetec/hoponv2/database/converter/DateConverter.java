/*
 * Converts a Date to and from epoch milliseconds stored as a Long, and a ZonedDateTime to and from
 * ISO zoned-date-time text. Each method returns null for null input. The two static methods are
 * what LocalStateDao_Impl calls when it binds and reads date columns.
 */
package co.evmetec.hoponv2.database.converter;

import java.util.Date;

import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class DateConverter {

    /**
     * ISO_ZONED_DATE_TIME keeps the zone, so text written by toZonedDateTimeString parses back to
     * the same zone here.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ISO_ZONED_DATE_TIME;

    public static Date toDate(Long timestamp) {
        return timestamp == null ? null : new Date(timestamp);
    }

    public static Long toTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }

    public String toZonedDateTimeString(ZonedDateTime zonedDateTime) {
        String zonedDateTimeString = null;
        if (zonedDateTime != null)
            zonedDateTimeString = FORMATTER.format(zonedDateTime);

        return zonedDateTimeString;
    }

    public ZonedDateTime StringToZoneDataTime(String zonedDateTimeString) {
        ZonedDateTime zonedDateTime = null;
        if (zonedDateTimeString != null) {
            zonedDateTime = FORMATTER.parse(zonedDateTimeString, ZonedDateTime::from);
        }
        return zonedDateTime;
    }
}
