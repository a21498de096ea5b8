/*
 * Lets the rider choose a ride type for multiple tickets and starts the matching selection screen
 * for result. Each button first writes the choice into the static
 * ValidationRequestBodyV2.selectedRideType, shared state that later screens can read after this
 * one is gone. Ferry opens the ferry screen, while both zone choices open the bus quantity screen,
 * passing on coordinates when present. When a child returns OK with data, its multi-ticket payload
 * and stop code are relayed to this screen's caller and this screen finishes.
 */
package co.evmetec.hoponv2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.evmetec.hoponv2.MultiDetectionObject;
import co.evmetec.hoponv2.R;
import co.evmetec.network2.v2.requests.ValidationRequestBodyV2;

public class MultipleTicketsRideTypeSelection extends AppCompatActivity implements View.OnClickListener {



    View btnFerry, btnZone2, btnZone3;

    Double lat;
    Double lon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_tickets_ride_type_selection);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Bundle.getDouble returns 0.0 for a missing key, so lat and lon become non-null whenever
        // the intent carries any extras.
        if (getIntent().getExtras()!=null) {
            lat = getIntent().getExtras().getDouble("lat");
            lon = getIntent().getExtras().getDouble("lon");
        }

        btnFerry = findViewById(R.id.img_button_ride_type_ferry);
        btnZone2 = findViewById(R.id.img_button_ride_type_zone2);
        btnZone3 = findViewById(R.id.img_button_ride_type_zone3);

        btnFerry.setOnClickListener(this);
        btnZone2.setOnClickListener(this);
        btnZone3.setOnClickListener(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        if (id == R.id.img_button_ride_type_ferry) {

            // The static ride type is set before the child starts, so the next screens read the
            // current choice; it stays set until another choice overwrites it.
            ValidationRequestBodyV2.selectedRideType = "ferry";

            // The ferry screen gets no coordinates; only the bus path forwards lat/lon.
            Intent multiTicketFerry = new Intent(getBaseContext(), MultipleTicketsFerry.class);

            startActivityForResult(multiTicketFerry, REQUEST_CODE_MULTI_TICKET);

        } else if (id == R.id.img_button_ride_type_zone2) {

            ValidationRequestBodyV2.selectedRideType = "Zone2";

            Intent multiTicketQtySelection = new Intent(getBaseContext(), MultipleTicketsQtySelectionBus.class);
            if (lat != null) {
                multiTicketQtySelection.putExtra("lat", lat);
                multiTicketQtySelection.putExtra("lon", lon);
            }
            startActivityForResult(multiTicketQtySelection, REQUEST_CODE_MULTI_TICKET);

        } else if (id == R.id.img_button_ride_type_zone3) {

            ValidationRequestBodyV2.selectedRideType = "Zone3";

            Intent multiTicketQtySelection2 = new Intent(getBaseContext(), MultipleTicketsQtySelectionBus.class);
            if (lat != null) {
                multiTicketQtySelection2.putExtra("lat", lat);
                multiTicketQtySelection2.putExtra("lon", lon);
            }
            startActivityForResult(multiTicketQtySelection2, REQUEST_CODE_MULTI_TICKET);

        }

    }

    /**
     * Shared with the bus quantity screen, which starts boarding-stop selection with it and checks
     * it in its own onActivityResult.
     */
    public static final int REQUEST_CODE_MULTI_TICKET = 324;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        if (requestCode==REQUEST_CODE_MULTI_TICKET && resultCode== Activity.RESULT_OK){

            Intent returnResult = new Intent();

            // An OK result with no intent is ignored, which leaves this screen open.
            if (resultIntent != null) {

                MultiDetectionObject multiDetectionObject = resultIntent.getParcelableExtra("multiTickets");
                String busStopCode = resultIntent.getStringExtra("busStopCode");

                returnResult.putExtra("multiTickets", multiDetectionObject);
                returnResult.putExtra("busStopCode", busStopCode);
                setResult(Activity.RESULT_OK, returnResult);

                finish();

            }


        }

    }


}
