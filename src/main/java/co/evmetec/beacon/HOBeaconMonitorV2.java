/*
 * Turns raw BLE scan records into beacon reports for one location UUID. The constructor converts
 * the UUID string to bytes and registers itself as the scanner's checker. The scanner then calls
 * check for each record, which keeps only iBeacons whose UUID bytes equal the location's. Each
 * match goes to report, which builds an EvmeTecBeacon stamped with the current time for the
 * listener. start and stop track isStarted so that repeated start calls do not restart scanning.
 */
package co.evmetec.beacon;

import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

/**
 * Matches iBeacon scan records against a location UUID and reports the beacons found.
 */
public class HOBeaconMonitorV2<T extends HOBScannerInterfaceV2> implements EvmeTecBeaconChecker {
    private static final String TAG = "HOBeaconMonitorV2";
    private static boolean verbose = true;

    //In Miliseconds
    private static final long MAX_BEACON_AGE_MILISEC = 5000;


    /**
     * Monitors for beacons
     */
    private T scanner;


    OnBeaconListener onBeaconListener;
    String uuidAsString;

    private byte[] locationUUID;
    private boolean isStarted;

    public HOBeaconMonitorV2(T _scanner, String _uuid, OnBeaconListener _onBeaconListener) {
        this.onBeaconListener = _onBeaconListener;

        this.uuidAsString = _uuid;

        // A dashed 36-character UUID leaves 32 hex digits, giving 16 bytes.
        locationUUID = UUIDToBytes(this.uuidAsString);
        scanner = _scanner;
        scanner.setChecker(this);
        isStarted = false;
    }

    public void release() {
        Log.v(TAG, "release");

        stop();

    }

    public void start() {
        Log.v(TAG, "start");
        // A second start is ignored until stop runs. stop always calls the scanner, even when
        // scanning was never started.
        if (!isStarted) {
            scanner.startBleScan();
            isStarted = true;
        }
    }

    @Override
    public void check(byte[] scanRecord, int rssi) {
        EvmeTecScanRecord recordParser = new EvmeTecScanRecord(scanRecord, rssi);

        if (recordParser.getIBeacon() != null) {
            EvmeTecScanRecord.IBeacon beacon = recordParser.getIBeacon();

            // Arrays.equals compares length and content, so a record UUID of any other length
            // never matches.
            if (isValidUUID(beacon.uuidBytes)) {
                report(beacon.major, beacon.minor, beacon.distance);
            }
        }
    }

    boolean isValidUUID(byte[] recordUUIDBites) {
        return java.util.Arrays.equals(locationUUID, recordUUIDBites);

    }

    static byte[] UUIDToBytes(String uuidWithDashes) {
        String uuid = uuidWithDashes.replace("-", "");
        return hexStringToByteArray(uuid);
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Each pair of hex digits makes one byte, high digit first: "1a" gives (1 << 4) + 10 = 26.
        // The input needs an even number of hex digits.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public void stop() {
        Log.v(TAG, "stop");
        scanner.stopBleScan();
        isStarted = false;
    }


    /**
     * Passes a found beacon to the listener.
     *
     * @param major
     * @param minor
     * @param distance
     */
    synchronized private void report(int major, int minor, double distance) {
        if (verbose) {
            Log.d(TAG, String.format(Locale.ENGLISH, "major:%d,minor:%d,distance:%.2f", major, minor, distance));
        }

        // A new beacon object is made for every report, so each listener call carries its own
        // distance and time.
        long timeNow = System.currentTimeMillis();
        // EvmeTecBeacon takes minor before major.
        EvmeTecBeacon beacon = new EvmeTecBeacon(minor, major, distance, timeNow);
        if (onBeaconListener != null) {
            onBeaconListener.beaconFound(beacon);
        }
    }
}
