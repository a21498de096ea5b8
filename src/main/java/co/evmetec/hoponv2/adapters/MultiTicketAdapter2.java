/*
 * Keeps the order for a multi-ticket purchase: each order item is a ticket profile with a fixed
 * price and a count that the user changes with plus and minus buttons. setTicketProfiles builds
 * the items and refreshes the list. getView stores a VHolder in each row's tag, and the adapter
 * handles every button click itself. onClick finds the clicked row, changes its count and reports
 * the new totals to the listener. getStoreMultiBuyRequest turns the counts into a purchase
 * request, so setTicketProfiles must run before getItem, onClick or that method.
 */
package co.evmetec.hoponv2.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponv2.MultiTicket2OrderItem;
import co.evmetec.hoponv2.R;
import co.evmetec.network2.v2.models.ProfileV2;
import co.evmetec.network2.v2.requests.StoreMultiBuyRequest;

import java.text.NumberFormat;
import java.util.ArrayList;

public class MultiTicketAdapter2 extends BaseAdapter implements View.OnClickListener {
    /**
     * Null until setTicketProfiles runs, and getCount treats null as an empty list. The counts on
     * these items are the order state that onClick changes and that getView and
     * getStoreMultiBuyRequest read.
     */
    ArrayList<MultiTicket2OrderItem> multiTicket2OrderItems;
    private MultiTicketAdapter2.MultiTicketOrderListener multiTicketOrderListener;

    @Override
    public int getCount() {
        return multiTicket2OrderItems == null ? 0 : multiTicket2OrderItems.size();
    }

    @Override
    public Object getItem(int position) {
        return multiTicket2OrderItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VHolder holder;
        // A row is inflated, given a holder and wired to this adapter only once. A recycled row
        // reuses the holder kept in its tag, so only the data below is bound again.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_multiple_tickets2, parent, false);
            holder = new VHolder(convertView);
            holder.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (VHolder) convertView.getTag();
        }

        MultiTicket2OrderItem item = (MultiTicket2OrderItem) getItem(position);

        holder.profileName.setText(item.name);

        holder.setQuantity(item.count);
        holder.price.setText(getDisplayPrice(parent.getContext(), item.centPrice));

