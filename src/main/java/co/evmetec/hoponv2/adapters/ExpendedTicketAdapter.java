/*
 * Groups PlanV2 plans for an expandable list: one group per profile of usable plans, or one
 * fixed-title group when no profiles were given, followed by a final group of unusable plans under
 * the expire title. Groups that end up empty are dropped. setPlans stores plans and profiles and
 * calls updatePlans, which rebuilds every group; updateTimes repeats that build so sort order and
 * grayed rows follow the current time. Each group is sorted by PlanComparator, and child rows show
 * a date range, remaining punches, or start or expiry text depending on status and ticket type.
 */
package co.evmetec.hoponv2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.evmetec.common.HOCrashManager;
import co.evmetec.hoponv2.R;
import co.evmetec.network2.v2.models.PlanV2;
import co.evmetec.network2.v2.models.ProfileV2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

public class ExpendedTicketAdapter extends BaseExpandableListAdapter {
    /**
     * Replaced as a whole by updatePlans; starts empty, so the list shows no groups before the
     * first build.
     */
    private ArrayList<ProfilePlan> profilePlanes;
    private ArrayList<PlanV2> mPlans;
    private ArrayList<ProfileV2> mProfiles;

    public ExpendedTicketAdapter() {
        profilePlanes = new ArrayList<>();
    }

    /**
     * Must be called first; updatePlans with null plans and updateTimes do nothing until a plan
     * list has been stored here.
     */
    public void setPlans(Context ctx, ArrayList<PlanV2> mPlans, ArrayList<ProfileV2> mProfiles) {
        this.mProfiles = mProfiles;
        this.mPlans = mPlans;
        updatePlans(ctx, null);
    }

