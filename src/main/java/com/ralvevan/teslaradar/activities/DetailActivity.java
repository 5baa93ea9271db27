/*
 * Shows one vehicle's details and its logged positions, using the vehicle id from the starting
 * intent. onCreate binds the views and loads logs from the shared TeslaRadar store into a
 * VehicleLogAdapter. It wires two actions: tapping a log opens its coordinates in a map app, and
 * the floating button opens EditVehicleActivity for the same vehicle. updateDetails fills the
 * header from the first log's vehicle and records the nickname that the tap handler later uses as
 * the map label. onResume reloads the logs and calls updateDetails again, so the header reflects
 * edits made on the edit screen.
 */
package com.ralvevan.teslaradar.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralvevan.teslaradar.R;
import com.ralvevan.teslaradar.TeslaRadar;
import com.ralvevan.teslaradar.database.model.Vehicle;
import com.ralvevan.teslaradar.database.model.VehicleLog;

import java.util.List;

import adapters.VehicleLogAdapter;

public class DetailActivity extends AppCompatActivity {

    /**
     * Rows come from the list passed to VehicleLogAdapter; the item click listener turns a tapped
     * row into a map intent.
     */
    public ListView logList;
    public ImageView carIcon;
    public ImageView colorIcon;
    public ImageView variantIcon;
    public ImageView rangeIcon;
    /**
     * Set by updateDetails to the vehicle's nickname, or to an empty string when it has none; the
     * row click handler reads it to choose the map label.
     */
    public String nickname;

    public TextView teslaIdText;
    public TextView beaconCText;
    public TextView beaconDText;
    public TextView beaconPText;
    public TextView beaconRText;
    public TextView vehicleIdText;
    public TextView vehicleVinText;

    /**
     * Id read from the launching intent's extra. It is used for the log query and passed on under
     * the same extra key to the edit screen.
     */
    public String vehicleId;


    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Both flags are set so the toolbar shows the up arrow that onSupportNavigateUp handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // getStringExtra returns null when the extra is absent, and that value would be passed on
        // unchanged to getLogs.
        vehicleId = getIntent().getStringExtra("com.ralvevan.teslaradar.vehicle.id");


        carIcon = findViewById(R.id.iconCar);
        teslaIdText = findViewById(R.id.textTeslaId);

        beaconCText = findViewById(R.id.beacon_c);
        beaconDText = findViewById(R.id.beacon_d);
        beaconPText = findViewById(R.id.beacon_p);
        beaconRText = findViewById(R.id.beacon_r);
        vehicleIdText = findViewById(R.id.vehicle_id);
        vehicleVinText = findViewById(R.id.vehicle_vin);

        logList = findViewById(R.id.viewList);

        colorIcon = findViewById(R.id.detail_color);
        variantIcon = findViewById(R.id.detail_variant);
        rangeIcon = findViewById(R.id.detail_range);

        // Asks the store for this vehicle's logs with a limit argument of 20. The same list feeds
        // both the adapter and the first updateDetails call.
        List<VehicleLog> list = TeslaRadar.instance.vehicleStore.getLogs(vehicleId, 20);
        VehicleLogAdapter adapter = new VehicleLogAdapter(this, list);
        logList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions index the adapter's list, so each getItemAtPosition call returns the
                // VehicleLog of the tapped row.
                String lat = ((VehicleLog)adapterView.getItemAtPosition(i)).getLatitude().toString();
                String lon = ((VehicleLog)adapterView.getItemAtPosition(i)).getLongitude().toString();
                String name = "";
                // A non-empty nickname wins as the label; otherwise the log's own vehicle
                // identification is used.
                if(nickname.length() > 0) {
                    name = nickname;
                } else {
                    name = ((VehicleLog)adapterView.getItemAtPosition(i)).getVehicleIdentification();
                }

