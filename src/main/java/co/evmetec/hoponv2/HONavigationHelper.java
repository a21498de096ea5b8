/*
 * Maps navigation-drawer item IDs to Intents and handles logout. getNavigationIntent returns a
 * fixed activity Intent for most items. For store, plans and payment methods it reads a version
 * number or a feature flag from AppLaunchBase and lets IntentManager2 choose the screen. The
 * logout item and unknown IDs give null, so the caller has to handle them itself. logoutAlert asks
 * for confirmation, and its positive button calls logout, which clears the session through
 * EvmeTecApp and restarts at Splash.
 */
package co.evmetec.hoponv2;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponv2.activities.AccountActivity;
import co.evmetec.hoponv2.activities.FAQ;
import co.evmetec.hoponv2.activities.MyProfile;
import co.evmetec.hoponv2.activities.PrivacyPolicyActivity;
import co.evmetec.hoponv2.activities.Splash;
import co.evmetec.hoponv2.activities.SurveyActivity;
import co.evmetec.hoponv2.activities.TravelHistory;
import co.evmetec.hoponv2.activities.Vehicles;

public class HONavigationHelper {

    /**
     * Returns null for nav_logout and for any ID not listed below, so callers must check the
     * result before starting it.
     */
    public static Intent getNavigationIntent(Context context, int itemId) {
        if (itemId == R.id.nav_my_profile) {
            return new Intent(context, MyProfile.class);
        } else if (itemId == R.id.nav_store) {
            // The store version picks the screen in IntentManager2: 1, 2 and 3 give Store, Store2
            // and Store3, and any other value, such as 0 or 4, falls back to Store.
            int storeVersion = AppLaunchBase.getInstance(context).getVersion("co.evmetec.v2.storeVersion");
            return IntentManager2.createStoreIntent(context, storeVersion);
        } else if (itemId == R.id.nav_plans) {
            // When preLoadCache is supported the ticket wallet opens MyTickets2; when it is not,
            // Plans opens.
            boolean preCache = AppLaunchBase.getInstance(context).isSupported("co.evmetec.v2.support.preLoadCache");
            return IntentManager2.createTicketsIntent(context, preCache);
        } else if (itemId == R.id.nav_my_vehicles) {
            return new Intent(context, Vehicles.class);
        } else if (itemId == R.id.nav_travel_history) {
            return new Intent(context, TravelHistory.class);
        } else if (itemId == R.id.nav_logout) {
            // Logout has no target activity, so null is returned here just as for unknown IDs.
            return null;
        } else if (itemId == R.id.nav_payment_methods) {
            int pmVersion = AppLaunchBase.getInstance(context).getVersion("co.evmetec.v2.paymentMethodVersion");
            // The version is passed along, but IntentManager2 returns AddPaymentMethod2 for every
            // value.
            return IntentManager2.createAddPaymentMethodIntent(context, pmVersion);
        } else if (itemId == R.id.nav_survey_link) {
            return new Intent(context, SurveyActivity.class);
        } else if (itemId == R.id.nav_faq) {
            return new Intent(context, FAQ.class);
        } else if (itemId == R.id.nav_account) {
            Intent in = new Intent(context, AccountActivity.class);
            // Returns a copy of the Intent, which has the same target component as in.
            return new Intent(in);
        } else if (itemId == R.id.nav_privacy_policy) {
            Intent in = new Intent(context, PrivacyPolicyActivity.class);
            return new Intent(in);
        }
        return null;
    }

    public static void logoutAlert(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.logout_alert_title))
                .setMessage(context.getString(R.string.logout_alert_message))
                .setPositiveButton(context.getString(R.string.logout_alert_positive_button), (dialog, which) -> logout(context))
                .setNegativeButton(context.getString(R.string.logout_alert_negative_button), (dialog, which) -> {
                });
        builder.show();
    }

    /**
     * The application context must be a EvmeTecApp, or the cast throws ClassCastException. The
     * session is cleared before Splash is started.
     */
    public static void logout(Context context) {
        ((EvmeTecApp) context.getApplicationContext()).logout();
        // The Intent is built only after the session has been cleared, so Splash starts with empty
        // storage. NEW_TASK lets a non-Activity context start it, and CLEAR_TOP removes any
        // activities above an existing Splash.
        Intent in = new Intent(context, Splash.class);
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(in);
    }

}