        // The position must be refreshed on every bind, because a recycled row may now show a
        // different item and onClick reads this value to choose which item to change.
        holder.setPosition(position);
        return convertView;
    }

    public MultiTicketAdapter2(MultiTicketOrderListener multiTicketOrderListener) {
        this.multiTicketOrderListener = multiTicketOrderListener;
    }

    public void setTicketProfiles(ArrayList<ProfileV2> profiles) {
        // Replaces all items, so any counts chosen earlier are dropped.
        multiTicket2OrderItems = new ArrayList<>();
        for (ProfileV2 p: profiles) {
            // The item id comes from the profile's ticketPriceId, while the price is looked up by
            // the profile's own id.
            multiTicket2OrderItems.add(new MultiTicket2OrderItem(p.name, p.ticketPriceId, getTicketPriceById(p.id)));
        }
        notifyDataSetChanged();
    }

    private String getDisplayPrice(Context context, long centPrice){
        // The cents are divided by 100 with integer division before they are formatted in the
        // currency of the app's target locale. For example, 2500 becomes 25 and is shown with that
        // locale's symbol.
        NumberFormat format = NumberFormat.getCurrencyInstance(AppLaunchBase.getInstance(context).getTargetLocale());
        return
                format.format(centPrice / 100);
    }

    static class VHolder {
        final View rootView;

        final TextView profileName;
        final TextView price;
        final View minus;
        final View plus;
        final TextView quantity;
        int position;

        public VHolder(View itemView) {
            rootView = itemView;
            profileName = (TextView) itemView.findViewById(R.id.row_multiple_ticket2_profile_name);
            price = (TextView) itemView.findViewById(R.id.row_multiple_ticket2_price);
            minus = itemView.findViewById(R.id.row_multiple_ticket2_minus);
            plus = itemView.findViewById(R.id.row_multiple_ticket2_plus);
            quantity = (TextView) itemView.findViewById(R.id.row_multiple_ticket2_quantity);
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            plus.setOnClickListener(onClickListener);
            minus.setOnClickListener(onClickListener);
        }

        void setQuantity(int qty) {
            MultiTicketAdapter2.setQuantitiy(quantity, qty);
        }


        public void setPosition(int position) {
            this.position = position;
        }
    }

    public StoreMultiBuyRequest getStoreMultiBuyRequest() {
        StoreMultiBuyRequest requestBody = new StoreMultiBuyRequest(true, false);
        for (MultiTicket2OrderItem item : multiTicket2OrderItems) {
            // Only items with a positive count become ticket lines, so a request with nothing
            // chosen carries no ticket lines.
            if (item.count > 0) {
                requestBody.tickets.add(new StoreMultiBuyRequest.StoreBuyTicket(item.id, item.count));
            }
        }
        return requestBody;
    }


    @Override
    public void onClick(View v) {
        View parent = v;
        int parentPosition = 0;
        MultiTicketAdapter2.VHolder holder = null;
        // Climbs from the clicked button through its parents to the row root whose tag is a
        // VHolder. If the chain reaches a parent that is not a View first, the click is ignored.
        while (parent != null) {
            if (parent.getTag() instanceof MultiTicketAdapter2.VHolder) {
                holder = (MultiTicketAdapter2.VHolder) parent.getTag();
                break;
            } else {
                if (parent.getParent() instanceof View) {
                    parent = (View) parent.getParent();
                } else {
                    return;
                }
            }
        }
        parentPosition = holder.position;

        MultiTicket2OrderItem item = (MultiTicket2OrderItem) getItem(parentPosition);
        switch (v.getId()) {
            case R.id.row_multiple_ticket2_minus:
                item = (MultiTicket2OrderItem) getItem(parentPosition);
                // Minus stops at zero, so a count never goes negative.
                if (item.count > 0) {
                    item.count--;
                }
                break;
            case R.id.row_multiple_ticket2_plus:
                item.count++;
                break;
        }
        // Only the clicked row's quantity view is redrawn; the list is not bound again.
        holder.setQuantity(item.count);
        int totalQuantity = 0;
        long totalPrice = 0;
        // Totals are summed over all items on each click. For example, two items at 2500 cents
        // plus one at 1200 give a quantity of 3 and 6200 cents, which getDisplayPrice formats as
        // 62.
        for (MultiTicket2OrderItem orderItem : multiTicket2OrderItems) {
            totalQuantity += orderItem.count;
            totalPrice += (orderItem.centPrice * orderItem.count);
        }
        if (multiTicketOrderListener != null) {
            multiTicketOrderListener.onMultiTicketOrderChanged(totalQuantity, getDisplayPrice(v.getContext(),totalPrice));
        }
    }

    /**
     * A zero count is shown as black text on the gray drawable, and any other count as white text
     * on the blue drawable.
     */
    public static void setQuantitiy(TextView quantity, int qty) {
        quantity.setText(String.valueOf(qty));
        if (qty == 0) {
            quantity.setTextColor(Color.BLACK);
            quantity.setBackgroundResource(R.drawable.gray_background_gray_border);
        } else {
            quantity.setTextColor(Color.WHITE);
            quantity.setBackgroundResource(R.drawable.blue_background_gray_border);
        }
    }

    // Profiles 16, 18 and 19 get the reduced price, all others the full one
    private long getTicketPriceById(long ticketProfileId){
        switch ((int)ticketProfileId){
            case 18:
            case 16:
            case 19:
                return 1200;
            default:
                return 2500;
        }
    }

    public interface MultiTicketOrderListener {
        void onMultiTicketOrderChanged(int totalQuantity, String totalPrice);
    }
}
