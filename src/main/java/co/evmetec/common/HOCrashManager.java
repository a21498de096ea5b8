package co.evmetec.common;

import android.util.Log;

/**
 * Holds the global crash reporter. Until init is called, getInstance returns a reporter that
 * writes to the Android log, so callers never need a null check.
 */
public class HOCrashManager {

    private static final String TAG = "HOCrashManager";

    private static HOCrashInterface sHoCrashInterface;

    public static HOCrashInterface getInstance() {
        if (sHoCrashInterface == null) {
            sHoCrashInterface = new HOCrashInterface() {
                @Override
                public void log(int priority, String tag, String message) {
                    Log.println(priority, tag, message);
                }

                @Override
                public void setUserIdentifier(String userIdentifier) {
                }

                @Override
                public void logException(Throwable throwable) {
                    Log.e(TAG, "exception", throwable);
                }
            };
        }
        return sHoCrashInterface;
    }

    /**
     * Replaces the reporter for every later getInstance call.
     */
    public static void init(HOCrashInterface hoCrashInterface) {
        HOCrashManager.sHoCrashInterface = hoCrashInterface;
    }

    public interface HOCrashInterface {
        void log(int priority, String tag, String message);

        void setUserIdentifier(String userIdentifier);

        void logException(Throwable throwable);
    }
}
