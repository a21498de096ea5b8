/*
 * Shows store plans, loaded in the background by a LoaderManager loader whose type depends on the
 * vehicle support flag. onCreate shows a progress view and starts loader 0. onLoadFinished either
 * builds a three-tab pager (Passenger, Car, Bike), where each tab holds a StoreProfileFragment
 * with the plans for that entity type plus the car list, or places one fragment holding every
 * plan. Pager fragments are tracked by position in weakFragments, so a page change can collapse
 * the pages left behind. An unauthorized response sets a deauthentication result and finishes;
 * other failures show error dialogs. Drawer items open other screens and finish this one, except
 * logout, which shows an alert.
 */
package co.evmetec.hoponv2.activities;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import co.evmetec.data.AppLaunchBase;
import co.evmetec.hoponui.HODialogV2;
import co.evmetec.hoponv2.Extras;
import co.evmetec.hoponv2.GlobalActions;
import co.evmetec.hoponv2.HONavigationHelper;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.fragments.StoreProfileFragment;
import co.evmetec.hoponv2.loaders.StoreLoaderNoVehicles;
import co.evmetec.hoponv2.loaders.StoreLoaderResponses;
import co.evmetec.hoponv2.loaders.StoreLoaderWithVehicles;
import co.evmetec.network2.v2.models.CarV2;
import co.evmetec.network2.v2.models.StorePlanV2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Store extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, LoaderManager.LoaderCallbacks<StoreLoaderResponses> {
    private static final String TAG = "Store";
    /**
     * One tag shared by every error dialog this screen shows.
     */
    private static final String DIALOG_ERROR_TAG = "hoDialogError";
    private static final String STORE_SINGLE = "storeSingle";

    /**
     * Made visible before the loader starts and hidden in onLoadFinished, whether the load
     * succeeded or failed.
     */
    private View progress;
    private boolean supportVehicles;
    /**
     * Assigned in onLoadFinished before loadViewPager or loadSingleFragment runs, because
     * getProfileStorePlans iterates it while the adapter builds fragments.
     */
    private ArrayList<StorePlanV2> storePlans;
    /**
     * Set only when the responses include vehicles. The single-fragment layout passes null
     * instead.
     */
    private ArrayList<CarV2> cars;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Maps pager position to the fragment last created for it. Weak references let fragments the
     * adapter drops be collected; cleared references are skipped when collapsing. The map is
     * created in the StorePagerAdapter constructor and stays null until loadViewPager runs.
     */
    HashMap<Integer, WeakReference<Fragment>> weakFragments;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Logout only shows an alert, and this activity stays open.
        if(item.getItemId() == R.id.nav_logout) {
            HONavigationHelper.logoutAlert(this);
            return true;
        }
        else {
            // Every other item is mapped to an intent by HONavigationHelper. A null intent starts
            // nothing, but the store is still finished.
            Intent intent = HONavigationHelper.getNavigationIntent(getBaseContext(), item.getItemId());
            if(intent != null)
                startActivity(intent);

            finish();
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        // onCreateLoader reads this same flag again to choose the loader class.
        supportVehicles = AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.vehicle");

        progress = findViewById(R.id.progress);

        if(supportVehicles) {
            viewPager = (ViewPager) findViewById(R.id.storeViewPager);
            tabLayout = (TabLayout) findViewById(R.id.storeTabLayout);
            if(tabLayout != null) {
                tabLayout.setupWithViewPager(viewPager);
            }
        }
        else {
            // Without vehicle support the tabs and pager are hidden, and the plans go into the
            // storeSingle container instead.
            tabLayout = (TabLayout) findViewById(R.id.storeTabLayout);
            tabLayout.setVisibility(View.GONE);
            viewPager = (ViewPager) findViewById(R.id.storeViewPager);
            viewPager.setVisibility(View.GONE);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if(drawer != null) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.all_navigation_drawer_open, R.string.all_navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
        }

        NavigationView navigationView = (NavigationView ) findViewById(R.id.nav_view);
        if(navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            navigationView.setCheckedItem(R.id.nav_store);
        }

        progress.setVisibility(View.VISIBLE);
        // Uses loader id 0 with no arguments. If a loader with that id already exists, initLoader
        // reuses it instead of creating a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the screen only when the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The TabLayout was linked to the pager in onCreate, so setting the adapter creates one tab
     * per page. getTabAt(0..2) relies on getCount returning 3. Each tab then gets an icon and a
     * custom tab_layout view whose text replaces the page title.
     */
    private void loadViewPager() {
        viewPager.setAdapter(new StorePagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new StoreOnPageChange());

        TabLayout.Tab tab = tabLayout.getTabAt(0);
        tab.setIcon(R.drawable.icon_passengers);
        tab.setCustomView(R.layout.tab_layout);
        TextView tv=((TextView) tab.getCustomView().findViewById(R.id.tabText));
        tv.setText(R.string.store_tab_label_passenger);

        tab = tabLayout.getTabAt(1);
        tab.setIcon(R.drawable.icon_vehicles);
        tab.setCustomView(R.layout.tab_layout);
        tv=((TextView) tab.getCustomView().findViewById(R.id.tabText));
        tv.setText(R.string.store_tab_label_vehicle);

        tab = tabLayout.getTabAt(2);
        tab.setIcon(R.drawable.icon_bikes);
        tab.setCustomView(R.layout.tab_layout);
        tv=((TextView) tab.getCustomView().findViewById(R.id.tabText));
        tv.setText(R.string.store_tab_label_Bike);
    }

    class StorePagerAdapter extends FragmentStatePagerAdapter {
        StorePagerAdapter(FragmentManager fm) {
            super(fm);
            // Each new adapter starts with an empty map, dropping references from any earlier
            // adapter.
            weakFragments = new HashMap<>();
        }

        @Override
        public Fragment getItem(int position) {
            // Maps a position to the entityType value that plans are filtered by. For example,
            // position 1 gives "Car", so only plans whose entityType equals "Car" reach that tab.
            String entityType = "";
            switch (position) {
                case 0: entityType = "Passenger"; break;
                case 1: entityType = "Car"; break;
                case 2: entityType = "Bike"; break;
            }

            // Each tab's fragment gets its own filtered plan list, and all of them share the same
            // cars list.
            StoreProfileFragment fragment =  StoreProfileFragment.newInstance(getProfileStorePlans(entityType), cars);
            // Recreating a page replaces that position's entry, so the map holds at most one
            // reference per position.
            weakFragments.put(position, new WeakReference<Fragment>(fragment));

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.store_tab_label_passenger);
                case 1:
                    return getString(R.string.store_tab_label_vehicle);
                case 2:
                    return getString(R.string.store_tab_label_Bike);
            }

            return "";
        }

        @Override
        public int getCount() {
            // Three pages, matching the three switch cases and the three tabs set up in
            // loadViewPager.
            return 3;
        }
    }

    private class StoreOnPageChange implements ViewPager.OnPageChangeListener {
        /**
         * Starts at 0 because the pager opens on the first page.
         */
        int lastPosition = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            Log.v(TAG, "onPageScrolled" + position);
            // onPageScrolled reports the leftmost visible page. Swiping from page 0 to 1 keeps
            // position 0 until the swipe settles, then reports 1, which collapses the fragments at
            // positions 0 and 2. Swiping back from 1 to 0 reports 0 as soon as page 0 appears,
            // which collapses 1 and 2 at the start of the swipe.
            if(position != lastPosition){
                lastPosition = position;
                for(Map.Entry<Integer, WeakReference<Fragment>> entry : weakFragments.entrySet()) {
                    if(entry.getKey() != lastPosition) {
                        // The cast holds because getItem stores only StoreProfileFragment
                        // instances.
                        StoreProfileFragment f = (StoreProfileFragment) entry.getValue().get();
                        if (f != null) {
                            f.collapse();
                        }
                    }
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            Log.v(TAG, "onPageSelected" + position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            Log.v(TAG, "onPageScrollStateChanged" + state);
        }
    }

    /**
     * Returns a new list of the plans whose entityType equals the argument, in their original
     * order. It is empty when none match. Calling equals on the argument lets a plan with a null
     * entityType simply not match.
     */
    public ArrayList<StorePlanV2> getProfileStorePlans(String entityType) {
        ArrayList<StorePlanV2> array = new ArrayList<>();
        for(StorePlanV2 plan : this.storePlans) {
            if(entityType.equals(plan.entityType)) {
                array.add(plan);
            }
        }

        return array;
    }

    @NonNull
    @Override
    public Loader<StoreLoaderResponses> onCreateLoader(int id, @Nullable Bundle args) {
        // depending on whether vehicles are supported use a different loader
        if(AppLaunchBase.getInstance(getBaseContext()).isSupported("co.evmetec.v2.support.vehicle"))
            return new StoreLoaderWithVehicles(getApplicationContext());

        return new StoreLoaderNoVehicles(getApplicationContext());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<StoreLoaderResponses> loader, StoreLoaderResponses responses) {
        // Hidden before the branches, so the progress view goes away on both success and failure.
        progress.setVisibility(View.INVISIBLE);

        if(responses.isSuccessful()) {
            storePlans = responses.storePlansResponse.body().getData();
            // Branches on the response's own supportVehicle value rather than on the field set in
            // onCreate.
            if(responses.supportVehicle) {
                cars = responses.carsResponse.body().getData();
                loadViewPager();
            }
            else {
                loadSingleFragment();
            }
        }
        else {
            if(responses.isUnauthorized()) {
                // The caller receives RESULT_CODE_DEAUTHNTICATION through its activity result and
                // decides what to do next.
                setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
                finish();
            }
            else {  // other server or communication errors
                // These checks do not exclude each other. An error body on each response and an
                // IOException can together produce up to three dialogs, all under the same tag.
                if(responses.storePlansResponse != null && responses.storePlansResponse.errorBody() != null) {
                    GlobalActions.handleOtherResponseErrors(this, responses.storePlansResponse.errorBody(), DIALOG_ERROR_TAG);
                }
                if(responses.carsResponse != null && responses.carsResponse.errorBody() != null) {
                    GlobalActions.handleOtherResponseErrors(this, responses.carsResponse.errorBody(), DIALOG_ERROR_TAG);
                }

                if(responses.ioException != null) {
                    new HODialogV2.Builder(this, R.style.HoDialogV2)
                            .setTitle(R.string.dialog_title_failed_load_store)
                            .setMessage(R.string.dialog_message_communication_error)
                            .setPositiveButton(R.string.all_action_dismiss)
                            .show(getSupportFragmentManager(), DIALOG_ERROR_TAG);
                }
            }
        }
    }

    /**
     * Puts one fragment holding every plan and no cars into the storeSingle container, replacing
     * any fragment already there.
     */
    private void loadSingleFragment() {
        StoreProfileFragment fragment = StoreProfileFragment.newInstance(storePlans, null);
        getSupportFragmentManager().beginTransaction().replace(R.id.storeSingle, fragment, STORE_SINGLE).commit();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<StoreLoaderResponses> loader) {

    }
}
