/*
 * Lists the tickets from a validation response on a purchase confirmation screen. The row layout
 * is chosen by list size when holders are created. Each row's subtitle, remaining count and price
 * are filled according to the ticket's type: punch_based, time_based or buy.
 */
package co.evmetec.hoponv2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponv2.R;
import co.evmetec.network2.v2.responses.ValidationResponseBodyV2;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

public class PurchaseConfirmationAdapter extends RecyclerView.Adapter<PurchaseConfirmationAdapter.ViewHolder>{

    /**
     * Held as given; getItemCount and the layout choice read its size at the time they are called.
     */
    private List<ValidationResponseBodyV2.Tickets> ticketsList;
    Context context;

    public PurchaseConfirmationAdapter(Context context, List<ValidationResponseBodyV2.Tickets> ticketsList) {
        this.context = context;
        this.ticketsList = ticketsList;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder;
        // Exactly one ticket uses the single-ticket layout; zero or several use the multi layout,
        // and the same ViewHolder ids are looked up in both.
        if(ticketsList.size() == 1){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_purchase_confirmation_single, parent, false);
            holder = new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_purchase_confirmation_multi, parent, false);
            holder = new ViewHolder(view);

        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Upper-cases the name, then lower-cases only a trailing " T":
        // "a tour t" becomes "A TOUR t".
        String ticketName = ticketsList.get(position).ticketName.toUpperCase();
        if (ticketName.endsWith(" T")){
            ticketName = ticketName.substring(0, ticketName.length() - 2) + " t";
        }
        holder.ticketName.setText(ticketName);
        // ticketType must be non-null, since equals is called on it. Each branch sets the
        // visibility of both price and remaining, so a recycled row does not keep another type's
        // state.
        if(ticketsList.get(position).ticketType.equals("punch_based")){
            holder.ticketsSubtitle.setText(context.getString(R.string.purchase_confirmation_qty, ticketsList.get(position).amount));
            holder.ticketPrice.setVisibility(View.GONE);
            holder.ticketsRemaining.setVisibility(View.VISIBLE);
            holder.ticketsRemaining.setText(context.getString(R.string.purchase_confirmation_remaining, ticketsList.get(position).remaining));
        } else if(ticketsList.get(position).ticketType.equals("time_based")){
            // validUntil must be non-null; it is shown in the locale's short date style inside the
            // validity string.
            String format = ticketsList.get(position).validUntil.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
            holder.ticketsSubtitle.setText(context.getString(R.string.purchase_confirmation_validity,format));
            holder.ticketPrice.setVisibility(View.GONE);
            holder.ticketsRemaining.setVisibility(View.GONE);
        } else if(ticketsList.get(position).ticketType.equals("buy")){
            holder.ticketsSubtitle.setText(context.getString(R.string.purchase_confirmation_qty, ticketsList.get(position).amount));
            Locale targetLocale = AppLaunchBase.getInstance(holder.ticketPrice.getContext())
                    .getTargetLocale();
            // The currency locale joins the device language with the target country, so device
            // language de and target country AT give locale de_AT and its currency.
            NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(
                    new Locale(Locale.getDefault().getLanguage(), targetLocale.getCountry()));
            // price is in hundredths and is divided as a float: 1250 becomes 12.5, printed with
            // that locale's currency symbol and decimals.
            String priceString = currencyFormat.format(ticketsList.get(position).price / (float) 100);
            holder.ticketPrice.setVisibility(View.VISIBLE);
            holder.ticketPrice.setText(priceString);
            holder.ticketsRemaining.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return ticketsList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder{
        TextView ticketsSubtitle, ticketName, ticketsRemaining, ticketPrice;

        public ViewHolder(View itemView){
            super(itemView);
            ticketsSubtitle = itemView.findViewById(R.id.tickets_subtitle);
            ticketName = itemView.findViewById(R.id.ticket_name);
            ticketsRemaining = itemView.findViewById(R.id.tickets_remaining);
            ticketPrice = itemView.findViewById(R.id.ticket_price);
        }
    }
}
