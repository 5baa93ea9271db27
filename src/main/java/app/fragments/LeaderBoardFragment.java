/*
 * Builds a screen of three ranking lists. onCreateView inflates the layout, links tabs and pager
 * so each follows the other, and attaches an adapter that creates each ranking fragment on demand.
 * The pages belong to the child fragment manager, so they are nested in this fragment rather than
 * in the activity.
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

/**
 * Hosts three ranking pages in a ViewPager; selecting a tab moves the pager to that tab's
 * position, and the pager reports page changes through a TabLayoutOnPageChangeListener built on
 * the same tab layout.
 */
public class LeaderBoardFragment extends Fragment {

    public ViewPager viewPager;
    public TabLayout tabLayout;

    /**
     * Pages 0, 1 and 2, each cached here on its first request.
     */
    public DeviceRankingFragment deviceRankingFragment;
    public CountryRankingFragment countryRankingFragment;
    public RegionRankingFragment regionRankingFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_leader_board, container, false);

        tabLayout = v.findViewById(R.id.tab_layout);
        viewPager = v.findViewById(R.id.tab_viewpager);

        TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Uses the tab's position directly as the page index, so tab order must match the
                // order of cases in getItem.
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

        // Handles the other direction: swiping moves the tab indicator and selects the tab at the
        // new page position.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.setAdapter(new LeaderBoardPagerAdapter(getChildFragmentManager()));

        return v;
    }

    public class LeaderBoardPagerAdapter extends FragmentPagerAdapter {

        public LeaderBoardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when the child fragment manager has no fragment yet
         * for position i. The null checks then return the instance kept in the outer field, so
         * asking for page 1 twice gives the same CountryRankingFragment.
         */
        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0:
                    if (deviceRankingFragment == null) {
                        deviceRankingFragment = new DeviceRankingFragment();
                    }
                    return deviceRankingFragment;
                case 1:
                    if (countryRankingFragment == null) {
                        countryRankingFragment = new CountryRankingFragment();
                    }
                    return countryRankingFragment;
                case 2:
                    if (regionRankingFragment == null) {
                        regionRankingFragment = new RegionRankingFragment();
                    }
                    return regionRankingFragment;
                // Positions outside 0..2 get a fresh DeviceRankingFragment that is stored in no
                // field.
                default:
                    return new DeviceRankingFragment();
            }
        }

        @Override
        public int getCount() {
            // Three pages, one for each of cases 0, 1 and 2 in getItem; any higher count would
            // send the extra positions to the default branch.
            return 3;
        }
    }
}
