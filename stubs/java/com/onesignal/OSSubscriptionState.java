// Stand-in for the OneSignal push SDK, which can't be had here: a push subscription's state.
package com.onesignal;

public class OSSubscriptionState {

    private final String userId;
    private final boolean subscribed;

    public OSSubscriptionState(String userId, boolean subscribed) {
        this.userId = userId;
        this.subscribed = subscribed;
    }

    public String getUserId() {
        return userId;
    }

    public boolean getSubscribed() {
        return subscribed;
    }

    @Override
    public String toString() {
        return "{userId=" + userId + ", subscribed=" + subscribed + "}";
    }
}
