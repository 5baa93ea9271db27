package com.ralvevan.teslaradar.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.ralvevan.teslaradar.R;
import com.ralvevan.teslaradar.helper.RankedDevice;

/**
 * Shows one ranked device, handed over as JSON in the extra com.ralvevan.teslaradar.json.
 */
public class RadarScoreActivity extends AppCompatActivity {

    public RankedDevice device;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar_score);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        device = new Gson().fromJson(getIntent().getStringExtra("com.ralvevan.teslaradar.json"), RankedDevice.class);

        String name = device.getDeviceName() != null ? device.getDeviceName() : "TeslaRadar User";
        ((TextView) findViewById(R.id.radarscore_device_name)).setText(name);
        ((TextView) findViewById(R.id.radarscore_place)).setText(device.getRegionName() + ", " + device.getCountryName());
        ((TextView) findViewById(R.id.radarscore_rank)).setText(Integer.toString(device.getRank()));
        ((TextView) findViewById(R.id.radarscore_points)).setText(Integer.toString(device.getRadarPoints()));
    }
}
