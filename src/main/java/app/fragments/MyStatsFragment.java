/*
 * Shows three personal statistics pages, VehicleLogFragment, DeviceStatsFragment and
 * CountryRankingFragment2 at positions 0 to 2, in a ViewPager with a TabLayout. Each tab selection
 * moves the pager, and each page change selects the matching tab. The pages are nested through the
 * child fragment manager, and the adapter keeps each position's instance in this fragment's
 * fields.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralvevan.teslaradar.R;

public class MyStatsFragment extends Fragment {

    public ViewPager viewPager;

    public TabLayout tabLayout;

    public VehicleLogFragment viewsFragment;
    public DeviceStatsFragment deviceFragment;
    public CountryRankingFragment2 summaryFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_stats, container, false);

        tabLayout = v.findViewById(R.id.tab_layout);
        viewPager = v.findViewById(R.id.tab_viewpager);


        TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab index doubles as the page index, so tab order follows getItem's cases.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };
        // register the tab listener only once
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        // Moves the tab indicator while swiping and selects the tab of the page the pager lands
        // on.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.setAdapter(new MyStatsPagerAdapter(getChildFragmentManager()));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public class MyStatsPagerAdapter extends FragmentPagerAdapter {

        public MyStatsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Runs only for positions whose fragment the child fragment manager does not hold yet. The
         * fields make repeated calls for one position return the same instance, so two calls with
         * i = 2 give one CountryRankingFragment2.
         */
        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0:
                    if (viewsFragment == null) {
                        viewsFragment = new VehicleLogFragment();
                    }
                    return viewsFragment;
                case 1:
                    if (deviceFragment == null) {
                        deviceFragment = new DeviceStatsFragment();
                    }
                    return deviceFragment;
                case 2:
                    if (summaryFragment == null) {
                        summaryFragment = new CountryRankingFragment2();
                    }
                    return summaryFragment;
                default:
                    // While getCount returns 3, the pager never asks for positions beyond 2; such
                    // a position would get a new, unstored VehicleLogFragment.
                    return new VehicleLogFragment();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
