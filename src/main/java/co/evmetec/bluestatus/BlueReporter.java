/*
 * Holds, for the whole process, the client's report callback and the day-window settings that
 * BlueAlarms and BlueStateIntentService read. init swaps in the client's callback and settings and
 * enables the Bluetooth state and boot receivers. Before init runs, a no-op callback and the
 * default settings are in place, so readers never meet a null.
 */
package co.evmetec.bluestatus;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class BlueReporter {
    private static BlueReporter blueReporter = new BlueReporter();

    /**
     * Calls made before init go to these empty methods and are dropped.
     */
    public BlueReporterInterface blueReporterInterface = new BlueReporterInterface() {
        @Override
        public void sendReport(BlueStatusReport blueStatusReport) {
        }

        @Override
        public void sendDebug(String string) {
        }
    };

    public static class BlueSettings {
        public int startHour;
        public int endHour;
        /**
         * Number of equal slices the start-to-end hour window is split into for reports.
         */
        public int segments;

        public BlueSettings(int startHour, int endHour, int segments) {
            this.startHour = startHour;
            this.endHour = endHour;
            this.segments = segments;
        }
    }

    /**
     * The defaults cover hours 0 to 23 as one segment.
     */
    public BlueSettings blueSettings = new BlueSettings(0, 23, 1);

    private BlueReporter() {

    }

    public static BlueReporter getInstance() {
        return blueReporter;
    }

    public static void init(Context context, BlueReporterInterface blueReporterInterface, BlueSettings blueSettings) {
        blueReporter.blueReporterInterface = blueReporterInterface;
        blueReporter.blueSettings = blueSettings;

        ComponentName receiver = new ComponentName(context, BSReceiver.class);
        PackageManager pm = context.getPackageManager();
        // Enabling both receivers here lets Bluetooth state and boot broadcasts reach them once
        // init has run.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);

        ComponentName componentName = new ComponentName(context, BlueBootReceiver.class);
        PackageManager pm1 = context.getPackageManager();
        pm1.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);


    }
}
