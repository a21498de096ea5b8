/*
 * Handles the start-of-day, end-of-day and update actions on IntentService's worker thread. It
 * records the Bluetooth on/off state in BlueStatusHelper's daily files and reports through
 * BlueReporter's callback. Each intent first sends today's saved record as debug text, then
 * resolves a status code and dispatches on the action. Start of day creates today's file if it is
 * missing and reports yesterday's record split into segments. Update and end of day record the
 * status in today's file, which has no effect until start of day has created it.
 */
package co.evmetec.bluestatus;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

public class BlueStateIntentService extends IntentService {

    public static final String BLUE_ACTION_START_DAY = "startDay";
    public static final String BLUE_ACTION_END_DAY = "endDay";
    public static final String BLUE_ACTION_UPDATE = "update";
    public static final String BLUE_ACTION_SHOW = "show";

    /**
     * When present, this extra takes the place of the adapter's current state.
     */
    private static final String EXTRA_INTEGER_STATUS = "status";

    public BlueStateIntentService(String name) {
        super(name);
    }

    /**
     * The system creates services through a no-argument constructor, so this one supplies the
     * worker name.
     */
    public BlueStateIntentService() {
        super("BlueStateIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intentService) {
        // Gets data from the incoming Intent
        BlueReporter.getInstance().blueReporterInterface.sendDebug("onHandleIntent");
        Log.v("ContentValues", "onHandleIntent");
        if (intentService != null) {
            showCurrentStatus();

            int status = intentService.getIntExtra(EXTRA_INTEGER_STATUS, -1);
            // Codes: 1 for on, 2 for off, and 0 for the turning-on and turning-off states.
            if (status == -1) {
                int bluetoothState = BluetoothAdapter.getDefaultAdapter().getState();
                switch (bluetoothState) {
                    case BluetoothAdapter.STATE_OFF:
                        status = 2;
                        break;
                    case BluetoothAdapter.STATE_ON:
                        status = 1;
                        break;
                    default:
                        status = 0;
                }
            }

            // BLUE_ACTION_SHOW has no case, so that action only sends the debug text above.
            switch (intentService.getAction()) {
                case BLUE_ACTION_END_DAY:
                    endDay(status);
                    break;
                case BLUE_ACTION_START_DAY:
                    startDay(status);
                    break;
                case BLUE_ACTION_UPDATE:
                    updateStatus(status);
                    break;
            }
        }
    }

    private void showCurrentStatus() {
        BlueStatusSave blueStatusSave = null;
        try {
            BlueStatusHelper blueStatusHelper = BlueStatusHelper.getInstance(getBaseContext());
            blueStatusSave = blueStatusHelper.loadTodayFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (blueStatusSave != null) {
            BlueReporter.getInstance().blueReporterInterface.sendDebug(blueStatusSave.toString());
        } else {
            BlueReporter.getInstance().blueReporterInterface.sendDebug("blueStatusSave == null");
        }
    }

    private void updateStatus(int status) {
        // Any code other than 1, including 0, is labelled close in the debug text.
        BlueReporter.getInstance().blueReporterInterface.sendDebug("updatestatus:" + (status == 1 ? "open" : "close"));
        try {
            BlueStatusHelper blueStatusHelper = BlueStatusHelper.getInstance(getBaseContext());
            blueStatusHelper.updateState(status);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startDay(int status) {
        BlueReporter.getInstance().blueReporterInterface.sendDebug("startDaystatus:" + (status == 1 ? "open" : "close"));
        try {
            BlueStatusHelper blueStatusHelper = BlueStatusHelper.getInstance(getBaseContext());
            // Runs before reporting so today's file exists for later updates; a file that already
            // exists is left untouched.
            blueStatusHelper.startDay(status);
            ArrayList<BlueStatusReport> blueStatusReports = blueStatusHelper.createStatusReports(BlueReporter.getInstance().blueSettings.startHour, BlueReporter.getInstance().blueSettings.endHour, BlueReporter.getInstance().blueSettings.segments);
            if (blueStatusReports != null) {
                for (BlueStatusReport blueStatusReport : blueStatusReports) {
                    BlueReporter.getInstance().blueReporterInterface.sendReport(blueStatusReport);
                }
                // Yesterday's file is deleted only after its reports were built and sent. If that
                // file was missing or unreadable, createStatusReports returns null and nothing is
                // deleted.
                blueStatusHelper.deleteOld();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void endDay(int status) {
        BlueReporter.getInstance().blueReporterInterface.sendDebug("endDaystatus:" + (status == 1 ? "open" : "close"));
        try {
            BlueStatusHelper blueStatusHelper = BlueStatusHelper.getInstance(getBaseContext());
            // End of day records the status exactly as an update does.
            blueStatusHelper.updateState(status);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
