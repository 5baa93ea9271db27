/*
 * Displays the device's own statistics from the shared deviceStats object: rank, activity times,
 * counts, location, per-category scores and a row of country flags. onCreateView binds every view,
 * routes clicks to this fragment, takes layout params from a template flag image, then fills the
 * screen through populateStats. onResume and an update broadcast call populateStats again, so one
 * code path both fills and refreshes the display. onClick acts on whichever view was tapped: it
 * opens the score link, opens the store listing, or swaps in SettingsFragment to set a device
 * name. The broadcast receiver is registered only between onStart and onStop.
 */
package app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.sharing.TimeAgo;
import com.ralvevan.teslaradar.R;
import com.ralvevan.teslaradar.TeslaRadar;
import com.ralvevan.teslaradar.helper.DeviceStats;

import java.io.InputStream;
import java.util.StringTokenizer;

public class DeviceStatsFragment extends Fragment implements View.OnClickListener {

    public ImageView flagIcon;
    /**
     * Taken from the flags_image view in the layout and reused for every flag added to the row, so
     * all added flags share its size settings.
     */
    public ViewGroup.LayoutParams flagLayoutParams;
    public TextView rankView;
    public TextView latestActivityView;
    public TextView firstActivityView;
    public TextView countriesView;
    public TextView vehiclesView;
    public TextView observationsView;
    public TextView deviceNameView;
    public TextView deviceTypeView;
    public TableRow countryFlagsRow;
    public ImageView flagsImage;
    public TextView locationView;
    public TextView refsView;
    public TextView refsScoreView;
    public TextView firstView;
    public TextView firstScoreView;
    public TextView viewsView;
    public TextView viewsScoreView;
    public TextView oocView;
    public TextView oocScoreView;
    public TextView radarScoreView;
    public TextView radarScoreLink;
    public Button upgradeButton;
    public RelativeLayout curtainLayout;
    public RelativeLayout warningLayout;
    public BroadcastReceiver updateReceiver;


