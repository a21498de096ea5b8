/*
 * Lists payment methods by their public identifier and shows a star next to the default one. Each
 * row's root carries its payment method as a tag. The adapter's single click handler reads that
 * tag and passes the method to the listener given to the constructor.
 */
package co.evmetec.hoponv2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.hoponv2.R;
import co.evmetec.network2.v2.models.PaymentMethodV2;

import java.util.ArrayList;

public class PaymentMethodAdapter extends RecyclerView.Adapter<PaymentMethodAdapter.ViewHolder> implements View.OnClickListener {

    private OnPaymentMethodListener onPaymentMethodListener;
    /**
     * Starts empty so the list can be shown before setPaymentMethods is called; that call replaces
     * it with the caller's list.
     */
    ArrayList<PaymentMethodV2> paymentMethods;

    public PaymentMethodAdapter(OnPaymentMethodListener onPaymentMethodListener){
        this.onPaymentMethodListener = onPaymentMethodListener;
        paymentMethods = new ArrayList<>();
    }

    @Override
    public PaymentMethodAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_payment_method, parent, false);
        PaymentMethodAdapter.ViewHolder vh = new PaymentMethodAdapter.ViewHolder(v);
        vh.itemView.setOnClickListener(this);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PaymentMethodV2 paymentMethod = paymentMethods.get(position);
        holder.identifier.setText(paymentMethod.publicIdentifier);
        holder.itemView.setTag(paymentMethod);
        // GONE rather than INVISIBLE, so rows that are not the default leave no space for the
        // star.
        holder.star.setVisibility(paymentMethod.isDefault ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return paymentMethods.size();
    }

    public void setPaymentMethods(ArrayList<PaymentMethodV2> paymentMethods){
        this.paymentMethods = paymentMethods;
        notifyDataSetChanged();
    }


    @Override
    public void onClick(View v) {
        // A view without a payment method tag is ignored. The listener is called without a null
        // check, so the constructor argument must not be null.
        if (v.getTag() instanceof PaymentMethodV2){
            PaymentMethodV2 paymentMethod = (PaymentMethodV2) v.getTag();
            onPaymentMethodListener.onPaymentMethodClicked(paymentMethod);
        }
    }

    public interface OnPaymentMethodListener{
        void onPaymentMethodClicked(PaymentMethodV2 paymentMethod);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView identifier;
        View star;

        public ViewHolder(View itemView) {
            super(itemView);
            identifier = (TextView) itemView.findViewById(R.id.paymentIdentifier);
            star = itemView.findViewById(R.id.defaultPaymentMethod);
        }
    }
}
