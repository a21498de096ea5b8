/*
 * Static factory that picks which activity an Intent targets from a login mode, a boolean flag or
 * an integer version. Every method returns a new, non-null Intent, and unknown versions fall back
 * to the first variant.
 */
package co.evmetec.hoponv2;

import android.content.Context;
import android.content.Intent;

import co.evmetec.hoponv2.activities.AddPaymentMethod2;
import co.evmetec.hoponv2.activities.BoardingPass;
import co.evmetec.hoponv2.activities.BoardingPass2;
import co.evmetec.hoponv2.activities.MyTickets2;
import co.evmetec.hoponv2.activities.Plans;
import co.evmetec.hoponv2.activities.Ride;
import co.evmetec.hoponv2.activities.SMSLogin;
import co.evmetec.hoponv2.activities.SSOLogin;
import co.evmetec.hoponv2.activities.Store;
import co.evmetec.hoponv2.activities.Store2;
import co.evmetec.hoponv2.activities.Store3;
import co.evmetec.hoponv2.activities.StoreRide2;

public class IntentManager2 {

    /**
     * true gives SMS login and false gives SSO login.
     */
    public static Intent createLoginIntent(Context context, boolean sms) {
        if (sms) {
            return new Intent(context, SMSLogin.class);
        } else {
            return new Intent(context, SSOLogin.class);
        }
    }

    /**
     * Only storeRide decides the target; version is accepted but never read.
     */
    public static Intent createRideIntent(Context context, boolean storeRide, int version) {
        if (storeRide) {
            return new Intent(context, StoreRide2.class);
        } else {
            return new Intent(context, Ride.class);
        }
    }

    public static Intent createTicketsIntent(Context context, boolean ticketWallet2) {
        if (ticketWallet2) {
            return new Intent(context, MyTickets2.class);
        } else {
            return new Intent(context, Plans.class);
        }
    }

    /**
     * 1, 2 and 3 map to Store, Store2 and Store3; any other value, for example 0 or 4, gives
     * Store.
     */
    public static Intent createStoreIntent(Context context, int version) {
        switch (version) {
            case 1:
                return new Intent(context, Store.class);
            case 2:
                return new Intent(context, Store2.class);
            case 3:
                return new Intent(context, Store3.class);
            default:
                return new Intent(context, Store.class);
        }
    }

    /**
     * 2 gives BoardingPass2; 1 and any other value give BoardingPass.
     */
    public static Intent createBoardingPassIntent(Context context, int version) {
        switch (version) {
            case 1:
                return new Intent(context, BoardingPass.class);
            case 2:
                return new Intent(context, BoardingPass2.class);
            default:
                return new Intent(context, BoardingPass.class);
        }
    }

    /**
     * Returns AddPaymentMethod2 for every version.
     */
    public static Intent createAddPaymentMethodIntent(Context context, int version) {
        return new Intent(context, AddPaymentMethod2.class);
    }

}
