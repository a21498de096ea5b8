/*
 * Scans for Bluetooth LE advertisements with the android.bluetooth.le scanner API on behalf of the
 * beacon monitor. The constructor builds low-latency settings and one scan callback, and switches
 * the adapter on if it is off. startBleScan and stopBleScan give that same callback to the
 * scanner, and each result's raw bytes go to the base class check. release stops scanning through
 * the base class before dropping the adapter and callback, and after that start and stop do
 * nothing.
 */
package co.evmetec.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

public class EvmeTecBeaconMonitorLollipop extends EvmeTecBeaconMonitor {

    private final static String TAG = "BeaconMonitorLollipop";
    private BluetoothAdapter bluetoothAdapter;
    private ScanSettings mScanSettings;
    private ScanCallback lollipop;


    public EvmeTecBeaconMonitorLollipop(Context context, int[] agencyCodes, Integer mAgency, FusedBeaconFoundCallback fusedBeaconCallback) {
        super(context, agencyCodes, mAgency, fusedBeaconCallback);
        // Low-latency mode uses more battery in exchange for the fastest delivery of
        // advertisements.
        mScanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // stopScan must receive the same callback object that startScan got, so it is created once
        // and kept.
        lollipop = new LollipopScanCallback();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    @Override
    public synchronized void startBleScan() {
        // Both fields are null after release, which turns a later start into a no-op.
        if ((bluetoothAdapter == null) || (lollipop == null)) {
            return;
        }
        // getBluetoothLeScanner returns null while Bluetooth is off, including just after
        // enable(), which returns before the adapter is on.
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner != null) {
            // No filters are passed, so every advertisement arrives here and check does the
            // iBeacon and UUID matching.
            bluetoothLeScanner.startScan(null, mScanSettings, lollipop);
        }
    }

    @Override
    public synchronized void stopBleScan() {
        if ((bluetoothAdapter == null) || (lollipop == null)) {
            return;
        }
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(lollipop);
        }
    }


    /**
     * Release object resources (but not file based objects).
     * Should be called upon exit.
     */
    @Override
    public void release() {
        // super.release calls stop, which still needs the callback, so the fields are cleared only
        // afterwards.
        super.release();
        bluetoothAdapter = null;
        lollipop = null;
    }

    class LollipopScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Log.v(TAG, "onLeScan");
            ScanRecord record = result.getScanRecord();
            if (record != null) {
                if (record.getServiceUuids() != null) {
                    // Only the first advertised service UUID is logged, and it plays no part in
                    // matching.
                    ParcelUuid parcelUuid = record.getServiceUuids().get(0);
                    Log.v(TAG, "onScanResult:" + parcelUuid.toString());
                }
                // The full raw record is passed so EvmeTecScanRecord can read the iBeacon layout by
                // fixed offsets.
                byte[] recordBytes = record.getBytes();
                int rssi = result.getRssi();
                check(recordBytes, rssi);
            }
        }
    }
}
