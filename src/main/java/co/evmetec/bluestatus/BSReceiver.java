/*
 * Turns Bluetooth adapter state broadcasts into update requests for BlueStateIntentService. Only
 * the final on and off states start the service; intermediate states are ignored.
 */
package co.evmetec.bluestatus;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BSReceiver extends BroadcastReceiver {
    private final static String TAG = "BSReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.v(TAG, action);
        String status=null;
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                status = "close";
            } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                status = "open";
            }

            // status only decides whether the service starts. No status extra is attached, so the
            // service reads the adapter state itself.
            if(status!=null) {
                Intent intentService = new Intent(context, BlueStateIntentService.class);
                intentService.setAction(BlueStateIntentService.BLUE_ACTION_UPDATE);
                context.startService(intentService);
            }
        }
    }

}
