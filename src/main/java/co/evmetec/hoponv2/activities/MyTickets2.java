/*
 * Shows the rider's purchased plans in an expandable list inside a navigation drawer. On create a
 * plans loader fetches them; success fills the adapter, unauthorized returns a deauthentication
 * result, and other failures show error dialogs. While the activity is resumed, a local
 * "ticketUpdated" broadcast reloads the list from the cached plans response rather than from the
 * loader. Drawer choices other than logout finish the screen and hand the selected item id back to
 * the caller, and tapping a plan opens its detail screen.
 */
package co.evmetec.hoponv2.activities;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.common.HOCrashManager;
import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponui.HODialogV2;
import co.evmetec.hoponv2.Extras;
import co.evmetec.hoponv2.GlobalActions;
import co.evmetec.hoponv2.HONavigationHelper;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.adapters.ExpendedTicket2Adapter;
import co.evmetec.hoponv2.loaders.PlansLoader;
import co.evmetec.hoponv2.loaders.PlansLoader.PlanLoaderResponses;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.PlanV2;
import co.evmetec.network2.v2.responses.PlansResponseBodyV2;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

public class MyTickets2 extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, LoaderManager.LoaderCallbacks<PlanLoaderResponses>, ExpendedTicket2Adapter.Ticket2AdapterListener {
    private final static String TAG = "MyTickets2";
    private static final String DIALOG_ERROR = "dialogError";
    private VHolder holder;
    private ExpendedTicket2Adapter adapter;
    private IntentFilter dataUpdatedFilter;
    private DataUpdatedReceiver dataUpdatedReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here but registered only between onResume and onPause.
        dataUpdatedReceiver = new DataUpdatedReceiver();
        dataUpdatedFilter = new IntentFilter("ticketUpdated");

        setContentView(R.layout.activity_my_tickets2);
        // Created after setContentView because the holder also installs the toolbar, drawer toggle
        // and navigation listener.
        holder = new VHolder(this);

        adapter = new ExpendedTicket2Adapter(this);
        holder.expandableListView.setAdapter(adapter);

        // Loader id 0 with this activity as callbacks; the result arrives in onLoadFinished.
        getLoaderManager().initLoader(0, null, MyTickets2.this);
    }

    @Override
    public Loader<PlanLoaderResponses> onCreateLoader(int i, Bundle bundle) {
        return new PlansLoader(getApplicationContext());
    }

    @Override
    public void onLoadFinished(Loader<PlanLoaderResponses> loader, PlanLoaderResponses planLoaderResponses) {

        if (planLoaderResponses.isSuccessful) {
            adapter.setTickets(planLoaderResponses.plansResponseBodyV2.getData());
        } else if (planLoaderResponses.isUnauthorized) {
            setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
            finish();
        } else if (planLoaderResponses.errorResponse != null) {
            GlobalActions.handleOtherResponseErrors(this, planLoaderResponses.errorResponse, DIALOG_ERROR);
        } else {
            // Logs the exception, then always shows the communication-error dialog.
            HOCrashManager.getInstance().logException(planLoaderResponses.e);

            new HODialogV2.Builder(getBaseContext(), R.style.HoDialogV2)
                    .setTitle(R.string.dialog_title_failed_load_my_tickets)
                    .setMessage(R.string.dialog_message_com_error_hkm)
                    .setPositiveButton (R.string.validation_error_dismiss)
                    .show(getSupportFragmentManager(), DIALOG_ERROR);

            // In verbose mode a second dialog shows the raw exception text under the same tag.
            if (AppLaunchBase.getInstance(getBaseContext()).isVerbose() && planLoaderResponses.e != null) {
                new HODialogV2.Builder(getBaseContext(), R.style.HoDialogV2)
                        .setTitle(R.string.dialog_title_failed_load_my_tickets)
                        .setMessage(planLoaderResponses.e.toString())
                        .setPositiveButton(R.string.validation_error_dismiss)
                        .show(getSupportFragmentManager(), DIALOG_ERROR);
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<PlanLoaderResponses> loader) {

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Paired with registration in onResume, so updates broadcast while paused are not received
        // and the list is not refreshed from them.
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(dataUpdatedReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(dataUpdatedReceiver, dataUpdatedFilter);
    }


    /**
     * Refreshes the list from the cached plans response under "myTicketsKey"; if nothing is
     * cached, the list is left unchanged.
     */
    private void loadMyTickets() {
        final HOCacheManager cacheManager = HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson());
        PlansResponseBodyV2 cachedPlansResponseBodyV2 = cacheManager.syncFetchFromCache("myTicketsKey", true, PlansResponseBodyV2.class);

        if (cachedPlansResponseBodyV2 != null) {
            adapter.setTickets(cachedPlansResponseBodyV2.getData());
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.nav_logout) {
            // Logout shows a confirmation and keeps this screen open.
            HONavigationHelper.logoutAlert(MyTickets2.this);

            return true;
        } else {
            // Any other drawer item is handed back to the caller as an extra together with
            // RESULT_CODE_NAV, and this screen finishes.
            Intent returnIntent = new Intent();
            returnIntent.putExtra(Extras.EXTRA_NAV_ITEM_ID, item.getItemId());
            setResult(Extras.RESULT_CODE_NAV, returnIntent);
            finish();
        }

        return true;
    }

    @Override
    public void onTicketClicked(PlanV2 planV2) {
        Intent ticketInfoIntent = new Intent(getBaseContext(), TicketInfo.class);
        ticketInfoIntent.putExtra("MyTicketPlan", planV2);
        startActivity(ticketInfoIntent);
    }

    /**
     * Reloads from the cache when the action matches.
     */
    class DataUpdatedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("ticketUpdated".equals(intent.getAction())) {
                loadMyTickets();
            }
        }
    }

    /**
     * Besides caching views, the constructor sets the support action bar, links the drawer toggle
     * to the toolbar and marks the home item as checked.
     */
    static class VHolder {

        final Toolbar toolbar;
        final DrawerLayout drawerLayout;
        final NavigationView navigationView;

        final ExpandableListView expandableListView;

        VHolder(AppCompatActivity activityInterface) {
            toolbar = (Toolbar) activityInterface.findViewById(R.id.toolbar);

            drawerLayout = (DrawerLayout) activityInterface.findViewById(R.id.drawer_layout);
            navigationView = (NavigationView) activityInterface.findViewById(R.id.nav_view);
            expandableListView = (ExpandableListView) activityInterface.findViewById(R.id.tickets2_expandable_list);

            activityInterface.setSupportActionBar(toolbar);

            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activityInterface, drawerLayout, toolbar, R.string.all_navigation_drawer_open, R.string.all_navigation_drawer_close);
            drawerLayout.addDrawerListener(toggle);
            toggle.syncState();

            // The navigation listener is wired only when the activity implements it, as MyTickets2
            // does.
            if (activityInterface instanceof NavigationView.OnNavigationItemSelectedListener) {
                navigationView.setNavigationItemSelectedListener((NavigationView.OnNavigationItemSelectedListener) activityInterface);
                navigationView.setCheckedItem(R.id.nav_home);
            }
            if (activityInterface instanceof View.OnClickListener) {
                // do nothing
            }

        }
    }

}
