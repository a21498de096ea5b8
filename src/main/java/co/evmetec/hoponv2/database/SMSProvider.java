/*
 * Answers read-only country lookups from SMSDatabase through the content-provider interface. query
 * matches the URI against a static matcher and sends it to one of four paths: a search, a lookup
 * by row id, a lookup by country code, or a reset that replaces the database object. getType
 * reports a MIME type for the same URI kinds. insert, delete and update always throw
 * UnsupportedOperationException.
 */
package co.evmetec.hoponv2.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import co.evmetec.common.database.SMSDatabase;

public class SMSProvider extends ContentProvider {

    /**
     * Not final, but the matcher and the three URIs below are built from its value at class
     * initialisation, so reassigning it later changes none of them.
     */
    public static String AUTHORITY = "co.evmetec.svlubeck.SMSProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/country");
    public static final Uri COUNTRY_CODE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/country/country_code");
    public static final Uri RESET_URI = Uri.parse("content://" + AUTHORITY + "/reset");

    public static final String COUNTRY_MIME_TYPE = "vnd.android.cursor.dir/vnd.evmetec.country";
    public static final String COUNTRY_CODE_MIME_TYPE = "vnd.android.cursor.item/vnd.evmetec.country_code";


    String TAG = "DictionaryProvider";

    /**
     * Constants for the Uri matcher to know what action is being asked for
     */
    private static final int SEARCH_COUNTRIES = 0;
    private static final int GET_COUNTRY = 1;
    private static final int GET_COUNTRY_BY_CODE = 2;
    /**
     * Match codes only need to differ from each other and from UriMatcher.NO_MATCH.
     */
    private static final int RESET = 9;

    private static final UriMatcher sURIMatcher = buildUriMatcher();

    /**
     * Sets up a uri matcher for the country queries and the reset request.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(AUTHORITY, "country", SEARCH_COUNTRIES);          // to search countries
        // "#" matches only a numeric segment, so "country/abc" gives NO_MATCH, while
        // "country/country_code/de" has three segments and reaches the next pattern instead.
        matcher.addURI(AUTHORITY, "country/#", GET_COUNTRY);          // to get a country by row id
        matcher.addURI(AUTHORITY, "country/country_code/*", GET_COUNTRY_BY_CODE);          // to get a country by its code
        matcher.addURI(AUTHORITY, "reset", RESET);          // to reopen the database
        return matcher;
    }

    private SMSDatabase mSMSDatabase;

    @Override
    public boolean onCreate() {
        // A single SMSDatabase serves all queries until the reset path swaps in a new one.
        mSMSDatabase = new SMSDatabase(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (sURIMatcher.match(uri)) {
            case SEARCH_COUNTRIES:
                // With no selectionArgs, search runs with no filter; otherwise only the first
                // argument is used as the term. The selection, projection and sortOrder parameters
                // are ignored on every path.
                if (selectionArgs == null)
                    return search();
                return search(selectionArgs[0]);
            case GET_COUNTRY:
                return getCountry(uri);
            case GET_COUNTRY_BY_CODE:
                return getCountryByCode(uri);
            case RESET:
                // Replaces the database object and returns a null cursor rather than any rows.
                return doReset();
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

    private Cursor doReset() {
        mSMSDatabase = new SMSDatabase(getContext());
        return null;
    }

    private Cursor search(String query) {
        // The term is lowercased before the lookup, so "GER" is passed on as "ger".
        query = query.toLowerCase();
        String[] columns = new String[] {
                "_id",
                "suggest_text_1",
                "suggest_text_2"};
        return mSMSDatabase.getCountryMatches(query, columns);
    }

    private Cursor search() {
        String[] columns = new String[] {
                "_id",
                "suggest_text_1",
                "suggest_text_2"};
        return mSMSDatabase.getCountryMatches(null, columns);

    }

    private Cursor getCountry(Uri uri) {
        String rowId = uri.getLastPathSegment();
        String[] columns = new String[] {
                "suggest_text_1",
                "suggest_text_2"};

        return mSMSDatabase.getCountry(rowId, columns);
    }

    private Cursor getCountryByCode(Uri uri) {
        String contryCode = uri.getLastPathSegment();
        String[] columns = new String[] {
                "suggest_text_1",
                "suggest_text_2"};

        return mSMSDatabase.getCountryByCode(contryCode, columns);
    }

    @Override
    public String getType(Uri uri) {
        switch (sURIMatcher.match(uri)) {
            case SEARCH_COUNTRIES:
                return COUNTRY_MIME_TYPE;
            case GET_COUNTRY:
            // Both single-country lookups report the item MIME type, while the search reports the
            // directory type.
            case GET_COUNTRY_BY_CODE:
                return COUNTRY_CODE_MIME_TYPE;
            case RESET:
                return null;
            default:
                throw new IllegalArgumentException("Unkown URL " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
