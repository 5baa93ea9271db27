package app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import adapters.RegionRankingAdapter;
import androidx.fragment.app.Fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvevan.teslaradar.R;
import com.ralvevan.teslaradar.TeslaRadar;
import com.ralvevan.teslaradar.helper.RankedRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the all-time region ranking and reloads it whenever a rankings update broadcast arrives
 * while the fragment is started.
 */
public class AllTimeRegionRankingFragment extends Fragment {

    public boolean statsDownloadEnabled = true;


    public BroadcastReceiver rankingsReceiver;

    public ListView rankingList;
    public RelativeLayout curtainLayout;
    public RelativeLayout statsLayout;
    public List<RankedRegion> rankedRegions;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout
                .fragment_region_ranking, container, false);

        rankingList = view.findViewById(R.id.list_region_ranking);
        curtainLayout = view.findViewById(R.id.curtain);
        statsLayout = view.findViewById(R.id.stats);

        // With stats download disabled, an empty ranking shows the stats layout instead of the
        // curtain.
        statsDownloadEnabled = TeslaRadar.instance.statsDownloadEnabled;


        // Any failure while fetching falls back to an empty list, so the empty-state views are
        // shown.
        try {
            rankedRegions = TeslaRadar.instance.rankings.getAllRegionRanking().getRankedRegions();
        } catch (Exception e) {
            e.printStackTrace();
            rankedRegions = new ArrayList<>();
        }

        // Check if there are rankings at all
        if (rankedRegions.size() == 0) {
            // If there are no rankings, hide the list and display the curtain or the stats layout
            if (!statsDownloadEnabled) {
                curtainLayout.setVisibility(View.INVISIBLE);
                statsLayout.setVisibility(View.VISIBLE);
            } else {
                curtainLayout.setVisibility(View.VISIBLE);
                statsLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            // If there are rankings, display the list and hide the curtain
            RegionRankingAdapter adapter = new RegionRankingAdapter(getContext(), rankedRegions);
            rankingList.setAdapter(adapter);
            curtainLayout.setVisibility(View.INVISIBLE);
            statsLayout.setVisibility(View.INVISIBLE);
        }

        // Set receiver to update rankings whenever they change
        rankingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter registered in onStart only delivers this action.
                if (intent.getAction().equals("com.ralvevan.teslaradar.rankings_updated")) {
                    try {
                        // Calls onResume directly to reload and rebind; failures during that
                        // refresh are ignored.
                        onResume();
                    } catch (Exception e) {

                    }
                }
            }
        };

        return view;
    }

    /**
     * Runs after onCreateView, so the views are set. Chooses the curtain and the stats layout as
     * onCreateView does.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            rankedRegions = TeslaRadar.instance.rankings.getAllRegionRanking().getRankedRegions();
        } catch (Exception e) {
            e.printStackTrace();
            rankedRegions = new ArrayList<>();
        }

        // Check if there are rankings at all
        if (rankedRegions.size() == 0) {
            // If there are no rankings, display the curtain or the stats layout
            curtainLayout.setVisibility(statsDownloadEnabled ? View.VISIBLE : View.INVISIBLE);
            statsLayout.setVisibility(statsDownloadEnabled ? View.INVISIBLE : View.VISIBLE);
        } else {
            // If there are rankings, display the list and hide the curtain and the stats layout
            RegionRankingAdapter adapter = new RegionRankingAdapter(getContext(), rankedRegions);
            rankingList.setAdapter(adapter);
            curtainLayout.setVisibility(View.INVISIBLE);
            statsLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }


    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started; updates sent while stopped are missed, but onResume
        // reloads on return.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(rankingsReceiver,
                new IntentFilter("com.ralvevan.teslaradar.rankings_updated"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(rankingsReceiver);
    }

}
