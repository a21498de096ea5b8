package co.evmetec.bluestatus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Alarms do not survive a reboot. BlueReporter.init enables this receiver, and on BOOT_COMPLETED it
 * sets the daily start and end alarms of BlueAlarms again.
 */
public class BlueBootReceiver extends BroadcastReceiver {
    private final static String TAG = "BlueBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.v(TAG, intent.getAction());
            BlueAlarms.setAlarms(context);
        }
    }
}
