/*
 * Groups store plans by ticket profile name for an expandable list view, so each group lists the
 * plans offering that profile. A plan with several profiles appears under each of them.
 * setStorePlans rebuilds the groups, which keep first-seen order, with their plans in input order
 * and no sorting. Group rows show the profile name and the plan count. Child rows show the plan
 * name and the price of the profile matching their group, found by name, with zero shown as a free
 * label. Rows are recycled through holders stored in each view's tag.
 */
package co.evmetec.hoponv2.adapters;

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

public class ExpendedStoreAdapter extends android.widget.BaseExpandableListAdapter {

    /**
     * Null until setStorePlans first runs; getGroupCount returns 0 for that case.
     */
    private ArrayList<ProfileStorePlans> profilePlanes;

    public void setStorePlans(ArrayList<StorePlanV2> storePlans) {
        profilePlanes = new ArrayList<>();
        // Each plan is visited once per ticket profile. For example, plan A with profiles Adult
        // and Child plus plan B with Adult gives groups Adult [A, B] and Child [A]. A plan listing
        // the same profile name twice is added twice to that group.
        for (StorePlanV2 plan : storePlans) {
            for (StorePlanV2.TicketProfile profile : plan.ticketProfiles) {
                // The lookup searches the list just assigned, so it must run after profilePlanes
                // is replaced.
                ProfileStorePlans profilePlans = getProfilePlanByName(profile.profileName);
                if (profilePlans == null) {
                    profilePlans = new ProfileStorePlans(profile.profileName);
                    profilePlans.storePlans.add(plan);
                    profilePlanes.add(profilePlans);
                } else {
                    profilePlans.storePlans.add(plan);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Linear search by exact name; returns null when no group matches so the caller creates one.
     */
    ProfileStorePlans getProfilePlanByName(String profileName) {
        for (ProfileStorePlans profile : profilePlanes) {
            if (profile.profileName.equals(profileName))
                return profile;
        }
        return null;
    }

    /**
     * Returns the first profile with an equal name, or null; it is static so it can be used
     * without an adapter instance.
     */
    public static StorePlanV2.TicketProfile getTicketProfileByName(ArrayList<StorePlanV2.TicketProfile> profiles, String profileName) {
        for (StorePlanV2.TicketProfile profile : profiles) {
            if (profile.profileName.equals(profileName))
                return profile;
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        return (profilePlanes == null) ? 0 : profilePlanes.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return profilePlanes.get(groupPosition).storePlans.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return profilePlanes.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return profilePlanes.get(groupPosition).storePlans.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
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
        GroupViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.group_row_store, parent, false);
            holder = new GroupViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        ProfileStorePlans group = (ProfileStorePlans) getGroup(groupPosition);
        holder.name.setText(group.profileName);
        // The count comes from the plans in this group, not from all plans.
        holder.count.setText(String.valueOf(group.storePlans.size()));
        holder.dropDown.setSelected(isExpanded);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.child_row_store, parent, false);
            holder = new ChildViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        StorePlanV2 plan = (StorePlanV2) getChild(groupPosition, childPosition);
        holder.title.setText(plan.name);

        ProfileStorePlans planProfile = (ProfileStorePlans) getGroup(groupPosition);
        // The same plan can sit in several groups, so the price is looked up by this group's
        // profile name rather than taken from a fixed index.
        StorePlanV2.TicketProfile prof = getTicketProfileByName(plan.ticketProfiles, planProfile.profileName);
        // The price view is only written when a matching profile is found.
        if (prof != null) {
            setPrice(holder, prof.profilePrice);
        }

        return convertView;
    }

    /**
     * Prices arrive in hundredths of the currency unit.
     */
    private static void setPrice(ChildViewHolder holder, float price) {
        // A price of exactly 0 shows the free text resource instead of a formatted amount.
        if (price == 0) {
            holder.planBalance.setText(R.string.store_price_free);
        } else {
            // Divides by 100 before formatting with the target locale's currency; for example,
            // 1250 becomes 12.5, shown with that locale's symbol and separators.
            String stringPrice = NumberFormat.getCurrencyInstance(AppLaunchBase.getInstance(holder.planBalance.getContext()).getTargetLocale()).format(price / 100);
            holder.planBalance.setText(stringPrice);
        }
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    /**
     * Holds the group row's subviews, found once at inflation and reused when the row is recycled.
     */
    private static class GroupViewHolder {
        TextView name, count;
        ImageView dropDown;

        GroupViewHolder(View rootView) {
            count = rootView.findViewById(R.id.store_group_child_count);
            name = rootView.findViewById(R.id.store_group_name);
            dropDown = rootView.findViewById(R.id.drop_down);
        }
    }

    private static class ChildViewHolder {
        final View rootView, ticketIconView;
        final TextView title, planBalance, subTitle;
        final TextView planDescription;

        ChildViewHolder(View rootView) {
            this.rootView = rootView;
            title = rootView.findViewById(R.id.plan_title);
            planBalance = rootView.findViewById(R.id.plan_price);
            ticketIconView = rootView.findViewById(R.id.ticket_icon);
            planDescription = rootView.findViewById(R.id.plan_description);
            subTitle = rootView.findViewById(R.id.plan_subtitle);
        }
    }

    /**
     * One group: a profile name and the plans offering it, in the order setStorePlans added them.
     */
    public static class ProfileStorePlans {
        public String profileName;
        ArrayList<StorePlanV2> storePlans;

        ProfileStorePlans(String name) {
            this.profileName = name;
            this.storePlans = new ArrayList<>();
        }
    }

}
