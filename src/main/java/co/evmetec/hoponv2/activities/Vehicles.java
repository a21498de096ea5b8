/*
 * Shows the car list fetched from the server in a RecyclerView on a screen with a navigation
 * drawer, and keeps one Retrofit request in mCarsCall. onCreate sets up the toolbar, drawer,
 * floating button and adapter, then calls getCars. onPause and onSaveInstanceState cancel a
 * pending request, and onResume sends it again only if it was left cancelled. Adding a vehicle
 * from the floating button and editing a tapped car both open Vehicle under REQUEST_ADD_VEHICLE,
 * and any return for that code reloads the list. The callbacks treat a null holder, set in
 * onDestroy, as a sign that the views are gone.
 */
package co.evmetec.hoponv2.activities;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.common.HOCrashManager;
import co.evmetec.hoponui.HODialogV2;
import co.evmetec.hoponv2.Extras;
import co.evmetec.hoponv2.GlobalActions;
import co.evmetec.hoponv2.HONavigationHelper;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.adapters.CarRecyclerAdapter;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.CarV2;
import co.evmetec.network2.v2.responses.CarsResponseBodyV2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Vehicles extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, CarRecyclerAdapter.CarClickListener {

    /**
     * Request code for both the add launch and the edit launch; onActivityResult reloads the list
     * for it whatever the result code is.
     */
    private static final int REQUEST_ADD_VEHICLE = 582;
    private static final String HO_DIALOG_VEHICLES_FAIL = "dialogVehicleFail";

    private CarRecyclerAdapter carRecyclerAdapter;
    private DrawerLayout drawer;
    /**
     * The only fetch in flight: set in getCars, cleared by a callback only when that callback's
     * call is still this one, and read by onResume for its cancelled state.
     */
    private Call<CarsResponseBodyV2> mCarsCall;
    private static final String DIALOG_ERROR = "dialogError";
    /**
     * Set to null in onDestroy; both callbacks check for that null before they touch any view.
     */
    private VHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicles);
        holder = new VHolder(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Started without a "car" extra, unlike OnCarClicked, but under the same request
                // code, so the list reloads on return either way.
                final Intent intent = new Intent(getBaseContext(), Vehicle.class);
                startActivityForResult(intent, REQUEST_ADD_VEHICLE);
            }
        });
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.all_navigation_drawer_open, R.string.all_navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(R.id.nav_my_vehicles);


        carRecyclerAdapter = new CarRecyclerAdapter(this);
        RecyclerView carRecyclerView = findViewById(R.id.vehiclesRecycler);
        carRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        carRecyclerView.setAdapter(carRecyclerAdapter);


        getCars();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cancels the pending fetch in the same way as onPause; the call stays in the field in its
        // cancelled state, so onResume can start it again.
        if (mCarsCall != null) {
            mCarsCall.cancel();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A call cancelled here before it completed is issued again in onResume.
        if (mCarsCall != null) {
            mCarsCall.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null field means the last fetch finished (the callbacks clear it), so nothing is
        // reloaded; only a call left cancelled by onPause or onSaveInstanceState leads to a new
        // fetch.
        if (mCarsCall != null && mCarsCall.isCanceled()) {
            getCars();
        }
    }

    private void getCars() {
        // Each callback hides the spinner again, including the one for a cancelled call.
        holder.progress.setVisibility(View.VISIBLE);
        try {
            // Cancelling the earlier call keeps it from updating the adapter; its onFailure then
            // sees isCanceled and returns without a dialog.
            if (mCarsCall != null) {
                mCarsCall.cancel();
                mCarsCall = null;
            }

            mCarsCall = RestClientV2.getClient(getBaseContext()).api.cars();
            mCarsCall.enqueue(new Callback<CarsResponseBodyV2>() {
                @Override
                public void onResponse(Call<CarsResponseBodyV2> call, Response<CarsResponseBodyV2> response) {
                    if (holder == null)
                        return;// activity destroyed
                    // The field is cleared only when this reply belongs to the current call, so a
                    // late reply to a replaced call leaves the newer call in place.
                    if (call == mCarsCall)
                        mCarsCall = null;
                    holder.progress.setVisibility(View.GONE);
                    if (response.isSuccessful()) {
                        carRecyclerAdapter.setCars(response.body().getData());
                        // The empty-state hint appears exactly when the adapter holds zero cars
                        // after setCars.
                        holder.setEmptyState(carRecyclerAdapter.getItemCount() == 0);
                    } else if (response.code() == 401) {
                        // A 401 ends this screen with the deauthentication result code for the
                        // caller to act on.
                        setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
                        finish();
                    } else {
                        // All other failing statuses go to the shared handler, which receives the
                        // error body and the DIALOG_ERROR tag.
                        GlobalActions.handleOtherResponseErrors(Vehicles.this, response.errorBody(), DIALOG_ERROR);
                    }
                }

                @Override
                public void onFailure(Call<CarsResponseBodyV2> call, Throwable t) {
                    FirebaseCrashlytics.getInstance().recordException(t);
                    if (holder == null)
                        return;//activity destroyed
                    holder.progress.setVisibility(View.GONE);
                    // The return comes before the field is cleared, so a cancelled call stays in
                    // mCarsCall, and onResume depends on that to fetch again.
                    if (call.isCanceled()) {
                        // Request was cancelled explicitly by us, do not report error
                        return;
                    }
                    if (call == mCarsCall)
                        mCarsCall = null;

                    new HODialogV2.Builder(Vehicles.this, R.style.HoDialogV2)
                            .setTitle(R.string.vehicles_fetching_car_fail)
                            .setMessage(R.string.dialog_message_communication_error)
                            .setPositiveButton(R.string.all_action_dismiss)
                            .show(Vehicles.this.getSupportFragmentManager(), HO_DIALOG_VEHICLES_FAIL);


                }
            });
        } catch (Exception e) {
            // Any error thrown while the call is built or queued is only logged; no dialog is
            // shown.
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, and it leaves the screen only when the drawer is
        // already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        if (item.getItemId() == R.id.nav_my_vehicles) {
            drawer.closeDrawers();
            return true;
        } else if (item.getItemId() == R.id.nav_logout) {
            HONavigationHelper.logoutAlert(this);
            return true;
        }

        // Any other item is turned into an intent by the helper, and this screen finishes even
        // when the helper returns null.
        Intent intentTarget = HONavigationHelper.getNavigationIntent(getBaseContext(), item.getItemId());
        if (intentTarget != null)
            startActivity(intentTarget);
        finish();
        return true;
    }

    @Override
    public void OnCarClicked(CarV2 car) {
        Intent intent = new Intent(this, Vehicle.class);
        // putExtra takes the car only as a Parcelable or Serializable, so CarV2 must be one of
        // these.
        intent.putExtra("car", car);
        startActivityForResult(intent, REQUEST_ADD_VEHICLE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_ADD_VEHICLE is handled, and the list reloads for every result code, cancel
        // included.
        switch (requestCode) {
            case REQUEST_ADD_VEHICLE:
                getCars();
                break;
            default:
        }
    }

    /**
     * Holds the progress spinner and the empty-state views, together with the looping animator
     * that runs on pointAtPlus.
     */
    static class VHolder {
        final View progress;
        final View emptyStateText;
        final View pointAtPlus;

        ObjectAnimator objectAnimator;


        public VHolder(Activity activity) {
            progress = activity.findViewById(R.id.progress);
            emptyStateText = activity.findViewById(R.id.vehicle_empty_state_text);
            pointAtPlus = activity.findViewById(R.id.pointAtPlus);

        }

        public void setEmptyState(boolean show) {
            if (show) {
                pointAtPlus.setVisibility(View.VISIBLE);
                emptyStateText.setVisibility(View.VISIBLE);

                // Ending any earlier animator first means repeated calls with true never leave two
                // endless animations on the same view.
                if (objectAnimator != null)
                    objectAnimator.end();
                // Moves from 0 to 20 px in 1000 ms and back in REVERSE mode, without end, so one
                // full swing takes 2 s.
                objectAnimator = ObjectAnimator.ofFloat(pointAtPlus, View.TRANSLATION_X, 0, 20);
                objectAnimator.setDuration(1000);
                objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
                objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
                objectAnimator.start();
            } else {
                if (objectAnimator != null)
                    objectAnimator.end();
                pointAtPlus.setVisibility(View.GONE);
                emptyStateText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the endless animator, then clears holder so that callbacks still pending return
        // early.
        if (holder.objectAnimator != null)
            holder.objectAnimator.end();
        holder = null;
    }
}
