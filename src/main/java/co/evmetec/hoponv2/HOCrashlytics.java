/*
 * Forwards crash-manager calls to the FirebaseCrashlytics singleton: log messages, the user id and
 * recorded exceptions.
 */
package co.evmetec.hoponv2;

import co.evmetec.common.HOCrashManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

class HOCrashlytics implements HOCrashManager.HOCrashInterface {
    @Override
    public void log(int priority, String tag, String message) {
        // priority and tag are dropped, and only the message text is logged.
        FirebaseCrashlytics.getInstance().log(message);
    }

    @Override
    public void setUserIdentifier(String userIdentifier) {
        FirebaseCrashlytics.getInstance().setUserId(userIdentifier);
    }

    @Override
    public void logException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }
}
