/*
 * Shows the available car type profiles as a list of names with alternating row backgrounds, for
 * picking one. setCarTypes supplies the ProfileV2 entries, and each row stores its entry in its
 * view tag. A tap passes the chosen profile to the CarTypeListener given to the constructor, then
 * dismisses the dialog set through setDialogFragment.
 */
package co.evmetec.hoponv2.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.hoponv2.R;
import co.evmetec.network2.v2.models.ProfileV2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CarTypeRecyclerAdapter extends RecyclerView.Adapter<CarTypeRecyclerAdapter.ViewHolder> implements View.OnClickListener {

    public interface CarTypeListener {
        void onCarTypeSelected(ProfileV2 profile);
    }


    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView carType;

        ViewHolder(View view) {
            super(view);
            // The row layout's root view is the TextView itself, so the cast is applied to the
            // whole row.
            this.carType = (TextView) view;
        }
    }

    private ArrayList<ProfileV2> mProfileTypes = new ArrayList<>();

    private WeakReference<DialogFragment> dialogFragmentWeakReference;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_car_type, parent, false);
        ViewHolder vh = new ViewHolder(v);
        vh.itemView.setOnClickListener(this);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - replace the contents of the view with that element
        Context context = holder.itemView.getContext();
        ProfileV2 carType = mProfileTypes.get(position);
        // The tag ties the recycled row to this position's profile for onClick.
        holder.itemView.setTag(carType);
        holder.carType.setText(carType.name);

        if (position % 2 == 0) {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            holder.itemView.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.light_gray, null));
        }
    }

    @Override
    public int getItemCount() {
        return mProfileTypes.size();
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof ProfileV2) {
            ProfileV2 profileType = (ProfileV2) v.getTag();
            carTypeListener.onCarTypeSelected(profileType);
            // The weak reference is read here without a null check, so setDialogFragment must be
            // called before any row can be clicked.
            DialogFragment dialogFragment = dialogFragmentWeakReference.get();
            if (dialogFragment != null) {
                dialogFragment.dismiss();
            }
        }
    }

    public void setDialogFragment(DialogFragment dialogFragment) {
        dialogFragmentWeakReference = new WeakReference<>(dialogFragment);
    }

    private CarTypeListener carTypeListener;

    public CarTypeRecyclerAdapter(CarTypeListener carTypeListener) {
        this.carTypeListener = carTypeListener;
    }

    public void setCarTypes(ArrayList<ProfileV2> profileTypes) {
        // This only swaps the list; no change notification is sent here, so a RecyclerView that is
        // already attached is not told to rebind.
        mProfileTypes = profileTypes;
    }
}
