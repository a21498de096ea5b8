/*
 * Lists countries from the SMSProvider content provider and narrows them as the user types in the
 * toolbar search view. Tapping a row returns its name and dial code to the caller. Each query
 * change stores the text in filterString and restarts loader 0. onCreateLoader then builds a new
 * CursorLoader from it, and onLoadFinished swaps the resulting cursor into the adapter.
 */
package co.evmetec.hoponv2.activities;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import co.evmetec.common.database.SMSDatabase;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.adapters.CountryCursorAdapter;
import co.evmetec.hoponv2.database.SMSProvider;

public class CountrySearch extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    private CountryCursorAdapter countryCursorAdapter;
    private String filterString;

    private static final String TAG = "CountrySearch";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Starts with no cursor; rows appear once onLoadFinished swaps one in.
        countryCursorAdapter = new CountryCursorAdapter(getBaseContext(), null, true);

        // Loader id 0 is shared with restartLoader, so each restart replaces this same loader.
        getLoaderManager().initLoader(0, null, this);

        final ListView countryListView = (ListView) findViewById(R.id.countryList);
        countryListView.setAdapter(countryCursorAdapter);
        countryListView.setOnItemClickListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.country_search, menu);

        // The search box is the action view of the without_vehicle menu item.
        SearchView searchView = (SearchView) menu.findItem(R.id.without_vehicle).getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                CountrySearch.this.filterString = s;
                // Restarting discards the current loader and calls onCreateLoader again with the
                // new filterString.
                getLoaderManager().restartLoader(0, null, CountrySearch.this);
                return false;
            }
        });

        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String[] projection = {"suggest_text_1", "suggest_text_2"};

        // A null or empty filter loads every row with no selection arguments.
        if (filterString == null || filterString.length() <= 0) {
            return new CursorLoader(this, SMSProvider.CONTENT_URI, projection, null, null, null);
        }

        // The text is wrapped in % for a contains-style match, e.g. "ger" becomes "%ger%". The
        // selection is null, so the provider decides how the argument is applied.
        String[] selectionArgs = new String[]{'%' + filterString + '%'};

        return new CursorLoader(this, SMSProvider.CONTENT_URI, projection, null, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader owns and closes it.
        countryCursorAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases its cursor.
        countryCursorAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast relies on the adapter's getItem returning an SMSDatabase.Country for the row.
        SMSDatabase.Country country = (SMSDatabase.Country) parent.getAdapter().getItem(position);

        Intent returnIntent = new Intent();
        // The caller reads "countryName" and "countryCode" from the result with RESULT_OK.
        returnIntent.putExtra("countryName", country.name);
        returnIntent.putExtra("countryCode", country.dialCode);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
