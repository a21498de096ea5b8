// Stand-in for the OneSignal push SDK, which can't be had here (the 3.x library needs the old
// support libraries and Firebase Messaging, and the push service can't be reached). init() gives the
// device a player id made here, kept for the install, as a registration would; no push ever arrives
// from a server, the subscription never changes after that, and tags are only logged.
package com.onesignal;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class OneSignal {

    private static final String TAG = "OneSignal";

    private static OSSubscriptionState subscription = new OSSubscriptionState(null, false);

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public void init() {
            android.content.SharedPreferences prefs = context.getSharedPreferences("onesignal", Context.MODE_PRIVATE);
            String playerId = prefs.getString("player_id", null);
            if (playerId == null) {
                playerId = UUID.randomUUID().toString();
                prefs.edit().putString("player_id", playerId).apply();
            }
            subscription = new OSSubscriptionState(playerId, true);
            Log.i(TAG, "init: player id " + playerId);
        }
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static void sendTag(String key, String value) {
        Log.i(TAG, "sendTag " + key + "=" + value);
    }

    /** The subscription never changes after init(), so the observer is never called. */
    public static void addSubscriptionObserver(OSSubscriptionObserver observer) {
    }

    public static void removeSubscriptionObserver(OSSubscriptionObserver observer) {
    }

    public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
        return new OSPermissionSubscriptionState(subscription);
    }

    /**
     * Hands the current ids to the handler at once; there is no push registration id.
     */
    public static void idsAvailable(IdsAvailableHandler handler) {
        handler.idsAvailable(subscription.getUserId(), null);
    }
}
