/*
 * Shows the global observation events in a list. It reads them from the shared application state
 * when the view is built and again on each resume. Both paths use one visibility rule: with
 * events, the list gets a fresh GlobalActivityAdapter and both overlays are hidden; with none, the
 * curtain shows when stats downloading is enabled and the stats layout shows when it is not. A
 * local broadcast receiver is created in onCreateView and registered only between onStart and
 * onStop. It calls onResume when an activities-updated action arrives, so the list is rebuilt from
 * the latest data.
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import adapters.GlobalActivityAdapter;
import com.ralvevan.teslaradar.R;
import com.ralvevan.teslaradar.TeslaRadar;
import com.ralvevan.teslaradar.helper.ObservationEvent;

import java.util.ArrayList;
import java.util.List;

public class CountryRankingFragment2 extends Fragment {

    /**
     * Replaced whole on each read. It starts as an empty list so it is non-null before the first
     * read.
     */
    public List<ObservationEvent> observations = new ArrayList<>();
    public ListView countryList;
    public BroadcastReceiver updateReceiver;
    /**
     * Copied from application state in onCreateView only. onResume reuses this copy, so a change
     * to the app-wide flag shows up here only after the view is rebuilt.
     */
    public boolean statsDownloadEnabled = true;
    public RelativeLayout curtainLayout;
    public RelativeLayout statsLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_country_ranking, container, false);

        countryList = view.findViewById(R.id.list_country_ranking);
        curtainLayout = view.findViewById(R.id.curtain);
        statsLayout = view.findViewById(R.id.stats);

        statsDownloadEnabled = TeslaRadar.instance.statsDownloadEnabled;

        // Any exception while reading, such as a null globalActivity, becomes an empty list, so
        // the empty-state branch below runs instead of the view failing.
        try {
            observations = TeslaRadar.instance.globalActivity.getObservationEvents();
        } catch (Exception e) {
            observations = new ArrayList<>();
            e.printStackTrace();
        }

        // Null and empty are handled alike. For example, zero events with downloading disabled
        // sets no adapter, hides the curtain and shows statsLayout.
        if (observations != null && observations.size() != 0) {
            GlobalActivityAdapter obsAdapter = new GlobalActivityAdapter(
                    getContext(),
                    observations
            );

            countryList.setAdapter(obsAdapter);
            statsLayout.setVisibility(View.INVISIBLE);
            curtainLayout.setVisibility(View.INVISIBLE);

        } else {

            if (! statsDownloadEnabled) {
                curtainLayout.setVisibility(View.INVISIBLE);
                statsLayout.setVisibility(View.VISIBLE);
            } else {
                curtainLayout.setVisibility(View.VISIBLE);
                statsLayout.setVisibility(View.INVISIBLE);
            }
        }



        // Created here but registered in onStart, which runs after onCreateView, so the field is
        // set before registration.
        updateReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
                // Reloads by calling onResume. Any exception from that reload is swallowed, so a
                // broadcast never ends in a crash.
                if (intent.getAction().equals("com.ralvevan.teslaradar.activities_updated")){
                    try {
                        onResume();
                    }  catch (Exception ignored) {

                    }
                }
            }
        };

        return view;
    }

    /**
     * On resume, an empty result shows the curtain or statsLayout as in onCreateView, and the
     * list's current adapter stays as it was.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            observations = TeslaRadar.instance.globalActivity.getObservationEvents();
        } catch (Exception e) {
            observations = new ArrayList<>();
            e.printStackTrace();
        }

        if (observations == null || observations.size() == 0) {
            curtainLayout.setVisibility(statsDownloadEnabled ? View.VISIBLE : View.INVISIBLE);
            statsLayout.setVisibility(statsDownloadEnabled ? View.INVISIBLE : View.VISIBLE);
        } else {
            GlobalActivityAdapter obsAdapter = new GlobalActivityAdapter(
                    getContext(),
                    observations
            );

            countryList.setAdapter(obsAdapter);
            curtainLayout.setVisibility(View.INVISIBLE);
            statsLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart(){
        super.onStart();
        // Paired with the unregister in onStop, so the receiver fires only while the fragment is
        // started.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver((updateReceiver),
                new IntentFilter("com.ralvevan.teslaradar.activities_updated")
        );
    }

    @Override
    public void onStop(){
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
    }

}
