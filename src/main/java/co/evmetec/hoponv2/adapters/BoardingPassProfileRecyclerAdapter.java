/*
 * Backs a horizontal strip of profile avatars on a boarding pass, where the first profile in the
 * given list is left out and at most four cells are shown. setProfiles or selectItem rebuilds the
 * visible list from the full list and triggers a rebind. onBindViewHolder fills the first three
 * cells with an icon or a photo loaded by Picasso, and turns any fourth cell into a "+N" counter.
 * Clicks go to the listener set by setListener: an avatar cell reports its ValidationV2, and the
 * counter cell reports an extra request.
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
import java.util.Locale;

public class BoardingPassProfileRecyclerAdapter extends RecyclerView.Adapter<BoardingPassProfileRecyclerAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * The full list as passed in; it is the source for the "+N" count and for the copy that
     * selectItem makes.
     */
    private ArrayList<ValidationV2> profilesList;
    private ValidationListener validationListener;
    private WeakReference<DialogFragment> dialogFragmentWeakReference;
    /**
     * Rows are drawn from this list, which is a copy of profilesList with one entry removed;
     * replacing it does not change profilesList.
     */
    private ArrayList<ValidationV2> profilesListVisable = new ArrayList<>();

    public void setDialogFragment(DialogFragment dialogFragment){
        dialogFragmentWeakReference = new WeakReference<>(dialogFragment);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView profileImage;
        private final TextView extraProfile;

        ViewHolder(View v) {
            super(v);
            profileImage = (ImageView) v.findViewById(R.id.profileImage);
            extraProfile = (TextView) v.findViewById(R.id.extra_profiles);
        }
    }

    /**
     * The list must hold at least one entry, because remove(0) on the copy throws
     * IndexOutOfBoundsException when the list is empty.
     */
    public void setProfiles(ArrayList<ValidationV2> profilesList) {
        this.profilesList = profilesList;
        // the first profile is not shown in the list
        profilesListVisable =  new ArrayList<>(profilesList);
        profilesListVisable.remove(0);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_profile_boarding_pass, parent, false);
        ViewHolder vh = new ViewHolder(v);
        vh.itemView.setOnClickListener(this);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions 0 to 2 show avatars; getItemCount never exceeds 4, so position 3 is the only
        // one that reaches the counter branch.
        if (position < 3) {
            holder.profileImage.setVisibility(View.VISIBLE);
            holder.extraProfile.setVisibility(View.GONE);
            ValidationV2 validation = profilesListVisable.get((position));
            Context context = holder.itemView.getContext();
            holder.itemView.setTag(validation);
            // A recycled holder may still have a photo loading for an earlier row; cancelling it
            // stops that photo from replacing this row's image.
            Picasso.with(context).cancelRequest(holder.profileImage);
            if ("Bike".equals(validation.entityType)) {
                holder.profileImage.setImageResource(R.drawable.icon_bike);
            } else if ("Car".equals(validation.entityType)) {
                holder.profileImage.setImageResource(R.drawable.icon_car);
                // The car icon stays in place as the image until the photo loads, and it remains
                // if there is no car object.
                if (validation.car != null) {
                    Picasso.with(context)
                            .load(validation.car.photoURL)
                            .into(holder.profileImage);
                }
            }

            if ("Passenger".equals(validation.entityType)) {
                holder.profileImage.setImageResource(R.drawable.profile_pic);
            }
            if ("Passenger".equals(validation.entityType)) {
                    holder.profileImage.setImageResource(R.drawable.profile_pic);
                    if (validation.passenger != null && validation.passenger.photoUrl != null) {
                        Picasso.with(holder.profileImage.getContext())
                                .load(validation.passenger.photoUrl)
                                .into(holder.profileImage);
                    } else {
                        holder.profileImage.setImageResource(R.drawable.profile_pic);
                    }

            }
        } else {
            // last slot shows how many profiles are not displayed
            holder.itemView.setTag(null);
            holder.profileImage.setVisibility(View.GONE);
            holder.extraProfile.setVisibility(View.VISIBLE);
            // For example, with 7 profiles the visible list holds 6, so 4 cells are shown: avatars
            // for visible entries 0 to 2 and "+3" (7 - 4) for the three that are not drawn.
            holder.extraProfile.setText(String.format(Locale.ENGLISH,"+%d",(profilesList.size() - 4)));
        }
    }
    @Override
    public int getItemCount() {
        // The number of cells is the visible size, capped at 4; lists of 0 to 3 entries never
        // produce a counter cell.
        if (profilesListVisable.size()  < 4){
            return profilesListVisable.size();
        }
        return 4;
    }

    @Override
    public void onClick(View view) {

        // The counter cell has a null tag, so it fails this check and goes to onValidationExtra;
        // an avatar cell carries its ValidationV2.
        if (view.getTag() instanceof ValidationV2) {
            ValidationV2 validation = (ValidationV2) view.getTag();
                validationListener.onValidationSelected(validation);
        } else {
            validationListener.onValidationExtra();
        }
    }

    /**
     * Rebuilds the visible list as every profile except the one given; remove(Object) matches with
     * equals and removes nothing if there is no match, and the first profile is not dropped here
     * as it is in setProfiles.
     */
    public void selectItem(ValidationV2 validation) {
            profilesListVisable = new ArrayList<>();
            for (ValidationV2 validationElement : profilesList) {
                profilesListVisable.add(validationElement);
            }
            profilesListVisable.remove(validation);
            notifyDataSetChanged();
    }

    public void setListener(ValidationListener validationListener) {
        this.validationListener = validationListener;
    }
}
