/*
 * Hosts two ranking pages in a ViewPager under a TabLayout. Tab selections move the pager, and
 * page swipes move the selected tab through TabLayoutOnPageChangeListener, so the two stay in step
 * both ways. StatsPagerAdapter supplies the pages through the child fragment manager: the country
 * ranking at position 0 and the region ranking at 1. It creates each page once and caches it in
 * this fragment's fields.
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

public class AllTimeStatsFragment extends Fragment {


    public AllTimeRegionRankingFragment allTimeRegionFragment;
    public AllTimeCountryRankingFragment allTimeCountryFragment;
    public TabLayout tabLayout;
    public ViewPager viewPager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout
                .fragment_alltime_stats, container, false);

        // Ranking Tabs
        tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.tab_viewpager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position is used directly as the page index, so tab order must match
                // getItem's order.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Keeps the tab indicator in step with swipes; without it only tab taps would change the
        // shown tab.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // The child fragment manager ties the pages' lifecycle to this fragment rather than to the
        // activity.
        StatsPagerAdapter adapter = new StatsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);

        return view;
    }


    public class StatsPagerAdapter extends FragmentPagerAdapter {

        public StatsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the number of tabs; the pager asks getItem only for positions below this
            // count.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: {
                    // Created only on the first request and kept in the outer field, so later
                    // calls return the same instance.
                    if (allTimeCountryFragment == null) {
                        allTimeCountryFragment = new AllTimeCountryRankingFragment();
                    }

                    return allTimeCountryFragment;
                }
                case 1: {
                    if (allTimeRegionFragment == null) {
                        allTimeRegionFragment = new AllTimeRegionRankingFragment();
                    }

                    return allTimeRegionFragment;
                }
                default: {
                    return new CountryRankingFragment();
                }
            }
        }
    }


}
