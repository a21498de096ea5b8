/*
 * Scans for BLE devices through the pre-Lollipop LeScanCallback API. Every raw scan record and its
 * RSSI are passed to the checker set by setChecker. Scanning runs in a loop on one Handler: the
 * startScan runnable scans for 500 ms, then stopScan stops it and restarts it after 10 ms.
 */
package co.evmetec.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

class HOBScannerJelly implements HOBScannerInterfaceV2 {
    private static final String TAG = "BeaconMonitorJelly";

    private static boolean verbose = false;
    EvmeTecBeaconChecker evmeTecBeaconChecker;


    /**
     * Created with the constructing thread's Looper, so the scanner must be built on a thread that
     * has one, and both runnables run there.
     */
    private Handler scanHandler = new Handler();

    /**
     * Stops/Start scans, so not all battery goes on them
     */
    private Runnable startScan = new Runnable() {
        @Override
        public void run() {
            scanHandler.postDelayed(stopScan, 500);

            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.startLeScan(leScanCallback);
            }
        }
    };

    private Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            // If Bluetooth is off or absent when the stop fires, no restart is posted and the
            // cycle ends.
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.stopLeScan(leScanCallback);
                scanHandler.postDelayed(startScan, 10);
            }
        }
    };

    @SuppressWarnings("unchecked")
    private final BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device,
                                     int rssi,
                                     byte[] scanRecord) {
                    Log.v(TAG, "BluetoothAdapter:onLeScan");
                    if (evmeTecBeaconChecker != null) {
                        evmeTecBeaconChecker.check(scanRecord, rssi);
                    }
                }
            };

    private BluetoothAdapter bluetoothAdapter;


    public HOBScannerJelly() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Asks the system to turn Bluetooth on when it is disabled.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }


    @Override
    public void startBleScan() {
        startScan.run();
    }

    @Override
    public void stopBleScan() {
        // Both pending runnables are removed first; otherwise a queued startScan would restart
        // scanning after this stop.
        scanHandler.removeCallbacks(stopScan);
        scanHandler.removeCallbacks(startScan);
        bluetoothAdapter.stopLeScan(leScanCallback);
    }

    @Override
    public void setChecker(EvmeTecBeaconChecker checker) {
        evmeTecBeaconChecker = checker;
    }
}
