// Stand-in for the Firebase Crashlytics SDK, which can't be had here (its artifacts don't resolve
// and the crash reporting service can't be reached): the calls the app makes are written to the
// Android log instead of being sent.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private String userId;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, "[" + userId + "] " + message);
    }

    public void setUserId(String identifier) {
        userId = identifier;
        Log.i(TAG, "user id " + identifier);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "[" + userId + "] non-fatal exception", throwable);
    }
}
