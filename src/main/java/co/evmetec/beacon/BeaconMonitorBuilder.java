package co.evmetec.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;

/**
 * Beacon monitor Builder
 */
public class BeaconMonitorBuilder {

    /**
     * @param context App context. UI thread.
     * @param beaconTypes We can also do fusing using other technologies.
     * @param onBeaconFoundCallback Returns fused results.
     * @return EvmeTecBeaconMonitor that scans standard frequencies for beacons.
     */
    @Deprecated
    public static EvmeTecBeaconMonitor build(Context context, int[] beaconTypes, Integer regionUUID, FusedBeaconFoundCallback onBeaconFoundCallback) {
        // The adapter check comes before any version check, so a device without Bluetooth always
        // gets the NoBLE monitor whatever its API level.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return new EvmeTecBeaconMonitorNoBLE(context, beaconTypes, regionUUID, onBeaconFoundCallback);
        } else if (android.os.Build.VERSION.SDK_INT >= 21) {
            //Should only be LOLLIPOP => 21  ==> JELLYBEAN -> 18
            return new EvmeTecBeaconMonitorLollipop(context, beaconTypes, regionUUID, onBeaconFoundCallback);
        } else if (android.os.Build.VERSION.SDK_INT >= 18) {
            // Reached only for API levels 18 to 20; anything below 18 falls through to the NoBLE
            // placeholder.
            return new HopnBeaconMonitorJelly(context, beaconTypes, regionUUID, onBeaconFoundCallback);
        } else {
            //Returns a place holder, just in case, so no crashes can happen.
            return new EvmeTecBeaconMonitorNoBLE(context, beaconTypes, regionUUID,  onBeaconFoundCallback);
        }
    }

    /**
     * Same selection as the deprecated overload, but beaconTypes is always passed as null.
     */
    public static EvmeTecBeaconMonitor build(Context context, Integer regionUUID, FusedBeaconFoundCallback onBeaconFoundCallback) {
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return new EvmeTecBeaconMonitorNoBLE(context, null, regionUUID, onBeaconFoundCallback);
        } else if (android.os.Build.VERSION.SDK_INT >= 21) {
            //Should only be LOLLIPOP => 21  ==> JELLYBEAN -> 18
            return new EvmeTecBeaconMonitorLollipop(context, null, regionUUID, onBeaconFoundCallback);
        } else if (android.os.Build.VERSION.SDK_INT >= 18) {
            return new HopnBeaconMonitorJelly(context, null, regionUUID, onBeaconFoundCallback);
        } else {
            //Returns a place holder, just in case, so no crashes can happen.
            return new EvmeTecBeaconMonitorNoBLE(context, null, regionUUID,  onBeaconFoundCallback);
        }
    }
}
