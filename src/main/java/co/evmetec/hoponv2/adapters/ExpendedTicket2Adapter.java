/*
 * Sorts PlanV2 tickets into four status groups for an expandable list and binds group and child
 * rows through cached view holders. setTickets builds all groups, sorts each group's rows and
 * marks the first row of each header run. It must run before any rows appear; until then
 * getGroupCount reports zero. Clicks on child rows go through onClick, which reads the plan stored
 * in the row's holder and passes it to the listener given at construction.
 */
package co.evmetec.hoponv2.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import co.evmetec.hoponui.RoundedTextView;
import co.evmetec.hoponv2.Extras;
import co.evmetec.hoponv2.R;
import co.evmetec.network2.v2.models.PlanV2;

import java.util.ArrayList;
import java.util.Collections;

import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

/**
 * The adapter itself is the click listener for every child row, so a single instance serves all
 * rows and finds the clicked plan through the view tag.
 */
public class ExpendedTicket2Adapter extends BaseExpandableListAdapter implements View.OnClickListener {
    /**
     * Null until the first setTickets call; after that it always holds exactly four parents, even
     * when some have no children.
     */
    ArrayList<Tickets2DisplayParent> tickets2Displays;
    private Ticket2AdapterListener ticket2AdapterListener;

    /**
     * One expandable group; its status is compared against the value from
     * PlanV2.getCurrentStatus(), and its children are filled only by setTickets.
     */
    static class Tickets2DisplayParent {
        static final int STATUS_VALID = 0;
        static final int STATUS_FUTURE = 2;
        static final int STATUS_EXPIRED = 1;
        static final int STATUS_PENDING = 9;

        int status;
        ArrayList<Tickets2DisplayChild> children;

        public Tickets2DisplayParent(int status) {
            this.status = status;
            children = new ArrayList<>();
        }
    }

    public ExpendedTicket2Adapter(Ticket2AdapterListener ticket2AdapterListener) {
        this.ticket2AdapterListener = ticket2AdapterListener;
    }

    /**
     * One ticket row; header is the key that decides header runs, order breaks ties within one
     * header, and showHeader is set only after sorting.
     */
    static class Tickets2DisplayChild implements Comparable<Tickets2DisplayChild> {
        PlanV2 plan;
        String title;
        String subtitle;
        ZonedDateTime zonedDateTime;
        String header;
        int order;
        boolean showHeader;

        public Tickets2DisplayChild(PlanV2 plan, String title, String subtitle, int order,
                                    ZonedDateTime zonedDateTime, String header) {
            this.title = title;
            this.subtitle = subtitle;
            this.zonedDateTime = zonedDateTime;
            this.header = header;
            this.order = order;
            this.plan = plan;
        }

        @Override
        public int compareTo(Tickets2DisplayChild o) {
            if (header.compareTo(o.header) == 0)
                return order - o.order;
            else
                return header.compareTo(o.header);
        }
    }

