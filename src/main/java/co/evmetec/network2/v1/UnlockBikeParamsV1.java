/*
 * Request body for unlocking a bike, built through Builder. Setting the station also draws a fresh
 * release code, and setting a cache and plan turns on autoBuy; build() copies the builder's state
 * and always sets multiContracts to true.
 */
package co.evmetec.network2.v1;

import com.google.gson.annotations.SerializedName;

import java.util.Random;

public class UnlockBikeParamsV1 {

    @SerializedName("bikesReleaseCode")
    public Integer bikesReleaseCode;

    @SerializedName("stationId")
    public Integer stationId;

    @SerializedName("poleId")
    public Integer poleId;

    @SerializedName("multiContracts")
    public Boolean multiContracts;

    @SerializedName("autoBuy")
    public boolean autoBuy;

    @SerializedName("cacheId")
    public Long cacheId;

    @SerializedName("plansProfileId")
    Long plansProfileId;

    /**
     * Unset station, pole, cache and plan stay null in the built object; autoBuy stays false
     * unless setCacheAndPlan is called.
     */
    public static class Builder {

        private Integer mStationId;
        private Integer mPoleId;
        private Integer mBikesReleaseCode;
        private boolean mAutoBuy;
        private Long mCacheId;
        private Long mPlansProfileId;

        public Builder setStationId(int id) {
            mStationId = id;
            // Each call draws a new code, so calling it twice replaces the first code.
            mBikesReleaseCode = UnlockBikeParamsV1.generateRandomCode();
            return this;
        }

        public Builder setPoleId(int id) {
            mPoleId = id;
            return this;
        }

        public Builder setCacheAndPlan(long cacheId, long plansProfileId) {
            mCacheId = cacheId;
            mPlansProfileId = plansProfileId;
            // Supplying a cache and plan is the only way autoBuy becomes true.
            mAutoBuy = true;
            return this;
        }

        public UnlockBikeParamsV1 build() {
            UnlockBikeParamsV1 params = new UnlockBikeParamsV1();

            params.multiContracts = true;
            params.stationId = mStationId;
            params.poleId = mPoleId;
            params.bikesReleaseCode = mBikesReleaseCode;
            params.autoBuy = mAutoBuy;
            params.cacheId = mCacheId;
            params.plansProfileId = mPlansProfileId;

            return params;
        }
    }

    /**
     * Builds a four-digit number whose digits are each 1 to 4, from the ones place up, so the
     * result lies between 1111 and 4444. Drawing 3, 1, 4, 2 gives 3 + 10 + 400 + 2000 = 2413.
     */
    private static int generateRandomCode() {
        Random rand = new Random();
        int releaseCode = 0;
        int magnitude = 1;

        for (int i = 0; i < 4; i++) {
            int randomDigit = rand.nextInt(4) + 1;
            releaseCode += magnitude * randomDigit;
            magnitude *= 10;
        }

        return releaseCode;
    }
}
