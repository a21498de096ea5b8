/*
 * Pairs an hour range text such as 8-12 with a status code whose text comes from
 * BlueStatusSave.statusString.
 */
package co.evmetec.bluestatus;

import java.util.Locale;

public class BlueStatusReport {
    public String range;
    int status;

    BlueStatusReport(int start, int end, int status) {
        range = String.format(Locale.ENGLISH, "%d-%d", start, end);
        this.status = status;
    }

    public String getStatusText() {
        return BlueStatusSave.statusString(status);
    }

    @Override
    public String toString() {
        return range + " " + BlueStatusSave.statusString(status);
    }
}
