/*
 * Lets the rider pick bus passenger and bike ticket quantities, then forwards the choice to
 * boarding-stop selection. On create it observes passenger profiles from the view model; each
 * non-null list sets the approved profile id on the adapter and then calls initLoader, so the
 * ticket profiles load only after the first passenger data arrives. The loader result is filtered
 * into the recycler adapter, and the adapter is also the only source of the counts read when Next
 * is pressed. The boarding-stop screen is started for result, and an OK result is relayed
 * unchanged to this screen's caller before it finishes.
 */
package co.evmetec.hoponv2.activities;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.hoponui.HODialogV2;
import co.evmetec.hoponui.Utils;
import co.evmetec.hoponv2.Extras;
import co.evmetec.hoponv2.MultiDetectionObject;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.adapters.MultiTicketsRecyclerAdapterBus;
import co.evmetec.hoponv2.database.entity.PassengerProfileEntity;
import co.evmetec.hoponv2.loaders.MultiTicketLoaderNoVehicles;
import co.evmetec.hoponv2.loaders.MultiTicketLoaderResponses;
import co.evmetec.hoponv2.viewmodel.PassengerViewModel;
import co.evmetec.network2.v2.models.ProfileV2;
import co.evmetec.network2.v2.requests.ValidationRequestBodyV2;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class MultipleTicketsQtySelectionBus extends AppCompatActivity implements View.OnClickListener, HODialogV2.HoDialogListener, LoaderManager.LoaderCallbacks<MultiTicketLoaderResponses> {
    private static final String TAG = "MultipleTickets";

    private static final String DIALOG_ERROR_FATAL = "dialogErrorFatal";
    private static final String DIALOG_ERROR_TAG = "dialogErrorTag";

    /**
     * Looked up once in onCreate and cleared in onDestroy.
     */
    private VHolder holder;
    private MultiTicketsRecyclerAdapterBus multiTicketsRecyclerAdapterBus;

    /**
     * Both are read from the starting intent's extras; when extras exist but lack a key,
     * Bundle.getDouble yields 0.0, so they are non-null whenever any extras were passed.
     */
    Double lat;
    Double lon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_tickets_qty_selection_bus);

        // Must follow setContentView, because the holder resolves its views from the layout just
        // set.
        holder = new VHolder(this);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent().getExtras()!=null) {
            lat = getIntent().getExtras().getDouble("lat");
            lon = getIntent().getExtras().getDouble("lon");
        }
        holder.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        holder.nextButton.setOnClickListener(this);

        multiTicketsRecyclerAdapterBus = new MultiTicketsRecyclerAdapterBus();

        holder.recyclerView.setAdapter(multiTicketsRecyclerAdapterBus);

        // Observing starts the chain: passenger profiles, then the approved profile id, then the
        // ticket-profile loader.
        final PassengerViewModel model = ViewModelProviders.of(this).get(PassengerViewModel.class);
        subscribeuiPassenger(model);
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
    protected void onDestroy() {
        super.onDestroy();
        holder = null;
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView.getId() == R.id.multiple_tickets_next) {
            goToBusBoardingStationSelection();
        }
    }

    /**
     * Builds the multi-ticket payload from the adapter's current selection and opens boarding-stop
     * selection for result.
     */
    private void goToBusBoardingStationSelection() {
        Intent busBoardingStationSelectionActivity = new Intent(getBaseContext(), BusBoardingStationSelection.class);

        // The boarding entity list starts empty here; the cast below holds because an ArrayList is
        // created.
        List<ValidationRequestBodyV2.BoardingEntity> boardingEntities = new ArrayList<>();;

        MultiDetectionObject multiDetectionObject = new MultiDetectionObject();
        multiDetectionObject.boardingEntities = (ArrayList<ValidationRequestBodyV2.BoardingEntity>) boardingEntities;
        multiDetectionObject.boardingProfiles = multiTicketsRecyclerAdapterBus.getBoardingProfiles();
        multiDetectionObject.activateSelf = multiTicketsRecyclerAdapterBus.isActivateSelf();
        multiDetectionObject.bikeCount = multiTicketsRecyclerAdapterBus.getBikeCount();

        busBoardingStationSelectionActivity.putExtra("multiTickets", multiDetectionObject);

        // The coordinates are passed on only if set, so the next screen sees no lat/lon extras
        // when this screen received none.
        if (lat != null) {
            busBoardingStationSelectionActivity.putExtra("lat", lat);
            busBoardingStationSelectionActivity.putExtra("lon", lon);
        }

        // The next screen opens only if there is a vehicle, a profile or a non-zero bike count;
        // otherwise pressing Next does nothing. It reuses the ride-type screen's request code,
        // which onActivityResult checks.
        if (multiDetectionObject.hasVehicle() || multiDetectionObject.hasProfile() || multiTicketsRecyclerAdapterBus.getBikeCount()!=0)
            startActivityForResult(busBoardingStationSelectionActivity, MultipleTicketsRideTypeSelection.REQUEST_CODE_MULTI_TICKET);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // Only an OK result for that request code is handled; a cancelled stop selection leaves
        // this screen open so the rider can change quantities.
        if (requestCode==MultipleTicketsRideTypeSelection.REQUEST_CODE_MULTI_TICKET && resultCode== Activity.RESULT_OK){
            MultiDetectionObject multiDetectionObject = resultIntent.getParcelableExtra("multiTickets");
            String busStopCode = resultIntent.getStringExtra("busStopCode");

            Intent returnResult = new Intent();
            // Copies the payload and stop code onto a new intent so the caller receives the same
            // two extras this screen got.
            returnResult.putExtra("multiTickets", multiDetectionObject);
            returnResult.putExtra("busStopCode", busStopCode);
            setResult(Activity.RESULT_OK, returnResult);

            finish();
        }

    }

    @Override
    public void onHODialogButtonClicked(String tag, int which) {
        // Closes the screen only for the fatal-error tag and button index 1; every other tag or
        // button leaves the dialog's effect to the dialog itself.
        if(DIALOG_ERROR_FATAL.equals(tag)) {
            if(which == 1) {
                finish();
            }
        }
    }

    @Override
    public RecyclerView.Adapter getAdapterForDialog(DialogFragment dialog) {
        // No dialog shown from this screen needs a list adapter.
        return null;
    }

    private void subscribeuiPassenger(final PassengerViewModel viewModel) {
        viewModel.getPassengerProfiles().observe(this, new Observer<List<PassengerProfileEntity>>() {
            @Override
            public void onChanged(@Nullable List<PassengerProfileEntity> passengerProfileEntities) {
                if (passengerProfileEntities != null) {
                    loadPassenger(passengerProfileEntities);
                }
            }
        });
    }

    /**
     * A missing approved profile is only logged; the adapter keeps whatever profile id it had and
     * the loader is still started.
     */
    private void loadPassenger(List<PassengerProfileEntity> passengerProfileEntities) {
        PassengerProfileEntity approvedProfile = PassengerProfileEntity.getApprovedProfile(passengerProfileEntities);

        if(approvedProfile == null) {
            Log.w(TAG, "loadPassenger:" + this.getString(R.string.my_profile_no_approve_profile));


        } else {
            multiTicketsRecyclerAdapterBus.setProfileID(approvedProfile.getProfileId());
        }

        // initLoader with the same id 0 reuses the existing loader on later observer updates
        // instead of starting a new request.
        getLoaderManager().initLoader(0, null, this);
    }


    @Override
    public Loader<MultiTicketLoaderResponses> onCreateLoader(int i, Bundle bundle) {
        return new MultiTicketLoaderNoVehicles(getBaseContext());
    }

    @Override
    public void onLoadFinished(Loader<MultiTicketLoaderResponses> loader, MultiTicketLoaderResponses multiTicketLoaderResponses) {
        // The progress view is hidden before any branch, so it disappears on success,
        // deauthentication and errors alike.
        if (holder.progress != null) holder.progress.setVisibility(View.GONE);

        if (multiTicketLoaderResponses.isSuccessful) {

            List<ProfileV2> profileV2s = new ArrayList<>();

            // First pass keeps profiles whose entity type is Passenger or Bike, compared
            // case-insensitively; all other entity types are dropped.
            for (ProfileV2 p :  multiTicketLoaderResponses.profilesResponseBody.getData()) {
                if (p.entityType.equalsIgnoreCase("Passenger")) {
                    profileV2s.add(p);
                }

                if (p.entityType.equalsIgnoreCase("Bike")) {
                    profileV2s.add(p);
                }

            }

            ArrayList<ProfileV2> _profileV2s = new ArrayList<>();

            // Second pass keeps only ids 9 and 10. Example: {9, Passenger}, {10, Bike}, {3,
            // Passenger} yields a list with just the first two.
            for (ProfileV2 _profileV2 : profileV2s){
                if (_profileV2.id== 9||_profileV2.id== 10)
                    _profileV2s.add(_profileV2);
            }

            multiTicketsRecyclerAdapterBus.setTicketProfiles(_profileV2s);

        } else if (multiTicketLoaderResponses.isUnauthorized) {
            // Returns the deauthentication code so the caller can react, and skips any dialog.
            setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
            finish();
        } else {

            // The error and exception checks are independent, so both dialogs can appear, one
            // after the other, under the same tag.
            if (multiTicketLoaderResponses.error != null) {

                // If building the detailed dialog throws, a generic server-error dialog is shown
                // and the exception is sent to Crashlytics.
                try {
                    new HODialogV2.Builder(this, R.style.HoDialogV2)
                            .setTitle(multiTicketLoaderResponses.error.message)
                            .setMessage(Utils.implode(" ", "", multiTicketLoaderResponses.error.errors))
                            .setPositiveButton (R.string.all_action_dismiss)
                            .show(getSupportFragmentManager(), DIALOG_ERROR_TAG);

                } catch (Exception e) {
                    new HODialogV2.Builder(this, R.style.HoDialogV2)
                            .setTitle(R.string.unknown_server_error)
                            .setPositiveButton (R.string.all_action_dismiss)
                            .show(getSupportFragmentManager(), DIALOG_ERROR_TAG);

                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }

            if (multiTicketLoaderResponses.exception != null) {
                new HODialogV2.Builder(this, R.style.HoDialogV2)
                        .setTitle(R.string.dialog_title_failed_load_store)
                        .setMessage(R.string.dialog_message_communication_error)
                        .setPositiveButton (R.string.all_action_dismiss)
                        .show(getSupportFragmentManager(), DIALOG_ERROR_TAG);
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<MultiTicketLoaderResponses> loader) {

    }



    /**
     * Caches the layout's views for the activity's lifetime.
     */
    static class VHolder {

        final RecyclerView recyclerView;
        final Button nextButton;
        final View progress;
        final View carContainer;
        final RadioButton withVehicle;
        final RadioButton withoutVehicle;
        final RadioGroup vehicleRadioGroup;

        public VHolder(Activity activity) {

            recyclerView = (RecyclerView) activity.findViewById(R.id.multiTicketRecycler);
            nextButton = (Button) activity.findViewById(R.id.multiple_tickets_next);
            progress = activity.findViewById(R.id.progress);
            carContainer = activity.findViewById(R.id.multiTicketVehicleToggleContainer);

            withVehicle = (RadioButton) activity.findViewById(R.id.with_vehicle);
            withoutVehicle = (RadioButton) activity.findViewById(R.id.without_vehicle);
            vehicleRadioGroup = (RadioGroup)activity.findViewById(R.id.vehicle_radio_group);
        }
    }

}
