/*
 * Holds a Gson-mapped plan record and works out how long the plan has left. getTimeRemainsMillis
 * reads the expiry through getExpiringDate, which falls back to a fixed date only for
 * special-arrangement plans. It returns null when neither source gives a date.
 */
package co.evmetec.network2.v1;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Calendar;

public class PlanV1 implements Serializable {
	@SerializedName("planDescription")
	public String planDescription;

	@SerializedName("passengerPlanId")
	public int passengerPlanId;

	@SerializedName("planType")
	public int planType;

	/**
	 * Treated as seconds, since getTimeRemainsMillis multiplies it by 1000. It is null when the
	 * key is missing.
	 */
	@SerializedName("exipringDate")
	public Double exipringDate;

	@SerializedName("startEffectiveDate")
	public Double startEffectiveDate;

	@SerializedName("purchaseDate")
	public String purchaseDate;

	@SerializedName("statusId")
	public int statusId;

	@SerializedName("planCities")
	public String[] planCities;

	@SerializedName("validAgenciesIds")
	public int[] validAgenciesIds;

	@SerializedName("planZoneCoordinates")
	public String[] planZoneCoordinates;

	@SerializedName("planZone")
	public String planZone;

	@SerializedName("profilePrice")
	public double profilePrice;

	@SerializedName("evmetecFee")
	public double evmetecFee;

	@SerializedName("finalPrice")
	public double finalPrice;

	@SerializedName("planUtilized")
	public double planUtilized;

	@SerializedName("planRemain")
	public double planRemain;

	@SerializedName("planValue")
	public double planValue;

	@SerializedName("planUtilizedDescription")
	public String planUtilizedDescription;

	@SerializedName("planRemainDescription")
	public String planRemainDescription;

	@SerializedName("barcodeData")
	public String barcodeData;

	@SerializedName("profileId")
	public int profileId;

	@SerializedName("planId")
	public int planId;

	@SerializedName("purchasePrice")
	public double purchasePrice;

	@SerializedName("purchaseProfileDescription")
	public String purchaseProfileDescription;

	@SerializedName("purchaseProfileId")
	public int purchaseProfileId;

	@SerializedName("agencyId")
	public int agencyId;

	@SerializedName("plansProfileId")
	public int plansProfileId;

	@SerializedName("unlockingCode")
	public String unlockingCode;

	@Override
	public String toString() {
		return planDescription;
	}

	private static final String TAG = "PlanV1";

	/**
	 * Converts the expiry from seconds to milliseconds and subtracts the current time. For
	 * example, 1000.5 s against a clock at 900000 ms gives 100500 ms. The result turns negative
	 * once the plan has expired, and each call logs both times at warning level.
	 */
	public Long getTimeRemainsMillis() {
		Double endDate = getExpiringDate();
		if (endDate != null) {
			Calendar cal = Calendar.getInstance();
			long timeEndMillis = (long) (endDate * 1000);
			Log.w(TAG, "currentTime: " + cal.getTimeInMillis() + " timeEndMillis: " + timeEndMillis);
			return timeEndMillis - cal.getTimeInMillis();
		}
		return null;
	}

	public Double getExpiringDate() {
		Double date = exipringDate;
		// The fallback applies only when no expiry was received and the plan type is
		// SPECIAL_ARRANGMENT. Calendar.set with year, month and day keeps the current time of day,
		// so the fallback value varies between calls.
		if ((date == null) && (planType == PlanTypesV1.SPECIAL_ARRANGMENT)) {
			Calendar c = Calendar.getInstance();
			c.set(2015, 5, 20);
			date = c.getTimeInMillis() / 1000.0;
		}
		return date;
	}
}
