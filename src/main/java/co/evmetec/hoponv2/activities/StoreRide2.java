/*
 * Extends the ride screen with a store panel. onCreate runs Ride's setup, then moves the ride
 * content into a vertical column with the panel so that each gets half the height. Plans come
 * first from the cache entry "storeKey", if present, and then from StoreLoaderWithVehicles, whose
 * successful result replaces both the plans and the cars through showStore. storePlans stays null
 * until some plan list arrives, and while it is null the pager shows no tabs. After that, the
 * adapter builds one page per profile type from the filtered plans.
 */
package co.evmetec.hoponv2.activities;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.database.entity.PromotionEntity;
import co.evmetec.hoponv2.fragments.StoreProfileFragment3;
import co.evmetec.hoponv2.loaders.StoreLoaderResponses;
import co.evmetec.hoponv2.loaders.StoreLoaderWithVehicles;
import co.evmetec.hoponv2.viewmodel.PromotionViewModel;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.CarV2;
import co.evmetec.network2.v2.models.StorePlanV2;
import co.evmetec.network2.v2.responses.StorePlansResponseBody;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The ride screen with the store beneath it, opened after login when the store is preloaded. All
 * of Ride works as it is (detection, validation, receipt, drawer); below it the Store3 tabs
 * (Passenger, Car, Bike, each a StoreProfileFragment3) and the store promotion. The plans first
 * come from the preloaded cache ("storeKey"), then fresh plans and the cars from the server.
 */
public class StoreRide2 extends Ride {

    /**
     * Loader id for the store load, kept apart from Ride's loader in the same LoaderManager.
     */
    private static final int LOADER_STORE = 1;
    /**
     * Tab order: index i is the page at position i. getPageTitle's cases follow the same order, so
     * a change here must be matched there.
     */
    private static final String[] PROFILE_TYPES = {"Passenger", "Car", "Bike"};

    /**
     * Null until the first plan list arrives; getCount reads it to choose between zero pages and
     * three.
     */
    private ArrayList<StorePlanV2> storePlans;
    /**
     * Starts empty so that cached plans can be shown before the loader has delivered any cars.
     */
    private ArrayList<CarV2> cars = new ArrayList<>();
    private StorePagerAdapter pagerAdapter;
    private View storeProgress;
    private TextView storeMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated without a parent; attachBelowRide gives it its layout params.
        View panel = LayoutInflater.from(this).inflate(R.layout.store_ride2_panel, null, false);
        attachBelowRide(panel);
        storeProgress = panel.findViewById(R.id.progress);
        storeMessage = panel.findViewById(R.id.store_ride_message);
        ViewPager viewPager = panel.findViewById(R.id.storeViewPager);
        pagerAdapter = new StorePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        ((TabLayout) panel.findViewById(R.id.storeTabLayout)).setupWithViewPager(viewPager);

        // Read synchronously, so the cached plans are on screen before the network load starts.
        StorePlansResponseBody cached = HOCacheManager.getInstance(getBaseContext(), RestClientV2.createGson())
                .syncFetchFromCache("storeKey", true, StorePlansResponseBody.class);
        if (cached != null && cached.getData() != null) {
            showStore(cached.getData(), cars);
        }
        // The spinner shows even over cached plans because fresher data is still coming.
        // onLoadFinished hides it for every outcome.
        storeProgress.setVisibility(View.VISIBLE);
        // Ride's own loader has id 0.
        getLoaderManager().initLoader(LOADER_STORE, null, new StoreLoaderCallbacks());

