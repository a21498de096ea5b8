/*
 * Lists validations inside a dialog, with one row per validation showing a name, a plan name and
 * an image chosen by entity type. Each row carries its validation as a tag. Clicking a row hands
 * that validation to the listener and then dismisses the dialog. The dialog is held only through a
 * weak reference, so this adapter does not keep it alive.
 */
package co.evmetec.hoponv2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.hoponv2.R;
import co.evmetec.network2.v2.models.ValidationV2;

import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class OverlayProfileRecyclerAdapter extends RecyclerView.Adapter<OverlayProfileRecyclerAdapter.ViewHolder> implements View.OnClickListener{
    /**
     * Must be set through setDialogFragment before any row is clicked, because onClick dismisses
     * the dialog through it.
     */
    private WeakReference<DialogFragment> dialogFragmentWeakReference;
    private ArrayList<ValidationV2> validations = new ArrayList<>();
    private ValidationListener validationListener;

    public void setDialogFragment(DialogFragment temp){
        dialogFragmentWeakReference = new WeakReference<>(temp);
    }

    public void setProfiles( ArrayList<ValidationV2> validations){
        // Keeps the caller's list itself rather than a copy.
        this.validations = validations;
        notifyDataSetChanged();
    }

    @Override
    public OverlayProfileRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_profile, parent, false);
        OverlayProfileRecyclerAdapter.ViewHolder vh = new OverlayProfileRecyclerAdapter.ViewHolder(v);
        vh.itemView.setOnClickListener(this);
        return vh;
    }

    @Override
    public void onBindViewHolder(OverlayProfileRecyclerAdapter.ViewHolder holder, int position) {
        ValidationV2 validation = validations.get(position);
        Context context = holder.itemView.getContext();
        holder.name.setText(validation.profileName);

        holder.type.setText(validation.getPlanName());
        // onClick reads this tag back to find which validation was chosen.
        holder.itemView.setTag(validation);
        // Cancels any image load still pending for this recycled view, so that a car photo
        // requested for an earlier row cannot land in this one.
        Picasso.with(context).cancelRequest(holder.image);
        if ("Bike".equals(validation.entityType)){
            holder.image.setImageResource(R.drawable.icon_bike);
        } else if ("Car".equals(validation.entityType)){
            holder.image.setImageResource(R.drawable.icon_car);
            Picasso.with(context).load(validation.car.photoURL).into(holder.image);
            holder.name.setText(validation.car.licensePlate);
        }

         if ("Passenger".equals(validation.entityType)){
            int ticketIcon = R.drawable.profile_pic;
            holder.image.setImageResource(ticketIcon);

        }
    }

    @Override
    public int getItemCount() {
        return validations.size();
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() instanceof ValidationV2){
            ValidationV2 validation = (ValidationV2) view.getTag();
            // The listener is optional; the dialog is dismissed whether or not one is set.
            if(validationListener != null){
                validationListener.onValidationSelected(validation);
            }
            dialogFragmentWeakReference.get().dismiss();
        }
    }

    public void setListener(ValidationListener listener){
        this.validationListener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public TextView type;
        public ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.profileImage);
            name = (TextView) itemView.findViewById(R.id.profileName);
            type = (TextView) itemView.findViewById(R.id.profleType);
        }
    }

}
