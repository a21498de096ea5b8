/*
 * Holds one sighted beacon: it is identified by major and minor, ordered by distance, and carries
 * a last-update time.
 */
package co.evmetec.beacon;

import android.util.Log;

public class EvmeTecBeacon implements Comparable<EvmeTecBeacon> {
    private static final String TAG = "EvmeTecBeacon";
    public final int minor, major;
    public double distance;
    public final long code;

    private long lastUpdateTime;

    public EvmeTecBeacon(int _minor, int _major, double _distance, long updateTime) {
        major = _major;
        minor = _minor;
        distance = _distance;

        lastUpdateTime = updateTime;

        //7FFFFFFF mask -> positive long
        code = (((long)_major <<16) | _minor) & 2147483647;

        Log.v(TAG, String.valueOf(code));

        /**
         * Major  - 2 Bytes
         * Minor - 2 Bytes
         */
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode use only major and minor, so distance and update time do not
        // affect set or map lookups.
        if (!(o instanceof EvmeTecBeacon)) {
            return false;
        } else {
            EvmeTecBeacon hobcon = (EvmeTecBeacon) o;
            return (minor == hobcon.minor) && (major == hobcon.major);
        }
    }

    @Override
    public int hashCode() {
        return 31 * major + minor;
    }

    @Override
    public int compareTo(EvmeTecBeacon another) {
        // Sorting puts the nearest beacon first.
        return Double.compare(this.distance, another.distance);
    }

    public long getLastUpdateTime() {
        return  lastUpdateTime;
    }

    public void updateTime(long updateTime) {
        lastUpdateTime = updateTime;
    }
}
