/*
 * Hands a text log to a separate reporter app by starting its service with an explicit package and
 * a text extra, then logs whether startService found that service, shown as a non-null component.
 */
package co.evmetec.hoponv2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

public class Report {
    private static final String TAG = "ContentValues";

    private static void reporterSend(@NonNull final Context mCtx, @NonNull String logToSend) {
        Intent intent = new Intent("co.evmetec.reporter.action.REPORT");
        intent.setPackage("co.evmetec.reporter");
        intent.putExtra("co.evmetec.reporter.extra.TEXT", logToSend);
        ComponentName componentName = mCtx.startService(intent);
        Log.v(TAG, "reporterSend:ComponentName" + (componentName != null));
    }
}
