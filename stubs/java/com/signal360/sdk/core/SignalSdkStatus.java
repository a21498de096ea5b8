// Stand-in for the Signal360 SDK, which can't be had here: the SDK's running state.
package com.signal360.sdk.core;

public enum SignalSdkStatus {
    STARTED,
    STOPPED
}
