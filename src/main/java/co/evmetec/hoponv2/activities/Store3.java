/*
 * Shows store plans in a three-tab pager (Passenger, Car, Bike), where each tab is a
 * StoreProfileFragment3 built from the plans whose entityType matches the tab. The loader always
 * fetches plans together with cars, and the pager is only built after a successful load, because
 * the adapter reads storePlans and cars. A promotion banner is driven separately by LiveData from
 * PromotionViewModel. The pager adapter records each fragment it creates in weakFragments, and the
 * page-change listener uses that map to collapse fragments on pages the user has left.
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
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import co.evmetec.hoponui.HODialogV2;
import co.evmetec.hoponv2.Extras;
import co.evmetec.hoponv2.GlobalActions;
import co.evmetec.hoponv2.HONavigationHelper;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.database.entity.PromotionEntity;
import co.evmetec.hoponv2.fragments.StoreProfileFragment3;
import co.evmetec.hoponv2.loaders.StoreLoaderResponses;
import co.evmetec.hoponv2.loaders.StoreLoaderWithVehicles;
import co.evmetec.hoponv2.viewmodel.PromotionViewModel;
import co.evmetec.network2.v2.models.CarV2;
import co.evmetec.network2.v2.models.StorePlanV2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("FieldCanBeLocal")
public class Store3 extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, LoaderManager.LoaderCallbacks<StoreLoaderResponses> {

    private static final String STORE_SINGLE = "storeSingle";
    private static final String DIALOG_STORE_DATE_PICKER = "dialogStoreDatePicker";
    private static final String DIALOG_ERROR_TAG = "hoDialogError";
    private static final String TAG = "Store";

    private View progress;
    private TextView promotionText;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private DrawerLayout drawer;
    /**
     * Null until a successful load; getProfileStorePlans iterates storePlans, so the pager must
     * not be built before onLoadFinished sets these.
     */
    private ArrayList<StorePlanV2> storePlans;
    private ArrayList<CarV2> cars;
    /**
     * Keyed by pager position and recreated by each StorePagerAdapter constructor; weak references
     * let fragments that the state pager adapter discards be collected.
     */
    HashMap<Integer, WeakReference<Fragment>> weakFragments;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Store is the current screen, so selecting it only closes the drawer; logout shows its
        // alert and also keeps the activity open.
        if (id == R.id.nav_store) {
            drawer.closeDrawers();
            return true;
        } else if (id == R.id.nav_logout) {
            HONavigationHelper.logoutAlert(this);
            return true;
        } else {
            // Other items start their target activity when the helper returns one; the activity
            // finishes either way.
            Intent nextActivity = HONavigationHelper.getNavigationIntent(getBaseContext(), id);
            if (null != nextActivity)
                startActivity(nextActivity);
        }
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store3);

        progress = findViewById(R.id.progress);
        promotionText = findViewById(R.id.promotionText);
        viewPager = findViewById(R.id.storeViewPager);
        tabLayout = findViewById(R.id.storeTabLayout);
        // Linking tabs before the adapter exists is fine; the tab layout picks up the titles when
        // the adapter is later set.
        if(tabLayout != null)
            tabLayout.setupWithViewPager(viewPager);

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
            navigationView.setCheckedItem(R.id.nav_store);
        }


        progress.setVisibility(View.VISIBLE);
        getLoaderManager().initLoader(0, null, this);

        // The view model is scoped to this activity and survives configuration changes, so
        // promotions are not refetched on rotation.
        PromotionViewModel viewModel = ViewModelProviders.of(this).get(PromotionViewModel.class);
        subscribeUi(viewModel);
    }

    private void subscribeUi(PromotionViewModel viewModel) {

        final LiveData<List<PromotionEntity>> promotionEntity = viewModel.getPromotions();
        // Each emission hides the banner first and then shows the text of the first enabled entry
        // placed at "STORE". For example, with a disabled STORE entry, an enabled HOME entry and
        // an enabled STORE entry "X", the banner shows "X"; a null list or no match leaves it
        // hidden.
        promotionEntity.observe(this, list -> {
            promotionText.setVisibility(View.GONE);
            if (null != list)
                for (Iterator<PromotionEntity> listIterator = list.iterator(); listIterator.hasNext(); ) {
                    PromotionEntity promotionEntity1 = listIterator.next();
                    if (promotionEntity1.isEnabled() && "STORE".equals(promotionEntity1.getPlacement())) {
                        promotionText.setVisibility(View.VISIBLE);
                        promotionText.setText(promotionEntity1.getPromotionText());
                        break;
                    }

                }
        });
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

    /**
     * Called from onLoadFinished once storePlans and cars are set, because the adapter builds
     * fragments from them.
     */
    private void loadViewPager() {
        StorePagerAdapter adapter = new StorePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new StoreOnPageChange());
    }

    /**
     * Exact, case-sensitive match on entityType: the "Car" tab gets only plans whose entityType
     * equals "Car". If none match, the result is an empty list.
     */
    public ArrayList<StorePlanV2> getProfileStorePlans(String profile) {
        ArrayList<StorePlanV2> plans = new ArrayList<>();
        for (StorePlanV2 plan : storePlans) {
            if (profile.equals(plan.entityType))
                plans.add(plan);
        }
        return plans;
    }

    class StorePagerAdapter extends FragmentStatePagerAdapter {

        StorePagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
            // Each new adapter starts an empty fragment map.
            weakFragments = new HashMap<>();
        }

        @Override
        public Fragment getItem(int position) {
            // getCount is 3, so positions 0 to 2 always map to a profile; the empty default is
            // never used.
            String profileType = "";
            switch (position) {
                case 0:
                    profileType = "Passenger";
                    break;
                case 1:
                    profileType = "Car";
                    break;
                case 2:
                    profileType = "Bike";
                    break;
            }
            StoreProfileFragment3 profileFragment;
            // Only the Car tab receives the car list; the other tabs get null.
            if ("Car".equals(profileType))
                profileFragment = StoreProfileFragment3.newInstance(profileType, getProfileStorePlans(profileType), cars);
            else
                profileFragment = StoreProfileFragment3.newInstance(profileType, getProfileStorePlans(profileType), null);
            // The listener reads this map to collapse fragments on other pages; an entry whose
            // fragment was collected returns null and is skipped.
            weakFragments.put(position, new WeakReference<Fragment>(profileFragment));
            return profileFragment;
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
            return 3;
        }

    }

    @Override
    public Loader<StoreLoaderResponses> onCreateLoader(int id, Bundle args) {
        // Unlike Store2, this activity always uses the vehicle loader, because the Car tab needs
        // the car list.
        return new StoreLoaderWithVehicles(getApplicationContext());
    }

    @Override
    public void onLoadFinished(Loader<StoreLoaderResponses> loader, StoreLoaderResponses data) {
        progress.setVisibility(View.INVISIBLE);

        if (data.isSuccessful()) {
            this.storePlans = data.storePlansResponse.body().getData();
            // A successful result is assumed to carry a car body as well as plans.
            this.cars = data.carsResponse.body().getData();
            loadViewPager();
        } else if (data.isUnauthorized()) {
            setResult(Extras.RESULT_CODE_DEAUTHNTICATION);
            finish();
        } else {
            if (null != data.storePlansResponse && null != data.storePlansResponse.errorBody())
                GlobalActions.handleOtherResponseErrors(this, data.storePlansResponse.errorBody(), DIALOG_ERROR_TAG);
            if (null != data.carsResponse && null != data.carsResponse.errorBody())
                GlobalActions.handleOtherResponseErrors(this, data.carsResponse.errorBody(), DIALOG_ERROR_TAG);
            if (null != data.ioException) {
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

    private class StoreOnPageChange implements ViewPager.OnPageChangeListener {

        /**
         * Starts at 0 to match the pager's initial page.
         */
        int lastPosition = 0;

        StoreOnPageChange() {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            Log.v(TAG, "onPageScrolled" + position);
            // onPageScrolled reports the leftmost visible page, so this fires when the settled
            // page changes. For example, after settling on tab 1, the fragments at 0 and 2 are
            // collapsed.
            if (position != lastPosition) {
                lastPosition = position;
                for (Map.Entry<Integer, WeakReference<Fragment>> entry : weakFragments.entrySet()) {
                    // The Integer key is unboxed, so this is a numeric comparison, not a reference
                    // comparison.
                    if (entry.getKey() != lastPosition) {
                        StoreProfileFragment3 profileFragment = (StoreProfileFragment3) entry.getValue().get();
                        if (null != profileFragment) {
                            profileFragment.collapse();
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

}
