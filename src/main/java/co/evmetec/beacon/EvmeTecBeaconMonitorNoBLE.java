package co.evmetec.beacon;

import android.content.Context;

/**
 * Monitor for devices without BLE. Start and stop do nothing, so scanning never reports a beacon.
 */
public class EvmeTecBeaconMonitorNoBLE extends EvmeTecBeaconMonitor {

    /**
     * Instantiate beacon monitor. Start scanning is left to the client.
     *
     * @param mAgency             agency code (beacon major) to accept, null accepts all
     * @param fusedBeaconCallback callback to notify client of location change
     */
    public EvmeTecBeaconMonitorNoBLE(Context context, int[] agencyCodes, Integer mAgency, FusedBeaconFoundCallback fusedBeaconCallback) {
        super(context, agencyCodes, mAgency, fusedBeaconCallback);
    }

    @Override
    public void startBleScan() {

    }

    @Override
    public void stopBleScan() {

    }
}