    /**
     * A null argument keeps the stored plan list; if no list was ever stored, returns without
     * touching the groups. Groups are added in profile order, with the expire group always last.
     */
    public void updatePlans(Context ctx, ArrayList<PlanV2> plans) {
        if (plans != null)
            this.mPlans = plans;
        if (this.mPlans == null)
            return;
        profilePlanes = new ArrayList<>();
        ProfilePlan profilePlan;
        // Without profiles, all usable plans go into one group titled with ticket_valid_title,
        // regardless of their profileName.
        if (mProfiles == null) {
            profilePlan = new ProfilePlan(ctx.getString(R.string.ticket_valid_title));
            profilePlan.addPlansNoCheck(mPlans);
            if (profilePlan.mPlans.size() > 0)
                profilePlanes.add(profilePlan);
        } else {
            // A plan joins a profile group only when its profileName equals that profile's name
            // and it is usable, so a usable plan matching no profile appears in no group.
            for (ProfileV2 profile : mProfiles) {
                profilePlan = new ProfilePlan(profile);
                profilePlan.addPlans(mPlans);
                if (profilePlan.mPlans.size() > 0)
                    profilePlanes.add(profilePlan);
            }
        }
        // This name-only group has a null mProfile, so addPlans takes the branch that collects
        // unusable plans.
        profilePlan = new ProfilePlan(ctx.getString(R.string.ticket_expire_title));
        profilePlan.addPlans(mPlans);
        if (profilePlan.mPlans.size() > 0)
            profilePlanes.add(profilePlan);
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return profilePlanes.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return profilePlanes.get(groupPosition).mPlans.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return profilePlanes.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return profilePlanes.get(groupPosition).mPlans.get(childPosition);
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
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        GroupViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.group_row_store, viewGroup, false);
            holder = new GroupViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (GroupViewHolder) view.getTag();
        }

        ProfilePlan item = (ProfilePlan) getGroup(groupPosition);

        // Clears the recycled row before setting name and count.
        holder.clear();

        holder.name.setText(item.getDisplayName());
        holder.count.setText(String.valueOf(item.mPlans.size()));
        holder.dropDown.setSelected(isExpanded);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        Context ctx = viewGroup.getContext();
        ChildViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_tickets, viewGroup, false);
            holder = new ChildViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ChildViewHolder) view.getTag();
        }
        PlanV2 plan = (PlanV2) getChild(groupPosition, childPosition);

        // A recycled row may carry text, visibility or gray state from another plan, so each of
        // these is reset before status-specific values are applied.
        holder.clear();
        holder.title.setText(plan.ticketName);
        holder.ticketDashLine.setVisibility(View.VISIBLE);
        holder.ticketStatusBox.setVisibility(View.VISIBLE);
        holder.grayOut(false);
        // Activated or available plans show either a date range for time_based tickets, grayed
        // once now is past validUntil, or a punch count for punch_based tickets.
        if ("activated".equals(plan.status.internalName) || "available".equals(plan.status.internalName)) {
            holder.ticketValue.setText(null);
            holder.ticketValue.setVisibility(View.VISIBLE);
            if ("time_based".equals(plan.ticketType)) {
                if (plan.validFrom != null && plan.validUntil != null) {
                    String start = plan.validFrom.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
                    String end = plan.validUntil.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
                    holder.ticketValue.setText(ctx.getString(R.string.plan_valid_from_to_format, start, end));
                    holder.grayOut(ZonedDateTime.now().isAfter(plan.validUntil));
                }
            } else if ("punch_based".equals(plan.ticketType)) {
                // Negative remaining values show as 0. Example: remainingValue -2 gives punch 0,
                // the plural form for 0, and a grayed row.
                long punch = plan.remainingValue > 0? plan.remainingValue: 0;
                String p = holder.rootView.getResources().getQuantityString(R.plurals.plan_remaining, (int) punch);
                holder.ticketValue.setText(ctx.getString(R.string.plan_remaning_punch_format, punch, p));
                if (plan.remainingValue <= 0)
                    holder.grayOut(true);
                else
                    holder.grayOut(false);
            }
        } else {
            // Other statuses show a start time if validFrom is still ahead, otherwise an expiry
            // time if validUntil exists, otherwise the status description.
            ZonedDateTime now = ZonedDateTime.now();
            if (plan.validFrom != null && plan.validFrom.isAfter(now)) {
                holder.ticketValue.setVisibility(View.VISIBLE);
                holder.ticketValue.setText(ctx.getString(R.string.plan_start_format, plan.validFrom.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT))));
            } else if (plan.validUntil != null) {
                holder.ticketValue.setText(ctx.getString(R.string.plan_expire_format, plan.validUntil.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT))));
            } else
                holder.ticketValue.setText(plan.status.description);
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Scans only plans that were placed in a group, so a plan left out of every group is not
     * checked.
     */
    public boolean hasPendingTicket() {
        for (ProfilePlan profilePlan : profilePlanes) {
            for (PlanV2 plan : profilePlan.mPlans) {
                if ("pending_approval".equals(plan.status.internalName))
                    return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds with the stored plans; the new PlanComparator takes a fresh now, so sort order and
     * grayed rows follow the current time.
     */
    public void updateTimes(Context ctx) {
        updatePlans(ctx, null);
    }

    /**
     * Either a profile group (mProfile set) or a named group (mName set); getDisplayName prefers
     * mName.
     */
    private static class ProfilePlan {
        String mName;
        ProfileV2 mProfile;
        ArrayList<PlanV2> mPlans;

        ProfilePlan(ProfileV2 profile) {
            mProfile = profile;
            mPlans = new ArrayList<>();
        }

        ProfilePlan(String name) {
            this.mName = name;
            mPlans = new ArrayList<>();
        }

        /**
         * With no profile, collects unusable plans; with a profile, collects usable plans whose
         * profileName equals the profile name. Plans are appended, then the whole list is sorted.
         */
        void addPlans(ArrayList<PlanV2> plans) {
            if (mProfile == null) {
                for (PlanV2 plan : plans) {
                    if (!plan.isUseable())
                        mPlans.add(plan);
                }
            } else
                for (PlanV2 plan : plans) {
                    if (plan.profileName.equals(mProfile.name))
                        if (plan.isUseable())
                            mPlans.add(plan);
                }
            // Collections.sort can throw IllegalArgumentException when it detects comparisons that
            // disagree with each other; the exception is logged and the group keeps whatever order
            // the sort left.
            try {
                Collections.sort(mPlans, new PlanComparator());
            } catch (IllegalArgumentException ex) {
                HOCrashManager.getInstance().logException(ex);
            }
        }

        public String getDisplayName() {
            if (mName != null)
                return mName;
            else
                return mProfile.name;
        }

        /**
         * Takes every usable plan without checking profileName, for the case where no profiles
         * were supplied.
         */
        public void addPlansNoCheck(ArrayList<PlanV2> plans) {
            for (PlanV2 plan : plans) {
                if (plan.isUseable())
                    mPlans.add(plan);
            }
            try {
                Collections.sort(mPlans, new PlanComparator());
            } catch (IllegalArgumentException ex) {
                HOCrashManager.getInstance().logException(ex);
            }
        }
    }

    private static class ChildViewHolder {
        final View ticketStatusBox;
        final View ticketDashLine;
        final View rootView;
        final TextView title;
        final View ticketIconView;
        final TextView ticketValue;

        ChildViewHolder(View rootView) {
            this.rootView = rootView;
            this.title = rootView.findViewById(R.id.plan_title);
            this.ticketIconView = rootView.findViewById(R.id.ticket_icon);
            this.ticketValue = rootView.findViewById(R.id.my_ticket_value);
            this.ticketStatusBox = rootView.findViewById(R.id.ticketStatusBox);
            this.ticketDashLine = rootView.findViewById(R.id.ticketDashLine);
        }

        /**
         * Disables both texts and dims the icon to 40% opacity; passing false restores full
         * opacity and enabled text.
         */
        void grayOut(boolean gray) {
            ticketValue.setEnabled(!gray);
            title.setEnabled(!gray);
            ticketIconView.setAlpha(gray ? 0.4f: 1.0f);
        }

        void clear() {
            title.setText(null);
            ticketValue.setText(null);
        }
    }

    private static class GroupViewHolder {
        TextView count;
        TextView name;
        ImageView dropDown;

        GroupViewHolder(View v) {
            this.count = v.findViewById(R.id.store_group_child_count);
            this.name = v.findViewById(R.id.store_group_name);
            this.dropDown = v.findViewById(R.id.drop_down);
        }

        void clear() {
            name.setText(null);
            count.setText(null);
        }
    }

    /**
     * Captures now once at construction, so every comparison within one sort uses the same
     * instant.
     */
    private static class PlanComparator implements Comparator<PlanV2> {
        ZonedDateTime now;

        PlanComparator() {
            now = ZonedDateTime.now();
        }

        @Override
        public int compare(PlanV2 plan, PlanV2 anotherPlan) {
            if ("punch_based".equals(plan.ticketType) && "punch_based".equals(anotherPlan.ticketType)) {
                //both are punch_based
                if (anotherPlan.remainingValue == plan.remainingValue)
                    return 0;
                return anotherPlan.remainingValue > plan.remainingValue ? 1 : -1;
            } else if (plan.validUntil == null && anotherPlan.validUntil == null) {
                //no one has limit in time -> compare by remainingValue
                if (anotherPlan.remainingValue == plan.remainingValue)
                    return 0;
                return anotherPlan.remainingValue > plan.remainingValue ? 1 : -1;
            } else {
                ZonedDateTime once1 = plan.validUntil != null && "time_based".equals(plan.ticketType) ? plan.validUntil : now;
                ZonedDateTime once2 = anotherPlan.validUntil != null && "time_based".equals(anotherPlan.ticketType) ? anotherPlan.validUntil : now;
                int res = once2.compareTo(once1);
                return res;
            }
        }
    }
}
