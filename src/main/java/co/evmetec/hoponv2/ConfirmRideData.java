/*
 * Holds the values for a ride confirmation screen. Two factories fill it with fixed example values
 * and with operator, passenger-profile and carding-method text read from string resources.
 */
package co.evmetec.hoponv2;

import android.content.Context;

public class ConfirmRideData {
    public String lineName = "4";
    public String ticketName="Single Ride";
    /**
     * Price in minor currency units, so 590 with currency ILS represents 5.90.
     */
    public long priceCents=590;
    public String cardingMethod = "Single ride";
    public String cardingMethodShortIdentifier = "XXXX - 1234";
    public String operator;
    public String passengerProfileName;
    public boolean singleRide = true;
    public String currency = "ILS";

    /**
     * Package-private, so code outside this package gets instances only through the two factories.
     */
    ConfirmRideData() {
    }

    public static ConfirmRideData createRideData(Context context) {
        ConfirmRideData data = new ConfirmRideData();
        data.lineName = "4";
        data.ticketName = "Single Ride";
        data.priceCents = 590;
        data.cardingMethodShortIdentifier = "XXXX - 1234";
        data.singleRide = true;
        data.currency = "ILS";
        data.operator = context.getString(R.string.example_data_confirm_ride_operator);
        data.passengerProfileName = context.getString(R.string.example_data_confirm_ride_passenger_profile);
        data.cardingMethod = context.getString(R.string.example_data_confirm_ride_singal_carding_method);
        return data;
    }

    /**
     * Differs from createRideData only in a zero price and the monthly carding-method string;
     * ticketName and singleRide keep the single-ride values.
     */
    public static ConfirmRideData createMonthlyRideData(Context context) {
        ConfirmRideData data = new ConfirmRideData();
        data.lineName = "4";
        data.ticketName = "Single Ride";
        data.priceCents = 0;
        data.cardingMethodShortIdentifier = "XXXX - 1234";
        data.singleRide = true;
        data.currency = "ILS";
        data.operator = context.getString(R.string.example_data_confirm_ride_operator);
        data.passengerProfileName = context.getString(R.string.example_data_confirm_ride_passenger_profile);
        data.cardingMethod = context.getString(R.string.example_data_confirm_ride_monthly_carding_method);
        return data;
    }
}
