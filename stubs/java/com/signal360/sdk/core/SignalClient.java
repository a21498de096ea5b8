// Stand-in for the Signal360 SDK, which can't be had here: the callbacks of the SDK's client.
package com.signal360.sdk.core;

import com.signal360.sdk.core.objects.SignalActivation;
import com.signal360.sdk.core.objects.SignalActivationRule;
import com.signal360.sdk.core.objects.SignalCodeHeard;
import com.signal360.sdk.core.objects.SignalLocation;

import java.util.List;
import java.util.Map;

public interface SignalClient {
    void didUpdateUserData(boolean success);

    void didReceiveActivations(Signal signal, List<SignalActivation> activations);

    /** Called for each code heard; the return value is not used by this stand-in. */
    Boolean didHearCode(Signal signal, SignalCodeHeard signalCodeHeard);

    void didStatusChange(SignalSdkStatus signalSdkStatus);

    void didCompleteRegistration(boolean success);

    void didUpdateConfiguration(boolean success);

    List<String> getBeaconTagsForConfig();

    void geoFenceEntered(SignalLocation signalLocation);

    void geoFenceExited(SignalLocation signalLocation);

    void geoFencesUpdated(List<SignalLocation> signalLocations);

    void cacheOfflineContent(Signal signal, List<SignalActivationRule> rules);

    Map<String, String> getTagsForCode(SignalCodeHeard signalCodeHeard, Map<String, String> tags);
}
