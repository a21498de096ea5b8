/*
 * Lets the user pick a boarding bus station from a server list fetched near the coordinates passed
 * in the intent, then returns that station's stop code to the caller. onCreate reads the intent
 * extras and wires the autocomplete field and the start button. onResume runs getBusStations,
 * whose callback fills busStationsList and the parallel name list behind the dropdown. onClick
 * matches the typed text against the fetched names. On a match it returns RESULT_OK with the stop
 * code and the multi-ticket object; otherwise it shows an alert.
 */
package co.evmetec.hoponv2.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import co.evmetec.hoponv2.MultiDetectionObject;
import co.evmetec.hoponv2.R;
import co.evmetec.network2.CredentialException;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.BusStationV2;
import co.evmetec.network2.v2.responses.BusStationsResponseBodyV2;
import co.evmetec.network2.v2.responses.ValidationResponseBodyV2;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BusBoardingStationSelection extends AppCompatActivity implements View.OnClickListener {


    /**
     * Names shown by the dropdown adapter, cleared and rebuilt from busStationsList on every
     * response in the same order.
     */
    private ArrayList<String> busStationsListStr = new ArrayList<>();
    /**
     * Stays null until a response body arrives; onClick treats null as a failed load and shows the
     * loading error.
     */
    private ArrayList<BusStationV2> busStationsList;
    private AppCompatAutoCompleteTextView autoTextViewBoardingStation;
    LinearLayout startRideBus;
    /**
     * Filled in onClick from the first station whose name exactly equals the typed text.
     */
    private String stopCode;
    /**
     * Bundle.getDouble yields 0.0 for a missing key, and getBusStations treats 0.0 for both as no
     * location.
     */
    Double lat, lon;

    /**
     * Replaced by the intent's parcelable when extras exist, and passed back unchanged in the
     * result intent.
     */
    MultiDetectionObject multiDetectionObject = new MultiDetectionObject();
    List<ValidationResponseBodyV2.Tickets> ticketsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bus_boarding_station_selection);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (getIntent().getExtras() != null) {
            multiDetectionObject = getIntent().getParcelableExtra("multiTickets");
            ticketsList = getIntent().getParcelableArrayListExtra("ticketsList");
            lat = getIntent().getExtras().getDouble("lat");
            lon = getIntent().getExtras().getDouble("lon");
        }
        setTitle(R.string.title_activity_boarding_station);

        autoTextViewBoardingStation = findViewById(R.id.txt_search_station);
        // Picking a suggestion fills the field, and the keyboard is hidden at that point.
        autoTextViewBoardingStation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
            }
        });

        startRideBus = findViewById(R.id.start_ride_bus);
        startRideBus.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the station list is fetched again each time the screen comes
        // back.
        getBusStations(lat, lon);
    }

    /**
     * Uses the focused view's window token; does nothing when no view has focus.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void getBusStations(Double lat, Double lon) {
        try {

            // (0, 0) means no location, so the request is sent without coordinates. For example,
            // lat=0.0 and lon=0.0 become getBusStations(null, null) on the API.
            if (lat == 0 && lon == 0) {
                lat = null;
                lon = null;
            }

            // lat is reassigned above, so the callback needs this final copy to decide whether to
            // prefill the field.
            final Double finalLat = lat;

            RestClientV2 apiClient = RestClientV2.getClient(getBaseContext());


            // The call is asynchronous; Retrofit on Android delivers onResponse and onFailure on
            // the main thread, so the views can be touched there.
            Call<BusStationsResponseBodyV2> responseCall = apiClient.api.getBusStations(lat, lon);
            responseCall.enqueue(new Callback<BusStationsResponseBodyV2>() {
                @Override
                public void onResponse(Call<BusStationsResponseBodyV2> call, Response<BusStationsResponseBodyV2> response) {
                    // A missing body, as for a non-2xx reply, leaves any earlier list and adapter
                    // in place.
                    if (response.body() == null) {
                        return;
                    }

                    busStationsList = response.body().getData();

                    // Prefills only when a real location was sent, using the first entry of the
                    // returned list.
                    if (finalLat != null && finalLat != 0 && !busStationsList.isEmpty()) {
                        autoTextViewBoardingStation.setText((busStationsList.get(0)).stopName);
                    }

                    busStationsListStr.clear();
                    for (BusStationV2 station : busStationsList) {
                        busStationsListStr.add(station.stopName);
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(BusBoardingStationSelection.this, android.R.layout.simple_list_item_1, busStationsListStr);

                    // Threshold 1 starts suggesting after a single typed character.
                    autoTextViewBoardingStation.setThreshold(1);
                    autoTextViewBoardingStation.setAdapter(adapter);

                    // Any touch opens the full dropdown; returning false lets normal focus and
                    // cursor handling continue.
                    autoTextViewBoardingStation.setOnTouchListener((view, event) -> {
                        autoTextViewBoardingStation.showDropDown();

                        return false;
                    });
                }

                @Override
                public void onFailure(Call<BusStationsResponseBodyV2> call, Throwable t) {
                }
            });
        } catch (CredentialException e) {
            // getClient threw before any request was made, so no stations load on this resume.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (busStationsList == null) {
            showErrorLoadingStations();
            return;
        }
        // Empty text asks the user to choose a station before any matching is tried.
        if (autoTextViewBoardingStation == null || autoTextViewBoardingStation.getText().toString().length() == 0) {
            showChooseBoardingStationAlert();
            return;
        }

        // The comparison is exact and case-sensitive; the first equal name wins.
        for (BusStationV2 station : busStationsList) {
            if (station.stopName.equals(autoTextViewBoardingStation.getText().toString())) {
                stopCode = station.stopCode;
                break;
            }
        }
        // The result extras use the keys "multiTickets" and "busStopCode"; text that matches no
        // station shows the not-found alert instead.
        if (stopCode != null) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("multiTickets", multiDetectionObject);
            returnIntent.putExtra("busStopCode", stopCode);
            setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            showStationNotFoundAlert();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Each alert has only an OK button with an empty handler, so tapping it just closes the
     * dialog.
     */
    private void showChooseBoardingStationAlert() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.purchase_confirmation_choose_station_alert_title)
                .setMessage(R.string.purchase_confirmation_choose_station_alert_message)
                .setPositiveButton(R.string.purchase_confirmation_alert_positive_btn, (dialog, which) -> {
                })
                .show();
    }

    private void showStationNotFoundAlert() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.purchase_confirmation_station_not_found_alert_title)
                .setMessage(R.string.purchase_confirmation_station_not_found_alert_message)
                .setPositiveButton(R.string.purchase_confirmation_alert_positive_btn, (dialog, which) -> {
                })
                .show();
    }

    private void showErrorLoadingStations() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.bus_stations_error_alert_title)
                .setMessage(R.string.bus_stations_error_alert_message)
                .setPositiveButton(R.string.purchase_confirmation_alert_positive_btn, (dialog, which) -> {
                })
                .show();
    }
}
