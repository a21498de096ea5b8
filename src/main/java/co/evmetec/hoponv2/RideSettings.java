/*
 * Holds the settings for a ride: a time-out, what to do when it expires, a detection code and
 * type, and a list of auto-detection sources. Instances come only from Builder, since the
 * constructor is private, and their sources can be replaced afterwards through
 * setAutoDetectionSources. Sources can be read in full or filtered to those that support a
 * vehicle.
 */
package co.evmetec.hoponv2;

import androidx.annotation.IntDef;

import co.evmetec.hoponv2.database.StationsLocation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class RideSettings {

    public static final int TIME_OUT_BEHAIVOR_DO_NOTHING = 0;
    public static final int TIME_OUT_BEHAIVOR_SCAN_BAR_CODE = 1;
    public static final int TIME_OUT_BEHAIVOR_AUTO_DETECTION = 2;
    /**
     * The values are 0, 1, 2 and 4, and the TimeOutBehaivor annotation limits int parameters and
     * fields marked with it to these four when lint checks the code.
     */
    public static final int TIME_OUT_BEHAIVOR_CHOOSE = 4;

    public long timeOut;

    public long detectionCode;
    public int detectionType;

    public ArrayList<AutoDetectionSource> autoDetectionSources;

    /**
     * Returns null when no sources were set, otherwise a new list holding only sources whose
     * supportVehicle is true, which may be empty; the stored list is not changed.
     */
    public ArrayList<AutoDetectionSource> getAutoDetectionSourcesWithCarSupport() {
        if (this.autoDetectionSources == null) {
            return null;
        }

        ArrayList<AutoDetectionSource> a = new ArrayList<>();
        for (AutoDetectionSource s : autoDetectionSources) {
            if (s.supportVehicle) {
                a.add(s);
            }
        }

        return a;
    }


    /**
     * Replaces any previous sources with one per station, in list order, each with the fixed
     * detection type 6 and the station's vehicle support flag; a null list throws.
     */
    public void setAutoDetectionSources(List<StationsLocation> s) {
        this.autoDetectionSources = new ArrayList<>();
        for (StationsLocation location : s) {
            this.autoDetectionSources.add(new AutoDetectionSource(location.getName(), location.getCode(), 6, location.isSupportVehicle()));
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TIME_OUT_BEHAIVOR_DO_NOTHING, TIME_OUT_BEHAIVOR_SCAN_BAR_CODE, TIME_OUT_BEHAIVOR_AUTO_DETECTION, TIME_OUT_BEHAIVOR_CHOOSE})
    public @interface TimeOutBehaivor {
    }

    public int getTimeOutBehaivor() {
        return timeOutBehaivor;
    }

    public int timeOutBehaivor;

    private RideSettings() {
    }

    public static class Builder {

        /**
         * Used when setTimeOut is never called; the setter's parameter name gives the unit as
         * seconds.
         */
        private static final long DEFAULT_TIME_OUT = 7;
        private long mTimeOut;
        private long mDetectionCode;
        private int mDetectionType;
        @TimeOutBehaivor
        private int mTimeOutBehaivor;

        public Builder() {
            mTimeOut = DEFAULT_TIME_OUT;
            mTimeOutBehaivor = TIME_OUT_BEHAIVOR_DO_NOTHING;
        }

        public Builder setTimeOut(long timeOutInSeconds) {
            mTimeOut = timeOutInSeconds;
            return this;
        }

        private ArrayList<AutoDetectionSource> mAutoDetectionSources;

        public Builder setAutoDetectionCode(long detectionCode, int detectionType) {
            mDetectionCode = detectionCode;
            mDetectionType = detectionType;
            return this;
        }

        public Builder setTimeOutBehaivor(@TimeOutBehaivor int timeOutBehaivor) {
            mTimeOutBehaivor = timeOutBehaivor;
            return this;
        }

        public Builder addDetectionSource(AutoDetectionSource autoDetectionSource) {
            if (mAutoDetectionSources == null) {
                mAutoDetectionSources = new ArrayList<>();
            }
            mAutoDetectionSources.add(autoDetectionSource);
            return this;
        }

        public RideSettings build() {
            RideSettings rideSettings = new RideSettings();
            rideSettings.timeOut = mTimeOut;
            rideSettings.detectionCode = mDetectionCode;
            rideSettings.detectionType = mDetectionType;
            rideSettings.timeOutBehaivor = mTimeOutBehaivor;
            // The builder's list is handed over, not copied, so sources added to this builder
            // after build also appear in the built settings; with no sources added the field stays
            // null.
            rideSettings.autoDetectionSources = mAutoDetectionSources;
            return rideSettings;
        }
    }

    public static class AutoDetectionSource {
        public long detectionCode;
        public String displayName;
        public int detectionType;
        public boolean supportVehicle;

        /**
         * Leaves supportVehicle false, so sources made this way are dropped by
         * getAutoDetectionSourcesWithCarSupport.
         */
        public AutoDetectionSource(String displayName, long detectionCode, int detectionType) {
            this.displayName = displayName;
            this.detectionCode = detectionCode;
            this.detectionType = detectionType;
        }

        public AutoDetectionSource(String displayName, long detectionCode, int detectionType, boolean supportVehicle) {
            this.displayName = displayName;
            this.detectionCode = detectionCode;
            this.detectionType = detectionType;
            this.supportVehicle = supportVehicle;
        }

        @Override
        public String toString() {
            return this.displayName;
        }

    }
}
