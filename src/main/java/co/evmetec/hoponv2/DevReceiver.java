/*
 * Broadcast receiver that acts on the "testAction" string extra. "notification" passes the intent
 * to BeInReceiverHelper.updateNotification, and "log" writes the stored user identifier at verbose
 * level. Any other or missing value does nothing.
 */
package co.evmetec.hoponv2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import co.evmetec.network2.CredentialException;
import co.evmetec.network2.SecureStorageV2;

public class DevReceiver extends BroadcastReceiver {
    private static final String TAG = "DevReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "onReceive");
        String action = intent.getStringExtra("testAction");

        if ("notification".equals(action)) {
            BeInReceiverHelper beInReceiverHelper = new BeInReceiverHelper(context);
            beInReceiverHelper.updateNotification(intent);
        } else if ("log".equals(action)) {
            try {
                Log.v(TAG, SecureStorageV2.getInstance(context).getUserIdentifier());
            } catch (CredentialException e) {
                e.printStackTrace();
            }
        }
    }
}
