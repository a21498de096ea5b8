/*
 * Shows ticket details in a pager of TicketInfo2Fragment pages, one for each plan that is
 * currently valid (status 0), or one page for a single plan when none are valid. The plans come
 * from the intent extras "MyTicketPlans" or "MyTicketPlan" and are merged with the cached
 * "myTicketsKey" response; the passenger comes from the cache. loadTickets rebuilds the adapter on
 * create, on each resume, and when a local broadcast reports a finished preload or a
 * "ticketUpdated" event. While the screen is resumed, a RefreshTimer ticks every five seconds to
 * move plans that have become valid (status 2 to 0) into the pager and drop pages whose plans are
 * no longer valid. The options menu opens TicketCode with the current valid plans and page.
 */
package co.evmetec.hoponv2.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import co.evmetec.cachemanager.HOCacheManager;
import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.TicketInfoPagerNavigation;
import co.evmetec.hoponv2.fragments.TicketInfo2Fragment;
import co.evmetec.hoponv2.preload.PreLoadTask;
import co.evmetec.network2.v2.RestClientV2;
import co.evmetec.network2.v2.models.PassengerV2;
import co.evmetec.network2.v2.models.PlanV2;
import co.evmetec.network2.v2.responses.PlansResponseBodyV2;

import java.util.ArrayList;
import java.util.Iterator;

public class TicketInfo extends AppCompatActivity implements TicketInfoPagerNavigation {

    private static final String TAG = "TicketInfo";
    private PreLoadReceiver preLoadReceiver;
    /**
     * The focus plan: a single plan passed in the intent, later replaced by the adapter's own
     * copy.
     */
    private PlanV2 mmPlan;
    /**
     * Plans with status 2 that are waiting to become valid; they are rebuilt on each load and
     * checked on each timer tick.
     */
    private ArrayList<PlanV2> futurePlans;
    private RefreshTimer refreshTimer;

    private IntentFilter preLoadIntentFilter;
    private IntentFilter dataUpdatedFilter;
    private DataUpdatedReceiver dataUpdatedReceiver;


