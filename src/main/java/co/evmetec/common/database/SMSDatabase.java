package co.evmetec.common.database;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class SMSDatabase
{
    public static final int DATABASE_VERSION = 14;
    private static final String TAG = "SMSDatabase";

    //The columns of the country table
    public static final String KEY_COUNTRY = SearchManager.SUGGEST_COLUMN_TEXT_1;
    public static final String KEY_COUNTRY_CODE = SearchManager.SUGGEST_COLUMN_TEXT_2;

    //The name of the country table
    public static final String FTS_VIRTUAL_TABLE = "FTS" + "country";

    private final CountryOpenHelper mDatabaseOpenHelper;

    public static class Country
    {
        public String code;
        @SerializedName("dial_code")
        public String dialCode;
        @SerializedName("name")
        public String name;
    }


    public SMSDatabase(Context context)
    {
        mDatabaseOpenHelper = new CountryOpenHelper(context);
    }

    /**
     * Returns Cursor over the country with the given row id
     *
     * @param rowId   the row id of the country
     * @param columns The columns to include, if null then all are included
     * @return Cursor over the matching country, or null if none found.
     */
    public Cursor getCountry(String rowId, String[] columns)
    {

        String selection = "rowid = ?";
        String[] selectionArgs = new String[]{rowId};

        return query(selection, selectionArgs, columns);

		/* This builds a query that looks like:
         *     SELECT <columns> FROM <table> WHERE rowid = <rowId>
		 */
    }

    public Cursor getCountryByCode(String query, String[] columns)
    {
        String selection = SMSDatabase.KEY_COUNTRY_CODE + " like ?";
        String[] selectionArgs = new String[]{query};

        return query(selection, selectionArgs, columns);

		/* This builds a query that looks like:
         *     SELECT <columns> FROM <table> WHERE suggest_text_2 like <query>
		 */
    }


    /**
     * Returns Cursor over all countries that match the query
     *
     * @param query   The string to search for
     * @param columns The columns to include, if null then all are included
     * @return Cursor over all countries that match, or null if none found.
     */
    public Cursor getCountryMatches(String query, String[] columns)
    {
        String selection;
        String[] selectionArgs;
        if (null != query)
        {
            selection =  SMSDatabase.KEY_COUNTRY + " LIKE ?";
            selectionArgs = new String[]{query};
        }
        else
        {
            selection = null;
            selectionArgs = null;
        }
        return query(selection, selectionArgs, columns);

		/* This builds a query that looks like:
		 *     SELECT <columns> FROM <table> WHERE suggest_text_1 LIKE <query>
		 */
    }

    private Cursor query(String selection, String[] selectionArgs, String[] columns)
    {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(SMSDatabase.FTS_VIRTUAL_TABLE);

        Cursor cursor = builder.query(mDatabaseOpenHelper.getReadableDatabase(),
            columns, selection, selectionArgs, null, null, null);

        if (cursor == null)
        {
            return null;
        }
        else if (!cursor.moveToFirst())
        {
            cursor.close();
            return null;
        }
        return cursor;
    }

    public static String getDatabaseName()
    {
        return "country" + Locale.getDefault().getISO3Language();
    }
}
