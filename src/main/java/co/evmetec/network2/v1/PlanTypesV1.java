/*
 * Integer codes for the planType field of PlanV1. PlanV1.getExpiringDate checks
 * SPECIAL_ARRANGMENT.
 */
package co.evmetec.network2.v1;

public interface PlanTypesV1 {
	int MONTHLY_PASS = 1;
	int ACCUMULATED_VALUE = 2;
	int TRIPS_TAB = 3;
	int DAILY_PASS = 4;
	int SINGLE_TRAVEL = 5;
	int TRANSITION_TAB = 6;
	int SPECIAL_ARRANGMENT = 7;
	int BIKES_PERIODICALLY = 8;
}
