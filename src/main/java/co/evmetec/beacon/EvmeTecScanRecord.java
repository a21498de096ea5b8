/*
 * Parses a raw BLE advertisement into iBeacon fields when its bytes match a fixed layout. The
 * constructor checks the prefix at set offsets. On a match it fills an IBeacon with the UUID,
 * major, minor and an estimated distance; otherwise getIBeacon returns null.
 */
package co.evmetec.beacon;

public class EvmeTecScanRecord {
    private final static String TAG = "EvmeTecScanRecord";

    private final static char hexArray[] = "0123456789ABCDEF".toCharArray();

    public final byte[] bytes;
    public final int rssi;

    private IBeacon iBeacon;

    public class IBeacon {
        public final byte[] uuidBytes = new byte[16];
        public int major;
        public int minor;
        public double distance;
    }

    public EvmeTecScanRecord(byte[] bytes, int rssi) {
        this.bytes = bytes;
        this.rssi = rssi;
        // Byte 29 is read below, so the check requires at least 30 bytes.
        boolean b1;
        // iBeacon prefix: type 0x02, length 0x15
        if (bytes != null
                && bytes.length > 29
                && (0xff & bytes[7]) == 0x02
                && (0xff & bytes[8]) == 0x15) {
            b1 = true;
        } else {
            b1 = false;
        }
        if (b1) {
            iBeacon = new IBeacon();
            // The 16 UUID bytes sit at offsets 9 to 24, and the monitor compares them against its
            // region UUID.
            System.arraycopy(bytes, 9, iBeacon.uuidBytes, 0, 16);
            // Major and minor are big-endian unsigned 16-bit values; for example, the bytes 0x01
            // and 0x2C give 300.
            iBeacon.major=(bytes[25]<<8 & 0xff00)+(bytes[26] & 0xff);
            iBeacon.minor=(bytes[27]<<8 & 0xff00)+(bytes[28] & 0xff);
            // Byte 29 is the calibrated TX power and is passed as a signed value.
            iBeacon.distance=getDistance(rssi,bytes[29]);
        }
    }

    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public IBeacon getIBeacon(){
        return iBeacon;
    }

    /**
     * Needs a parsed iBeacon. Returns the 32 uppercase hex digits grouped 8-4-4-4-12.
     */
    public String getUUIDString(){
        String uuidString = bytesToHex(iBeacon.uuidBytes);
        uuidString = uuidString.substring(0,8) +
                "-" + uuidString.substring(8, 12) +
                "-"+ uuidString.substring(12, 16) +
                "-" +uuidString.substring(16, 20) +
                "-" + uuidString.substring(20, 32);
        return uuidString;
    }

    // Distance estimate from the calibrated TX power and the measured RSSI
    double getDistance(int rssi, int txPower) {
        // For example, txPower -59 and rssi -75 give 10^((-59+75)/20) = 10^0.8 ≈ 6.3, while a
        // stronger rssi of -50 gives about 0.35.
        return Math.pow(10.0, ((double) txPower - rssi) / 20.0);
    }
}
