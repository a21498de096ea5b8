/*
 * Lists RideSettings.AutoDetectionSource entries by display name in a selection dialog, with
 * alternating row backgrounds. Either setter replaces the list and rebinds; a null list counts as
 * empty. A tap passes the row's source to the DetectionSourceClickListener given to the
 * constructor, then dismisses the DialogFragment set by setDialogFragment if it is still alive.
 */
package co.evmetec.hoponv2.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.RideSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DetectionSourceRecyclerAdapter extends RecyclerView.Adapter<DetectionSourceRecyclerAdapter.ViewHolder> implements View.OnClickListener {

    private static final String TAG = "DetectionSourceRecyclerAdapter";

    public interface DetectionSourceClickListener {
        void OnDetectionSourceClicked(RideSettings.AutoDetectionSource source);
    }

    private ArrayList<RideSettings.AutoDetectionSource> autoDetectionSources = new ArrayList<>();
    private DetectionSourceClickListener detectionSourceClickListener;
    private WeakReference<DialogFragment> dialogFragmentWeakReference;

    public DetectionSourceRecyclerAdapter(DetectionSourceClickListener detectionSourceClickListener) {
        this.detectionSourceClickListener = detectionSourceClickListener;
    }

    /**
     * This and autoDetectionSources do the same thing: they store the caller's list as is, which
     * may be null, and then rebind.
     */
    public void setAutoDetectionSources(ArrayList<RideSettings.AutoDetectionSource> autoDetectionSources) {
        this.autoDetectionSources = autoDetectionSources;
        notifyDataSetChanged();
    }

    public void autoDetectionSources(ArrayList<RideSettings.AutoDetectionSource> autoDetection) {
        this.autoDetectionSources = autoDetection;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_select_ferry, parent, false);
        ViewHolder vh = new ViewHolder(v);
        // Clicks are handled by this adapter for every row, which finds the source through the
        // view tag.
        vh.itemView.setOnClickListener(this);

        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        RideSettings.AutoDetectionSource autoDetectionSource = autoDetectionSources.get(position);
        holder.itemView.setTag(autoDetectionSource);
        holder.title.setText(autoDetectionSource.displayName);

        // Even rows are transparent and odd rows light gray.
        if (position % 2 == 0) {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            holder.itemView.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.light_gray, null));
        }

    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so onBindViewHolder is never called to read from it.
        if (autoDetectionSources == null) {
            Log.v(TAG, "getItemCount:autoDetectionSources == null");
            return 0;
        }
        return autoDetectionSources.size();
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof RideSettings.AutoDetectionSource) {
            RideSettings.AutoDetectionSource autoDetectionSource = (RideSettings.AutoDetectionSource) v.getTag();
            detectionSourceClickListener.OnDetectionSourceClicked(autoDetectionSource);

            // The dismiss is skipped if setDialogFragment was never called or the dialog has
            // already been collected; the listener has been called either way.
            if (dialogFragmentWeakReference != null) {
                DialogFragment dialogFragment = dialogFragmentWeakReference.get();
                if (dialogFragment != null) {
                    dialogFragment.dismiss();
                }
            }
        }
    }

    public void setDialogFragment(DialogFragment dialogFragment) {
        dialogFragmentWeakReference = new WeakReference<>(dialogFragment);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }
}
