/*
 * Lists ranked devices read from the shared rankings and opens a score screen for a tapped device,
 * passing the device as JSON. onCreateView and onResume both read
 * getDeviceRanking().getRankedDevices(). An empty result shows either the curtain or the stats
 * layout, depending on statsDownloadEnabled. A non-empty one installs a new DeviceRankingAdapter
 * and item click listener and hides both overlays. A local broadcast receiver, registered between
 * onStart and onStop, calls onResume on a rankings-updated action so the list is rebuilt.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import adapters.DeviceRankingAdapter;
import com.ralvevan.teslaradar.R;
import com.ralvevan.teslaradar.TeslaRadar;
import com.ralvevan.teslaradar.activities.RadarScoreActivity;
import com.ralvevan.teslaradar.helper.RankedDevice;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class DeviceRankingFragment extends Fragment {

    /**
     * A failed lookup leaves an empty list here rather than the previous contents.
     */
    public List<RankedDevice> devices;
    public BroadcastReceiver updateReceiver;
    public ListView rankingList;
    public boolean statsDownloadEnabled = true;
    public RelativeLayout curtainLayout;
    public RelativeLayout statsLayout;
    public DeviceRankingAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_device_ranking, container, false);

        try {
            // Any exception in this call chain, such as missing rankings, becomes an empty list so
            // the size check below can go ahead.
            devices = TeslaRadar.instance.rankings.getDeviceRanking().getRankedDevices();
        } catch (Exception e) {
            e.printStackTrace();
            devices = new ArrayList<>();
        }

        rankingList = view.findViewById(R.id.list_device_ranking);
        curtainLayout = view.findViewById(R.id.curtain);
        statsLayout = view.findViewById(R.id.stats);

        // Read once here. onResume reuses this copy instead of reading the app-wide flag again.
        statsDownloadEnabled = TeslaRadar.instance.statsDownloadEnabled;

        // When empty, disabled downloading shows statsLayout and enabled downloading shows the
        // curtain. No adapter is set, so the list keeps whatever it had.
        if (devices.size() == 0) {

            if (! statsDownloadEnabled) {
                curtainLayout.setVisibility(View.INVISIBLE);
                statsLayout.setVisibility(View.VISIBLE);
            } else {
                curtainLayout.setVisibility(View.VISIBLE);
                statsLayout.setVisibility(View.INVISIBLE);
            }

        } else {


            adapter = new DeviceRankingAdapter(
                    getContext(),
                    devices
            );

            // The tapped item is read from the adapter view itself, so the listener follows
            // whichever adapter is set when the click happens.
            rankingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                    Intent intent = new Intent(getContext().getApplicationContext(), RadarScoreActivity.class);
                    Gson serializer = new Gson();

                    RankedDevice device = (RankedDevice) a.getItemAtPosition(i);
                    // The receiving activity gets the whole device as one JSON string extra under
                    // the json key, not as separate fields.
                    String devJson = serializer.toJson(device);

                    intent.putExtra("com.ralvevan.teslaradar.json", devJson);
                    getContext().startActivity(intent);
                }
            });

            rankingList.setAdapter(adapter);
            curtainLayout.setVisibility(View.INVISIBLE);
            statsLayout.setVisibility(View.INVISIBLE);
        }

        updateReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
                // Matches the action in the IntentFilter built in onStart. Exceptions from the
                // reload are ignored.
                if (intent.getAction().equals("com.ralvevan.teslaradar.rankings_updated")){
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
     * Re-reads the rankings and replaces the adapter on every resume. As in onCreateView, an
     * empty result shows the curtain or statsLayout.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            devices = TeslaRadar.instance.rankings.getDeviceRanking().getRankedDevices();
        } catch (Exception e) {
            e.printStackTrace();
            devices = new ArrayList<>();
        }

        // Same empty-state rule as onCreateView, written as conditionals: enabled means curtain
        // visible and stats invisible; disabled means the reverse.
        if (devices.size() == 0) {
            curtainLayout.setVisibility(statsDownloadEnabled ? View.VISIBLE : View.INVISIBLE);
            statsLayout.setVisibility(statsDownloadEnabled ? View.INVISIBLE : View.VISIBLE);
        } else {
            curtainLayout.setVisibility(View.INVISIBLE);
            statsLayout.setVisibility(View.INVISIBLE);
            adapter = new DeviceRankingAdapter(
                    getContext(),
                    devices
            );

            // Replaced on every non-empty resume, together with the adapter.
            rankingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                    Intent intent = new Intent(getContext().getApplicationContext(), RadarScoreActivity.class);
                    Gson serializer = new Gson();

                    RankedDevice device = (RankedDevice) a.getItemAtPosition(i);
                    String devJson = serializer.toJson(device);

                    intent.putExtra("com.ralvevan.teslaradar.json", devJson);
                    getContext().startActivity(intent);
                }
            });

            rankingList.setAdapter(adapter);
            curtainLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart(){
        super.onStart();
        // Registered here and removed in onStop, so ranking broadcasts are handled only while
        // started.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver((updateReceiver),
                new IntentFilter("com.ralvevan.teslaradar.rankings_updated")
        );
    }

    @Override
    public void onStop(){
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
    }
}
