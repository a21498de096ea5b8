/*
 * Runs one ticket validation for a beacon code as a foreground service, then hands a successful
 * result to the boarding-pass screen. onHandleIntent accepts only the validate action and calls
 * doValidation. doValidation sets up the notification channel and shows an indeterminate-progress
 * notification through startForeground. It makes the blocking network call inside try/finally, so
 * the foreground state is dropped even if the call throws. handleSuccessResponse stops early for
 * the not-enough-tickets and confirm-auto-buy cases, and otherwise caches the response, logs an
 * analytics event and opens BoardingPass2 with the validations.
 */
package co.evmetec.hoponv2.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.common.HOAnalyticManager;
import co.evmetec.common.HOCrashManager;
import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.activities.BoardingPass2;
import co.evmetec.network2.CredentialException;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.ValidationV2;
import co.evmetec.network2.v2.requests.ValidationRequestBodyV2;
import co.evmetec.network2.v2.responses.ValidationResponseBodyV2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import retrofit2.Response;

public class ValidationForegroundIntentService extends IntentService {

    private static final String TAG = "Validation";

    /**
     * Filled lazily by getManager and reused afterwards.
     */
    private NotificationManager manager;

    private static final String VALIDATION_CHANNEL = "validationChannel";

    public ValidationForegroundIntentService() {
        // IntentService uses this name for its worker thread and handles queued intents one at a
        // time there, so validations never overlap.
        super("validationService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent or any other action is ignored, and no foreground notification is shown
        // for it.
        if (intent == null || !"co.evmetec.v2.action.validate".equals(intent.getAction()))
            return;
        doValidation(intent);
    }

    private void doValidation(final Intent intent) {
        // A missing beaconCode extra becomes 0 and is still sent to the server.
        final long beaconCode = intent.getLongExtra("beaconCode", 0);
        // On Android 8 and later the channel must exist before a notification using its id is
        // posted, or the notification is not shown.
        createNotifictionChannel();
        Notification notification = new NotificationCompat.Builder(getBaseContext(), VALIDATION_CHANNEL)
                .setSmallIcon(getSmallIcon())
                .setContentTitle(getString(R.string.validation_notification_title))
                .setProgress(0, 0, true) // buffer mode indeterminate progress bar
                .build();

        // Foreground id 1 differs from the 101 cancelled after success, so that cancel leaves this
        // progress notification alone; stopForeground(true) below removes it.
        startForeground(1, notification);

        try {
            networkValidation(beaconCode);
        } finally {
            stopForeground(true);
        }
    }


    /**
     * Fire the validation network call to the server
     * @param beaconCode the beacon code to send to the server
     */
    private void networkValidation(long beaconCode) {
        // Credential and network failures are printed and end the validation without any user
        // feedback; unsuccessful responses are dropped the same way.
        try {
            RestClientV2 restClient = RestClientV2.getClient(getApplicationContext());
            ValidationRequestBodyV2 body = new ValidationRequestBodyV2(beaconCode, 4);
            body.auto_buy = AppLaunchBase.getInstance(getBaseContext())
                .isSupported("co.evmetec.v2.support.singleRideAutoBuy");
            Response<ValidationResponseBodyV2> response = restClient.api.validation(body).execute();

            if (response.isSuccessful())
                handleSuccessResponse(response);

        } catch (CredentialException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void createNotifictionChannel() {
        // Channels exist only from API 26; re-creating an existing channel id keeps the importance
        // the user chose and only updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel =
                    new NotificationChannel(VALIDATION_CHANNEL, getBaseContext().getString(R.string.noti_channel_boarding_suggestion),
                            NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            mChannel.setLightColor(Color.GREEN);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getManager().createNotificationChannel(mChannel);
        }
    }

    private NotificationManager getManager() {
        if (manager == null) manager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        return manager;
    }

    private void handleSuccessResponse(Response<ValidationResponseBodyV2> response) {
        // Result code 2 is logged as not enough tickets; that case and a payload carrying
        // confirmAutoBuy both end here without caching or opening the boarding pass.
        if (response.body().getResultCode() == 2){
            Log.v(TAG, "Error: not enough tickets");
            return;
        } else if (response.body().getPayload() != null && response.body().getPayload().confirmAutoBuy!=null){

            return;
        }

        Log.v(TAG, "validationCall response success");
        final ArrayList<ValidationV2> validations = response.body().getData();
        // An empty or missing data list means there is nothing to show, so nothing is cached
        // either.
        if (validations != null && validations.size() > 0) {
            try {
                // The date passed here is the current moment rather than a point days ahead.
                HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson()).syncPutInCache(
                        "validationSaveKey",
                        Calendar.getInstance().getTime(),
                        response.body());

                // Only the first validation's vehicleID is reported.
                HOAnalyticManager.getInstance().logEvent(getApplicationContext(),
                        new HOAnalyticManager.ATravelEvent("bus", validations.get(0).vehicleID));

                getManager().cancel(101);
                Intent i = new Intent(getBaseContext(), BoardingPass2.class);
                // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK,
                // otherwise startActivity throws.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra ("parcelableArrayValidations", validations);
                startActivity(i);
            } catch (IOException e) {
                e.printStackTrace();

                // A failed cache write also skips the analytics event and boarding pass, since
                // they share this try block, and is reported to the crash manager.
                HOCrashManager.getInstance().logException(e);
            }
        }

    }

    private int getSmallIcon() {
        return R.drawable.evmetec_notification;
    }

}
