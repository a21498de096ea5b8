/*
 * Scans for BLE advertisements with the Lollipop BluetoothLeScanner API in low-latency mode. Each
 * scan record's raw bytes and RSSI go to the checker set through setChecker. startBleScan and
 * stopBleScan use the same callback instance, which is how the platform knows which scan to stop.
 * Both methods are synchronized on the scanner.
 */
package co.evmetec.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

public class HOBScannerLollipop implements HOBScannerInterfaceV2 {
    private static final String TAG = "HOBScannerLollipop";

    private static boolean verbose = false;
    EvmeTecBeaconChecker evmeTecBeaconChecker;


    /**
     * Monitors for beacons
     */
    private BluetoothAdapter bluetoothAdapter;
    private ScanSettings mScanSettings;


    //Needs to be global, so it can be killed
    private ScanCallback lollipop;

    public HOBScannerLollipop() {
        mScanSettings = new ScanSettings.Builder()
                  .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        lollipop = new LollipopScanCallback();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }



    /**
     * Doesnt stop successive call;
     */
    @Override
    synchronized public void startBleScan() {
        if (bluetoothAdapter != null) {
            if (lollipop != null) {               
                // getBluetoothLeScanner returns null while Bluetooth is off, and in that case
                // nothing is started.
                BluetoothLeScanner blScanner = bluetoothAdapter.getBluetoothLeScanner();
                if (blScanner != null) {
                    // A null filter list means every advertisement is reported, and matching is
                    // left to the checker.
                    blScanner.startScan(null, mScanSettings, lollipop);
                }
            }
        }
    }

    /**
     * if call stop too fast it does't stop successive call;
     */
    @Override
    synchronized public void stopBleScan() {
        if (bluetoothAdapter != null) {                              
            if (lollipop != null) {
                BluetoothLeScanner blScanner = bluetoothAdapter.getBluetoothLeScanner();
                if (blScanner != null) {
                    blScanner.stopScan(lollipop);
                }
            }
        }

    }

    @Override
    public void setChecker(EvmeTecBeaconChecker checker) {
        evmeTecBeaconChecker = checker;
    }



    class LollipopScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (verbose)
                Log.v(TAG, "onLeScan");
            ScanRecord record = result.getScanRecord();

            // Results without a parsed scan record are dropped. The checker receives the full raw
            // advertisement, not only the iBeacon part.
            if (record != null) {
                if (record.getServiceUuids() != null && verbose) {
                    Log.v(TAG, "onScanResult:" + record.getServiceUuids().get(0).toString());
                }

                if (evmeTecBeaconChecker != null) {
                    evmeTecBeaconChecker.check(record.getBytes(), result.getRssi());
                }
            }
        }
    }
}
