/*
 * Shows a three-page introduction in a ViewPager with a dot indicator, before login. Each page is
 * a fragment that inflates its own layout based on its section number. The skip button reads
 * "done" on the last page, and both it and any page's done button open the first SMS login step.
 */
package co.evmetec.hoponv2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import co.evmetec.hoponv2.R;

import me.relex.circleindicator.CircleIndicator;

public class OnBoardingPreLogin extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private TextView skip;
    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(this);


        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(mViewPager);
        // Registering the indicator's observer keeps the dots in step if the adapter's page count
        // changes.
        mSectionsPagerAdapter.registerDataSetObserver(indicator.getDataSetObserver());
        skip = (TextView) findViewById(R.id.on_boarding_skip);

        skip.setOnClickListener(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_on_boarding, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.on_boarding_skip:
                done();
                break;
        }
    }

    /**
     * Starts SMS login without finishing this activity or setting flags, so pressing back returns
     * to the introduction.
     */
    private void done() {
        Intent intent = new Intent(getBaseContext(), SMSLogin2Stage1.class);
        startActivity(intent);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // With 3 pages the last index is 3 - 1 = 2; selecting page 2 shows the done text, and
        // moving back to 0 or 1 restores the skip text.
        if (position == mSectionsPagerAdapter.getCount() - 1) {
            skip.setText(R.string.on_boarding_action_done);
        } else
            skip.setText(R.string.on_boarding_skip);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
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
            // Positions outside 0 to 2 have no title.
            return null;
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The framework recreates fragments through this no-argument constructor, so the section
         * number travels in the arguments Bundle instead.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        private int mSectionNumber;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Relies on the fragment having been built by newInstance; the Bundle is where the
            // number survives recreation.
            mSectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView;
            // Sections 1 to 3 inflate their own layouts; any other number yields an empty View,
            // which has no done button.
            switch (mSectionNumber) {
                case 1:
                    rootView = inflater.inflate(R.layout.fragment_on_boarding_1, container, false);
                    break;
                case 2:
                    rootView = inflater.inflate(R.layout.fragment_on_boarding_2, container, false);
                    break;
                case 3:
                    rootView = inflater.inflate(R.layout.fragment_on_boarding_3, container, false);
                    break;
                default:
                    rootView = new View(getContext());
            }
            // Only a page layout containing action_done gets the handler, and it casts the host
            // activity to OnBoardingPreLogin, so the fragment must live in that activity.
            View actionDone = rootView.findViewById(R.id.action_done);
            if (actionDone != null)
                actionDone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnBoardingPreLogin) getActivity()).done();
                    }
                });
            return rootView;

        }
    }
}
