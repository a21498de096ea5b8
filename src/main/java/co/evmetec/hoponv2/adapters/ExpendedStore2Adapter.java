/*
 * Builds a two-level list of store tickets for an expandable list view. setStoreTickets keeps only
 * plans whose displayAt() is 2, buckets them into zone groups keyed by zoneId, and sorts both
 * levels before notifying the view. Groups are ordered by zone display order, and the tickets
 * inside each group by the price of their first ticket profile. The view callbacks read positions
 * straight from the built list. Row views are recycled through holder objects kept in each view's
 * tag, and prices are formatted as currency for the app's target locale.
 */
package co.evmetec.hoponv2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponv2.R;
import co.evmetec.network2.v2.models.StorePlanV2;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;

public class ExpendedStore2Adapter extends android.widget.BaseExpandableListAdapter {

    /**
     * Null until setStoreTickets first runs; getGroupCount treats that as an empty list.
     */
    private ArrayList<Store2DisplayParent> mStore2Displays;

    public ExpendedStore2Adapter()
    {
    }

    /**
     * Replaces all groups with a fresh list on each call, so earlier data is dropped rather than
     * merged.
     */
    public void setStoreTickets(ArrayList<StorePlanV2> storePlans)
    {
        mStore2Displays = new ArrayList<>();
        for (StorePlanV2 storePlan : storePlans)
        {
            if (storePlan.displayAt() == 2)
            {
                // Zones are matched by zoneId with a linear search, so a zone's title, description
                // and order come from the first qualifying plan seen for it.
                Store2DisplayParent parent = Store2DisplayParent.haveParent(mStore2Displays, storePlan.zoneId);
                if (parent == null)
                {
                    parent = new Store2DisplayParent(storePlan.zoneName, storePlan.zoneDescription, storePlan.zoneId, storePlan.zoneDisplayOrder);
                    mStore2Displays.add(parent);
                }

                // The displayed price is the first ticket profile's price, so each plan shown here
                // needs at least one profile.
                parent.children.add(new Store2DisplayChild(storePlan.name, storePlan.ticketProfiles.get(0).profilePrice, storePlan));
                // Sorting after every add keeps the children in ascending price order as they
                // arrive.
                Collections.sort(parent.children);
            }
        }

        // Groups are sorted once all zones exist; for example, orders 3, 1, 2 end up as 1, 2, 3.
        Collections.sort(mStore2Displays);

        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return (mStore2Displays == null) ? 0 : mStore2Displays.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mStore2Displays.get(groupPosition).children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mStore2Displays.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mStore2Displays.get(groupPosition).children.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are a constant 0, consistent with hasStableIds returning false.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupVHolder holder;
        // A new row is inflated and its holder stored in the tag only when there is nothing to
        // recycle; a recycled row reuses the holder saved there.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.group_row_store2, parent, false);
            holder = new GroupVHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GroupVHolder) convertView.getTag();
        }

        Store2DisplayParent group = (Store2DisplayParent) getGroup(groupPosition);
        holder.title.setText(group.title);
        holder.subtitle.setText(group.subtitle);

        holder.childCount.setText(String.valueOf(getChildrenCount(groupPosition)));
        // The arrow's selected state mirrors whether the group is open, so state-dependent
        // drawables can change with it.
        holder.dropDown.setSelected(isExpanded);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildVHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.child_row_store2, parent, false);
            holder = new ChildVHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ChildVHolder) convertView.getTag();
        }

        Store2DisplayChild displayChild = (Store2DisplayChild) getChild(groupPosition, childPosition);

        holder.ticketName.setText(displayChild.name);
        // The price is formatted from the child's stored minor-unit amount, using the row's
        // context to reach the target locale.
        holder.price.setText(getDisplayPrice(holder.rootView.getContext(), displayChild.price));

        return convertView;
    }

    private static String getDisplayPrice(Context context, long price)
    {
        // Divides by 100.0 to turn the stored amount into whole currency units; for example, 250
        // becomes 2.5 and is formatted with the target locale's currency symbol and separators.
        return NumberFormat.getCurrencyInstance(AppLaunchBase.getInstance(context).getTargetLocale()).format(price / 100.0);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    static class Store2DisplayParent implements Comparable<Store2DisplayParent>
    {
        String title, subtitle, zoneId;
        int order;
        ArrayList<Store2DisplayChild> children;

        public Store2DisplayParent(String title, String subtitle, String zoneId, int order) {
            this.title = title;
            this.subtitle = subtitle;
            this.zoneId = zoneId;
            this.order = order;
            children = new ArrayList<>();
        }

        @Override
        public int compareTo(Store2DisplayParent another) {
            // Ascending by zone order: order 1 against order 3 gives -2, so the order 1 zone comes
            // first.
            return order - another.order;
        }

        /**
         * Returns the first group with an equal zoneId, or null so the caller creates one.
         */
        static Store2DisplayParent haveParent(ArrayList<Store2DisplayParent> parents, String zoneId)
        {
            for (Store2DisplayParent parent : parents)
            {
                if (parent.zoneId.equals(zoneId))
                    return parent;
            }
            return null;
        }
    }

    public static class Store2DisplayChild implements Comparable<Store2DisplayChild>
    {
        String name;
        long price;
        /**
         * Keeps the full plan next to its display values, so code holding a child can reach the
         * source plan.
         */
        public StorePlanV2 storePlan;

        public Store2DisplayChild(String name, long price, StorePlanV2 storePlan) {
            this.name = name;
            this.price = price;
            this.storePlan = storePlan;
        }

        @Override
        public int compareTo(Store2DisplayChild another) {
            // Ascending by price: 300 against 150 gives 150, so the 150 ticket sorts first.
            return (int) (price - another.price);
        }
    }

    /**
     * Holds the group row's subviews, looked up once at inflation, so rebinding skips repeated
     * findViewById calls.
     */
    static class GroupVHolder
    {
        final View rootView;
        final TextView title, subtitle, childCount;
        final ImageView dropDown;

        public GroupVHolder(View rootView) {
            this.rootView = rootView;
            this.title = rootView.findViewById(R.id.group_title);
            this.subtitle = rootView.findViewById(R.id.group_subtitle);
            this.childCount = rootView.findViewById(R.id.store_group_child_count);
            this.dropDown = rootView.findViewById(R.id.drop_down);
        }
    }

    static class ChildVHolder
    {
        final View rootView;
        final TextView ticketName, price;

        public ChildVHolder(View rootView)
        {
            this.rootView = rootView;
            this.ticketName = rootView.findViewById(R.id.store2_ticket_name);
            this.price = rootView.findViewById(R.id.store2_price);
        }
    }
}
