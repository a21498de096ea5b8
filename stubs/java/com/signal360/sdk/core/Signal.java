// Stand-in for the Signal360 SDK, which can't be had here (it is not served, and neither is its
// audio/Bluetooth code service). It keeps the client and its running state and reports status
// changes; it hears no codes, so detection through it never fires on its own.
package com.signal360.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Signal {

    private static final String TAG = "Signal";
    private static final Signal INSTANCE = new Signal();

    private SignalClient client;
    private SignalSdkStatus status = SignalSdkStatus.STOPPED;

    public static Signal get() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context, SignalClient client, String applicationGuid) {
        this.client = client;
        Log.i(TAG, "initialize: no code service here, no codes will be heard");
    }

    public void onActivityPause(Activity activity) {
    }

    public void onActivityResume(Activity activity) {
    }

    public void start() {
        setStatus(SignalSdkStatus.STARTED);
    }

    public void stop() {
        setStatus(SignalSdkStatus.STOPPED);
    }

    private void setStatus(SignalSdkStatus newStatus) {
        SignalClient listener;
        synchronized (this) {
            if (status == newStatus) {
                return;
            }
            status = newStatus;
            listener = client;
        }
        if (listener != null) {
            listener.didStatusChange(newStatus);
        }
    }
}
