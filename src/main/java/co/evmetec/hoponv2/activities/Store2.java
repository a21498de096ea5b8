/*
 * Shows the purchasable store plans in an expandable list, loaded once through a loader whose type
 * depends on whether vehicle support is enabled, and turns a tapped plan into a purchase. A child
 * tap stores the plan in mStorePlan. Fixed-date plans then go to a confirm dialog; other plans go
 * to a prompt and then a date picker whose onDatems callback supplies the start time. Both paths
 * end in buyPlan, which posts a one-ticket request asynchronously and opens TicketInfo with the
 * bought plans. Navigation choices other than logout are handed back to the calling activity as a
 * result, and this activity finishes.
 */
package co.evmetec.hoponv2.activities;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponui.HODialogV2;
import co.evmetec.hoponv2.Extras;
import co.evmetec.hoponv2.GlobalActions;
import co.evmetec.hoponv2.HONavigationHelper;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.adapters.ExpendedStore2Adapter;
import co.evmetec.hoponv2.fragments.StoreDataPicker;
import co.evmetec.hoponv2.loaders.StoreLoaderNoVehicles;
import co.evmetec.hoponv2.loaders.StoreLoaderResponses;
import co.evmetec.hoponv2.loaders.StoreLoaderWithVehicles;
import co.evmetec.hoponv2.preload.PreloadService;
import co.evmetec.network2.CredentialException;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.PlanV2;
import co.evmetec.network2.v2.models.StorePlanV2;
import co.evmetec.network2.v2.requests.StoreMultiBuyRequest;
import co.evmetec.network2.v2.responses.StoreBuyResponseBody;
import co.evmetec.network2.v2.responses.StorePlansResponseBody;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Store2 extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, LoaderManager.LoaderCallbacks<StoreLoaderResponses>, ExpandableListView.OnChildClickListener, StoreDataPicker.DatePickerInterface, HODialogV2.HoDialogListener {

    private static final String DIALOG_ERROR = "dialogError";
    private static final String DIALOG_ERROR_TAG = "hoDialogError";
    private static final String DIALOG_STORE_DATE_PICKER = "dialogStoreDatePicker";
    /**
     * Dialog tags double as routing keys: onHODialogButtonClicked compares the tag it gets back
     * against these values to decide the next step, so renaming one without the other breaks the
     * purchase flow.
     */
    private static final String DIALOG_ASK_BUY_CONFIRM = "dialogAskBuyConfirm";
    private static final String DIALOG_ASK_ASK_CHOOSE_DATE = "dialogAskAskChooseDate";
    private static final String TAG = "Store2";
    /**
     * Read once in onCreate; when true, a successful purchase also schedules the repeating ticket
     * check through PreloadService.
     */
    private boolean enablePooling;
    private VHolder holder;
    private ExpendedStore2Adapter adapter;
    /**
     * Plan picked by the most recent child click; it must stay set across the dialog and
     * date-picker round trips because buyPlan reads it only after the user confirms.
     */
    private StorePlanV2 mStorePlan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Capability flag from the app launch data; it is not re-read later, so a change during
        // the activity's life has no effect here.
        enablePooling = AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.pooling");

        setContentView(R.layout.activity_store2);
        // The holder finds views by id, so it must be built after setContentView or every lookup
        // returns null.
        holder = new VHolder(this);

        adapter = new ExpendedStore2Adapter();
        holder.expandableListView.setAdapter(adapter);

        // The spinner stays up until onLoadFinished hides it on any outcome; initLoader with id 0
        // reuses an existing loader after a configuration change and redelivers its last result.
        holder.progress.setVisibility(View.VISIBLE);
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Fills the list from the cached plans stored under "storeKey"; a null cache result leaves the
     * adapter unchanged.
     */
    private void loadStore() {
        HOCacheManager mHOCacheManager = HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson());
        StorePlansResponseBody storePlansResponseBody = mHOCacheManager.syncFetchFromCache("storeKey", true, StorePlansResponseBody.class);
        if (storePlansResponseBody != null)
            adapter.setStoreTickets(storePlansResponseBody.getData());

    }


    /**
     * Looks up the activity's views once and wires the toolbar, drawer toggle and list listeners,
     * attaching each listener only if the activity implements the matching interface.
     */
    static class VHolder {
        private final View progress;
        final Toolbar toolbar;
        final DrawerLayout drawerLayout;
        final NavigationView navigationView;
        final ExpandableListView expandableListView;

        VHolder(AppCompatActivity activity) {
            toolbar = activity.findViewById(R.id.toolbar);
            drawerLayout = activity.findViewById(R.id.drawer_layout);
            navigationView = activity.findViewById(R.id.nav_view);
            expandableListView = activity.findViewById(R.id.store2_expandable_list);
            progress = activity.findViewById(R.id.progress);


            activity.setSupportActionBar(toolbar);

            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    activity, drawerLayout, toolbar, R.string.all_navigation_drawer_open, R.string.all_navigation_drawer_close);
            drawerLayout.addDrawerListener(toggle);
            // Aligns the toolbar's drawer indicator with the drawer's current open or closed
            // state.
            toggle.syncState();

            if (activity instanceof NavigationView.OnNavigationItemSelectedListener) {
                NavigationView.OnNavigationItemSelectedListener l = (NavigationView.OnNavigationItemSelectedListener) activity;
                navigationView.setNavigationItemSelectedListener(l);
                navigationView.setCheckedItem(R.id.nav_home);
            }

            if (activity instanceof View.OnClickListener) {
                View.OnClickListener l = (View.OnClickListener) activity;

            }

            if (activity instanceof ExpandableListView.OnChildClickListener)
                expandableListView.setOnChildClickListener((ExpandableListView.OnChildClickListener) activity);
        }

    }

    @Override
    public Loader<StoreLoaderResponses> onCreateLoader(int id, Bundle args) {
        // With vehicle support the loader also fetches cars, whose errors onLoadFinished reports
        // separately.
        if (AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.vehicle"))
            return new StoreLoaderWithVehicles(getApplicationContext());
        else
            return new StoreLoaderNoVehicles(getApplicationContext());
    }

    @Override
    public void onLoadFinished(Loader<StoreLoaderResponses> loader, StoreLoaderResponses data) {
        // Hidden before branching so the spinner disappears on success, unauthorized and error
        // results alike.
        holder.progress.setVisibility(View.INVISIBLE);

        if (data.isSuccessful()) {
            adapter.setStoreTickets(data.storePlansResponse.body().getData());
        } else if (data.isUnauthorized()) {
            // The caller gets RESULT_CODE_DEAUTHNTICATION and is left to handle re-authentication.
            setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
            finish();
        } else {
            // Plan and car failures are reported independently, so both error bodies can each
            // produce a dialog under the same tag.
            if (null != data.storePlansResponse && null != data.storePlansResponse.errorBody())
                GlobalActions.handleOtherResponseErrors(this, data.storePlansResponse.errorBody(), DIALOG_ERROR_TAG);
            if (null != data.carsResponse && null != data.carsResponse.errorBody())
                GlobalActions.handleOtherResponseErrors(this, data.carsResponse.errorBody(), DIALOG_ERROR_TAG);
            if (null != data.ioException) {
                // Only the message text differs: the preLoadCache flag selects which
                // communication-error string is shown.
                if (AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.preLoadCache"))
                    new HODialogV2.Builder(this, R.style.HoDialogV2)
                            .setTitle(R.string.dialog_title_failed_load_store)
                            .setMessage(R.string.dialog_message_com_error_hkm)
                            .setPositiveButton(R.string.all_action_dismiss)
                            .show(getSupportFragmentManager(), DIALOG_ERROR_TAG);
                else
                    new HODialogV2.Builder(this, R.style.HoDialogV2)
                            .setTitle(R.string.dialog_title_failed_load_store)
                            .setMessage(R.string.dialog_message_communication_error)
                            .setPositiveButton(R.string.all_action_dismiss)
                            .show(getSupportFragmentManager(), DIALOG_ERROR_TAG);

            }
        }
    }

    @Override
    public void onLoaderReset(Loader<StoreLoaderResponses> loader) {

    }

    @Override
    public void onBackPressed() {
        // Looks the drawer up again instead of using the holder; closing an open drawer consumes
        // the back press.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_logout) {
            HONavigationHelper.logoutAlert(this);
        } else {
            // Any item other than logout is not opened here; its id goes back to the caller with
            // RESULT_CODE_NAV, and the caller chooses the next screen.
            Intent intent = new Intent();
            intent.putExtra(Extras.EXTRA_NAV_ITEM_ID, item.getItemId());
            setResult(Extras.RESULT_CODE_NAV, intent);
            finish();
        }
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The cast assumes every child the adapter returns is a Store2DisplayChild.
        ExpendedStore2Adapter.Store2DisplayChild data = (ExpendedStore2Adapter.Store2DisplayChild) adapter.getChild(groupPosition, childPosition);

        mStorePlan = data.storePlan;
        // A plan with a fixed date needs only confirmation; otherwise the user must pick a start
        // date first.
        if (mStorePlan.isPrefixedDate())
            askBuyConfirm();
        else
            askAskChooseDate();
        return true;
    }

    private void askBuyConfirm() {
        new HODialogV2.Builder(this, R.style.HoDialogV2)
                .setTitle(R.string.store2_dialog_title_ask_buy_confirm)
                .setMessage(R.string.store2_dialog_message_ask_buy_confirm_with_fixed_date)
                .setPositiveButton(R.string.store_dialog_positive_button_purchase_ticket)
                .setNegativeButton(R.string.dialog_negative_button_cancel)
                .show(getSupportFragmentManager(), DIALOG_ASK_BUY_CONFIRM);
    }

    private void askAskChooseDate() {
        new HODialogV2.Builder(this, R.style.HoDialogV2)
                .setTitle(R.string.store_dialog_title_choose_start_date)
                .setMessage(R.string.store_dialog_message_choose_start_date)
                .setPositiveButton(R.string.store_dialog_positive_button_choose_start_date)
                .show(getSupportFragmentManager(), DIALOG_ASK_ASK_CHOOSE_DATE);
    }

    private void askChooseDate() {
        StoreDataPicker dataPicker = StoreDataPicker.newInstance();
        dataPicker.show(getSupportFragmentManager(), DIALOG_STORE_DATE_PICKER);
    }


    private void buyPlan() {
        buyPlan(null);
    }

    private void buyPlan(Long startTimeMs) {
        StoreMultiBuyRequest request = new StoreMultiBuyRequest(false, true);
        // Only the date-picker path passes a start time; the fixed-date path calls buyPlan() and
        // sends none.
        if (null != startTimeMs)
            request.setValidationStartTimeMs(startTimeMs);
        // Only the first ticket profile's price is bought, with quantity 1; a plan with an empty
        // ticketProfiles list throws here.
        StoreMultiBuyRequest.StoreBuyTicket ticket = new StoreMultiBuyRequest.StoreBuyTicket(mStorePlan.ticketProfiles.get(0).ticketPriceID, 1);
        request.tickets.add(ticket);
        try {
            holder.progress.setVisibility(View.VISIBLE);
            // getClient can throw CredentialException, in which case no request is sent and the
            // exception is only printed.
            Call<StoreBuyResponseBody> call = RestClientV2.getClient(getBaseContext()).api.buyStorePlans(request);
            call.enqueue(new Callback<StoreBuyResponseBody>() {
                @Override
                public void onResponse(Call<StoreBuyResponseBody> call, Response<StoreBuyResponseBody> response) {
                    // Retrofit delivers this callback on the Android main thread, so views can be
                    // touched directly.
                    holder.progress.setVisibility(View.INVISIBLE);
                    if (response.isSuccessful()) {
                        ArrayList<PlanV2> bought_plans = response.body().getData().tickets;
                        startActivityForTicketInfo(bought_plans);
                        if (enablePooling)
                            PreloadService.setRepeatMyTicketCheck(getBaseContext());
                    } else if (response.code() == 401) {
                        finish();
                    } else {
                        GlobalActions.handleOtherResponseErrors(Store2.this, response.errorBody(), DIALOG_ERROR);
                    }
                }

                @Override
                public void onFailure(Call<StoreBuyResponseBody> call, Throwable t) {
                    holder.progress.setVisibility(View.INVISIBLE);
                    Log.v(TAG, "onFailure", t);
                    new HODialogV2.Builder(Store2.this, R.style.HoDialogV2)
                            .setTitle(R.string.store_dialog_title_failed_purchase_plan)
                            .setMessage(R.string.dialog_message_communication_error)
                            .setPositiveButton(R.string.validation_error_dismiss)
                            .show(getSupportFragmentManager(), DIALOG_ERROR);
                }
            });


        } catch (CredentialException e) {
            e.printStackTrace();
        }
    }

    private void startActivityForTicketInfo(ArrayList<PlanV2> plans) {
        Intent intent = new Intent(getBaseContext(), TicketInfo.class);
        // The bought plans travel as an extra under "MyTicketPlans" for TicketInfo to read.
        intent.putExtra("MyTicketPlans", plans);
        startActivity(intent);
    }

    /**
     * Date-picker callback; the chosen time in milliseconds becomes the ticket's validation start
     * time.
     */
    @Override
    public void onDatems(long ms) {
        buyPlan(ms);
    }

    /**
     * Only a `which` of 1 is acted on for the two ask dialogs; any other value, or any other tag,
     * does nothing.
     */
    @Override
    public void onHODialogButtonClicked(String tag, int which) {
        if (DIALOG_ASK_ASK_CHOOSE_DATE.equals(tag)) {
            switch (which) {
                case 1:
                    askChooseDate();
                    return;
            }
        } else if (DIALOG_ASK_BUY_CONFIRM.equals(tag)) {
            switch (which) {
                case 1:
                    buyPlan();
                    return;
            }
        }
    }

    @Override
    public RecyclerView.Adapter getAdapterForDialog(DialogFragment dialog) {
        return null;
    }
}