    /**
     * Refills every view from the shared stats. A missing stats object is replaced by a new
     * DeviceStats. A null first-activity time counts as no stats yet: only the curtain is shown
     * and every other view is left untouched.
     */
    public void populateStats() {
        DeviceStats stats = TeslaRadar.instance.deviceStats;

        if (stats == null) {
            stats = new DeviceStats();
        }

        if (stats.getFirstActivity() == null) {
            curtainLayout.setVisibility(View.VISIBLE);
        } else {
            curtainLayout.setVisibility(View.INVISIBLE);

            // my_version stays null when the package lookup fails. With a known store version the
            // warning then shows, because equals(null) is false.
            String ps_ver = TeslaRadar.instance.playStoreVersion;
            String my_version = null;

            try {
                PackageInfo pInfo = getContext().getApplicationContext().getPackageManager().getPackageInfo("com.ralvevan.teslaradar", 0);
                my_version= pInfo.versionName;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }




            // Show the upgrade warning only when the Play Store reports a different version
            if(ps_ver != null) {
                if (ps_ver.equals(my_version)) {
                    warningLayout.setVisibility(View.GONE);
                } else {
                    warningLayout.setVisibility(View.VISIBLE);
                }
            } else {
                warningLayout.setVisibility(View.GONE);
            }


            // The file name is the lowercased country code under the flags asset folder, e.g. code
            // DE gives flags/de.png. Any failure, such as a null code or a missing file, leaves
            // the previous flag image in place.
            try {
                String filename = "flags/" + stats.getCountryCode().toLowerCase() + ".png";
                AssetManager am = getContext().getApplicationContext().getAssets();
                InputStream is = am.open(filename);

                Drawable d = Drawable.createFromStream(is, null);
                flagIcon.setImageDrawable(d);
                is.close();
            } catch (Exception ignored) {
            }

            String devName = stats.getDeviceName();
            // Only a device without a name gets the click handler that opens the settings screen,
            // and its placeholder text invites the tap.
            if (devName == null) {
                devName = "Click to set a Name";
                deviceNameView.setOnClickListener(this);
            }
            deviceNameView.setText(devName);
            rankView.setText(Integer.toString(stats.getRank()));

            // A null latest-activity timestamp shows "unknown" instead of being passed to TimeAgo.
            if (stats.getLatestActivity() != null) {
                latestActivityView.setText(TimeAgo.formatTimestampAgo(stats.getLatestActivity()));
            } else {
                latestActivityView.setText("unknown");
            }

            if (stats.getFirstActivity() != null) {
                firstActivityView.setText(TimeAgo.formatTimestampAgo(stats.getFirstActivity()));
            } else {
                latestActivityView.setText("unknown");
            }
            // The manufacturer is shown only together with a model. For example, manufacturer X
            // and model Y give "X, Y"; with no model the text is "unknown".
            String devInfo = "unknown";
            if (stats.getDeviceModel() != null) {
                devInfo = stats.getDeviceManufacturer() + ", " + stats.getDeviceModel();
                deviceTypeView.setText(devInfo);
            } else {
                deviceTypeView.setText(devInfo);
            }

            vehiclesView.setText(Integer.toString(stats.getTotalVehicleCount()));
            countriesView.setText(Integer.toString(stats.getTotalCountries()));
            observationsView.setText(Integer.toString(stats.getTotalViewEvents()));

            locationView.setText(stats.getRegionName() + ", " + stats.getCountryName());

            // Each score is its count times a fixed weight: views times 1, outside-country views
            // times 5, first views times 15, referrals times 100. For example, 3 first views show
            // a score of 45.
            viewsView.setText(Integer.toString(stats.getSpottedVehicles()));
            viewsScoreView.setText(Integer.toString(stats.getSpottedVehicles()));
            oocView.setText(Integer.toString(stats.getOutsideCountryViews()));
            oocScoreView.setText(Integer.toString((stats.getOutsideCountryViews() * 5)));
            firstView.setText(Integer.toString(stats.getFirstViews()));
            firstScoreView.setText(Integer.toString((stats.getFirstViews() * 15)));
            refsView.setText(Integer.toString(stats.getReferrals()));
            refsScoreView.setText(Integer.toString((stats.getReferrals() * 100)));

            // The total comes from getRadarPoints, not from summing the four score rows above.
            radarScoreView.setText(Integer.toString(stats.getRadarPoints()));

            // Codes are comma-separated, so "DE,fr" yields two tokens and two flags, loaded from
            // flags/de.png and flags/fr.png. StringTokenizer treats consecutive commas as one
            // delimiter and returns no empty tokens.
            String countryCodes = stats.getTotalCountryCodes();
            StringTokenizer cCodes = new StringTokenizer(countryCodes, ",");

            // Cleared first so repeated calls from onResume and broadcasts do not append duplicate
            // flags.
            countryFlagsRow.removeAllViews();

            while (cCodes.hasMoreTokens()) {
                // An ImageView is added for every token even when its asset fails to load, so an
                // unknown code leaves a blank image in the row.
                ImageView cFlag = new ImageView(getContext());

                try {
                    String filename = "flags/" + cCodes.nextToken().toLowerCase() + ".png";
                    AssetManager am = getContext().getApplicationContext().getAssets();
                    InputStream is = am.open(filename);

                    Drawable d = Drawable.createFromStream(is, null);
                    cFlag.setImageDrawable(d);
                    cFlag.setLayoutParams(flagLayoutParams);

                    is.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                countryFlagsRow.addView(cFlag);
            }

        }
    }

    /**
     * Checks each target in turn. Only the score link and the upgrade button produce an intent;
     * the name view instead replaces the content frame with SettingsFragment.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;

        // Both URLs come from string resources and are opened with ACTION_VIEW.
        if (v.equals(radarScoreLink)) {
            String url = getContext().getApplicationContext().getString(R.string.radarscore_link);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }

        if (v.equals(upgradeButton)) {
            String url = getContext().getApplicationContext().getString(R.string.playstore_link);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }

        if (v.equals(deviceNameView)) {
            FragmentManager fragmentMgr = this.getActivity().getSupportFragmentManager();
            FragmentTransaction fragTrans = fragmentMgr.beginTransaction();

            // Replaces whatever occupies content_frame in the hosting activity. The transaction is
            // not added to the back stack.
            fragTrans.replace(R.id.content_frame, new SettingsFragment());
            fragTrans.commit();
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_stats, container, false);

        flagIcon = view.findViewById(R.id.icon_flag);
        rankView = view.findViewById(R.id.device_rank);
        latestActivityView = view.findViewById(R.id.latest_activity);
        firstActivityView = view.findViewById(R.id.first_activity);
        countriesView = view.findViewById(R.id.num_countries);
        vehiclesView = view.findViewById(R.id.num_vehicles);
        observationsView = view.findViewById(R.id.num_observations);
        deviceNameView = view.findViewById(R.id.device_name);
        deviceTypeView = view.findViewById(R.id.device_type);
        locationView = view.findViewById(R.id.location_text);
        viewsView = view.findViewById(R.id.number_views);
        viewsScoreView = view.findViewById(R.id.score_views_total);
        oocView = view.findViewById(R.id.number_ooc);
        oocScoreView = view.findViewById(R.id.score_ooc_total);
        firstView = view.findViewById(R.id.number_first);
        firstScoreView = view.findViewById(R.id.score_first_total);
        refsView = view.findViewById(R.id.number_refs);
        refsScoreView = view.findViewById(R.id.score_refs_total);
        radarScoreView = view.findViewById(R.id.radarscore_total);
        countryFlagsRow = view.findViewById(R.id.country_flags);
        curtainLayout = view.findViewById(R.id.curtain);
        flagsImage = view.findViewById(R.id.flags_image);
        radarScoreLink = view.findViewById(R.id.radarscore_link);
        upgradeButton = view.findViewById(R.id.upgrade_hint);
        warningLayout = view.findViewById(R.id.warning);

        // deviceNameView is not wired here. populateStats attaches its listener only when no name
        // is set.
        radarScoreLink.setOnClickListener(this);
        upgradeButton.setOnClickListener(this);
        // Must be read before populateStats, which applies these params to each new flag image.
        flagLayoutParams = flagsImage.getLayoutParams();

        // The screen is filled here and again by onResume, which runs after onCreateView, so the
        // first display is populated twice.
        populateStats();

        updateReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
                // Reloads through onResume. Any exception it throws is swallowed.
                if (intent.getAction().equals("com.ralvevan.teslaradar.devstats_updated")){
                    try {
                        onResume();
                    }  catch (Exception ignored) {

                    }
                }
            }
        };

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        populateStats();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Registered while started and removed in onStop, so stats broadcasts are handled only in
        // that window.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver((updateReceiver),
                new IntentFilter("com.ralvevan.teslaradar.devstats_updated")
        );
    }

    @Override
    public void onStop(){
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
    }
}
