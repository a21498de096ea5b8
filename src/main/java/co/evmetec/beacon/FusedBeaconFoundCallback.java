/*
 * Callback that reports a beacon type, with BEACON_TYPE_BLE as 1, and a scanner ID.
 */
package co.evmetec.beacon;

@Deprecated
public interface FusedBeaconFoundCallback {
    public static final int BEACON_TYPE_BLE = 1;
    void onBeaconFound(int beaconType, int scannerID);
}
