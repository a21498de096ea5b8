/*
 * Feeds a list of countries from a search suggestion Cursor, showing the name from
 * SUGGEST_COLUMN_TEXT_1 in each row. getItem turns a row into an SMSDatabase.Country that holds
 * the name and, from SUGGEST_COLUMN_TEXT_2, the dial code.
 */
package co.evmetec.hoponv2.adapters;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import co.evmetec.common.database.SMSDatabase;
import co.evmetec.hoponv2.R;

public class CountryCursorAdapter extends CursorAdapter {

    public CountryCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_country, parent, false);
        // The holder is stored once when the view is created, so bindView reads the TextView from
        // the tag without searching the view again.
        v.setTag(new VHolder(v));
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        VHolder holder = (VHolder) view.getTag();
        // String.valueOf turns a null column value into the text "null" instead of leaving the row
        // blank.
        String countryName = String.valueOf(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        holder.textView.setText(countryName);
    }

    @Override
    public Object getItem(int position) {
        Cursor cursor = getCursor();
        // This moves the adapter's shared cursor, so the cursor's position after getItem is the
        // requested one, not the position it had before.
        cursor.moveToPosition(position);
        SMSDatabase.Country country = new SMSDatabase.Country();
        country.name = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
        country.dialCode = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2));
        return country;
    }

    static class VHolder {
        private View rootView;
        private TextView textView;

        VHolder(View rootView) {
            this.rootView = rootView;
            this.textView = (TextView) rootView;
        }
    }
}
