/*
 * Shows a list of HOAppProperties as name/value rows in an AdapterView. getView inflates
 * row_app_properties only when no recycled row is handed in. It keeps the row's two TextViews in a
 * ViewHolder stored as the row's tag, so a reused row reads the holder back and does not search
 * its views again. The adapter keeps the caller's list itself, not a copy, so count and items
 * follow that list.
 */
package co.evmetec.hoponui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.evmetec.common.HOAppProperties;

import java.util.ArrayList;

public class AppPropertiesAdapter extends BaseAdapter {
    static class ViewHolder {
        View rootView;
        TextView name;
        TextView value;

        public ViewHolder(View v) {
            rootView = v;
            name = v.findViewById(R.id.propName);
            value = v.findViewById(R.id.propValue);
        }
    }

    private ArrayList<HOAppProperties> appProperties;

    /**
     * The list must not be null, because getCount and getItem call it directly.
     */
    public AppPropertiesAdapter(ArrayList<HOAppProperties> appProperties) {
        this.appProperties = appProperties;
    }

    @Override
    public int getCount() {
        return appProperties.size();
    }

    @Override
    public Object getItem(int position) {
        return appProperties.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Not relevant.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // attachToRoot is false because the AdapterView adds the returned row itself; the
            // parent is still passed so that the layout params resolve.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_app_properties, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // The cast holds because every row this adapter creates gets its holder tag at
            // inflation.
            holder = (ViewHolder) convertView.getTag();
        }

        HOAppProperties property = (HOAppProperties) getItem(position);
        holder.name.setText(property.name);
        holder.value.setText(property.value);

        return convertView;
    }
}
