/*
 * Shows a confirmation summary for a monthly ride, filled from
 * ConfirmRideData.createMonthlyRideData: line and operator, passenger profile and carding method.
 * The charge is always shown as zero in the ride's currency. VHolder looks up the views once and
 * underlines the carding method.
 */
package co.evmetec.hoponv2.activities;

import android.graphics.Paint;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.evmetec.common.HOFormatter;
import co.evmetec.hoponv2.ConfirmRideData;
import co.evmetec.hoponv2.R;

public class ConfirmMonthRideActivity extends AppCompatActivity {

    private VHolder vHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_month_ride);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        vHolder = new VHolder(this);
        ConfirmRideData confirmRideData = ConfirmRideData.createMonthlyRideData(getBaseContext());

        vHolder.lineAndOperator.setText(getString(R.string.line_n_operator_format, confirmRideData.lineName, confirmRideData.operator));
        vHolder.passengerProfile.setText(confirmRideData.passengerProfileName);
        vHolder.cardingMethod.setText(confirmRideData.cardingMethod);
        // The amount is the literal 0L, so only the currency symbol and format come from the data.
        vHolder.chargeAmonth.setText(HOFormatter.priceFormat(0L, confirmRideData.currency));
    }

    /**
     * Holds the screen's views; labelAndPrice and pay are looked up but not filled or wired on
     * this screen.
     */
    static class VHolder {
        final TextView lineAndOperator;
        final TextView labelAndPrice;
        final TextView cardingMethod;
        final TextView passengerProfile;
        final Button pay;
        final TextView chargeAmonth;

        VHolder(AppCompatActivity activity) {
            lineAndOperator = activity.findViewById(R.id.confirm_single_ride_line_n_operator);
            labelAndPrice = activity.findViewById(R.id.confirm_single_ride_label_n_price);
            cardingMethod = activity.findViewById(R.id.carding_method);
            // OR-ing the underline flag keeps the paint flags the view already had.
            cardingMethod.setPaintFlags(cardingMethod.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            passengerProfile = activity.findViewById(R.id.passenger_profile);
            pay = activity.findViewById(R.id.pay_button);
            chargeAmonth = activity.findViewById(R.id.charge_amount);
        }

    }

}
