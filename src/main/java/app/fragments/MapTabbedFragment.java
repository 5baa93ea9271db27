/*
 * Hosts two map pages in a ViewPager nested in this fragment: page 0 is a MapFragment and page 1
 * is a MapAllFragment. A TabLayout is kept in step both ways, since selecting a tab moves the
 * pager and a page change selects the tab. The adapter stores each page's instance in the fields
 * below and reuses it for positions 0 and 1.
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

public class MapTabbedFragment extends Fragment {

    public ViewPager viewPager;

    public TabLayout tabLayout;

    public MapFragment mapFragment;
    public MapAllFragment mapAllFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map_tabbed, container, false);

        tabLayout = v.findViewById(R.id.tab_layout);
        viewPager = v.findViewById(R.id.tab_viewpager);

        TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab's position is used as the page index unchanged.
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

        // Reverse direction: a swipe to a page selects the tab at that position.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // The child fragment manager nests both map fragments under this one.
        viewPager.setAdapter(new MapTabbedPagerAdapter(getChildFragmentManager()));

        return v;
    }

    public class MapTabbedPagerAdapter extends FragmentPagerAdapter {

        public MapTabbedPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Called only for positions the child fragment manager does not hold yet; for i = 1 the
         * first call creates mapAllFragment and later calls return it.
         */
        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0:
                    if (mapFragment == null) {
                        mapFragment = new MapFragment();
                    }
                    return mapFragment;
                case 1:
                    if (mapAllFragment == null) {
                        mapAllFragment = new MapAllFragment();
                    }
                    return mapAllFragment;
                default:
                    // Positions other than 0 and 1 get a new MapFragment that is not stored.
                    return new MapFragment();
            }
        }

        @Override
        public int getCount() {
            // Two pages, matching the two cases in getItem.
            return 2;
        }
    }
}
