// Stand-in for the OneSignal push SDK, which can't be had here (the 3.x library needs the old
// support libraries and Firebase Messaging, and the push service can't be reached). This device is
// never registered, so there is no player id and the subscription never changes; tags are only
// logged.
package com.onesignal;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class OneSignal {

    private static final String TAG = "OneSignal";

    private static final OSSubscriptionState subscription = new OSSubscriptionState(null, false);
    private static final List<OSSubscriptionObserver> subscriptionObservers = new ArrayList<>();

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static class Builder {
        public void init() {
            Log.i(TAG, "init: no push service, the device stays unsubscribed");
        }
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void sendTag(String key, String value) {
        Log.i(TAG, "sendTag " + key + "=" + value);
    }

    public static void addSubscriptionObserver(OSSubscriptionObserver observer) {
        synchronized (subscriptionObservers) {
            if (!subscriptionObservers.contains(observer)) {
                subscriptionObservers.add(observer);
            }
        }
    }

    public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
        return new OSPermissionSubscriptionState(subscription);
    }

    /**
     * Hands the current ids to the handler at once: both are null, as no push registration exists.
     */
    public static void idsAvailable(IdsAvailableHandler handler) {
        handler.idsAvailable(subscription.getUserId(), null);
    }
}
