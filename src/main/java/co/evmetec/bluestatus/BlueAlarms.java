/*
 * Schedules two daily repeating alarms that send the start-day and end-day actions to
 * BlueStateIntentService, at the hours held in BlueReporter's settings. cancelAlarms rebuilds the
 * same pending intents so AlarmManager can match and remove them. If BlueReporter.init has not run
 * before setAlarms, the default hours 0 and 23 apply.
 */
package co.evmetec.bluestatus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class BlueAlarms {
    /**
     * The two request codes differ, which keeps the start and end pending intents apart.
     */
    private static final int REQUEST_CODE_BLUE_ALARM_START = 74256;
    private static final int REQUEST_CODE_BLUE_ALARM_END = 74257;

    public static void setAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        setAlarm(alarmManager, createStartDayPendingIntent(context), BlueReporter.getInstance().blueSettings.startHour);
        setAlarm(alarmManager, createEndDayPendingIntent(context), BlueReporter.getInstance().blueSettings.endHour);
    }

    public static void cancelAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createStartDayPendingIntent(context));
        alarmManager.cancel(createEndDayPendingIntent(context));
    }

    private static PendingIntent createStartDayPendingIntent(Context context) {
        Intent intent = new Intent(context, BlueStateIntentService.class);
        intent.setAction(BlueStateIntentService.BLUE_ACTION_START_DAY);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code and
        // intent.
        return PendingIntent.getService(context, REQUEST_CODE_BLUE_ALARM_START, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static PendingIntent createEndDayPendingIntent(Context context) {
        Intent intent = new Intent(context, BlueStateIntentService.class);
        intent.setAction(BlueStateIntentService.BLUE_ACTION_END_DAY);
        return PendingIntent.getService(context, REQUEST_CODE_BLUE_ALARM_END, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static void setAlarm(AlarmManager alarmManager, PendingIntent pendingIntent, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Only the hour and minute are set, so seconds and milliseconds keep their current values.
        // If that hour has already passed today, the first trigger time is in the past and
        // AlarmManager delivers it right away.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
