/*
 * Creates the country table in SQLite and fills it from a JSON raw resource parsed with Gson, one
 * row per entry, inside one transaction. onCreate stores the database in mDatabase so
 * loadCountries and addCountry can use it. onUpgrade drops the table and reruns onCreate, which
 * reloads all rows. The database name from SMSDatabase includes the default locale's ISO3
 * language, so each language gets its own database file, matching the localized names stored in
 * it.
 */
package co.evmetec.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import co.evmetec.hoponui.R;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * This creates/open the database.
 */
class CountryOpenHelper extends SQLiteOpenHelper
{
    private final Context mHelperContext;
    private SQLiteDatabase mDatabase;

    private static final String FTS_TABLE_CREATE =
        "CREATE TABLE " + SMSDatabase.FTS_VIRTUAL_TABLE +
            "(" + BaseColumns._ID + " integer primary key autoincrement, " +
            SMSDatabase.KEY_COUNTRY + ", " +
            SMSDatabase.KEY_COUNTRY_CODE + ");";

    private static final String TAG = "CountryOpenHelper";

    /**
     * Raising SMSDatabase.DATABASE_VERSION makes the platform call onUpgrade, which rebuilds the
     * table.
     */
    public CountryOpenHelper(Context context)
    {
        super(context, SMSDatabase.getDatabaseName(), null, SMSDatabase.DATABASE_VERSION);
        mHelperContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // mDatabase is assigned only here, so loadCountries and addCountry work only when reached
        // from onCreate.
        mDatabase = db;
        mDatabase.execSQL(FTS_TABLE_CREATE);
        loadCountries();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS " + SMSDatabase.FTS_VIRTUAL_TABLE);
        onCreate(db);
    }

    private void loadCountries()
    {
        Log.v(TAG, "loading countries...");

        InputStream rawResource = mHelperContext.getResources().openRawResource(R.raw.countries);
        Gson gson = new Gson();
        InputStreamReader reader = new InputStreamReader(rawResource);
        SMSDatabase.Country[] countrys;
        try
        {
            countrys = gson.fromJson(reader, SMSDatabase.Country[].class);
        }
        finally
        {
            try
            {
                reader.close();
            }
            catch (IOException e)
            {
                Log.w(TAG, "could not close countries resource", e);
            }
        }
        mDatabase.beginTransaction();

        // Clears any existing rows before inserting, so a reload never duplicates countries.
        mDatabase.delete(SMSDatabase.FTS_VIRTUAL_TABLE, null, null);

        for (SMSDatabase.Country country : countrys)
        {
            addCountry(country);
        }
        mDatabase.setTransactionSuccessful();
        mDatabase.endTransaction();
    }

    /**
     * Add a country to the country table.
     */
    private long addCountry(SMSDatabase.Country country)
    {
        ContentValues initialValues = new ContentValues();
        // The stored name comes from the ISO country code rendered in the default locale; for
        // example, code DE gives Germany under an English locale. The dial code goes in the second
        // column.
        String normalizeWord = new Locale("", country.code).getDisplayCountry();
        initialValues.put(SMSDatabase.KEY_COUNTRY, normalizeWord);
        initialValues.put(SMSDatabase.KEY_COUNTRY_CODE, country.dialCode);
        return mDatabase.insertOrThrow(SMSDatabase.FTS_VIRTUAL_TABLE, null, initialValues);
    }

}