    /**
     * Rebuilds every group from scratch on each call; a ticket whose status matches none of the
     * four constants is left out. Each row uses zoneDescription as title and ticketName as both
     * subtitle and header.
     */
    public void setTickets(ArrayList<PlanV2> tickets) {
        tickets2Displays = new ArrayList<>();
        Tickets2DisplayParent tvalid = new Tickets2DisplayParent(Tickets2DisplayParent.STATUS_VALID);
        Tickets2DisplayParent tEx = new Tickets2DisplayParent(Tickets2DisplayParent.STATUS_EXPIRED);
        Tickets2DisplayParent tFu = new Tickets2DisplayParent(Tickets2DisplayParent.STATUS_FUTURE);
        Tickets2DisplayParent tPe = new Tickets2DisplayParent(Tickets2DisplayParent.STATUS_PENDING);
        for (PlanV2 p : tickets) {
            // Valid rows keep validUntil, which getChildView passes to Extras.getRemaningTime to
            // show the time left.
            if (p.getCurrentStatus() == Tickets2DisplayParent.STATUS_VALID)
                tvalid.children.add(new Tickets2DisplayChild(p, p.zoneDescription, p.ticketName, 0, p.validUntil, p.ticketName));
            else if (p.getCurrentStatus() == Tickets2DisplayParent.STATUS_EXPIRED) {
                // Expired and future rows keep validFrom; the other statuses keep validUntil.
                tEx.children.add(new Tickets2DisplayChild(p, p.zoneDescription, p.ticketName, 0, p.validFrom, p.ticketName));
            } else if (p.getCurrentStatus() == Tickets2DisplayParent.STATUS_FUTURE) {
                tFu.children.add(new Tickets2DisplayChild(p, p.zoneDescription, p.ticketName, 0, p.validFrom, p.ticketName));
            } else if (p.getCurrentStatus() == Tickets2DisplayParent.STATUS_PENDING) {
                // getChildView shows no time for pending rows, so the validUntil stored here is
                // carried along but not displayed.
                tPe.children.add(new Tickets2DisplayChild(p, p.zoneDescription, p.ticketName, 0, p.validUntil, p.ticketName));
            }
        }
        // All four groups are always added, even when empty, in the order valid, expired, future,
        // pending. A group's index does not always equal its status (index 3 is STATUS_PENDING
        // = 9), so the views switch on item.status and not on position.
        tickets2Displays.add(tvalid);
        tickets2Displays.add(tEx);
        tickets2Displays.add(tFu);
        tickets2Displays.add(tPe);

        // Sort each group, then flag the first row of each run of equal headers. header starts as
        // null, so the first row always gets a header. Example: sorted headers A, A, B give
        // showHeader true, false, true.
        for (Tickets2DisplayParent tdis : tickets2Displays) {
            Collections.sort(tdis.children);
            String header = null;
            for (Tickets2DisplayChild tcd : tdis.children) {
                if (!tcd.header.equals(header)) {
                    tcd.showHeader = true;
                    header = tcd.header;
                } else
                    tcd.showHeader = false;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        // Reports no groups before setTickets, so the list never asks the other methods to read
        // the null list.
        if (tickets2Displays == null)
            return 0;
        return tickets2Displays.size();
    }

    @Override
    public int getChildrenCount(int i) {
        return tickets2Displays.get(i).children.size();
    }

    @Override
    public Object getGroup(int i) {
        return tickets2Displays.get(i);
    }

    @Override
    public Object getChild(int i, int i1) {
        return tickets2Displays.get(i).children.get(i1);
    }

    @Override
    public long getGroupId(int i) {
        // All ids are 0; hasStableIds returns false, so the list does not rely on them to track
        // rows.
        return 0;
    }

    @Override
    public long getChildId(int i, int i1) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int i, boolean isExpanded, View view, ViewGroup viewGroup) {
        GroupVHolder holder;
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.group_row_ticket2, viewGroup, false);
            holder = new GroupVHolder(view);
            view.setTag(holder);
        } else {
            holder = (GroupVHolder) view.getTag();
        }

