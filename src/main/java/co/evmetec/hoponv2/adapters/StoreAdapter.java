/*
 * Feeds a list of store plans into the rows of a list view, showing each plan's name and the price
 * from its first ticket profile. setStorePlans replaces the backing list and triggers a redraw.
 * getView inflates a new row or reuses an old one, and caches the row's widgets in a ViewHolder
 * stored as the row's tag. The adapter also listens for taps on each row's info view: it walks up
 * the view tree to find that row's holder and passes the holder's current plan to the listener set
 * through setListener.
 */
package co.evmetec.hoponv2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponv2.R;
import co.evmetec.network2.v2.models.StorePlanV2;
import co.evmetec.network2.v2.models.StorePlanV2.TicketProfile;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class StoreAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Receives the plan of the row whose info view was tapped.
     */
    public interface StoreAdapterListener {
        void OnTicketInfoClicked(StorePlanV2 ticketPlan);
    }

    /**
     * Looks up each row's widgets once per inflation. storePlan is rewritten on every bind, so a
     * reused row reports the plan it now shows.
     */
    private static class ViewHolder {
        final View rootView;
        final TextView title;
        final TextView planBalance;
        final View ticketIconView;
        final TextView planDescription;
        final TextView subTitle;
        StorePlanV2 storePlan;

        final View info;

        ViewHolder(View rootView) {
            this.rootView = rootView;
            this.title = rootView.findViewById(R.id.plan_title);
            this.planBalance = rootView.findViewById(R.id.plan_price);
            this.ticketIconView = rootView.findViewById(R.id.ticket_icon);
            this.planDescription = rootView.findViewById(R.id.plan_description);
            this.subTitle = rootView.findViewById(R.id.plan_subtitle);

            this.info = rootView.findViewById(R.id.store_ticket_info);

        }

    }

    /**
     * May stay null, in which case taps are ignored.
     */
    private StoreAdapterListener storeAdapterListener;

    /**
     * Starts empty so getCount works before setStorePlans is called. setStorePlans swaps in the
     * caller's list by reference.
     */
    private ArrayList<StorePlanV2> storePlans = new ArrayList<>();
    private ArrayList<String> profileNames;


    public StoreAdapter() {
        super();
    }

    public void setListener(StoreAdapterListener storeAdapterListener) {
        this.storeAdapterListener = storeAdapterListener;
    }

    @Override
    public int getCount() {
        return storePlans.size();
    }

    @Override
    public Object getItem(int position) {
        return storePlans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.child_row_store, parent, false);
            holder = new ViewHolder(convertView);
            // The listener is attached only when a row is inflated. Reused rows keep it, because
            // the adapter handles every info tap itself.
            holder.info.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        StorePlanV2 currPlan = (StorePlanV2) getItem(position);
        holder.storePlan = currPlan;
        holder.title.setText(currPlan.name);
        // Only the first ticket profile sets the price. When the plan has no profiles, setPrice is
        // not called.
        TicketProfile tp = getTicketProfile(currPlan);
        if (tp != null) {
            setPrice(holder, tp.profilePrice);
        }
        return convertView;
    }

    /**
     * The loop body returns on its first pass, so this yields the first element of ticketProfiles,
     * or null when the collection is empty.
     */
    private TicketProfile getTicketProfile(@NonNull StorePlanV2 plan) {
        for (TicketProfile tp : plan.ticketProfiles) {
            return tp;
        }
        return null;
    }

    public void setStorePlans(ArrayList<StorePlanV2> mStorePlansList, ArrayList<String> profileNames) {
        this.storePlans = mStorePlansList;
        this.profileNames = profileNames;
        notifyDataSetChanged();
    }

    /**
     * A price of exactly 0 shows the free label. Other values are treated as hundredths: the float
     * division turns 1250 into 12.5. The currency format combines the device language with the
     * target locale's country.
     */
    private static void setPrice(ViewHolder holder, float price) {
        if (price == 0) {
            holder.planBalance.setText(R.string.store_price_free);
        } else {
            Locale targetLocale = AppLaunchBase.getInstance(holder.planBalance.getContext()).getTargetLocale();
            NumberFormat nfCurrency = NumberFormat.getCurrencyInstance(new Locale(Locale.getDefault().getLanguage(), targetLocale.getCountry()));
            holder.planBalance.setText(nfCurrency.format(price / 100));
        }
    }

    @Override
    public void onClick(View v) {

        // Climbs from the tapped view to the first ancestor whose tag is a ViewHolder, which is
        // the row root tagged in getView. If the chain reaches a parent that is not a View, the
        // tap is dropped.
        ViewHolder vh = null;
        View parent = v;
        while (parent != null) {
            if (!(parent.getTag() instanceof ViewHolder)) {
                if (parent.getParent() instanceof View) {
                    parent = (View) parent.getParent();
                } else {
                    return;
                }
            } else {
                vh = ((ViewHolder) parent.getTag());
                break;
            }
        }

        StorePlanV2 storePlan = vh.storePlan;
        if (storeAdapterListener != null)
            storeAdapterListener.OnTicketInfoClicked(storePlan);

    }
}
