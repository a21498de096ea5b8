// Stand-in for the OneSignal push SDK, which can't be had here: the content of a received push.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public String title;
    public String body;
    /** The push's custom key/value data, or null when it has none. */
    public JSONObject additionalData;
}
