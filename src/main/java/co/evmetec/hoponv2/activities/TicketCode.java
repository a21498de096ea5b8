/*
 * Pages through ticket codes for the plans passed in "MyTicketPlans", giving one TicktCodeFragment
 * page to each plan whose current status is 0. onCreate attaches the adapter to the ViewPager
 * before loadTickets fills it and jumps to the page given by EXTRA_START_AT. prevItem and nextItem
 * serve the TicketInfoPagerNavigation callbacks by stepping the pager one page with animation. The
 * adapter also tells each page fragment whether it is the only, first, middle or last page, so the
 * fragment can adapt its navigation.
 */
package co.evmetec.hoponv2.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import co.evmetec.hoponv2.R;
import co.evmetec.hoponv2.TicketInfoPagerNavigation;
import co.evmetec.hoponv2.fragments.TicktCodeFragment;
import co.evmetec.network2.v2.models.PlanV2;

import java.util.ArrayList;

public class TicketCode extends AppCompatActivity implements TicketInfoPagerNavigation {

    public static final String EXTRA_START_AT = "startAt";

    /**
     * Holds the pager whose current index prevItem and nextItem read and move.
     */
    private ViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Index into the filtered page list, not into the plans passed in the extra.
     */
    private int startAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_code);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        loadTickets();
    }

    private void loadTickets() {
        ArrayList<PlanV2> plans = getIntent()
                .getParcelableArrayListExtra("MyTicketPlans");
        // Defaults to the first page when the caller gives no start index.
        startAt = getIntent().getIntExtra(EXTRA_START_AT, 0);
        // The list extra must be present; a missing one leaves plans null and the loop throws.
        for (PlanV2 planV2 : plans) {
            // only plans valid right now (status 0) get a code page
            if (planV2.getCurrentStatus() == 0) {
                // Plans with any other status are dropped, so page indices can differ from
                // positions in the passed list.
                mSectionsPagerAdapter.addPlan(planV2);
            }
        }
        // The whole list is in place before setCurrentItem, so the start page is chosen against
        // the final page count.
        mSectionsPagerAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(startAt);
    }

    @Override
    public void prevItem() {
        int currentItemIndex = mViewPager.getCurrentItem();
        // Stops at the first page rather than wrapping around.
        if (currentItemIndex > 0) {
            mViewPager.setCurrentItem(currentItemIndex - 1, true);
        }
    }

    @Override
    public void nextItem() {
        int size = mSectionsPagerAdapter.getCount();
        int currentIndex = mViewPager.getCurrentItem();
        if (currentIndex < size) {
            mViewPager.setCurrentItem(currentIndex + 1, true);
        }
    }

    /**
     * FragmentPagerAdapter keeps each page fragment in the FragmentManager once created, so
     * getItem runs only the first time a position needs a fragment.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds only plans that passed the status-0 filter, in the order they were added.
         */
        private ArrayList<PlanV2> validPlans;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            validPlans = new ArrayList<>();
        }

        @Override
        public Fragment getItem(int position) {
            // The fragment receives both its plan and the position flag worked out from the
            // current page count.
            return TicktCodeFragment.newInstance(validPlans.get(position),
                    getPositionInPager(position));
        }

        @Override
        public int getCount() {
            // validPlans is set in the constructor, so in practice this is just the list size.
            return validPlans == null ? 0 : validPlans.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles exist only for the first three pages; any later position gets null.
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

        public void addPlan(PlanV2 planV2) {
            validPlans.add(planV2);
            // Every add notifies the pager, so the page count stays in step with the list.
            notifyDataSetChanged();
        }

        // -1: only page, 0: first, 1: middle, 2: last
        public int getPositionInPager(int position) {
            // Example: with 3 pages maxIndex is 2, so positions 0, 1 and 2 give 0, 1 and 2; with 2
            // pages they give 0 and 2; with 1 page the result is always -1.
            int maxIndex = getCount() - 1;
            if (maxIndex == 0) {
                return -1;
            }
            if (maxIndex == position) {
                return 2;
            }
            return position == 0 ? 0 : 1;
        }
    }

}
