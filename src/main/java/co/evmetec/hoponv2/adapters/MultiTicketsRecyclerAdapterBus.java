/*
 * Shows the requestable ticket profiles with plus and minus buttons and keeps the chosen counts,
 * which callers read through getBoardingProfiles and getBikeCount. Passenger profiles are counted
 * per profile id in a list of boarding profiles, while all Bike profiles share one bike counter. A
 * click updates that state and then binds only the clicked row again, and binding reads the count
 * back from the same state.
 */
package co.evmetec.hoponv2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.hoponv2.R;
import co.evmetec.network2.v2.models.ProfileV2;
import co.evmetec.network2.v2.requests.ValidationRequestBodyV2;

import java.util.ArrayList;

public class MultiTicketsRecyclerAdapterBus extends RecyclerView.Adapter<MultiTicketsRecyclerAdapterBus.ViewHolder> implements View.OnClickListener {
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
        // kept, so they show again if the same profiles return.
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
    public MultiTicketsRecyclerAdapterBus.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_multiple_tickets, parent, false);
        MultiTicketsRecyclerAdapterBus.ViewHolder vh = new MultiTicketsRecyclerAdapterBus.ViewHolder(v);
        vh.minus.setOnClickListener(this);
        vh.plus.setOnClickListener(this);
        return vh;
    }

    @Override
    public void onBindViewHolder(MultiTicketsRecyclerAdapterBus.ViewHolder holder, int position) {
        ProfileV2 shownProfile = profiles.get(position);
        int count = 0;
            // A row with no matching entry shows 0.
            for (ValidationRequestBodyV2.BoardingProfile profile : boardingProfiles){
                if(profile.profile_id == shownProfile.id){
                    count = profile.count;
                }
            }



        // Bike rows ignore the per-profile counts and show the shared counter, so two Bike
        // profiles always show the same number.
        if (shownProfile.entityType.equalsIgnoreCase("Bike")) {
                count = bikesCounter;
        }
        holder.profileName.setText(shownProfile.name);
        // A zero count is shown in the disabled state.
        if (count == 0) {
            holder.profileCount.setEnabled(false);
        } else {
            holder.profileCount.setEnabled(true);
        }
        holder.profileCount.setText(String.valueOf(count));
        // onClick reads this position from the row root to map a button back to its profile.
        holder.itemView.setTag(position);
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
                // Only Passenger and Bike rows change any state; a row of any other entity type is
                // just bound again.
                if (shownProfile.entityType.equalsIgnoreCase("Passenger")) {
                    subtractPerson(shownProfile.id);
                }
                if (shownProfile.entityType.equalsIgnoreCase("Bike")) {
                    substractBike();
                }

                notifyItemChanged(position);
                break;
            case R.id.multi_ticket_plus:
                if (shownProfile.entityType.equalsIgnoreCase("Passenger")) {
                    addPerson(shownProfile.id);

                }
                if (shownProfile.entityType.equalsIgnoreCase("Bike")) {
                    addBike();
                }

                notifyItemChanged(position);
                break;
        }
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
     * Raises the matching entry, or adds a new entry with count 1 the first time that profile is
     * incremented.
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
