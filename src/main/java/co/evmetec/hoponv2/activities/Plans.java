/*
 * Shows the user's plans in an expandable list inside a navigation-drawer screen, and keeps the
 * displayed list current while the screen is in the foreground. A PlansLoader fetches plans and
 * profiles. onLoadFinished switches between the empty state and the content, fills the adapter,
 * and starts a RefreshTimer. On each tick the timer either re-requests the plans through a
 * Retrofit call, when the adapter reports a pending ticket, or only refreshes the displayed times.
 * onPause and onSaveInstanceState cancel the timer and the call, onResume restarts the timer, and
 * onDestroy drops both. Tapping a plan that has QR data renders an Aztec bitmap in the background
 * and shows it in a dialog.
 */
package co.evmetec.hoponv2.activities;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PersistableBundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProviders;

import co.evmetec.barcodescanner.LoadAztecBitmapTask;
import co.evmetec.common.HOAnalyticManager;
import co.evmetec.common.HOCrashManager;
import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponui.HODialogV2;
import co.evmetec.hoponv2.Extras;
import co.evmetec.hoponv2.GlobalActions;
import co.evmetec.hoponv2.HONavigationHelper;
import co.evmetec.hoponv2.EvmeTecApp;
import co.evmetec.hoponv2.IntentManager2;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.ReceiptQRDialogFragment;
import co.evmetec.hoponv2.adapters.ExpendedTicketAdapter;
import co.evmetec.hoponv2.loaders.PlansLoader;
import co.evmetec.hoponv2.viewmodel.LoginViewModel;
import co.evmetec.network2.CredentialException;
import co.evmetec.network2.DataCheckException;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.PlanV2;
import co.evmetec.network2.v2.models.ProfileV2;
import co.evmetec.network2.v2.responses.PlansResponseBodyV2;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The activity acts as its own listener for clicks, drawer items, loader callbacks, child clicks
 * and the receipt dialog's bitmap lookup.
 */
