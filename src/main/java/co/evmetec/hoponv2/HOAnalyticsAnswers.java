/*
 * Translates HOAnalyticManager events into Firebase Analytics events. logEvent fetches the
 * FirebaseAnalytics instance on first use, then tests the event against each known subtype in
 * turn. It copies the matching subtype's fields into a Bundle and logs it under a fixed name, or
 * under the event's own name for Bluetooth events. An event of any other type is dropped without
 * logging.
 */
package co.evmetec.hoponv2;

import android.app.Application;
import android.os.Bundle;

import co.evmetec.common.HOAnalyticManager;

import com.google.firebase.analytics.FirebaseAnalytics;

public class HOAnalyticsAnswers {

    FirebaseAnalytics mFirebaseAnalytics;

    public void logEvent(Application application, HOAnalyticManager.AEvent event) {

        // The instance is cached per object, but HOAnalyticsV2 creates a new object for every
        // event, so there the lookup runs on each call.
        if(mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(application);
        }

        // The first matching instanceof wins, so a subtype of a class tested earlier would be
        // logged as that earlier kind.
        if(event instanceof HOAnalyticManager.PathEvent) {
            HOAnalyticManager.PathEvent pathEvent = (HOAnalyticManager.PathEvent)event;
            Bundle bundle = new Bundle();
            bundle.putString("path", pathEvent.path);
            bundle.putString("title", pathEvent.title);
            mFirebaseAnalytics.logEvent("Path", bundle);
        } else if(event instanceof HOAnalyticManager.ATravelEvent) {
            HOAnalyticManager.ATravelEvent aTravelEvent = (HOAnalyticManager.ATravelEvent)event;
            Bundle bundle = new Bundle();
            bundle.putString("vehicleType", aTravelEvent.vehicleType);
            bundle.putString("vehicleID", aTravelEvent.vehicleId);
            mFirebaseAnalytics.logEvent("Travel", bundle);
        } else if(event instanceof HOAnalyticManager.ALogSignUp) {
            HOAnalyticManager.ALogSignUp aLogSignUp = (HOAnalyticManager.ALogSignUp)event;
            Bundle bundle = new Bundle();
            bundle.putString("method", aLogSignUp.method);
            // The boolean goes in as a long, 1 or 0, rather than as a boolean.
            bundle.putLong("success", aLogSignUp.success == true ? 1 : 0);
            mFirebaseAnalytics.logEvent("sign_up", bundle);
        } else if(event instanceof HOAnalyticManager.ALogLoginEvent) {
            HOAnalyticManager.ALogLoginEvent aLogLoginEvent = (HOAnalyticManager.ALogLoginEvent)event;
            Bundle bundle = new Bundle();
            bundle.putString("method", aLogLoginEvent.method);
            bundle.putLong("success", aLogLoginEvent.success == true ? 1 : 0);
            mFirebaseAnalytics.logEvent("login", bundle);
        } else if(event instanceof HOAnalyticManager.APurchaseEvent) {
            HOAnalyticManager.APurchaseEvent aPurchaseEvent = (HOAnalyticManager.APurchaseEvent)event;
            Bundle bundle = new Bundle();
            // currency is logged through toString, and price is converted with doubleValue.
            bundle.putString("currency", aPurchaseEvent.currency.toString());
            bundle.putDouble("price", aPurchaseEvent.price.doubleValue());
            bundle.putString("item_id", aPurchaseEvent.itemId);

            mFirebaseAnalytics.logEvent("purchase", bundle);
        } else if(event instanceof HOAnalyticManager.ABluetoothEvent) {
            HOAnalyticManager.ABluetoothEvent aBluetoothEvent = (HOAnalyticManager.ABluetoothEvent)event;

            Bundle bundle = new Bundle();
            bundle.putString("range", aBluetoothEvent.range);
            bundle.putString("status", aBluetoothEvent.status);
            // The event name comes from getName(), so it varies with the event rather than being
            // fixed here.
            mFirebaseAnalytics.logEvent(aBluetoothEvent.getName(), bundle);
        }
    }
}