    private PassengerV2 passenger;
    private ArrayList<PlanV2> mMultiPlans;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both filters are registered in onResume and unregistered in onPause, so broadcasts reach
        // this screen only while it is in the foreground.
        preLoadIntentFilter = new IntentFilter("co.evmetec.action.PRELOAD_RESULT");
        dataUpdatedFilter = new IntentFilter("ticketUpdated");
        preLoadReceiver = new PreLoadReceiver();
        dataUpdatedReceiver = new DataUpdatedReceiver();
        mMultiPlans = getIntent().getParcelableArrayListExtra("MyTicketPlans");
        mmPlan = getIntent().getParcelableExtra("MyTicketPlan");
        setContentView(R.layout.activity_ticket_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The passenger must be loaded before the adapter is built, because the adapter keeps the
        // reference it is given and never receives a later one.
        loadPassenger();
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), passenger);
        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // onResume calls loadTickets again, so the first display builds the list twice.
        loadTickets();
        // The timer is only created here; onResume starts it and onPause cancels it.
        refreshTimer = new TicketInfo.RefreshTimer();
    }

    private void loadPassenger() {
        HOCacheManager cacheManager = HOCacheManager.getInstance(getBaseContext(),
                RestClientV2.createGson());
        passenger = cacheManager.syncFetchFromCache("keyPassenger", true, PassengerV2.class);
    }

    @Override
    public void onPause() {
        super.onPause();
        final RefreshTimer refreshTimer = this.refreshTimer;
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(preLoadReceiver);
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(dataUpdatedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        final RefreshTimer refreshTimer = this.refreshTimer;
        if (refreshTimer != null) {
            // Starting it again on each resume restarts the countdown, so ticks continue for as
            // long as the screen stays resumed.
            refreshTimer.start();
        }
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(preLoadReceiver, preLoadIntentFilter);
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(dataUpdatedReceiver, dataUpdatedFilter);
        loadTickets();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the field makes the null checks in onPause and onResume skip the timer from now
        // on.
        this.refreshTimer = null;
    }

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    private void loadTickets() {
        // Clearing replaces the valid list but keeps the adapter's focus plan, which the branches
        // below may overwrite.
        mSectionsPagerAdapter.clearCurrent();
        ArrayList<PlanV2> plans = null;
        HOCacheManager cacheManager = HOCacheManager.getInstance(getBaseContext(),
                RestClientV2.createGson());
        PlansResponseBodyV2 cacheItem = cacheManager.syncFetchFromCache("myTicketsKey", true, PlansResponseBodyV2.class);
        // The cache must return a response here; a null cacheItem would throw.
        plans = cacheItem.getData();
        // Four cases: a passed list becomes the source, with matching cached plans swapped in and
        // its first plan as focus; a single plan that is not valid now is shown alone; a single
        // valid plan is the focus while the cached plans fill the pager; with no extras, the
        // cached plans fill the pager.
        if ((mMultiPlans != null) && (mMultiPlans.size() > 0)) {
            // refresh the passed plans with their cached versions
            int indexOf = 0;
            for (PlanV2 multiPlan : plans) {
                // Matching relies on PlanV2.equals, and only plans already in the passed list are
                // replaced; cached plans that are not in it are ignored.
                indexOf = mMultiPlans.indexOf(multiPlan);
                if (indexOf >= 0) {
                    mMultiPlans.set(indexOf, multiPlan);
                }
            }
            plans = mMultiPlans;
            mSectionsPagerAdapter.setPlan(plans.get(0));
        } else if ((mmPlan != null) && (mmPlan.getCurrentStatus() != 0)) {
            mSectionsPagerAdapter.setPlan(mmPlan);
            // Nulling plans skips the loop below, so validPlans stays empty and the adapter shows
            // mPlan as its single page.
            plans = null;
        } else if (mmPlan != null) {
            mSectionsPagerAdapter.setPlan(mmPlan);
        }
        // A new list each time means the timer only sees future plans from the latest load.
        futurePlans = new ArrayList<>();
        if (plans != null) {
            // status 0: valid now, status 2: valid later
            for (PlanV2 planV2 : plans) {
                if (planV2.getCurrentStatus() == 0) {
                    mSectionsPagerAdapter.addPlan(planV2);
                } else if (planV2.getCurrentStatus() == 2) {
                    futurePlans.add(planV2);
                } else {
                    // Plans with any other status are neither shown nor tracked.
                    int status = planV2.getCurrentStatus();
                }
            }
        }
        mSectionsPagerAdapter.notifyDataSetChanged();
        // For example, a focus plan at index 2 of validPlans opens on page 2; a focus plan that is
        // not valid now gives -1, and the pager keeps its page.
        int indexOf = mSectionsPagerAdapter.getPlanIndex();
        if (indexOf != -1) {
            mViewPager.setCurrentItem(indexOf);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ticket_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_show_ticket_barcode) {
            startActivityForBarcode();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startActivityForBarcode() {
        // Only currently valid plans go to TicketCode; in single-plan mode the list is empty and
        // the action does nothing.
        if (mSectionsPagerAdapter.validPlans.size() > 0) {
            Intent intent = new Intent(getBaseContext(), TicketCode.class);
            intent.putExtra("MyTicketPlans", mSectionsPagerAdapter.validPlans);
            // TicketCode filters the list by status 0 again, so this index points to the same plan
            // only while every passed plan is still valid.
            intent.putExtra(TicketCode.EXTRA_START_AT, mViewPager.getCurrentItem());
            startActivity(intent);
        }
    }

    @Override
    public void prevItem() {
        int currentItemIndex = mViewPager.getCurrentItem();
        if (currentItemIndex > 0) {
            mViewPager.setCurrentItem(currentItemIndex - 1, true);
        }
    }

    @Override
    public void nextItem() {
        int maxIndex = mSectionsPagerAdapter.getCount() - 1;
        int currentItemIndex = mViewPager.getCurrentItem();
        // Stops at the last page; with an empty adapter maxIndex is -1 and nothing moves.
        if (currentItemIndex < maxIndex) {
            mViewPager.setCurrentItem(currentItemIndex + 1, true);
        }
    }

    /**
     * Because this is a FragmentStatePagerAdapter whose getItemPosition returns POSITION_NONE,
     * each notifyDataSetChanged recreates every page, so the pages show refreshed plan data.
     */
    public static class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<PlanV2> validPlans;
        private PlanV2 mPlan;
        private PassengerV2 mPassenger;

        public SectionsPagerAdapter(FragmentManager fm, PassengerV2 passenger) {
            super(fm);
            validPlans = new ArrayList<>();
            mPassenger = passenger;
        }

        @Override
        public Fragment getItem(int position) {
            if (validPlans.size() > 0) {
                return TicketInfo2Fragment.newInstance(mPassenger, validPlans.get(position),
                        getPositionInPager(position));
            } else {
                return TicketInfo2Fragment.newInstance(mPassenger, mPlan, getPositionInPager(-1));
            }
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // The count is the number of valid plans, or 1 for the focus plan alone, or 0 when
            // there is neither.
            if (validPlans.size() > 0) {
                return validPlans.size();
            } else if (mPlan != null) {
                Log.v(TAG, "getCount");
                return 1;
            }
            return 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "SECTION 1";
                case 1:
                    return "SECTION 2";
                case 2:
                    return "SECTION 3";
            }
            return null;
        }

        // -1: only page, 0: first, 1: middle, 2: last
        public int getPositionInPager(int position) {
            // Example: with 4 pages, positions 0 to 3 give 0, 1, 1 and 2; with one page, the
            // result is always -1.
            int maxIndex = getCount() - 1;
            if (maxIndex == 0) {
                return -1;
            }
            if (maxIndex == position) {
                return 2;
            }
            return position == 0 ? 0 : 1;
        }

        public void addPlan(PlanV2 planV2) {
            validPlans.add(planV2);
            notifyDataSetChanged();
        }

        public int getPlanIndex() {
            // This gives -1 when mPlan is null or is not among the valid plans.
            return validPlans.indexOf(mPlan);
        }

        public void updateTicketLocal() {
            Iterator<PlanV2> it = validPlans.iterator();
            PlanV2 planV2;
            while (it.hasNext()) {
                planV2 = it.next();
                // Any plan whose status has moved away from 0, for example after expiry, is
                // removed in place through the iterator.
                if (planV2.getCurrentStatus() != 0) {
                    it.remove();
                }
            }
            notifyDataSetChanged();
        }

        public void clearCurrent() {
            // No notification is sent here; loadTickets notifies once after refilling the list.
            validPlans = new ArrayList<>();
        }

        public void setPlan(PlanV2 planV2) {
            mPlan = planV2;
        }
    }

    class PreLoadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("co.evmetec.action.PRELOAD_RESULT".equals(intent.getAction())) {
                PreLoadTask.PreLoadResult preLoadResult = intent.getParcelableExtra("co.evmetec.extra.PRELOAD_RESULT");
                // Only a load status of 2 triggers a reload; other results are ignored.
                if (preLoadResult.getLoadStatus() == 2) {
                    loadTickets();
                } else {
                    int why = preLoadResult.why;
                }
            }
        }
    }

    class DataUpdatedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ticketUpdated".equals(intent.getAction())) {
                // Any ticket update rebuilds the pager from the cache and the intent extras.
                loadTickets();
            }
        }
    }

    // moves future plans that became valid into the pager and drops expired ones
    private void updateTicketLocal() {
        // Plans are promoted first, and the adapter prunes afterwards, so a newly added plan is
        // kept while it still has status 0.
        Iterator<PlanV2> it = futurePlans.iterator();
        PlanV2 planV2;
        while (it.hasNext()) {
            planV2 = it.next();
            if (planV2.getCurrentStatus() == 0) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // futurePlans is being walked.
                it.remove();
                mSectionsPagerAdapter.addPlan(planV2);
            }
        }
        mSectionsPagerAdapter.updateTicketLocal();
    }

    private class RefreshTimer extends CountDownTimer {
        public RefreshTimer() {
            // A total of Long.MAX_VALUE with a 5000 ms interval makes this a repeating five-second
            // tick until it is cancelled, so onFinish is in practice never reached.
            super(Long.MAX_VALUE, 5000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            updateTicketLocal();
        }

        @Override
        public void onFinish() {
        }
    }

}