        Tickets2DisplayParent item = (Tickets2DisplayParent) getGroup(i);
        holder.childCount.setText(String.valueOf(getChildrenCount(i)));
        // Switches on the group's status value, not its position, to set the title and badge
        // colors.
        switch (item.status) {
            case Tickets2DisplayParent.STATUS_VALID:
                holder.setValid();
                break;
            case Tickets2DisplayParent.STATUS_EXPIRED:
                holder.setExpired();
                break;
            case Tickets2DisplayParent.STATUS_FUTURE:
                holder.setFuture();
                break;
            case Tickets2DisplayParent.STATUS_PENDING:
                holder.setPending();
                break;
        }
        // Selected state follows expansion, so the arrow image's drawable state matches whether
        // the group is open.
        holder.dropDown.setSelected(isExpanded);
        return view;
    }

    @Override
    public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
        ChildVHolder holder;
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.child_row_ticket2, viewGroup, false);
            holder = new ChildVHolder(view);
            view.setTag(holder);
        } else {
            holder = (ChildVHolder) view.getTag();
        }
        Tickets2DisplayParent parent = (Tickets2DisplayParent) getGroup(i);
        Tickets2DisplayChild child = (Tickets2DisplayChild) getChild(i, i1);
        Context ctx = viewGroup.getContext();

        // The plan is reassigned on every bind so that onClick, which reads it from the tag, gets
        // the ticket currently shown in this recycled row.
        holder.plan = child.plan;
        holder.rootView.setOnClickListener(this);

        holder.zone.setText(child.title);
        holder.ticketName.setText(child.subtitle);
        switch (parent.status) {
            case Tickets2DisplayParent.STATUS_VALID:
                holder.remaining.setText(Extras.getRemaningTime(ctx, child.zonedDateTime));
                break;
            case Tickets2DisplayParent.STATUS_EXPIRED:
                holder.remaining.setText(null);
                break;
            // Future rows are the only ones formatted here; valid rows use the remaining-time
            // helper instead.
            case Tickets2DisplayParent.STATUS_FUTURE:
                // Future rows show validFrom as a short localized date and time.
                holder.remaining.setText(child.zonedDateTime.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)));
                break;
            case Tickets2DisplayParent.STATUS_PENDING:
                holder.remaining.setText(null);
                break;
        }
        // Only the first row of a header run shows the header; passing null hides both header and
        // separator left over from a previous bind.
        if (child.showHeader)
            holder.setHeader(child.header);
        else
            holder.setHeader(null);
        return view;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        // Returning false leaves click handling to the listener set on each row's root view in
        // getChildView.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only child rows carry a ChildVHolder tag, so clicks from other views are ignored.
        if (v.getTag() instanceof ExpendedTicket2Adapter.ChildVHolder) {
            ChildVHolder holder = (ChildVHolder) v.getTag();
            ticket2AdapterListener.onTicketClicked(holder.plan);
        }
    }

    /**
     * Caches the child row's views once per inflated row; plan is the only mutable field and is
     * rewritten on every bind.
     */
    private static class ChildVHolder {
        final View rootView;
        final TextView header;
        final View headerSeperator;
        final TextView zone;
        final TextView ticketName;
        final TextView remaining;
        PlanV2 plan;

        ChildVHolder(View rootView) {
            this.rootView = rootView;
            this.header = rootView.findViewById(R.id.child_row_tickets2_header);
            this.headerSeperator = rootView.findViewById(R.id.child_row_tickets2_header_sperator);
            this.zone = rootView.findViewById(R.id.child_row_tickets2_zone);
            this.ticketName = rootView.findViewById(R.id.child_row_tickets2_name);
            this.remaining = rootView.findViewById(R.id.child_row_tickets2_remaining);
        }

        /**
         * null hides both the header text and its separator; any other value shows both and sets
         * the text.
         */
        void setHeader(String header) {
            if (header == null) {
                this.header.setVisibility(View.GONE);
                headerSeperator.setVisibility(View.GONE);
            } else {
                this.header.setVisibility(View.VISIBLE);
                headerSeperator.setVisibility(View.VISIBLE);
                this.header.setText(header);
            }
        }
    }

    /**
     * Resolves all eight status colors once when the row is inflated, so switching status on a
     * recycled row needs no resource lookups.
     */
    private static class GroupVHolder {
        final RoundedTextView childCount;
        final ImageView dropDown;
        final TextView title;
        final View rootView;
        final int validBackroundColor;
        final int futureBackgroundColor;
        final int expiredBackgroundColor;
        final int pendingBackgroundColor;
        final int validBorderColor;
        final int futureBorderColor;
        final int expiredBorderColor;
        final int pendingBorderColor;

        GroupVHolder(View rootView) {
            this.rootView = rootView;
            this.title = rootView.findViewById(R.id.group_title);
            this.childCount = rootView.findViewById(R.id.tickets2_group_child_count);
            this.dropDown = rootView.findViewById(R.id.drop_down);

            Resources res = rootView.getResources();
            validBackroundColor = ResourcesCompat.getColor(res, R.color.validTicketBackground, null);
            futureBackgroundColor = ResourcesCompat.getColor(res, R.color.futureTicketBackground, null);
            expiredBackgroundColor = ResourcesCompat.getColor(res, R.color.expiredTicketBackground, null);
            pendingBackgroundColor = ResourcesCompat.getColor(res, R.color.pendingTicketBackground, null);
            validBorderColor = ResourcesCompat.getColor(res, R.color.validTicketBorder, null);
            futureBorderColor = ResourcesCompat.getColor(res, R.color.futureTicketBorder, null);
            expiredBorderColor = ResourcesCompat.getColor(res, R.color.expiredTicketBorder, null);
            pendingBorderColor = ResourcesCompat.getColor(res, R.color.pendingTicketBorder, null);

        }

        /**
         * Each status setter writes the title, badge background and border together, so a recycled
         * row keeps nothing from its earlier status.
         */
        void setValid() {
            title.setText(R.string.ticket_valid_title);
            childCount.setRoundedBackgroundColor(validBackroundColor);
            childCount.setBorderColor(validBorderColor);
        }

        void setFuture() {
            title.setText(R.string.ticket_future_title);
            childCount.setRoundedBackgroundColor(futureBackgroundColor);
            childCount.setBorderColor(futureBorderColor);
        }

        void setExpired() {
            title.setText(R.string.ticket_expired_title);
            childCount.setRoundedBackgroundColor(expiredBackgroundColor);
            childCount.setBorderColor(expiredBorderColor);
        }

        public void setPending() {
            title.setText(R.string.ticket_pending_title);
            childCount.setRoundedBackgroundColor(pendingBackgroundColor);
            childCount.setBorderColor(pendingBorderColor);
        }
    }

    public interface Ticket2AdapterListener {
        void onTicketClicked(PlanV2 plan);
    }
}
