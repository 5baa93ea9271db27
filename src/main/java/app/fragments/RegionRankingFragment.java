/*
 * Lists region rankings taken from the shared application instance, and shows one of two
 * placeholder layouts when the list is empty. The rankings are read and the views set in
 * onCreateView, and again in every onResume. A local broadcast with the rankings-updated action
 * calls onResume to refresh the list. The receiver is created in onCreateView and registered only
 * between onStart and onStop, which the lifecycle runs after the view exists.
 */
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

import androidx.fragment.app.Fragment;

import adapters.RegionRankingAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvevan.teslaradar.R;
import com.ralvevan.teslaradar.TeslaRadar;
import com.ralvevan.teslaradar.helper.RankedRegion;

import java.util.ArrayList;
import java.util.List;

public class RegionRankingFragment extends Fragment {


    public ListView rankingList;
    public List<RankedRegion> regions;

    public BroadcastReceiver rankingsReceiver;
    public RelativeLayout curtain;
    public RelativeLayout statsLayout;

    /**
     * Copied from the application instance in onCreateView. onResume also uses this copy, so a
     * later change on the instance takes effect only when the view is rebuilt.
     */
    public boolean statsDownloadEnabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_region_ranking, container, false);
        rankingList = v.findViewById(R.id.list_region_ranking);
        curtain = v.findViewById(R.id.curtain);
        statsLayout = v.findViewById(R.id.stats);

        statsDownloadEnabled = TeslaRadar.instance.statsDownloadEnabled;

        // Any exception while reaching the ranking, such as a null link in the call chain, yields
        // an empty list, which then takes the placeholder branch.
        try {
            regions  = TeslaRadar.instance.rankings.getRegionRanking().getRankedRegions();
        } catch (Exception e) {
            e.printStackTrace();
            regions = new ArrayList<>();
        }
        // For an empty list, disabled downloads show statsLayout and hide curtain, while enabled
        // downloads do the reverse. A non-empty list gets a new adapter and hides both.
        if (regions.size() == 0) {
            if (!statsDownloadEnabled) {
                curtain.setVisibility(View.INVISIBLE);
                statsLayout.setVisibility(View.VISIBLE);
            } else {
                curtain.setVisibility(View.VISIBLE);
                statsLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            RegionRankingAdapter adapter = new RegionRankingAdapter(getContext(), regions);
            rankingList.setAdapter(adapter);
            curtain.setVisibility(View.INVISIBLE);
            statsLayout.setVisibility(View.INVISIBLE);
        }

        rankingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Re-runs onResume, which rereads the rankings and replaces the adapter.
                if (action.equals("com.ralvevan.teslaradar.rankings_updated")) {
                    try {
                        onResume();
                    } catch (Exception e) {

                    }
                }
            }
        };
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            regions  = TeslaRadar.instance.rankings.getRegionRanking().getRankedRegions();
        } catch (Exception e) {
            e.printStackTrace();
            regions = new ArrayList<>();
        }
        // The placeholders are chosen as in onCreateView.
        if (regions.size() == 0) {
            curtain.setVisibility(statsDownloadEnabled ? View.VISIBLE : View.INVISIBLE);
            statsLayout.setVisibility(statsDownloadEnabled ? View.INVISIBLE : View.VISIBLE);
        } else {
            RegionRankingAdapter adapter = new RegionRankingAdapter(getContext(), regions);
            rankingList.setAdapter(adapter);
            curtain.setVisibility(View.INVISIBLE);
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

        // Broadcasts sent while the fragment is stopped are not received. The list catches up
        // through onResume when the fragment returns.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(rankingsReceiver, new IntentFilter("com.ralvevan.teslaradar.rankings_updated"));
    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(rankingsReceiver);
    }
}
