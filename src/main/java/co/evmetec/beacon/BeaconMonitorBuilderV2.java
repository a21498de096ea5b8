/*
 * Creates a beacon monitor for a location UUID and listener.
 */
package co.evmetec.beacon;

import android.bluetooth.BluetoothAdapter;

public class BeaconMonitorBuilderV2 {

    public static HOBeaconMonitorV2 build(String locationUUID, OnBeaconListener cb) {
        HOBeaconMonitorV2 monoitor;

        // Without a Bluetooth adapter the monitor gets a scanner whose methods do nothing, so
        // start and stop have no effect. Otherwise the Lollipop scanner is used whatever the API
        // level.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            monoitor = new HOBeaconMonitorV2(new HOBScannerInterfaceV2() {
                @Override
                public void startBleScan() {

                }

                @Override
                public void stopBleScan() {

                }

                @Override
                public void setChecker(EvmeTecBeaconChecker checker) {

                }
            }, locationUUID, cb);
        } else {
            monoitor = new HOBeaconMonitorV2(new HOBScannerLollipop(), locationUUID, cb);
        }

        return monoitor;
    }
}
