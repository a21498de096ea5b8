// Stand-in for the OneSignal push SDK, which can't be had here: the service a received push is
// handed to. It is started with the push in its intent (EXTRA_TITLE, EXTRA_BODY and
// EXTRA_ADDITIONAL_DATA, a JSON object text), works on a background thread like an IntentService,
// and shows the push as a notification unless onNotificationProcessing returns true.
package com.onesignal;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationExtenderService extends IntentService {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_ADDITIONAL_DATA = "additionalData";

    private static final String TAG = "NotificationExtender";
    private static final String CHANNEL_ID = "push";

    public NotificationExtenderService() {
        super("NotificationExtenderService");
    }

    /**
     * Returns true when the push was handled and must not be shown.
     */
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    /**
     * Public so that a caller already on a worker thread can hand a push over synchronously.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        OSNotificationReceivedResult result = new OSNotificationReceivedResult();
        result.payload.title = intent.getStringExtra(EXTRA_TITLE);
        result.payload.body = intent.getStringExtra(EXTRA_BODY);
        String data = intent.getStringExtra(EXTRA_ADDITIONAL_DATA);
        if (data != null) {
            try {
                result.payload.additionalData = new JSONObject(data);
            } catch (JSONException e) {
                Log.w(TAG, "additional data is not a JSON object", e);
            }
        }

        if (!onNotificationProcessing(result)) {
            display(result.payload);
        }
    }

    private void display(OSNotificationPayload payload) {
        if (payload.title == null && payload.body == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(payload.title)
                .setContentText(payload.body)
                .setAutoCancel(true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, flags));
        }
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
