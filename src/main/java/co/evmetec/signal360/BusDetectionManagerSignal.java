/*
 * Connects the Signal360 SDK to the base detection session. onStart initializes the SDK singleton
 * with this object as its client, and activity pause and resume are forwarded to the SDK.
 * startDetection and stopDetection also start and stop the SDK, so a timeout or a single
 * detection, which both go through stopDetection, halts it too. Codes the SDK hears arrive in
 * didHearCode, which converts the signal type to a source id and passes it to detected(), where
 * the base class applies the waiting and multi-detection rules.
 */
package co.evmetec.signal360;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.signal360.sdk.core.Signal;
import com.signal360.sdk.core.SignalClient;
import com.signal360.sdk.core.SignalSdkStatus;
import com.signal360.sdk.core.objects.SignalActivation;
import com.signal360.sdk.core.objects.SignalActivationRule;
import com.signal360.sdk.core.objects.SignalCodeHeard;
import com.signal360.sdk.core.objects.SignalLocation;

import java.util.List;
import java.util.Map;

public class BusDetectionManagerSignal extends BusDetectionManagerAbstract implements SignalClient {
    /**
     * App key passed to Signal.initialize in onStart.
     */
    private static final String SIGNAL_CODE = "YOUR_SIGNAL360_APP_KEY";
    private static final String TAG = "BusDetectionManagerSig";

    /**
     * Values passed as idSource to onBusDetected so a callback can tell Bluetooth from audio
     * detections.
     */
    public static final int ID_SOURCE_SIGNAL360_BLUETOOTH = 4;
    public static final int ID_SOURCE_SIGNAL360_AUDIO = 5;

    public BusDetectionManagerSignal(DetectionCallback callback, long timeoutDetection, boolean multiDetection) {
        super(callback, timeoutDetection, multiDetection);
    }

    @Override
    public void onStart(Context context) {
        super.onStart(context);
        // Registers this object as the SDK client, so heard codes are delivered to didHearCode.
        Signal.get().initialize(context, this, SIGNAL_CODE);
    }

    @Override
    public void onActivityPause(Activity activity) {
        super.onActivityPause(activity);
        Signal.get().onActivityPause(activity);
    }

    @Override
    public void onActivityResume(Activity activity) {
        super.onActivityResume(activity);
        Signal.get().onActivityResume(activity);
    }

    @Override
    public synchronized void startDetection() {
        // The SDK is started even when the base method returned early because a session was
        // already open.
        super.startDetection();
        Log.v(TAG, "startDetection");
        Signal.get().start();
    }

    @Override
    public synchronized void stopDetection() {
        // Clears the waiting state and the timer before stopping the SDK, so codes still being
        // delivered are ignored by detected().
        super.stopDetection();
        Log.v(TAG, "stopDetection");
        Signal.get().stop();
    }

    /**
     * This callback and the other SDK callbacks here, apart from didHearCode, take no action.
     */
    @Override
    public void didUpdateUserData(boolean success) {

    }

    @Override
    public void didReceiveActivations(Signal signal, List<SignalActivation> activations) {

    }

    @Override
    public Boolean didHearCode(Signal signal, SignalCodeHeard signalCodeHeard) {
        String signalType = signalCodeHeard.getSignalType();
        Log.v(TAG, signalType);

        // Any type other than "BLUETOOTH" or "AUDIO" is reported with source id 0. For example,
        // "AUDIO" becomes 5.
        int idSource = 0;
        if (signalType.equals("BLUETOOTH")) {
            idSource = ID_SOURCE_SIGNAL360_BLUETOOTH;
        } else if (signalType.equals("AUDIO")) {
            idSource = ID_SOURCE_SIGNAL360_AUDIO;
        }
        // Calls detected() even when no session is open, and detected() discards the code in that
        // case.
        detected(signalCodeHeard.getBeaconCode(), idSource);
        return false;
    }

    @Override
    public void didStatusChange(SignalSdkStatus signalSdkStatus) {

    }

    @Override
    public void didCompleteRegistration(boolean success) {

    }

    @Override
    public void didUpdateConfiguration(boolean success) {

    }

    @Override
    public List<String> getBeaconTagsForConfig() {
        return null;
    }

    @Override
    public void geoFenceEntered(SignalLocation signalLocation) {

    }

    @Override
    public void geoFenceExited(SignalLocation signalLocation) {

    }

    @Override
    public void geoFencesUpdated(List<SignalLocation> signalLocations) {

    }

    @Override
    public void cacheOfflineContent(Signal signal, List<SignalActivationRule> list) {

    }

    @Override
    public Map<String, String> getTagsForCode(SignalCodeHeard signalCodeHeard, Map<String, String> map) {
        return null;
    }
}
