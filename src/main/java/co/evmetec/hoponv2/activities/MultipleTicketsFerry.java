/*
 * Lets the user pick passenger and bike profiles, and optionally a car, for a multi-ticket ferry
 * boarding, then returns them to the caller as a MultiDetectionObject through setResult. onCreate
 * builds the views and adapters and observes passenger profiles from a ViewModel. Each profile
 * update starts loader 0, whose result fills the ticket list and, when vehicles are supported, the
 * car adapter. Choosing "with vehicle" before any car is known opens the Vehicle screen, and on
 * return the cars are fetched again through carsCall, which onPause and onSaveInstanceState
 * cancel. The scan button leads to startMultiRide, which may first ask for a car in a dialog; an
 * unauthorized response ends the screen with the deauthentication result code.
 */
package co.evmetec.hoponv2.activities;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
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

import co.evmetec.common.HOCrashManager;
import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponui.HODialogV2;
import co.evmetec.hoponui.Utils;
import co.evmetec.hoponv2.Extras;
import co.evmetec.hoponv2.MultiDetectionObject;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.adapters.CarRecyclerAdapter;
import co.evmetec.hoponv2.adapters.MultiTicketsRecyclerAdapterFerry;
import co.evmetec.hoponv2.database.entity.PassengerProfileEntity;
import co.evmetec.hoponv2.loaders.MultiTicketLoaderNoVehicles;
import co.evmetec.hoponv2.loaders.MultiTicketLoaderResponses;
import co.evmetec.hoponv2.loaders.MultiTicketLoaderWithVehicles;
import co.evmetec.hoponv2.viewmodel.PassengerViewModel;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.CarV2;
import co.evmetec.network2.v2.models.ProfileV2;
import co.evmetec.network2.v2.requests.ValidationRequestBodyV2;
import co.evmetec.network2.v2.responses.CarsResponseBodyV2;
import co.evmetec.network2.v2.responses.HOErrorResponse;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class MultipleTicketsFerry extends AppCompatActivity implements View.OnClickListener, CarRecyclerAdapter.CarClickListener, HODialogV2.HoDialogListener, CompoundButton.OnCheckedChangeListener, LoaderManager.LoaderCallbacks<MultiTicketLoaderResponses>, RadioGroup.OnCheckedChangeListener {
    /**
     * Matched in onActivityResult so that coming back from the Vehicle screen triggers a fresh car
     * request.
     */
    private static final int REQUEST_CODE_VEHICLE = 425;
    /**
     * Set to null in onDestroy; the car request callback checks for null to skip view updates
     * after the activity is gone.
     */
    private VHolder holder;
    private CarRecyclerAdapter carRecyclerAdapter;
    private MultiTicketsRecyclerAdapterFerry multiTicketsRecyclerAdapterFerry;
    private static final String TAG = "MultipleTickets";
    private static final java.lang.String DIALOG_ERROR_TAG = "dialogErrorTag";
    private static final java.lang.String DIALOG_ERROR_FATAL = "dialogErrorFatal";
    private static final String SELECT_YOUR_VEHICLE_TAG = "selectYourVehicle";
    private static final String BOARDING_WITH_VEHICLE_TAG = "boardingWihVehicle";
    /**
     * Becomes true once a loaded car list is non-empty and is only ever set to true here; while
     * false, choosing "with vehicle" opens the Vehicle screen.
     */
    private boolean hasCar;
    /**
     * Chosen car for boarding, filled automatically when exactly one car is loaded, or by
     * OnCarClicked from the selection dialog.
     */
    private CarV2 car;
    /**
     * Kept so the in-flight car request can be cancelled; a cancelled call reaches onFailure,
     * which then returns without a dialog.
     */
    private Call<CarsResponseBodyV2> carsCall;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks the activity as destroyed for the pending Retrofit callback, which would otherwise
        // touch views that no longer exist.
        holder = null;
    }

    private void cancelForegroundRequests(){
        if(carsCall != null){
            carsCall.cancel();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cancelling before state is saved keeps the car callback from showing a dialog fragment
        // after the state is saved.
        cancelForegroundRequests();
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancelForegroundRequests();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.multiple_tickets_scan_for_beacons:
                startMultiRide();
                break;
        }
    }

    /**
     * With "with vehicle" checked and no car chosen, this shows the car dialog and returns;
     * OnCarClicked then stores the car and calls this again, so the boarding list holds at most
     * one car id.
     */
    private void startMultiRide(){
        Intent data = new Intent();
        ArrayList<ValidationRequestBodyV2.BoardingEntity> boardingEntities = new ArrayList<>();
        if(holder.withVehicle.isChecked()){
            if(car == null ) {
                chooseCar();
                return;
            }else {
                boardingEntities.add(new ValidationRequestBodyV2.BoardingEntity(car.id));
            }

        }
        MultiDetectionObject multiDetectionObject = new MultiDetectionObject();
        multiDetectionObject.boardingEntities = boardingEntities;
        multiDetectionObject.boardingProfiles = multiTicketsRecyclerAdapterFerry.getBoardingProfiles();
        multiDetectionObject.activateSelf = multiTicketsRecyclerAdapterFerry.isActivateSelf();
        multiDetectionObject.bikeCount = multiTicketsRecyclerAdapterFerry.getBikeCount();
        data.putExtra("multiTickets",multiDetectionObject);
        // Nothing to board means no car, no selected profile and zero bikes; the method then
        // returns and the screen stays open without a message. Otherwise the caller receives
        // RESULT_OK with the "multiTickets" extra.
        if (!(multiDetectionObject.hasVehicle()||multiDetectionObject.hasProfile()) && multiTicketsRecyclerAdapterFerry.getBikeCount()==0){
            return;
        }else {
            setResult(Activity.RESULT_OK,data);
            finish();
        }
    }

    /**
     * Only a title is set; the dialog's list comes from getAdapterForDialog, which matches this
     * tag and supplies the car adapter.
     */
    private void chooseCar(){
        new HODialogV2.Builder(this, R.style.HoDialogV2)
                .setTitle(R.string.dialog_title_select_your_vehicle)
                .show(getSupportFragmentManager(),SELECT_YOUR_VEHICLE_TAG);
    }

    /**
     * HODialogV2 asks its listener for a list adapter by dialog tag. Only the vehicle selection
     * dialog gets one, and the car adapter also receives the dialog instance; every other tag gets
     * no list.
     */
    @Override
    public RecyclerView.Adapter getAdapterForDialog(DialogFragment dialog) {
        String tag = dialog.getTag();
        if(tag.equals(BOARDING_WITH_VEHICLE_TAG)){
            return null;
        }
        if(tag.equals(SELECT_YOUR_VEHICLE_TAG)){
            carRecyclerAdapter.setDialogFragment(dialog);
            return carRecyclerAdapter;
        }
        return null;
    }

    @Override
    public void onHODialogButtonClicked(String tag, int whichButton) {
        // Only button 1 of the fatal error dialog closes the screen; the other error dialogs just
        // dismiss.
        if(DIALOG_ERROR_FATAL.equals(tag) && whichButton == 1){
            finish();
        }
    }

    /**
     * Re-runs startMultiRide, which now passes the car check and finishes with the result.
     */
    @Override
    public void OnCarClicked(CarV2 car) {
        this.car = car;
        startMultiRide();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_tickets);

        holder = new VHolder(this);
        holder.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        holder.scanButton.setOnClickListener(this);

        multiTicketsRecyclerAdapterFerry = new MultiTicketsRecyclerAdapterFerry();
        holder.recyclerView.setAdapter(multiTicketsRecyclerAdapterFerry);

        // Same feature flag that onCreateLoader uses to pick a loader; when unsupported, the
        // vehicle toggle is hidden and gets no listener, so no car flow can start.
        if(AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.vehicle")){
            holder.vehicleRadioGroup.setOnCheckedChangeListener(this);
        }
        else{
            holder.carContainer.setVisibility(View.GONE);
        }
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Created in onCreate because LiveData delivers only once the activity is started, so the
        // adapter exists before onLoadFinished or the dialog uses it.
        carRecyclerAdapter = new CarRecyclerAdapter(this);

        PassengerViewModel passengerModel = ViewModelProviders.of(this).get(PassengerViewModel.class);
        subscribeuiPassenger(passengerModel);


    }

    /**
     * A null list is skipped; each non-null update re-runs loadPassenger.
     */
    private void subscribeuiPassenger(PassengerViewModel model) {
        // Reload the passenger data when the profiles change
        model.getPassengerProfiles().observe(this, new Observer<List<PassengerProfileEntity>>() {
            @Override
            public void onChanged(@Nullable List<PassengerProfileEntity> myProfileEntities) {
                if (myProfileEntities != null) {
                    loadPassenger(myProfileEntities);
                }
            }
        });

    }


    /**
     * With no approved profile the adapter keeps whatever profile ID it had and only a warning is
     * logged, but loading still goes ahead. initLoader with the same id reuses an existing loader
     * rather than recreating it, so later profile updates receive the earlier result instead of a
     * new fetch.
     */
    private void loadPassenger(List<PassengerProfileEntity> localProfile){

        PassengerProfileEntity approvedProfile = PassengerProfileEntity.getApprovedProfile(localProfile);
        if(approvedProfile == null){//not approved or local profile
            Log.w(TAG, "loadPassenger:" + getString(R.string.my_profile_no_approve_profile));
        }else{
            multiTicketsRecyclerAdapterFerry.setProfileID(approvedProfile.getProfileId());
        }
        getLoaderManager().initLoader(0,null,this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // isPressed filters out programmatic setChecked calls, such as those in the car callbacks,
        // so only a real tap while no car is known opens the Vehicle screen.
        if(buttonView.isPressed()
                && isChecked
                && !hasCar){

            startActivityForVehicle();

        }
    }
    private void startActivityForVehicle(){
        startActivityForResult(new Intent(this, Vehicle.class), REQUEST_CODE_VEHICLE);
    }

    /**
     * Runs for any result code from the Vehicle screen, since the user may have added a car. The
     * previous call is cancelled first so only one request is in flight; if building the client or
     * call throws, the error is logged and nothing is fetched.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
        super.onActivityResult(requestCode, resultCode, Data);
        if (requestCode == REQUEST_CODE_VEHICLE ) {
            if(carsCall != null)
                carsCall.cancel(); //cancel foreground calls
            carsCall = null;
            try {
                RestClientV2 client = RestClientV2.getClient(getBaseContext());
                carsCall = client.api.cars();
            }catch (Exception e){
                HOCrashManager.getInstance().logException(e);
            }
            if(carsCall == null){//failed creating call
                return;
            }
            carsCall.enqueue(new retrofit2.Callback<CarsResponseBodyV2>() {
                @Override
                public void onResponse(Call<CarsResponseBodyV2> call, Response<CarsResponseBodyV2> response) {
                    if(holder == null)//activity destroyed, no interface left to update
                        return;
                    if(response.isSuccessful()){
                        CarsResponseBodyV2 responseBody = response.body();
                        // hasCar is set before setChecked because checking the radio button fires
                        // the group listener, which would reopen the Vehicle screen while hasCar
                        // is still false. Example: one car sets car directly, so scanning needs no
                        // dialog; two cars leave car null and the dialog appears.
                        carRecyclerAdapter.setCars(responseBody.getData());
                        if(carRecyclerAdapter.getItemCount()>0){
                            hasCar=true;
                            holder.withVehicle.setChecked(true);
                        }else {
                            holder.withoutVehicle.setChecked(true);
                        }
                        if(carRecyclerAdapter.getItemCount()==1){
                            car = carRecyclerAdapter.getFirst();

                        }
                    }else {
                        // HTTP 401 ends the screen with the deauthentication result code instead
                        // of showing an error.
                        if(response.code()==HttpURLConnection.HTTP_UNAUTHORIZED){
                            setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
                            finish();
                            return;
                        }
                        // Reading the error body can fail, for example if it cannot be parsed, so
                        // any exception falls back to a generic dialog and is recorded in
                        // Crashlytics.
                        try{
                            RestClientV2 client = RestClientV2.getClient(getBaseContext());
                            HOErrorResponse error = client.getError(response.errorBody());
                            new HODialogV2.Builder(MultipleTicketsFerry.this, R.style.HoDialogV2)
                                    .setTitle(error.message)
                                    .setMessage(Utils.implode(" ","",error.errors))
                                    .setPositiveButton(R.string.all_action_dismiss)
                                    .show(getSupportFragmentManager(), DIALOG_ERROR_TAG);
                        }catch (Exception e){
                            new HODialogV2.Builder(MultipleTicketsFerry.this, R.style.HoDialogV2)
                                    .setTitle(R.string.unknown_server_error)
                                    .setPositiveButton(R.string.all_action_dismiss)
                                    .show(getSupportFragmentManager(), DIALOG_ERROR_TAG);
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                }

                @Override
                public void onFailure(Call<CarsResponseBodyV2> call, Throwable t) {
                    // Cancellation comes from onPause, onSaveInstanceState or a newer request,
                    // none of which should show a network error.
                    if(call.isCanceled()){
                        return;
                    }
                    new HODialogV2.Builder(MultipleTicketsFerry.this, R.style.HoDialogV2)
                            .setTitle(R.string.multiple_tickets_dialog_title_failed_loading_vehicles)
                            .setMessage(R.string.dialog_message_communication_error)
                            .setPositiveButton(R.string.all_action_dismiss)
                            .show(getSupportFragmentManager(), DIALOG_ERROR_TAG);
                }
            });

        }


    }

    /**
     * id and args are ignored; the feature flag alone decides whether cars are loaded with the
     * profiles.
     */
    @Override
    public Loader<MultiTicketLoaderResponses> onCreateLoader(int id, Bundle args) {
        if(AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.vehicle")){
            return new MultiTicketLoaderWithVehicles(getBaseContext());
        }else {
            return new MultiTicketLoaderNoVehicles(getBaseContext());
        }
    }

    @Override
    public void onLoadFinished(Loader<MultiTicketLoaderResponses> loader, MultiTicketLoaderResponses data) {
        // The progress view is hidden on both success and failure.
        if(holder.progress != null)
            holder.progress.setVisibility(View.GONE);

        if(data.isSuccessful){
            ArrayList<ProfileV2> profilesList = new ArrayList<>();
            // Only "Passenger" and "Bike" entity types are kept, compared ignoring case; any other
            // type is dropped. A profile can match at most one check, so it is added once.
            for (ProfileV2 profileV2:data.profilesResponseBody.getData()) {
                if(profileV2.entityType.equalsIgnoreCase("Passenger")){
                    profilesList.add(profileV2);
                }
                if(profileV2.entityType.equalsIgnoreCase("Bike")){
                    profilesList.add(profileV2);
                }

            }
            // Unlike the callback after the Vehicle screen, existing cars here only enable "with
            // vehicle" and leave it unchecked. An empty list checks "without vehicle", so hasCar
            // stays false.
            if(data.supportVehicle){
                carRecyclerAdapter.setCars(data.carsResponseBody.getData());
                if (carRecyclerAdapter.getItemCount()>0){
                    hasCar=true;
                    holder.withVehicle.setEnabled(true);
                }else {
                    holder.withoutVehicle.setChecked(true);
                }
                if(carRecyclerAdapter.getItemCount()==1){
                    car = carRecyclerAdapter.getFirst();
                }
            }
            multiTicketsRecyclerAdapterFerry.setTicketProfiles(profilesList);
        }else{
            // Checked before the error fields so that an unauthorized load ends the screen without
            // a dialog.
            if(data.isUnauthorized){
                setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
                finish();
                return;
            }

            // error and exception are checked separately, so a response carrying both shows both
            // dialogs under the same tag.
            if(data.error!= null){
                try {
                    new HODialogV2.Builder(MultipleTicketsFerry.this, R.style.HoDialogV2)
                            .setTitle(data.error.message)
                            .setMessage(Utils.implode(" ","",data.error.errors))
                            .setPositiveButton(R.string.all_action_dismiss)
                            .show(getSupportFragmentManager(), DIALOG_ERROR_TAG);

                }
                catch (Exception e) {
                    new HODialogV2.Builder(MultipleTicketsFerry.this, R.style.HoDialogV2)
                            .setTitle(R.string.unknown_server_error)
                            .setPositiveButton(R.string.all_action_dismiss)
                            .show(getSupportFragmentManager(), DIALOG_ERROR_TAG);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }
            // A network or loader exception gets a fixed communication error message, since there
            // is no server text to show.
            if(data.exception != null){
                new HODialogV2.Builder(MultipleTicketsFerry.this, R.style.HoDialogV2)
                        .setTitle(R.string.dialog_title_failed_load_store)
                        .setMessage(R.string.dialog_message_communication_error)
                        .setPositiveButton(R.string.all_action_dismiss)
                        .show(getSupportFragmentManager(), DIALOG_ERROR_TAG);

            }
        }
    }

    @Override
    public void onLoaderReset(Loader<MultiTicketLoaderResponses> loader) {

    }

    /**
     * Picking "with vehicle" while no car is known also opens the Vehicle screen, but the styling
     * is applied either way: the checked option turns white and the other uses the primary color.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(checkedId == R.id.with_vehicle) {
            if (!hasCar ) {
                startActivityForVehicle();
            }
            holder.withVehicle.setText(R.string.travel_with_vehicle_toggle_yes);
            holder.withVehicle.setTextColor(getResources().getColor(R.color.white));
            holder.withoutVehicle.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
        else if(checkedId == R.id.without_vehicle) {
        holder.withoutVehicle.setText(R.string.travel_with_vehicle_toggle_no);
        holder.withoutVehicle.setTextColor(getResources().getColor(R.color.white));
        holder.withVehicle.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * Looks up the activity's views once so the handlers reuse them; onLoadFinished still
     * null-checks progress before using it.
     */
    static class VHolder{
        final RecyclerView recyclerView;
        final Button scanButton;
        final View progress;
        final View carContainer;
        final RadioButton withVehicle;
        final RadioButton withoutVehicle;
        final RadioGroup vehicleRadioGroup;

        public VHolder(Activity holderView){
            recyclerView = holderView.findViewById(R.id.multiTicketRecycler);
            scanButton = holderView.findViewById(R.id.multiple_tickets_scan_for_beacons);
            progress = holderView.findViewById(R.id.progress);
            carContainer = holderView.findViewById(R.id.multiTicketVehicleToggleContainer);
            withVehicle = holderView.findViewById(R.id.with_vehicle);
            withoutVehicle = holderView.findViewById(R.id.without_vehicle);
            vehicleRadioGroup = holderView.findViewById(R.id.vehicle_radio_group);
        }
    }
}
