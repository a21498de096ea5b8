/*
 * Shows the requestable ticket profiles with plus and minus buttons and keeps the chosen counts
 * for callers, who read them through getBoardingProfiles and getBikeCount. Passenger profiles are
 * counted per profile id in a list of boarding profiles, while all Bike profiles share one bike
 * counter. A click changes that state and binds only the clicked row again. Binding reads the
 * count back from the same state, so the row always shows the stored number.
 */
package co.evmetec.hoponv2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponv2.R;
import co.evmetec.network2.v2.models.ProfileV2;
import co.evmetec.network2.v2.requests.ValidationRequestBodyV2;

import java.text.NumberFormat;
import java.util.ArrayList;

public class MultiTicketsRecyclerAdapterFerry extends RecyclerView.Adapter<MultiTicketsRecyclerAdapterFerry.ViewHolder> implements View.OnClickListener {
    private long myProfile;
    private ArrayList<ProfileV2> profiles = new ArrayList<>();
    /**
     * Holds one entry per passenger profile id that has been incremented at least once; an entry
     * stays in the list when its count falls to zero.
     */
    private ArrayList<ValidationRequestBodyV2.BoardingProfile> boardingProfiles = new ArrayList<>();
    private boolean activateSelf = false;
    private int bikesCounter = 0;
    public void setTicketProfiles(ArrayList<ProfileV2> ticketProfilesV2) {
        // Only the list of shown profiles is replaced. The chosen counts and the bike counter are
        // kept, so they show again for the same profile ids.
        this.profiles = new ArrayList<>();

        for (ProfileV2 profile :
                ticketProfilesV2) {
            if (profile.isRequestable) {
                profiles.add(profile);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public MultiTicketsRecyclerAdapterFerry.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_multiple_tickets, parent, false);
        MultiTicketsRecyclerAdapterFerry.ViewHolder vh = new MultiTicketsRecyclerAdapterFerry.ViewHolder(v);
        vh.minus.setOnClickListener(this);
        vh.plus.setOnClickListener(this);
        return vh;
    }

    @Override
    public void onBindViewHolder(MultiTicketsRecyclerAdapterFerry.ViewHolder holder, int position) {
        ProfileV2 shownProfile = profiles.get(position);
        int count = 0;
        // Takes the count of the entry whose id matches the shown profile; without an entry the
        // row shows 0.
        for (ValidationRequestBodyV2.BoardingProfile boardingProfile : boardingProfiles) {
            if (boardingProfile.profile_id == shownProfile.id) {
                count = boardingProfile.count;
            }
        }
        // Bike rows show the shared counter instead, so all Bike profiles display the same number.
        if (shownProfile.entityType.equalsIgnoreCase("Bike")) {
            count = bikesCounter;
        }
        holder.profileName.setText(shownProfile.name);

        // A zero count is drawn in the disabled state.
        if (count == 0) {
            holder.profileCount.setEnabled(false);
        } else {
            holder.profileCount.setEnabled(true);
        }
        holder.profileCount.setText(String.valueOf(count));
        // Stored on the row root so that onClick can map a pressed button back to its profile.
        holder.itemView.setTag(position);
    }

    /**
     * Formats a fixed amount in whole currency units of the app's target locale: 12 for ids 16, 18
     * and 19, and 25 for any other id. For example, id 18 gives 12 with that locale's currency
     * symbol.
     */
    private String getPriceForId(Context c, int id){
        int centPrice;
        switch (id){
            case 18:
            case 16:
            case 19:
                centPrice = 12;
                break;
            default:
                centPrice = 25;
                break;
        }
        NumberFormat format = NumberFormat.getCurrencyInstance(AppLaunchBase.getInstance(c).getTargetLocale());
        return
                format.format(centPrice);
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    @Override
    public void onClick(View v) {
        // Assumes the plus and minus buttons sit exactly two levels below the row root that
        // carries the position tag.
        int position = (Integer) ((View) v.getParent().getParent()).getTag();
        ProfileV2 shownProfile = profiles.get(position);
        switch (v.getId()) {

            case R.id.multi_ticket_minus:
                if (shownProfile.entityType.equalsIgnoreCase("Passenger")) {
                    subtractPerson(shownProfile.id);
                }
                if (shownProfile.entityType.equalsIgnoreCase("Car")) {
                    subtractVehicle();
                }
                if (shownProfile.entityType.equalsIgnoreCase("Bike")) {
                    substractBike();
                }

                // Binds only this row again so that it reads the updated count.
                notifyItemChanged(position);
                break;
            case R.id.multi_ticket_plus:
                if (shownProfile.entityType.equalsIgnoreCase("Passenger")) {
                    addPerson(shownProfile.id);

                }
                if (shownProfile.entityType.equalsIgnoreCase("Car")) {
                    addVehicle();
                }
                if (shownProfile.entityType.equalsIgnoreCase("Bike")) {
                    addBike();
                }

                notifyItemChanged(position);
                break;
        }
    }

    private void subtractVehicle() {
    }

    private void addVehicle() {
    }

    /**
     * The shared counter never drops below zero.
     */
    private void substractBike() {
        bikesCounter--;
        if (bikesCounter < 0) {
            bikesCounter = 0;
        }
    }

    private void addBike() {
        bikesCounter++;
    }

    /**
     * Lowers the first matching entry, but not below zero; if there is no entry, nothing changes.
     */
    private void subtractPerson(long profileId) {
        for (ValidationRequestBodyV2.BoardingProfile profile : boardingProfiles) {
            if (profile.profile_id == profileId) {
                profile.count--;
                if (profile.count < 0) {
                    profile.count = 0;
                }
                break;
            }
        }
    }

    /**
     * Raises the matching entry, or adds a new entry with count 1 on the first press for that
     * profile.
     */
    private void addPerson(long profileId) {
        for (ValidationRequestBodyV2.BoardingProfile profile : boardingProfiles) {
            if (profile.profile_id == profileId) {
                profile.count++;
                return;
            }
        }
        ValidationRequestBodyV2.BoardingProfile profile = new ValidationRequestBodyV2.BoardingProfile(profileId, 1);
        boardingProfiles.add(profile);
    }



    /**
     * Returns the live list, so later clicks keep changing what the caller holds.
     */
    public ArrayList<ValidationRequestBodyV2.BoardingProfile> getBoardingProfiles() {
        return boardingProfiles;
    }

    public boolean isActivateSelf() {
        return activateSelf;
    }

    public int getBikeCount() {
        return bikesCounter;
    }

    /**
     * Stores the id and binds every row again.
     */
    public void setProfileID(long profileID) {
        this.myProfile = profileID;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        View minus;
        View plus;
        TextView profileCount;
        TextView profileName;

        ViewHolder(View itemView) {
            super(itemView);
            minus = itemView.findViewById(R.id.multi_ticket_minus);
            plus = itemView.findViewById(R.id.multi_ticket_plus);
            profileCount = (TextView) itemView.findViewById(R.id.multi_ticket_profile_count);
            profileName = (TextView) itemView.findViewById(R.id.multi_ticket_profile_name);
        }
    }
}
