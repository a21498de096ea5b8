package co.evmetec.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

/**
 * Scanner that uses the older BluetoothAdapter.startLeScan callback API.
 */
public class HopnBeaconMonitorJelly extends EvmeTecBeaconMonitor {

    private final static String TAG = "BeaconMonitorJelly";
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Instantiate beacon monitor. Start scanning is left to the client.
     *
     * @param mAgency             agency code (beacon major) to accept, null accepts all
     * @param fusedBeaconCallback callback to notify client of location change
     */
    public HopnBeaconMonitorJelly(Context context, int[] agencyCodes, Integer mAgency, FusedBeaconFoundCallback fusedBeaconCallback) {
        super(context, agencyCodes, mAgency, fusedBeaconCallback);
        // init scanner
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // enable() only asks for Bluetooth to be turned on and returns before the adapter is on.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    @Override
    public void startBleScan() {
        // stopLeScan must receive this same callback instance to end this scan.
        bluetoothAdapter.startLeScan(leScanCallback);
    }

    @Override
    public void stopBleScan() {
        bluetoothAdapter.stopLeScan(leScanCallback);
    }

    /**
     * Release object resources (but not file based objects).
     * Should be called upon exit.
     */
    @Override
    public void release() {
        super.release();
        bluetoothAdapter = null;
    }

    private final BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Each advertisement goes straight to check(). The device argument is not
                    // used.
                    check(scanRecord, rssi);
                    Log.v(TAG, "onLeScan");
                }
            };

}