        final TextView promotionText = panel.findViewById(R.id.promotionText);
        // The observer is bound to this activity's lifecycle and runs again each time the
        // promotion list changes. The text is hidden first, so a list with no match leaves nothing
        // shown.
        ViewModelProviders.of(this).get(PromotionViewModel.class).getPromotions().observe(this, list -> {
            // As in Store3: the first enabled promotion placed in the store, if any.
            promotionText.setVisibility(View.GONE);
            if (list == null) return;
            for (PromotionEntity promotion : list) {
                if (promotion.isEnabled() && "STORE".equals(promotion.getPlacement())) {
                    promotionText.setText(promotion.getPromotionText());
                    promotionText.setVisibility(View.VISIBLE);
                    break;
                }
            }
        });
    }

    /**
     * Puts the panel under the ride content, sharing the height with it. The ride content is the
     * drawer's main child, or the whole content view when the layout has no drawer around it.
     */
    private void attachBelowRide(View panel) {
        // Uses the drawer when it exists and has children; otherwise it uses the activity's
        // content frame.
        View drawer = findViewById(R.id.drawer_layout);
        ViewGroup host;
        if (drawer instanceof DrawerLayout && ((DrawerLayout) drawer).getChildCount() > 0) {
            host = (ViewGroup) drawer;
        } else {
            host = findViewById(android.R.id.content);
        }
        // Child 0 is taken as the ride content. Its layout params are reused for the column, so
        // the column fills the same slot.
        View ride = host.getChildAt(0);
        ViewGroup.LayoutParams params = ride.getLayoutParams();
        host.removeViewAt(0);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 on both children splits the column evenly: on a 1,600-pixel host
        // the ride and the panel get 800 pixels each.
        column.addView(ride, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        column.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // DrawerLayout expects its main content as the first child, so the column goes back at
        // index 0.
        host.addView(column, 0, params);
    }

    private void showStore(List<StorePlanV2> plans, ArrayList<CarV2> cars) {
        // The list is copied, so later changes to the caller's list do not reach the pager.
        this.storePlans = new ArrayList<>(plans);
        this.cars = cars;
        // The message shows only when there are no plans at all. Its text is reset to the no-plans
        // string each time, which replaces a load-failure text set earlier.
        storeMessage.setVisibility(storePlans.isEmpty() ? View.VISIBLE : View.GONE);
        storeMessage.setText(R.string.screens_store_ride_no_plans);
        // Because getItemPosition returns POSITION_NONE, this rebuilds every page from the new
        // lists.
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Compares plan.entityType exactly with the profile name: "Car" keeps only plans whose
     * entityType is "Car". A plan of any other type, or of none, appears on no tab.
     */
    private ArrayList<StorePlanV2> getProfileStorePlans(String profile) {
        ArrayList<StorePlanV2> plans = new ArrayList<>();
        for (StorePlanV2 plan : storePlans) {
            if (profile.equals(plan.entityType)) plans.add(plan);
        }
        return plans;
    }

    class StoreLoaderCallbacks implements LoaderManager.LoaderCallbacks<StoreLoaderResponses> {
        @Override
        public Loader<StoreLoaderResponses> onCreateLoader(int id, Bundle args) {
            // The application context is used, so the loader holds no reference to the activity.
            return new StoreLoaderWithVehicles(getApplicationContext());
        }

        @Override
        public void onLoadFinished(Loader<StoreLoaderResponses> loader, StoreLoaderResponses data) {
            // Success replaces both plans and cars, and an unauthorized answer calls Ride's
            // deAuth. Any other failure changes the panel only when no plans are shown yet, so
            // plans from the cache or an earlier load stay on screen.
            storeProgress.setVisibility(View.GONE);
            if (data.isSuccessful()) {
                // A null car list becomes an empty one, so the Car tab still gets a list.
                ArrayList<CarV2> loadedCars = data.carsResponse.body().getData() == null
                        ? new ArrayList<>() : new ArrayList<>(data.carsResponse.body().getData());
                showStore(data.storePlansResponse.body().getData(), loadedCars);
            } else if (data.isUnauthorized()) {
                deAuth();
            } else if (storePlans == null) {
                // Without the cached plans either, the panel says why it is empty.
                storeMessage.setText(R.string.dialog_title_failed_load_store);
                storeMessage.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onLoaderReset(Loader<StoreLoaderResponses> loader) {
        }
    }

    /**
     * One StoreProfileFragment3 per profile type; only the Car tab gets the cars. New data
     * rebuilds the pages.
     */
    class StorePagerAdapter extends FragmentStatePagerAdapter {

        StorePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // position indexes PROFILE_TYPES, whose three entries match getCount.
            String profileType = PROFILE_TYPES[position];
            return StoreProfileFragment3.newInstance(profileType, getProfileStorePlans(profileType),
                    "Car".equals(profileType) ? cars : null);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes the adapter drop and rebuild every page on notifyDataSetChanged,
            // so new plans reach tabs that already exist.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 1 is the "Car" profile but uses the vehicle label. Any position past 1 gets
            // the bike label.
            switch (position) {
                case 0:
                    return getString(R.string.store_tab_label_passenger);
                case 1:
                    return getString(R.string.store_tab_label_vehicle);
                default:
                    return getString(R.string.store_tab_label_Bike);
            }
        }

        @Override
        public int getCount() {
            // Zero pages until plans exist means that a failed load with nothing cached shows only
            // the message, with no empty tabs.
            return storePlans == null ? 0 : PROFILE_TYPES.length;
        }
    }
}
