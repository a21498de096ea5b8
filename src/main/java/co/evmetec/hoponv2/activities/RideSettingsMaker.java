package co.evmetec.hoponv2.activities;

import android.content.Context;

import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.RideSettings;

/**
 * Ride settings builder preset with the default timeout and timeout behaviour.
 */
public class RideSettingsMaker extends RideSettings.Builder {
    private static final String TAG = RideSettingsMaker.class.getName();

    //<editor-fold desc="TimeOut Settings">
    /**
     * Default timeout for bus beacons.
     */
    private static final long BUS_BEACON_TIMEOUT = 7;
    //</editor-fold>

    //<editor-fold desc="Constants">
    /**
     * Detection type used for the hard-coded detection sources.
     */
    private static final int DEFAULT_DETECTION_TYPE = 6;

    /**
     * Code of the first hard-coded detection source.
     */
    private static final long DEFAULT_DETECTION_CODE = 808659L;
    //</editor-fold>

    Context context;

    //<editor-fold desc="Life Cycle">
    public RideSettingsMaker(Context context) {
        this.context = context;
        // These defaults are applied at construction. Later setter calls on the builder override
        // them.
        setTimeOut(BUS_BEACON_TIMEOUT);
        setTimeOutBehaivor(4);
    }
    //</editor-fold>

    private void setHardCodedData() {
        final String LUBECK_DETECTION_SOURCE_1_NAME = context.getString(R.string.lubeck_detection_source_1_name);
        final String LUBECK_DETECTION_SOURCE_2_NAME = context.getString(R.string.lubeck_detection_source_2_name);
        final String LUBECK_DETECTION_SOURCE_3_NAME = context.getString(R.string.lubeck_detection_source_3_name);
        final String LUBECK_DETECTION_SOURCE_4_NAME = context.getString(R.string.lubeck_detection_source_4_name);

        addDetectionSource(new RideSettings.AutoDetectionSource(
                LUBECK_DETECTION_SOURCE_1_NAME, DEFAULT_DETECTION_CODE, DEFAULT_DETECTION_TYPE, true
        ));
        addDetectionSource(new RideSettings.AutoDetectionSource(
                LUBECK_DETECTION_SOURCE_2_NAME, 8080L, DEFAULT_DETECTION_TYPE, true
        ));
        // DEFAULT_DETECTION_CODE+1 gives 808660.
        addDetectionSource(new RideSettings.AutoDetectionSource(
                LUBECK_DETECTION_SOURCE_3_NAME, DEFAULT_DETECTION_CODE+1, DEFAULT_DETECTION_TYPE
        ));
        addDetectionSource(new RideSettings.AutoDetectionSource(
                LUBECK_DETECTION_SOURCE_4_NAME, 8081L, DEFAULT_DETECTION_TYPE
        ));

    }

}
