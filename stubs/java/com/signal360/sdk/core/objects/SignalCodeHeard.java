// Stand-in for the Signal360 SDK, which can't be had here: a code heard over "AUDIO" or
// "BLUETOOTH".
package com.signal360.sdk.core.objects;

public class SignalCodeHeard {

    private final String signalType;
    private final long beaconCode;

    public SignalCodeHeard(String signalType, long beaconCode) {
        this.signalType = signalType;
        this.beaconCode = beaconCode;
    }

    public String getSignalType() {
        return signalType;
    }

    public long getBeaconCode() {
        return beaconCode;
    }
}
