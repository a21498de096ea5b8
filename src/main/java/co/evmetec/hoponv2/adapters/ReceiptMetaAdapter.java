/*
 * Shows receipt metadata as key and value rows, built once in the constructor from a map; a null
 * map gives an empty list. Row order follows the HashMap's iteration order, not the order in which
 * entries were added.
 */
package co.evmetec.hoponv2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.hoponv2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReceiptMetaAdapter extends RecyclerView.Adapter<ReceiptMetaAdapter.ViewHolder> {

    /**
     * Filled only by the constructor and never changed afterwards, so showing a different map
     * needs a new adapter.
     */
    private List<Pair<String, String>> pairs = new ArrayList<>();

    public ReceiptMetaAdapter(HashMap<String, String> receiptMeta){
        if(receiptMeta != null) {
            for (Map.Entry<String, String> pair : receiptMeta.entrySet()) {
                // Only keys are changed: payment_type becomes payment type, and values are kept as
                // given.
                String key = pair.getKey().replace("_", " ");
                String value = pair.getValue();
                pairs.add(new Pair<>(key, value));
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.receipt_meta_row, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A null value shows as empty text.
        holder.key.setText(pairs.get(position).first);
        holder.value.setText(pairs.get(position).second);
    }

    @Override
    public int getItemCount() {
        return pairs == null ? 0 : pairs.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView key, value;

        public ViewHolder(View itemView){
            super(itemView);

            key = itemView.findViewById(R.id.meta_key);
            value = itemView.findViewById(R.id.meta_value);
        }
    }
}
