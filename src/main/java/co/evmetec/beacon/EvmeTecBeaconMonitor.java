package co.evmetec.beacon;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Base for the platform scanners. Subclasses pass raw advertisement bytes to check(), which keeps
 * a list of recently seen beacons and reports the first one in that list to the callback.
 */
public abstract class EvmeTecBeaconMonitor {

    private static final String TAG = "EvmeTecBeaconMonitor";

    // Default region
    private static final String IBEACON_REGION_UUID = "46cfad08-25d4-474c-9784-69a088052ec1";

    private final Integer mAgency;

    /**
     * Kept in EvmeTecBeacon's own ordering, ties broken by major and minor, and first() is the beacon
     * reported to the client. Access goes through the synchronized updateBeaconList.
     */
    private final TreeSet<EvmeTecBeacon> mBeacons = new TreeSet<>((a, b) -> {
        int c = a.compareTo(b);
        if (c != 0) return c;
        c = Integer.compare(a.major, b.major);
        return c != 0 ? c : Integer.compare(a.minor, b.minor);
    });

    @Deprecated
    public EvmeTecBeaconMonitor(Context context, Integer mAgency, FusedBeaconFoundCallback fusedBeaconCallback) {
        mFusedBeaconCallback = fusedBeaconCallback;
        this.mAgency = mAgency;
    }

    /**
     * Instantiate beacon monitor. Start scanning is left to the client.
     *
     * @param mAgency             agency code (beacon major) to accept, null accepts all
     * @param fusedBeaconCallback callback to notify client of location change
     */
    @Deprecated
    public EvmeTecBeaconMonitor(Context context, int[] agencyCodes, Integer mAgency, FusedBeaconFoundCallback fusedBeaconCallback) {
        mFusedBeaconCallback = fusedBeaconCallback;
        this.mAgency = mAgency;
    }

    /**
     * Release object resources (but not file based objects).
     * Should be called upon exit.
     */
    public void release() {
        Log.v(TAG, "release");
        // Scanning is stopped before the callback is cleared. A scan result that reaches
        // updateBeaconList after this needs a non-null callback.
        stop();
        mFusedBeaconCallback = null;
    }

    /**
     * Start scanning for BLE iBeacons
     */
    public void start() {
        Log.v(TAG, "start");
        startBleScan();
    }

    protected abstract void startBleScan();

    /**
     * Method to check if advertise bytes are EvmeTec related beacon.
     *
     * @param scanBytes BLE advertise packet
     */
    void check(byte[] scanBytes, int rssi) {
        // Only iBeacon packets that carry the region UUID get through. When mAgency is set, the
        // major must also equal it. Anything else is dropped without notice.
        EvmeTecScanRecord record = new EvmeTecScanRecord(scanBytes, rssi);
        if (record.getIBeacon() != null) {
            EvmeTecScanRecord.IBeacon iBeacon = record.getIBeacon();
            if (isValidUUID(iBeacon.uuidBytes)) {
                // mAgency is unboxed for this comparison only after the null check, so the numbers
                // are compared, not the references.
                if(mAgency == null || mAgency == iBeacon.major){
                    updateBeaconList(iBeacon.major, iBeacon.minor, iBeacon.distance);
                }
            }
        }
    }

    /**
     * Compares all 16 bytes, and the array lengths must match too.
     */
    boolean isValidUUID(byte[] uuidBytes) {
        return Arrays.equals(UUIDToBytes(IBEACON_REGION_UUID), uuidBytes);
    }

    static byte[] UUIDToBytes(String uuidString) {
        String filteredString = uuidString.replace("-", "");
        return hexStringToByteArray(filteredString);
    }

    /**
     * Two hex digits make one byte, high digit first. For example "1f" gives 0x1F. An odd-length
     * string throws at charAt(i + 1).
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Stop scanning for BLE iBeacons
     */
    public void stop() {
        Log.v(TAG, "stop");
        stopBleScan();
    }

    public abstract void stopBleScan();

    /**
     * Refreshes or adds the beacon, drops stale ones, then reports the first beacon left.
     */
    private synchronized void updateBeaconList(int agencyCode, int busCode, double distance) {
        Log.d(TAG, "updateing beacons list");
        Log.d(TAG, String.format(Locale.ENGLISH, "AgencyCode:%d,minor:%d,distance:%.2f", agencyCode, busCode, distance));
        // One timestamp serves both the update and the age check. The beacon just seen therefore
        // has age 0 and is never pruned in the same call.
        long timeStamp = System.currentTimeMillis();
        EvmeTecBeacon evmeTecBeacon = findEvmeTecBeacon(agencyCode, busCode);
        if (evmeTecBeacon == null) {
            evmeTecBeacon = new EvmeTecBeacon(busCode, agencyCode, distance, timeStamp);
            mBeacons.add(evmeTecBeacon);
            Log.d(TAG, "adding " + evmeTecBeacon.minor + " to beacons list");
        } else {
            mBeacons.remove(evmeTecBeacon);
            evmeTecBeacon.updateTime(timeStamp);
            evmeTecBeacon.distance = distance;
            mBeacons.add(evmeTecBeacon);
        }

        // Removing through the iterator avoids ConcurrentModificationException on the TreeSet.
        Iterator<EvmeTecBeacon> evmeTecBeaconIterator = mBeacons.iterator();
        while (evmeTecBeaconIterator.hasNext()) {
            EvmeTecBeacon beacon = evmeTecBeaconIterator.next();
            long beaconAge = timeStamp - beacon.getLastUpdateTime();
            // A beacon last seen 5001 ms ago is removed; one seen exactly 5000 ms ago is kept.
            if (beaconAge > MAX_BEACON_AGE_MILISEC) {
                Log.d(TAG, "removing " + beacon.minor + " from beacons list, not updated for " + beaconAge);
                evmeTecBeaconIterator.remove();
            }
        }
        if (mBeacons.size() > 0) {
            EvmeTecBeacon beacon = mBeacons.first();
            //client notification
            mFusedBeaconCallback.onBeaconFound(beacon.minor, 1);
        }
    }


    /**
     * Matches on both major and minor. Returns null when the pair has not been seen yet.
     */
    private EvmeTecBeacon findEvmeTecBeacon(int agencyCode, int busCode) {
        for (EvmeTecBeacon beacon : mBeacons)
            if (beacon.minor == busCode && beacon.major == agencyCode) {
                return beacon;
            }
        return null;
    }

    private static final long MAX_BEACON_AGE_MILISEC = 5000;
    private FusedBeaconFoundCallback mFusedBeaconCallback;
}
