/*
 * Builds and reposts a single high-priority notification for beacon boarding suggestions. The
 * constructor registers the channel on API 26 and later, then prepares one shared builder with
 * icon, color, vibration, default sound and auto-cancel. Each updateNotification(Intent) call
 * overwrites title and text on that builder and posts it. Action buttons start the validation
 * service with the beacon code, and tapping the body opens a confirm-ride screen chosen from the
 * ticket type. Because the builder is reused, actions and the tap target from an earlier call stay
 * in place when a later intent supplies none.
 */
package co.evmetec.hoponv2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import co.evmetec.hoponv2.activities.ConfirmMonthRideActivity;
import co.evmetec.hoponv2.activities.ConfirmSingleRideActivity;
import co.evmetec.hoponv2.services.ValidationForegroundIntentService;

import java.util.ArrayList;
import java.util.Random;

/**
 * this class have several responsibilities:
 * 1. create channel for beacon notifications
 * 2. create a main notification
 * 3. update the main notification when new actions or type is send
 */
public class BeInReceiverHelper {
    /**
     * Channel id used both to register the channel and to build notifications; on API 26+ a
     * notification posted to an unregistered channel id is not shown.
     */
    public final static String BE_CHANNEL = "bechannel";
    private Context mContext;
    private NotificationManager manager;
    private Uri soundUri;
    private NotificationCompat.Builder mBuilder;
    private Random random;

    public BeInReceiverHelper(Context context) {
        mContext=context;
        soundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // soundUri has to be assigned before createNotificationBuilder runs, because the builder
        // reads it in setSound.
        createNotifictionChannel();
        createNotificationBuilder();
        random = new Random();

    }

    private void createNotifictionChannel() {
        // Channels exist only from API 26; on older versions the builder's priority, sound and
        // vibration settings apply instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(BE_CHANNEL,
                    mContext.getString(R.string.noti_channel_boarding_suggestion), NotificationManager.IMPORTANCE_HIGH);
            //Configure the notification channel.
            channel.setLightColor(Color.GREEN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getManager().createNotificationChannel(channel);
        }
    }

    private void createNotificationBuilder() {
        // The vibrate array alternates off and on durations in milliseconds, so the pattern starts
        // with a 100 ms pause followed by 200 ms of vibration.
        mBuilder = new NotificationCompat.Builder(mContext, BE_CHANNEL)
                .setSmallIcon(getSmallIcon())
                .setColor(Color.parseColor("#32ADC9"))
                .setPriority(Notification.PRIORITY_HIGH)
                .setVibrate(new long[]{100, 200, 300, 400, 300, 200, 100})
                .setSound(soundUri)
                .setAutoCancel(true);
    }

    /**
     * Fetched lazily, because the constructor's channel setup needs it before any update does.
     */
    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;

    }



    private int getSmallIcon() {
        return R.drawable.evmetec_notification;
    }

    public void updateNotification(){

    }

    /**
     * A missing beaconCode extra becomes 0, and that value is passed on to both the action buttons
     * and the tap target.
     */
    public void updateNotification(Intent intent) {
        String title = intent.getStringExtra("title");
        String text = intent.getStringExtra("text");
        String ticketType = intent.getStringExtra("ticketType");
        long beaconCode = intent.getLongExtra("beaconCode", 0);

        mBuilder.setContentTitle(title);
        mBuilder.setContentText(text);
        ArrayList<String> actions = intent.getStringArrayListExtra("actions");
        if (actions != null) {
            Intent nextIntent = getPayNowIntent(beaconCode);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so every button carries the latest beacon code.
            PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // mActions is cleared so that repeated updates don't stack buttons; a list such as two
            // labels yields two buttons that fire the same validate request.
            mBuilder.mActions.clear();
            for (String action : actions) {
                mBuilder.addAction(android.R.drawable.sym_action_call, action, pendingIntent);
            }
        }
        // When the ticket type maps to no activity, the content intent from an earlier update
        // stays on the builder.
        Intent nextIntent = getNextActivityIntent(ticketType, beaconCode);
        if (nextIntent != null) {
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);
        }

        // The fixed id makes each call replace the previous notification instead of adding
        // another.
        getManager().notify(Extras.NOTIFICATION_ID_BE, mBuilder.build());
    }

    /**
     * "single" and "monthly" map to fixed screens, and "random" picks one of the two by coin flip;
     * null becomes an empty string because a switch on a null String throws.
     */
    private Intent getNextActivityIntent(String ticketType, long beaconCode) {
        Intent intent = null;
        switch (ticketType == null ? "" : ticketType) {
            case "single":
                intent = new Intent(mContext, ConfirmSingleRideActivity.class);
                break;
            case "monthly":
                intent = new Intent(mContext, ConfirmMonthRideActivity.class);
                break;
            case "random":
                if (random.nextBoolean()) {
                    intent = new Intent(mContext, ConfirmSingleRideActivity.class);
                } else {
                    intent = new Intent(mContext, ConfirmMonthRideActivity.class);
                }
        }

        // unknown ticket types open no activity
        if (intent != null) {
            // NEW_TASK is required to start an activity from a non-activity context, and
            // CLEAR_TASK also clears the task the activity would join.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("beaconCode", beaconCode);
        }
        return intent;
    }

    /**
     * Explicit intent for ValidationForegroundIntentService, carrying the validate action string
     * and the beaconCode extra.
     */
    private Intent getPayNowIntent(long beaconCode) {
        Intent payNowIntent = new Intent(mContext, ValidationForegroundIntentService.class);
        payNowIntent.setAction("co.evmetec.v2.action.validate");
        payNowIntent.putExtra("beaconCode", beaconCode);
        return payNowIntent;
    }
}
