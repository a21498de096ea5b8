/*
 * Groups store plans by ticket profile name for an expandable list view, listing a plan under
 * every profile it offers. Groups keep first-seen order and plans keep input order. Each child row
 * shows the plan name and the price of its group's profile, and carries an info view whose tag
 * holds the bound plan. The adapter itself is that view's click listener and forwards the tagged
 * plan to the StoreAdapterListener set through setListener. Prices combine the device's language
 * with the target locale's region, and rows are recycled through holders stored in each view's
 * tag.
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
import java.util.Locale;

public class ExpendedStoreAdapter3 extends BaseExpandableListAdapter implements View.OnClickListener {

    private ArrayList<ProfileStorePlans> profilePlanes;
    /**
     * Optional; clicks are dropped while it is null.
     */
    private StoreAdapterListener storeAdapterListener;

    public ExpendedStoreAdapter3() {
    }

    public void setListener(StoreAdapterListener storeAdapterListener) {
        this.storeAdapterListener = storeAdapterListener;
    }

    /**
     * Replaces all groups on each call; for example, plan A with Adult and Child plus plan B with
     * Adult yields Adult [A, B] and Child [A].
     */
    public void setStorePlans(ArrayList<StorePlanV2> storePlans) {
        profilePlanes = new ArrayList<>();
        for (StorePlanV2 plan : storePlans) {
            for (StorePlanV2.TicketProfile profile : plan.ticketProfiles) {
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

    @Override
    public void onClick(View view) {
        Object obj_tag = view.getTag();

        // Any other tag type, including null, is ignored.
        if (obj_tag instanceof StorePlanV2) {
            StorePlanV2 storePlanV2 = (StorePlanV2) obj_tag;

            if (storeAdapterListener != null)
                storeAdapterListener.OnTicketInfoClicked(storePlanV2);
        }

    }

    /**
     * Linear search by exact name over the current groups; null means the caller must create the
     * group.
     */
    ProfileStorePlans getProfilePlanByName(String profileName) {
        for (ProfileStorePlans profile : profilePlanes) {
            if (profile.profileName.equals(profileName))
                return profile;
        }
        return null;
    }

    /**
     * Returns the first profile with an equal name, or null when the plan does not offer it.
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

            // The listener is attached once, when the row is inflated; later binds only change the
            // tag.
            holder.info.setOnClickListener(this);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        StorePlanV2 plan = (StorePlanV2) getChild(groupPosition, childPosition);

        // Updated on every bind, new or recycled, so onClick sees the plan now shown in this row.
        holder.info.setTag(plan);

        holder.title.setText(plan.name);

        ProfileStorePlans planProfile = (ProfileStorePlans) getGroup(groupPosition);
        // The price comes from the profile named by this group, since one plan appears in several
        // groups with different prices.
        StorePlanV2.TicketProfile prof = getTicketProfileByName(plan.ticketProfiles, planProfile.profileName);
        // When no profile matches, the price view is left as it was.
        if (prof != null) {
            setPrice(holder, prof.profilePrice);
        }

        return convertView;
    }

    private static void setPrice(ChildViewHolder holder, float price) {
        // A price of exactly 0 shows the free text resource.
        if (price == 0) {
            holder.planBalance.setText(R.string.store_price_free);
        } else {

            // Only the country of the target locale is used below.
            Locale ll = AppLaunchBase.getInstance(holder.planBalance.getContext()).getTargetLocale();
            // take the device's language, and merge that with the region only
            Locale newLocale = new Locale(Locale.getDefault().getLanguage(), ll.getCountry());
            // The currency follows the region while formatting follows the device language; with
            // an English device and a target country of FR, the locale is English-France. The
            // amount is divided by 100, so 1250 is formatted as 12.5.
            String stringPrice = NumberFormat.getCurrencyInstance(newLocale).format(price / 100);
            holder.planBalance.setText(stringPrice);
        }
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    /**
     * Holds the group row's subviews, found once at inflation and reused on recycled rows.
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
        final View rootView, info, ticketIconView;
        final TextView title, planBalance, subTitle;
        final TextView planDescription;
        StorePlanV2 storePlan;

        ChildViewHolder(View rootView) {
            this.rootView = rootView;
            title = rootView.findViewById(R.id.plan_title);
            planBalance = rootView.findViewById(R.id.plan_price);
            ticketIconView = rootView.findViewById(R.id.ticket_icon);
            planDescription = rootView.findViewById(R.id.plan_description);
            subTitle = rootView.findViewById(R.id.plan_subtitle);
            info = rootView.findViewById(R.id.store_ticket_info);
        }
    }

    /**
     * Callback for taps on a child row's info view, receiving the plan bound to that row.
     */
    public interface StoreAdapterListener {
        void OnTicketInfoClicked(StorePlanV2 storePlan);
    }

    /**
     * One group: a profile name and its plans, in the order setStorePlans added them.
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
