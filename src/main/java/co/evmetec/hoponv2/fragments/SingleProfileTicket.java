package co.evmetec.hoponv2.fragments;

import android.os.Parcel;
import android.os.Parcelable;

import co.evmetec.network2.v2.models.StorePlanV2;

/**
 * A store plan together with the one ticket profile (and so the price) the user picked for it.
 * Passed to StoreDetails as the "singleProfileTicket" extra.
 */
public class SingleProfileTicket implements Parcelable {

    public StorePlanV2 storePlanV2;
    public StorePlanV2.TicketProfile ticketProfile;

    public SingleProfileTicket(StorePlanV2 storePlanV2, StorePlanV2.TicketProfile ticketProfile) {
        this.storePlanV2 = storePlanV2;
        this.ticketProfile = ticketProfile;
    }

    /**
     * Read order must match writeToParcel: plan, then profile.
     */
    protected SingleProfileTicket(Parcel in) {
        storePlanV2 = in.readParcelable(StorePlanV2.class.getClassLoader());
        ticketProfile = in.readParcelable(StorePlanV2.TicketProfile.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(storePlanV2, flags);
        dest.writeParcelable(ticketProfile, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SingleProfileTicket> CREATOR = new Creator<SingleProfileTicket>() {
        @Override
        public SingleProfileTicket createFromParcel(Parcel in) {
            return new SingleProfileTicket(in);
        }

        @Override
        public SingleProfileTicket[] newArray(int size) {
            return new SingleProfileTicket[size];
        }
    };
}