                // open the logged position in a map app, labelled with the vehicle name
                Uri gmmIntentUri = Uri.parse("geo:"+lat+","+lon+"?q="+lat+","+lon+"("+name+")");
                // With latitude 52.5, longitude 13.4 and name Red, the URI is
                // geo:52.5,13.4?q=52.5,13.4(Red); the q part asks the map to place a pin carrying
                // that label.
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                startActivity(mapIntent);

            }
        });



        logList.setAdapter(adapter);

        FloatingActionButton fab = findViewById(R.id.fab);
        // Opens the edit screen for the same vehicle. On return, onResume reloads the logs so
        // saved changes appear here.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), EditVehicleActivity.class);
                intent.putExtra("com.ralvevan.teslaradar.vehicle.id", vehicleId);
                startActivity(intent);
            }
        });

        updateDetails(list);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reading on every resume picks up changes written by EditVehicleActivity. On first
        // start this repeats the load already done in onCreate.
        List<VehicleLog> list = TeslaRadar.instance.vehicleStore.getLogs(vehicleId, 20);
        updateDetails(list);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Fills the header from the vehicle of the first log in the list, looked up by that log's
     * identification rather than by vehicleId. An empty list leaves every view and nickname
     * unchanged.
     */
    public final void updateDetails(List<VehicleLog> list) {
        if(list.size() > 0) {
            VehicleLog log = list.get(0);
            Vehicle vehicle = TeslaRadar.instance.vehicleStore.getVehicle(log.getVehicleIdentification());
            if(vehicle.getNickname() != null && vehicle.getNickname().length() > 0) {
                nickname = vehicle.getNickname();
                teslaIdText.setText(vehicle.getNickname());
            } else {
                nickname = "";
                teslaIdText.setText(vehicle.getVehicleIdentification());
            }

            // Each beacon label turns accent-coloured when its matching beacon value is non-null
            // and non-empty; otherwise this method does not touch its colour.
            if(vehicle.getBeaconC() != null && vehicle.getBeaconC().length() > 0) {
                beaconCText.setTextColor(getResources().getColor(R.color.colorAccent, null));
            }
            if(vehicle.getBeaconD() != null && vehicle.getBeaconD().length() > 0) {
                beaconDText.setTextColor(getResources().getColor(R.color.colorAccent, null));
            }
            if(vehicle.getBeaconP() != null && vehicle.getBeaconP().length() > 0) {
                beaconPText.setTextColor(getResources().getColor(R.color.colorAccent, null));
            }
            if(vehicle.getBeaconR() != null && vehicle.getBeaconR().length() > 0) {
                beaconRText.setTextColor(getResources().getColor(R.color.colorAccent, null));
            }
            vehicleIdText.setText(vehicle.getVehicleIdentification());
            // The VIN text is explicitly cleared when the VIN is missing, so a value shown by an
            // earlier call does not remain after a refresh.
            if(vehicle.getVehicleVin() != null && vehicle.getVehicleVin().length() > 0) {
                vehicleVinText.setText(vehicle.getVehicleVin());
            } else {
                vehicleVinText.setText("");
            }

            // Each of the four switches maps a stored code to a drawable, and any code without a
            // case shows ic_vehicle_empty. TYPE_UNKNOWN and TYPE_UNKNOWN_CHECKED get their own
            // icons rather than the empty one.
            int t = vehicle.getVehicleType();
            switch(t) {
                case Vehicle.TYPE_MODEL3:
                    carIcon.setImageResource(R.drawable.ic_vehicle_model3);
                    break;
                case Vehicle.TYPE_UNKNOWN:
                    carIcon.setImageResource(R.drawable.ic_vehicle_model3y);
                    break;
                case Vehicle.TYPE_MODELS:
                    carIcon.setImageResource(R.drawable.ic_vehicle_models);
                    break;
                case Vehicle.TYPE_MODELX:
                    carIcon.setImageResource(R.drawable.ic_vehicle_modelx);
                    break;
                case Vehicle.TYPE_MODELY:
                    carIcon.setImageResource(R.drawable.ic_vehicle_modely);
                    break;
                case Vehicle.TYPE_UNKNOWN_CHECKED:
                    carIcon.setImageResource(R.drawable.ic_vehicle_model3yc);
                    break;
                default:
                    carIcon.setImageResource(R.drawable.ic_vehicle_empty);
            }


            t = vehicle.getVehicleColor();
            switch(t) {
                case Vehicle.COLOR_BLACK:
                    colorIcon.setImageResource(R.drawable.ic_vehicle_color_black);
                    break;
                case Vehicle.COLOR_BLUE:
                    colorIcon.setImageResource(R.drawable.ic_vehicle_color_blue);
                    break;
                case Vehicle.COLOR_GRAY:
                    colorIcon.setImageResource(R.drawable.ic_vehicle_color_gray);
                    break;
                case Vehicle.COLOR_RED:
                    colorIcon.setImageResource(R.drawable.ic_vehicle_color_red);
                    break;
                case Vehicle.COLOR_WHITE:
                    colorIcon.setImageResource(R.drawable.ic_vehicle_color_white);
                    break;
                default:
                    colorIcon.setImageResource(R.drawable.ic_vehicle_empty);
            }

            t = vehicle.getVehicleVariant();
            switch(t) {
                case Vehicle.VARIANT_AWD:
                    variantIcon.setImageResource(R.drawable.ic_vehicle_variant_dualmotor);
                    break;
                case Vehicle.VARIANT_PERFORMANCE:
                    variantIcon.setImageResource(R.drawable.ic_vehicle_variant_performance);
                    break;
                case Vehicle.VARIANT_RWD:
                    variantIcon.setImageResource(R.drawable.ic_vehicle_variant_rear_motor);
                    break;
                default:
                    variantIcon.setImageResource(R.drawable.ic_vehicle_empty);
            }

            t = vehicle.getVehicleRange();
            switch(t) {
                case Vehicle.RANGE_LONGRANGE:
                    rangeIcon.setImageResource(R.drawable.ic_vehicle_range_longrange);
                    break;
                case Vehicle.RANGE_STANDARD:
                    rangeIcon.setImageResource(R.drawable.ic_vehicle_range_standard);
                    break;
                case Vehicle.RANGE_STANDARD_PLUS:
                    rangeIcon.setImageResource(R.drawable.ic_vehicle_range_standard_plus);
                    break;
                default:
                    rangeIcon.setImageResource(R.drawable.ic_vehicle_empty);
            }
        }
    }
}
