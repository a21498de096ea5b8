/*
 * Keeps one shared wrapper, created on first use, around the app's private SharedPreferences file
 * and reads strings from it. clearData wipes the same file through any Context, with or without
 * that instance.
 */
package co.evmetec.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Accessors for locally persisted data.
 */
public class LocalData {

    private static final String PRIVATE_PREFS_KEY = "EvmeTecDefaultKey";
    private static LocalData instance;
    private final SharedPreferences mSharedPreferences;

    private LocalData(Context context) {
        mSharedPreferences = context.getSharedPreferences(PRIVATE_PREFS_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Only the Context from the first call is used; later calls return the cached instance and
     * ignore their argument.
     */
    public static LocalData getInstance(Context context) {
        if (instance == null){
            instance = new LocalData(context);
        }
        return instance;
    }

    public static void clearData(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PRIVATE_PREFS_KEY, Context.MODE_PRIVATE);
        // apply() commits in memory at once and writes to disk in the background, so a read
        // straight after sees the cleared file.
        sharedPreferences.edit().clear().apply();
    }

    public String getString(String key, String defaultValue) {
        return mSharedPreferences.getString(key, defaultValue);
    }
}