public class Plans extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener,
        LoaderManager.LoaderCallbacks<PlansLoader.PlanLoaderResponses>, ExpandableListView.OnChildClickListener, ReceiptQRDialogFragment.ReceiptListener {

    private static final String TAG = "Plans";
    private static final String TRACK_PATH = "Subscriptions";
    private static final String TRACK_TITLE = "Subscriptions";

    private static final String DIALOG_ERROR = "dialogError";
    private static final int REQUEST_CODE_STORE = 524;
    private static final String RECEIPT_QR_DIALOG_TAG = "receiptQrDialog";
    private static final int REQUEST_CODE_STORE_DETAILS = 172;

    private DrawerLayout drawer;
    private ExpandableListView expandableListView;

    // Holds all view references seperated to state and structure.
    private VHolder vHolder;

    private ExpendedTicketAdapter ticketAdapter;
    /**
     * Created in onCreate and replaced after every successful non-empty load. It is set to null
     * only in onDestroy, so the lifecycle methods skip it after that.
     */
    private RefreshTimer refreshTimer;
    /**
     * The refresh request currently in flight. Each fetch replaces it, and pausing cancels it
     * without clearing the field.
     */
    private Call<PlansResponseBodyV2> plansCall;

    /**
     * The last rendered Aztec bitmap. It stays stored after the dialog opens so the dialog can
     * read it through getReceiptBitmap.
     */
    private Bitmap receiptBitmap;

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        if (item.getItemId() == R.id.nav_plans) {
            // The plans entry is this screen, so only the drawer closes and nothing is started.
            drawer.closeDrawers();
            return true;
        } else if (item.getItemId() == R.id.nav_logout) { // Logout
            HONavigationHelper.logoutAlert(this);
            return true;
        }

        // Any other entry maps to an intent. This screen finishes whether or not an intent came
        // back.
        final Intent navIntent = HONavigationHelper.getNavigationIntent(this.getBaseContext(), item.getItemId());

        if (navIntent != null) {
            startActivity(navIntent);
        }
        finish();

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        HOAnalyticManager.getInstance().logEvent(getApplicationContext(), new HOAnalyticManager.PathEvent(TRACK_PATH, TRACK_TITLE));

        // onResume, which follows onCreate, starts this first timer, so it runs before the first
        // load has finished.
        refreshTimer = new RefreshTimer();

        setContentView(R.layout.activity_plans);
        // Set action toolbar.
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Add side drawer.
        drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.all_navigation_drawer_open, R.string.all_navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
        }

        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            navigationView.setCheckedItem(R.id.nav_plans);
        }

        vHolder = new VHolder(this);
        // addTicket is null-checked because the layout may not contain it. emptyStateAction is not
        // checked, so the layout must contain that view.
        if (vHolder.addTicket != null) {
            vHolder.addTicket.setOnClickListener(this);
        }
        vHolder.emptyStateAction.setOnClickListener(this);

        expandableListView = findViewById(R.id.subscriptions);
        ticketAdapter = new ExpendedTicketAdapter();

        if (null != expandableListView) {
            // The footer is added before setAdapter, the order ListView needs on older platform
            // versions.
            expandableListView.addFooterView(LayoutInflater.from(expandableListView.getContext()).inflate(R.layout.plans_footer, expandableListView, false));
            expandableListView.setAdapter(ticketAdapter);
            // Opening a group collapses every other group, so at most one stays expanded.
            expandableListView.setOnGroupExpandListener(new SingleGroupExpand());
            expandableListView.setOnChildClickListener(this);
        }
        // Loader id 0 is the only loader here. initLoader reuses an existing loader, for example
        // after rotation, while onActivityResult reloads with restartLoader on the same id.
        getLoaderManager().initLoader(0, null, this);
        // First layout load will always be loading.
        vHolder.loadingIndicatorContainer.setVisibility(View.VISIBLE);

        subscribeToLogin();
    }

    /**
     * Closes the drawer if it is open, otherwise goes back.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    private void subscribeToLogin() {
        LoginViewModel loginViewModel = ViewModelProviders.of(this).get(LoginViewModel.class);

        // A null value is ignored. Only true finishes the screen, and false does nothing.
        loginViewModel.getShouldLogin().observe(this, shouldLogin -> {
            if (shouldLogin != null) {
                if (shouldLogin) {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load that finished after onPause started a new timer, so it is cancelled here too.
        // Nulling it makes the remaining null checks skip it.
        if (null != refreshTimer) {
            refreshTimer.cancel();
        }
        refreshTimer = null;
        if (null != plansCall) {
            plansCall.cancel();
            plansCall = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // cancelForgroundRequests cancels without nulling, so onResume can start the same timer
        // again.
        cancelForgroundRequests();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        // Uses the PersistableBundle overload and stops the same timer and call that onPause
        // stops.
        cancelForgroundRequests();
    }

    /**
     * Stops the periodic refresh and any refresh request in flight. A cancelled Retrofit call
     * reports to onFailure, which ignores it.
     */
    private void cancelForgroundRequests() {
        if (null != refreshTimer) {
            refreshTimer.cancel();
        }

        if (null != plansCall) {
            plansCall.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the timer that onPause cancelled. Starting a CountDownTimer again runs it from
        // its full length.
        if (null != refreshTimer) {
            refreshTimer.start();
        }
    }

    @Override
    public void onClick(View v) {
        // Both the toolbar button and the empty-state button open the store.
        switch (v.getId()) {
            case R.id.addTicket:
            case R.id.empty_state_action:
                startActivityForStore();
                break;
        }
    }

    private void startActivityForStore() {
        // The store version comes from the launch configuration key. This screen then finishes.
        startActivity(IntentManager2.createStoreIntent(getBaseContext(), AppLaunchBase.getInstance(getBaseContext()).getVersion("co.evmetec.v2.storeVersion")));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any store result reloads the plans with restartLoader, which discards the cached result.
        // A navigation or deauthentication code is then passed on to the caller, and this screen
        // finishes.
        if (requestCode == REQUEST_CODE_STORE) {
            getLoaderManager().restartLoader(0, null, this);
            if (resultCode == Extras.RESULT_CODE_NAV) {
                setResult(resultCode, data);
                finish();
            } else if (resultCode == Extras.RESULT_CODE_DEAUTHNTICATION) {
                setResult(resultCode);
                finish();
            }
        }
    }

    @NonNull
    @Override
    public Loader<PlansLoader.PlanLoaderResponses> onCreateLoader(int id, Bundle args) {
        // Built with the application context, which outlives this activity.
        return new PlansLoader(getApplicationContext());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<PlansLoader.PlanLoaderResponses> loader, @NonNull PlansLoader.PlanLoaderResponses data) {
        // The loading indicator hides on every outcome, including errors.
        vHolder.loadingIndicatorContainer.setVisibility(View.GONE);
        if (data.isSuccessful) {
            // Profiles are always read but only
            // handed to the adapter when the profiles feature is supported.
            final ArrayList<ProfileV2> profiles = data.profilesResponseBodyV2.getData();
            final ArrayList<PlanV2> tickets = data.plansResponseBodyV2.getData();

            // A null or empty list shows the empty state and does not start a new timer.
            if (tickets != null && tickets.size() > 0) {
                vHolder.setEmptyState(false);
                // Profiles reach the adapter only when the launch configuration supports them.
                // Otherwise the adapter gets null.
                if (AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.profiles")) {
                    ticketAdapter.setPlans(getBaseContext(), data.plansResponseBodyV2.getData(), profiles);
                } else {
                    ticketAdapter.setPlans(getBaseContext(), data.plansResponseBodyV2.getData(), null);
                }

                // The previous timer is cancelled before it is replaced, so only one timer ticks.
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                }
                refreshTimer = new RefreshTimer();
                refreshTimer.start();
            } else {
                vHolder.setEmptyState(true);
            }
        } else if (data.isUnauthorized) {
            // Tells the caller that the session is no longer authorised.
            setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
            this.finish();
        } else if (data.errorResponse != null) {
            // A server error body goes to the shared handler under the same dialog tag.
            GlobalActions.handleOtherResponseErrors(this, data.errorResponse, DIALOG_ERROR);
        } else {
            // Without an error body the exception is logged. The dialog text then depends on the
            // preLoadCache flag.
            HOCrashManager.getInstance().logException(data.e);
            //Display error dialog.
            final HODialogV2.Builder builder;
            if (AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.preLoadCache")) {
                builder = new HODialogV2.Builder(getBaseContext(), R.style.HoDialogV2)
                        .setTitle(R.string.dialog_title_failed_load_my_tickets)
                        .setMessage(R.string.dialog_message_com_error_hkm)
                        .setPositiveButton(R.string.validation_error_dismiss);
            } else {
                builder = new HODialogV2.Builder(getBaseContext(), R.style.HoDialogV2)
                        .setTitle(R.string.dialog_title_failed_load_my_tickets)
                        .setMessage(R.string.dialog_message_communication_error)
                        .setPositiveButton(R.string.validation_error_dismiss);
            }
            builder.show(getSupportFragmentManager(), DIALOG_ERROR);

            // In verbose mode a second dialog shows the raw exception text, under the same tag.
            if (AppLaunchBase.getInstance(getBaseContext()).isVerbose() && null != data.e) {
                new HODialogV2.Builder(getBaseContext(), R.style.HoDialogV2)
                        .setTitle(R.string.dialog_title_failed_load_my_tickets)
                        .setMessage(data.e.toString())
                        .setPositiveButton(R.string.validation_error_dismiss)
                        .show(getSupportFragmentManager(), DIALOG_ERROR);
            }
        }


    }

    /**
     * Nothing is released here, so the adapter keeps its current plans.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<PlansLoader.PlanLoaderResponses> loader) {

    }

    /**
     * Shows a dialog with an Aztec code built from the given string.
     */
    private void showTicketQr(String qrData) {
        // The bitmap is rendered on the thread pool executor. onPostExecute then runs on the main
        // thread.
        new LoadAztecBitmapTask() {
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // The bitmap is stored before the state check, so it is kept even when no dialog
                // opens.
                receiptBitmap = bitmap;
                // The passenger has left the screen meanwhile: the dialog can no longer be shown.
                if (getSupportFragmentManager().isStateSaved()) {
                    return;
                }
                ReceiptQRDialogFragment qrDialog = new ReceiptQRDialogFragment();
                // The dialog gets no arguments. This activity supplies the image through
                // getReceiptBitmap.
                qrDialog.show(getSupportFragmentManager(), RECEIPT_QR_DIALOG_TAG);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, qrData);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The event is consumed for this list even when the plan has no QR data, so tapping a plan
        // without QR data does nothing.
        if (parent.getId() == R.id.subscriptions) {
            final PlanV2 ticket = (PlanV2) ticketAdapter.getChild(groupPosition, childPosition);
            if (null != ticket.encryptedQrData) {
                showTicketQr(ticket.encryptedQrData);
            }
            return true;
        }
        return false;
    }

    @Override
    public Bitmap getReceiptBitmap() {
        return receiptBitmap;
    }

    private void updateTickets() {
        // Recomputes the displayed times from the data already in the adapter, without a network
        // request.
        ticketAdapter.updateTimes(this.getBaseContext());
    }

    /**
     * Any earlier call is cancelled first, so at most one refresh is in flight. The method is
     * synchronized so only one thread at a time replaces plansCall.
     */
    private synchronized void featchAndUpdatedTickets() {
        if (null != plansCall) {
            plansCall.cancel();
        }
        try {
            // Start loading.
            plansCall = RestClientV2.getClient(this.getBaseContext()).api.plans(true, true);
            plansCall.enqueue(new retrofit2.Callback<PlansResponseBodyV2>() {
                @Override
                public void onResponse(Call<PlansResponseBodyV2> call, Response<PlansResponseBodyV2> response) {
                    if (response.isSuccessful()) {
                        try {
                            // checkData throws DataCheckException for data it rejects. The
                            // exception is logged and the adapter keeps its old plans.
                            PlanV2.checkData(response.body().getData());
                            //If data load successfully and active view.
                            if (null != ticketAdapter) {
                                // Uses updatePlans with the plans only, so profiles set by the
                                // loader are not passed again here.
                                ticketAdapter.updatePlans(getBaseContext(), response.body().getData());
                            }
                        } catch (DataCheckException e) {
                            HOCrashManager.getInstance().logException(e);
                        }
                    } else if (response.code() == 401) {
                        ((EvmeTecApp) getApplication()).getRepository().setShouldLogin(true);
                    }
                }

                @Override
                public void onFailure(Call<PlansResponseBodyV2> call, Throwable t) {
                    // Do nothing.
                }
            });

        } catch (CredentialException e) {
            // If the client cannot be built, the failure is logged and no request is sent this
            // tick.
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
    }

    /**
     * Returns false before the adapter exists, so the timer only updates the displayed times.
     */
    private boolean hasPendingTicket() {
        if (null == ticketAdapter) {
            return false;
        }
        return ticketAdapter.hasPendingTicket();
    }

    // Holds all view refrences.
    static class VHolder {
        /**
         * Each reference is null if its id is missing from the layout.
         */
        View content, emptyState, addTicket, emptyStateAction, loadingIndicatorContainer;

        public VHolder(AppCompatActivity activity) {
            // content.
            content = activity.findViewById(R.id.my_tickets_content);
            // Empty state.
            emptyState = activity.findViewById(R.id.empty_state);
            addTicket = activity.findViewById(R.id.addTicket);
            emptyStateAction = activity.findViewById(R.id.empty_state_action);
            // Loading.
            loadingIndicatorContainer = activity.findViewById(R.id.loadingIndicatorContrainer);
        }

        /**
         * Exactly one of the empty state and the content is visible after each call.
         */
        void setEmptyState(boolean emptyState) {
            if (emptyState) {
                this.emptyState.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);
            } else {
                this.emptyState.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * An inner class, because it reads the activity's adapter and list.
     */
    class SingleGroupExpand implements ExpandableListView.OnGroupExpandListener {
        @Override
        public void onGroupExpand(int groupPosition) {
            if (ticketAdapter == null) {
                return;
            }
            // Collapses every group except the one just opened. For example, opening group 2 of 4
            // collapses groups 0, 1 and 3.
            for (int i = 0; i < ticketAdapter.getGroupCount(); i++) {
                if (i != groupPosition) {
                    expandableListView.collapseGroup(i);
                }
            }
        }
    }

    /**
     * Every five seconds reloads the plans while one is pending, otherwise updates the displayed times.
     */
    class RefreshTimer extends CountDownTimer {

        public RefreshTimer() {
            // Duration Long.MAX_VALUE with a 5000 ms tick interval. onFinish does nothing.
            super(Long.MAX_VALUE, 5000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The choice is made fresh on every tick from the adapter's current data.
            if (hasPendingTicket()) {
                featchAndUpdatedTickets();
            } else {
                updateTickets();
            }
        }

        @Override
        public void onFinish() {
            // Do nothing.
        }
    }
}
