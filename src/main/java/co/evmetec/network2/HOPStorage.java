/*
 * Keeps one app-private SharedPreferences file as a process-wide singleton holding settings:
 * Gson-serialized objects, longs, ints, boolean flags, an agency id and a saved locale. Creating
 * the first instance compares the stored schema version with STORAGE_VERSION and wipes the file
 * when the stored one is lower, so getInstance must run before stored values are read. Every write
 * goes through apply(), which updates the in-memory copy at once and writes to disk later.
 */
package co.evmetec.network2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Locale;

@SuppressWarnings({"SameParameterValue", "Duplicates"})
public class HOPStorage {

    private static final String PRIVATE_PREFS_KEY = "hopstorage";
    private static final String TAG = "SecureStorageV2";

    private static final String STORAGE_VERSION_KEY_V2 = "STORAGE_VERSION_V2";
    // Raising this above the stored value makes the next construction clear every key. A fresh
    // install reads 0, so it is cleared once and stamped with 1.
    private static final long STORAGE_VERSION = 1;

    private static HOPStorage instance = null;

    private final SharedPreferences mSharedPreferences;

    // Creates the instance on the first call only; later calls ignore their context argument and
    // return that same object.
    public static HOPStorage getInstance(Context context) {
        if (instance == null) {
            instance = new HOPStorage(context);
        }
        return instance;
    }

    private HOPStorage(Context context) {
        mSharedPreferences = context.getSharedPreferences(PRIVATE_PREFS_KEY, Context.MODE_PRIVATE);
        // A missing version reads as 0, as on first launch, and 1 > 0 triggers the wipe. Within
        // one editor, clear() is applied before the puts, so the new version stamp survives the
        // clear.
        long oldVersion = mSharedPreferences.getLong(STORAGE_VERSION_KEY_V2, 0);
        if (STORAGE_VERSION > oldVersion) {
            mSharedPreferences
                    .edit()
                    .clear()
                    .putLong(STORAGE_VERSION_KEY_V2, STORAGE_VERSION)
                    .apply();
            Log.w(TAG, "constructor clear");
        }
    }

    // Clears the same file without needing the singleton, and this also removes the version stamp.
    // A later construction then reads 0 and clears once more.
    public static void clearData(Context context) {
        Log.w(TAG, "clearData");
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences(PRIVATE_PREFS_KEY, Context.MODE_PRIVATE);
        sharedPreferences
                .edit()
                .clear()
                .apply();
    }

    public synchronized <T> void setObjectV1(String key, T obj) {
        String value = new Gson().toJson(obj);
        mSharedPreferences
                .edit()
                .putString(key, value)
                .apply();
    }

    // Returns null when the key is absent. Otherwise it parses the stored JSON into objType and
    // throws JsonSyntaxException when the text does not fit.
    public synchronized <T> T getObjectV1(String key, Class<T> objType) throws JsonSyntaxException {
        String value = mSharedPreferences.getString(key, null);
        return value == null ? null : new Gson().fromJson(value, objType);
    }

    // An absent key reads as 0, which looks the same as a stored 0.
    public long getLong(String key) {
        return mSharedPreferences.getLong(key, 0);
    }

    public void setLong(String key, long value) {
        mSharedPreferences.edit().putLong(key, value).apply();
    }

    public void setInt(String key, int value) {
        mSharedPreferences.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return mSharedPreferences.getInt(key, defaultValue);
    }

    public void setDoNotShow(String key, boolean value) {
        mSharedPreferences.edit().putBoolean(key, value).apply();
    }

    public void setShow(String key, boolean value) {
        mSharedPreferences.edit().putBoolean(key, value).apply();
    }

    // Returns false until a value has been stored for key.
    public boolean shouldNotShow(String key) {
        return mSharedPreferences.getBoolean(key, false);
    }

    public boolean shouldShow(String key) {
        return mSharedPreferences.getBoolean(key, false);
    }

    // Like the static variant, this drops the version stamp too, so the next process that builds
    // the singleton clears the file again.
    public synchronized void clearData() {
        Log.w(TAG, "clearData");
        mSharedPreferences
                .edit()
                .clear()
                .apply();
    }

    public synchronized void setAgencyId(final String agencyId) {
        mSharedPreferences.edit().putString(KEY_AGENCY_ID, agencyId).apply();
    }

    public synchronized String getAgencyID() {
        return mSharedPreferences.getString(KEY_AGENCY_ID, null);
    }

    // Returns 0 when nothing is stored; the unit is whatever the caller passed to
    // setShouldNotShowTill.
    public long shouldNotShowTill(String key) {
        return mSharedPreferences.getLong(key, 0);
    }


    public void setShouldNotShowTill(String key, long end) {
        mSharedPreferences.edit().putLong(key, end).apply();
    }

    private static final String KEY_AGENCY_ID = "agencyID";

    private static final String LOCALE_COUNTRY = "localCountry";
    private static final String LOCALE_LANGUAGE = "localeLanguage";
    public void setLocale(Locale locale) {
        String country = null;
        String language = null;
        // With a null locale both parts stay null, and putString with null removes those keys, so
        // getLocale afterwards returns null.
        if (locale != null) {
            country = locale.getCountry();
            language = locale.getLanguage();
        }
        mSharedPreferences.edit()
                .putString(LOCALE_COUNTRY, country)
                .putString(LOCALE_LANGUAGE, language)
                .apply();
    }
    public Locale getLocale() {
        String country = mSharedPreferences.getString(LOCALE_COUNTRY, null);
        String language = mSharedPreferences.getString(LOCALE_LANGUAGE, null);
        // Empty strings count as present, so a locale with language "en" and country "" still
        // round-trips.
        if (country == null || language == null) {
            return null;
        } else {
            return new Locale(language, country);
        }
    }
}
