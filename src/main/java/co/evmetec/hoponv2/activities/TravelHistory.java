/*
 * Fetches travel history through RestClientV2 and shows it in a RecyclerView. A progress bar shows
 * while the request runs, and a placeholder view replaces the list when the list comes back null
 * or empty. The request and its callback are kept in fields so the lifecycle methods act on the
 * same call. onResponse and non-cancel failures clear travelHistoryCall, while a cancellation
 * leaves it set, and that is the signal onResume uses to resend a clone. A 401 finishes the screen
 * with a deauthentication result code, other error bodies go to GlobalActions, and drawer items
 * other than this screen and logout start another activity and finish this one.
 */
package co.evmetec.hoponv2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.common.HOCrashManager;
import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponui.HODialogV2;
import co.evmetec.hoponv2.Extras;
import co.evmetec.hoponv2.GlobalActions;
import co.evmetec.hoponv2.HONavigationHelper;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.adapters.TravelHistoryAdapter;
import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.TravelHistoryV2;
import co.evmetec.network2.v2.responses.TravelHistoryResponseBodyV2;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Drawer screen for the user's travel history: loads the list in onCreate, cancels the pending
 * request in onPause and sends it again in onResume.
 */
public class TravelHistory extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Log tag for the request callbacks, also passed to GlobalActions when handling error
     * responses.
     */
    private static final String TAG = "TravelHistoryFragment";

    private static final String DIALOG_ERROR = "dialogError";
    /**
     * Fragment-manager tag for the dialog shown when the request fails outright.
     */
    private static final String HO_DIALOG_TRAVEL_HISTORY_FAIL = "dialogTravelHistory";
    /**
     * Fragment-manager tag for the dialog shown, only in verbose mode, when the returned data
     * fails TravelHistoryV2.checkData.
     */
    private static final String HO_DIALOG_TRAVEL_HISTORY_FAIL_INTERNAL = "dialogTravelHistoryInternal";

    private TravelHistoryAdapter historyAdapter;
    private VHolder vHolder;
    private DrawerLayout drawer;
    /**
     * Holds the request: set in onCreate, cleared on a response or a non-cancel failure, and left
     * set after a cancel so onResume can resend it.
     */
    private Call<TravelHistoryResponseBodyV2> travelHistoryCall = null;
    /**
     * Kept so that a clone resent in onResume reports to the same handler as the first request.
     */
    private Callback<TravelHistoryResponseBodyV2> travelHistoryCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.all_navigation_drawer_open, R.string.all_navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
        }

        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            navigationView.setCheckedItem(R.id.nav_travel_history);
        }

        vHolder = new VHolder(this);
        historyAdapter = new TravelHistoryAdapter();

        vHolder.mTravelsList.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        vHolder.mTravelsList.setAdapter(historyAdapter);

        if (travelHistoryCall != null) {
            travelHistoryCall.cancel();
            travelHistoryCall = null;
        }

        // Building the client can throw; the exception is logged and the call stays null, so the
        // early return below skips the request and the progress bar never shows.
        try {
            travelHistoryCall = RestClientV2.getClient(getBaseContext()).api.travelHistory();
        } catch (Exception e) {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }

        if (travelHistoryCall == null) {
            return;
        }

        vHolder.mProgressBar.setVisibility(View.VISIBLE);
        travelHistoryCall.enqueue(travelHistoryCallback = new Callback<TravelHistoryResponseBodyV2>() {

            @Override
            public void onResponse(Call<TravelHistoryResponseBodyV2> call, Response<TravelHistoryResponseBodyV2> response) {
                // Clearing the field marks the request as finished, so a later onResume does not
                // send it again.
                travelHistoryCall = null;
                vHolder.mProgressBar.setVisibility(View.INVISIBLE);
                if(response.isSuccessful()){
                    Log.v(TAG, "travelHistoryCall:onResponse:success");
                    ArrayList<TravelHistoryV2> data = response.body().getData();
                    // Both a null list and an empty one show the no-travels view instead of the
                    // list.
                    if (data != null && data.size() != 0) {
                        vHolder.mNoTravelsView.setVisibility(View.GONE);
                        try {
                            // The adapter only receives the list if the check passes; on a
                            // DataCheckException the list is left as it was and the error is
                            // logged, with a dialog only when the app is verbose.
                            TravelHistoryV2.checkData(data);
                            historyAdapter.setTravelsList(response.body().getData());
                        } catch (DataCheckException e) {
                            HOCrashManager.getInstance().logException(e);
                            if (AppLaunchBase.getInstance(getBaseContext()).isVerbose()) {
                                new HODialogV2.Builder(TravelHistory.this, R.style.HoDialogV2)
                                        .setTitle("TravelHistory Validation Fail")
                                        .setMessage(e.getMessage())
                                        .setPositiveButton(R.string.all_action_dismiss)
                                        .show(getSupportFragmentManager(), HO_DIALOG_TRAVEL_HISTORY_FAIL_INTERNAL);
                            }
                        }
                    } else {
                        vHolder.mNoTravelsView.setVisibility(View.VISIBLE);
                    }
                } else if (response.code() == 401) {
                    setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
                    finish();
                } else {
                    GlobalActions.handleOtherResponseErrors(TravelHistory.this, response.errorBody(), TAG);
                }
            }

            @Override
            public void onFailure(Call<TravelHistoryResponseBodyV2> call, Throwable t) {
                // vHolder is cleared in onDestroy, so it is checked before the progress bar is
                // touched.
                if(vHolder != null) {
                    vHolder.mProgressBar.setVisibility(View.INVISIBLE);
                }
                // A cancel from onPause lands here; returning before the field is cleared keeps
                // travelHistoryCall set and cancelled, which is what onResume looks for, and no
                // error dialog is shown.
                if(call.isCanceled()) {
                    return;
                }
                travelHistoryCall = null;
                new HODialogV2.Builder(TravelHistory.this, R.style.HoDialogV2)
                        .setTitle(R.string.travel_history_fail)
                        .setMessage(R.string.dialog_message_communication_error)
                        .setPositiveButton(R.string.all_action_dismiss)
                        .show(getSupportFragmentManager(), HO_DIALOG_TRAVEL_HISTORY_FAIL);
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        });
    }

    @Override
    public void onPause(){
        super.onPause();

        // Cancelling makes the callback's onFailure run with isCanceled true, so the call stays in
        // place for onResume to resend.
        if (travelHistoryCall != null){
            travelHistoryCall.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the references to the adapter and the view holder once the activity is destroyed.
        historyAdapter = null;
        if (travelHistoryCall != null) {
            travelHistoryCall = null;
        }
        vHolder = null;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        if (item.getItemId() == R.id.nav_travel_history) {
            // Already on travel history, just close the drawer
            drawer.closeDrawers();
            return true;
        } else if (item.getItemId() == R.id.nav_logout) {
            // Logout only shows a confirmation alert; this activity is not finished here.
            HONavigationHelper.logoutAlert (TravelHistory.this);
            return true;
        }

        // Any other item opens the screen HONavigationHelper maps it to, and this activity
        // finishes even when no intent is returned.
        Intent intent = HONavigationHelper.getNavigationIntent(getBaseContext(), item.getItemId());
        if (intent != null) {
            startActivity(intent);
        }
        finish(); // kill current activity
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a request that was cancelled before finishing is resent. A Retrofit Call can run
        // only once, so a clone is enqueued with the saved callback.
        if (travelHistoryCall != null && travelHistoryCall.isCanceled() && travelHistoryCallback != null) {
            travelHistoryCall = travelHistoryCall.clone();
            vHolder.mProgressBar.setVisibility(View.VISIBLE);
            travelHistoryCall.enqueue(travelHistoryCallback);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Looks up the three views once, so the callbacks can toggle them without repeated
     * findViewById calls.
     */
    static class VHolder {
        private final View mNoTravelsView;
        private final RecyclerView mTravelsList;
        private final ProgressBar mProgressBar;

        VHolder(Activity activity){
            mNoTravelsView = activity.findViewById(R.id.no_travel_history);
            mTravelsList = (RecyclerView) activity.findViewById(R.id.travels_list);
            mProgressBar = (ProgressBar) activity.findViewById(R.id.progress_bar);
        }
    }
}
