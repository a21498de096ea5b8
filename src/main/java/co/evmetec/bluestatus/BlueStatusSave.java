/*
 * Records one status value per hour of the day, indexed by the device clock's hour. The
 * constructor seeds the current hour. Each updateBlueStats call fills the hours from the previous
 * update up to now, and keeps STATUS_CLOSE over later values. getStatusAtRange reports a status
 * only when a run of hours all agree.
 */
package co.evmetec.bluestatus;

import java.util.Calendar;

public class BlueStatusSave {

    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_OPEN = 1;
    public static final int STATUS_CLOSE = 2;

    /**
     * Indexed by Calendar.HOUR_OF_DAY, so valid slots are 0 to 23.
     */
    int[] blueSavesHours = new int[24];
    int lastHour;

    BlueStatusSave(int beacons) {
        for (int hour = 0; hour < blueSavesHours.length ; hour++) {
            blueSavesHours[hour] = STATUS_UNKNOWN;
        }

        lastHour = getHour();
        blueSavesHours[lastHour] = beacons;
    }

    void updateBlueStats(int beacons) {
        int hour = getHour();
        // Filling starts after the last updated hour: last 5 and now 8 fills 6 to 8. After
        // midnight (last 22, now 1), min picks 1, so only the current hour is written.
        int minFilPart = Math.min(hour , lastHour+1);
        for (int hourToFillPart = minFilPart ; hourToFillPart <= hour && hourToFillPart < blueSavesHours.length; hourToFillPart++) {
            // A close value always overwrites, and a slot already holding close keeps it; any
            // other value replaces the slot.
            blueSavesHours[hourToFillPart] = beacons == STATUS_CLOSE?beacons:blueSavesHours[hourToFillPart]== STATUS_CLOSE?blueSavesHours[hourToFillPart]:beacons;
        }
        lastHour = hour;
    }

    int getHour() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Compares hours from startHour up to, but not including, endHour. When endHour <= startHour,
     * the slot at startHour is returned as is.
     */
    public int getStatusAtRange(int startHour,int endHour){
        int status = blueSavesHours[startHour];
        int currentHour = startHour;
        while(currentHour<endHour){
            if(status != blueSavesHours[currentHour]){
                return STATUS_UNKNOWN;
            }
            currentHour++;
        }
        return status;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (int hour = 0; hour < blueSavesHours.length ; hour++) {
            result.append(hour);
            result.append(" ");
            result.append(blueSavesHours[hour]);
            result.append("---");
        }
        return result.toString();
    }

    public static String statusString(int status) {
        switch (status) {
            case BlueStatusSave.STATUS_OPEN:
                return "open";
            case BlueStatusSave.STATUS_CLOSE:
                return "closed";
            default:
                return "unknown";
        }
    }
}
