package co.evmetec.hoponv2;

import android.content.Context;
import android.util.Log;

import co.evmetec.bluestatus.BlueReporterInterface;
import co.evmetec.bluestatus.BlueStatusReport;
import co.evmetec.common.HOAnalyticManager;

/**
 * Sends the daily Bluetooth status reports as analytics events (range and open/close state) and
 * writes the debug text to the log.
 */
class HOBlueReporter implements BlueReporterInterface {
    private static final String TAG = "HOBlueReporter";
    private final Context context;

    HOBlueReporter(Context context) {
        this.context = context;
    }

    @Override
    public void sendReport(BlueStatusReport blueStatusReport) {
        // Only known states are reported: open, or closed.
        String state = "open".equals(blueStatusReport.getStatusText())
                ? HOAnalyticManager.ABluetoothEvent.STATE_OPEN : HOAnalyticManager.ABluetoothEvent.STATE_CLOSE;
        HOAnalyticManager.getInstance().logEvent(context, new HOAnalyticManager.ABluetoothEvent(blueStatusReport.range, state));
    }

    @Override
    public void sendDebug(String str) {
        Log.v(TAG, str);
    }
}
