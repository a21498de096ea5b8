/*
 * Shows saved payment methods as swipeable rows with an identifier, a card-type icon and a star
 * marking the default one, and reports taps to an OnPaymentMethodListener. onBindViewHolder stores
 * each row's PaymentMethodEntity as the tag of the row, the star and the foreground view. onClick
 * is the click listener for every star and foreground; it reads that tag back and calls
 * onDefaultClicked or onPaymentMethodClicked. The list starts empty and changes through
 * setPaymentMethods or removeItemAt, which a swipe handler can call with the position it receives.
 */
package co.evmetec.hoponv2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.database.entity.PaymentMethodEntity;

import java.util.ArrayList;
import java.util.List;

public class PaymentMethodAdapter2 extends RecyclerView.Adapter<PaymentMethodAdapter2.ViewHolder> implements View.OnClickListener {

    /**
     * Receives every tap forwarded from onClick; it must be non-null, because onClick calls it
     * without a check.
     */
    private OnPaymentMethodListener onPaymentMethodListener;
    /**
     * Starts as an empty list; after setPaymentMethods it is the caller's list itself, which may
     * be null (getItemCount then reports 0, but getItemAtPosition and removeItemAt need a non-null
     * list).
     */
    List<PaymentMethodEntity> paymentMethods;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView identifier, identifier2;
        ImageView cardType, star;
        View viewBackground, viewForeground;

        public ViewHolder(View itemView) {
            super(itemView);
            identifier = itemView.findViewById(R.id.paymentIdentifier);
            identifier2 = itemView.findViewById(R.id.paymentIdentifier2);
            star = itemView.findViewById(R.id.defaultPaymentMethod);
            cardType = itemView.findViewById(R.id.payment_type_image);
            viewBackground = itemView.findViewById(R.id.view_background);
            viewForeground = itemView.findViewById(R.id.view_foreground);
        }
    }

    public interface OnPaymentMethodListener {
        void onPaymentMethodClicked(PaymentMethodEntity paymentMethod);
        void onPaymentMethodLongClicked(PaymentMethodEntity paymentMethod);
        void onDefaultClicked(PaymentMethodEntity paymentMethod);
    }

    public PaymentMethodAdapter2(OnPaymentMethodListener onPaymentMethodListener){
        this.onPaymentMethodListener = onPaymentMethodListener;
        paymentMethods = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contactView = inflater.inflate(R.layout.row_payment_method2, parent, false);

        ViewHolder viewHolder = new ViewHolder(contactView);
        // Listeners are attached once per holder rather than on each bind; the item a click refers
        // to comes from the tag that onBindViewHolder updates, so recycled holders report their
        // current row.
        viewHolder.star.setOnClickListener(this);
        viewHolder.viewForeground.setOnClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PaymentMethodEntity paymentMethod = paymentMethods.get(position);
        holder.identifier.setText(paymentMethod.getPublicIdentifier());
        holder.identifier2.setText(paymentMethod.getPublicIdentifier());
        holder.itemView.setTag(paymentMethod);
        // The star and the foreground carry the entity too, because onClick receives the clicked
        // child view, not the row.
        holder.star.setTag(paymentMethod);
        holder.viewForeground.setTag(paymentMethod);
        holder.star.setImageResource(paymentMethod.isDefault()? R.drawable.ic_payment_star : R.drawable.ic_payment_star_gray);
        // The default icon is set first because a recycled holder would otherwise keep the
        // previous row's issuer icon when the issuer is null or its name matches no case below.
        holder.cardType.setImageResource(R.drawable.ic_card_type_default);
        if (paymentMethod.getCardIssuer() != null) {
            // cardInternalName must be non-null when an issuer is present, since a switch on a
            // null String throws NullPointerException; names not listed keep the default icon.
            switch (paymentMethod.getCardIssuer().cardInternalName) {
                case "iban":
                    holder.cardType.setImageResource(R.drawable.bank_icon);
                    break;
                case "visa":
                    holder.cardType.setImageResource(R.drawable.ic_card_type_visa);
                    break;
                case "mastercard":
                    holder.cardType.setImageResource(R.drawable.ic_card_type_master_card);
                    break;
                case "amex":
                    holder.cardType.setImageResource(R.drawable.ic_card_type_amex);
                    break;
                case "unknown":
                    holder.cardType.setImageResource(R.drawable.ic_card_type_default);
                    break;
                case "in_progress":
                    holder.cardType.setImageResource(R.drawable.in_process_icon);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return paymentMethods == null ? 0 : paymentMethods.size();
    }

    public void setPaymentMethods(List<PaymentMethodEntity> paymentMethods){
        this.paymentMethods = paymentMethods;
        notifyDataSetChanged();
    }

    public PaymentMethodEntity getItemAtPosition(int position){
        return paymentMethods.get(position);
    }

    public void removeItemAt(int position) {
        // The list must be mutable and the position in range; notifyItemRemoved animates just this
        // row instead of rebinding the whole list.
        paymentMethods.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.defaultPaymentMethod:
                // instanceof also rejects a null tag, so a view that has not been bound yet sends
                // no callback.
                if (view.getTag() instanceof PaymentMethodEntity) {
                    PaymentMethodEntity paymentMethod = (PaymentMethodEntity) view.getTag();
                    onPaymentMethodListener.onDefaultClicked(paymentMethod);
                }
                break;
            case R.id.view_foreground:
                if (view.getTag() instanceof PaymentMethodEntity) {
                    PaymentMethodEntity paymentMethod = (PaymentMethodEntity) view.getTag();
                    onPaymentMethodListener.onPaymentMethodClicked(paymentMethod);
                }
                break;
        }
    }
}
