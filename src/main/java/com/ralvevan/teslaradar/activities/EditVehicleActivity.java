/*
 * Lets the user edit a stored vehicle's nickname, VIN, ignore flag, colour, drive variant and
 * range. onCreate loads the vehicle named by the intent extra from the shared TeslaRadar store,
 * then presets the text fields, the checkbox and one radio button per group. Saving happens when
 * the toolbar up arrow is pressed: onSupportNavigateUp copies the form back into the same Vehicle
 * object and writes the columns to the VEHICLES table. It then leaves the screen, or stays with a
 * toast if the update throws. The save reads views and the vehicle that onCreate set, so onCreate
 * must run first.
 */
package com.ralvevan.teslaradar.activities;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.ralvevan.teslaradar.R;
import com.ralvevan.teslaradar.TeslaRadar;
import com.ralvevan.teslaradar.database.model.Vehicle;

import storage.RadarDatabase;

public class EditVehicleActivity extends AppCompatActivity implements View.OnClickListener {

    public TextInputEditText vinInput;
    public TextInputEditText nicknameInput;

    public CheckBox ignoreCheck;

    /**
     * Each group holds the radio buttons for one attribute. onCreate checks one per group from the
     * stored value, and the save reads them back in a fixed order, taking the first one checked.
     */
    public RadioButton colorRedRadio;
    public RadioButton colorBlueRadio;
    public RadioButton colorGrayRadio;
    public RadioButton colorWhiteRadio;
    public RadioButton colorBlackRadio;
    public RadioButton colorUnknownRadio;

    public RadioButton variantRwdRadio;
    public RadioButton variantAwdRadio;
    public RadioButton variantPerfRadio;
    public RadioButton variantUnknownRadio;

    public RadioButton rangeStandardRadio;
    public RadioButton rangeStandardPlusRadio;
    public RadioButton rangeLongRangeRadio;
    public RadioButton rangeUnknownRadio;


    public String vehicleId;
    /**
     * Loaded in onCreate and changed in place by onSupportNavigateUp before its values are copied
     * into the database update.
     */
    public Vehicle vehicle;

    @Override
    public void onClick(View view) {

    }

    @Override
    public boolean onSupportNavigateUp() {
        vehicle.setVehicleVin(vinInput.getText().toString());
        vehicle.setNickname(nicknameInput.getText().toString());
        vehicle.setVehicleIgnore(ignoreCheck.isChecked());
        // If no button in a group is checked, no branch runs and the vehicle keeps its previous
        // value. The unknown button writes 0.
        if(colorRedRadio.isChecked()) {
            vehicle.setVehicleColor(Vehicle.COLOR_RED);
        } else
        if(colorBlueRadio.isChecked()) {
            vehicle.setVehicleColor(Vehicle.COLOR_BLUE);
        } else
        if(colorGrayRadio.isChecked()) {
            vehicle.setVehicleColor(Vehicle.COLOR_GRAY);
        } else
        if(colorWhiteRadio.isChecked()) {
            vehicle.setVehicleColor(Vehicle.COLOR_WHITE);
        } else
        if(colorBlackRadio.isChecked()) {
            vehicle.setVehicleColor(Vehicle.COLOR_BLACK);
        } else
        if(colorUnknownRadio.isChecked()) {
            vehicle.setVehicleColor(0);
        }

        if(rangeLongRangeRadio.isChecked()) {
            vehicle.setVehicleRange(Vehicle.RANGE_LONGRANGE);
        } else
        if(rangeStandardRadio.isChecked()) {
            vehicle.setVehicleRange(Vehicle.RANGE_STANDARD);
        } else
        if(rangeStandardPlusRadio.isChecked()) {
            vehicle.setVehicleRange(Vehicle.RANGE_STANDARD_PLUS);
        } else
        if(rangeUnknownRadio.isChecked()) {
            vehicle.setVehicleRange(0);
        }

        if(variantRwdRadio.isChecked()) {
            vehicle.setVehicleVariant(Vehicle.VARIANT_RWD);
        } else
        if(variantAwdRadio.isChecked()) {
            vehicle.setVehicleVariant(Vehicle.VARIANT_AWD);
        } else
        if(variantPerfRadio.isChecked()) {
            vehicle.setVehicleVariant(Vehicle.VARIANT_PERFORMANCE);
        } else
        if(variantUnknownRadio.isChecked()) {
            vehicle.setVehicleVariant(0);
        }

        RadarDatabase store = TeslaRadar.instance.vehicleStore;
        // Seven columns are updated. updated_at comes from the store's getTimestamp, and the
        // boolean ignore flag is put as 1 or 0.
        ContentValues values = new ContentValues();
        values.put("vehicle_nickname", vehicle.getNickname());
        values.put("vehicle_color", vehicle.getVehicleColor());
        values.put("vehicle_vin", vehicle.getVehicleVin());
        values.put("vehicle_variant", vehicle.getVehicleVariant());
        values.put("vehicle_range", vehicle.getVehicleRange());
        values.put("updated_at", store.getTimestamp());
        values.put("vehicle_ignore", vehicle.getVehicleIgnore() ? 1 : 0);
        try {
            // The row is matched by vehicle_id, with the vehicle's identification as the bound
            // argument. Matching zero rows throws no exception, so the screen still closes.
            store.database.update("VEHICLES", values, "vehicle_id = ?", new String[]{vehicle.getVehicleIdentification()});
        } catch (Exception e) {
            // a failed update keeps the screen open, with the user's edits, and says so
            Toast.makeText(this, "Vehicle could not be saved", Toast.LENGTH_LONG).show();
            return true;
        }

        // The screen is left once the update has succeeded.
        onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_vehicle);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Same extra key that DetailActivity uses when it starts this screen.
        vehicleId = getIntent().getStringExtra("com.ralvevan.teslaradar.vehicle.id");

        vinInput = findViewById(R.id.edit_input_vin);
        nicknameInput = findViewById(R.id.edit_input_nickname);
        ignoreCheck = findViewById(R.id.edit_ignorevehicle);
        colorRedRadio = findViewById(R.id.edit_color_red);
        colorBlueRadio = findViewById(R.id.edit_color_blue);
        colorGrayRadio= findViewById(R.id.edit_color_gray);
        colorWhiteRadio = findViewById(R.id.edit_color_white);
        colorBlackRadio = findViewById(R.id.edit_color_black);
        colorUnknownRadio = findViewById(R.id.edit_color_unknown);

        variantRwdRadio = findViewById(R.id.edit_variant_rwd);
        variantAwdRadio = findViewById(R.id.edit_variant_awd);
        variantPerfRadio = findViewById(R.id.edit_variant_perf);
        variantUnknownRadio= findViewById(R.id.edit_variant_unknown);

        rangeStandardRadio = findViewById(R.id.edit_range_sr);
        rangeStandardPlusRadio = findViewById(R.id.edit_range_srp);
        rangeLongRangeRadio = findViewById(R.id.edit_range_lr);
        rangeUnknownRadio= findViewById(R.id.edit_range_unknown);

        // Every input is preset from this stored vehicle, so saving without edits writes back the
        // same radio choices and flag.
        vehicle = TeslaRadar.instance.vehicleStore.getVehicle(vehicleId);
        vinInput.setText(vehicle.getVehicleVin());
        nicknameInput.setText(vehicle.getNickname());

        // Both 0 and any code without a case check the unknown button, which saves back as 0. An
        // unlisted stored colour is therefore replaced by 0 on the next save; the variant and
        // range switches below work the same way.
        switch(vehicle.getVehicleColor()) {
            case Vehicle.COLOR_WHITE:
                colorWhiteRadio.setChecked(true);
                break;
            case Vehicle.COLOR_RED:
                colorRedRadio.setChecked(true);
                break;
            case Vehicle.COLOR_GRAY:
                colorGrayRadio.setChecked(true);
                break;
            case Vehicle.COLOR_BLUE:
                colorBlueRadio.setChecked(true);
                break;
            case Vehicle.COLOR_BLACK:
                colorBlackRadio.setChecked(true);
                break;
            case 0:
                colorUnknownRadio.setChecked(true);
                break;
            default:
                colorUnknownRadio.setChecked(true);
        }

        vehicle.getVehicleType().intValue();

        switch(vehicle.getVehicleVariant()) {
            case Vehicle.VARIANT_PERFORMANCE:
                variantPerfRadio.setChecked(true);
                break;
            case Vehicle.VARIANT_RWD:
                variantRwdRadio.setChecked(true);
                break;
            case Vehicle.VARIANT_AWD:
                variantAwdRadio.setChecked(true);
                break;
            case 0:
                variantUnknownRadio.setChecked(true);
                break;

            default:
                variantUnknownRadio.setChecked(true);
        }

        switch(vehicle.getVehicleRange()) {
            case Vehicle.RANGE_LONGRANGE:
                rangeLongRangeRadio.setChecked(true);
                break;
            case Vehicle.RANGE_STANDARD:
                rangeStandardRadio.setChecked(true);
                break;
            case Vehicle.RANGE_STANDARD_PLUS:
                rangeStandardPlusRadio.setChecked(true);
                break;
            case 0:
                rangeUnknownRadio.setChecked(true);
                break;
            default:
                rangeUnknownRadio.setChecked(true);

        }

        // The checkbox mirrors the stored flag and is read back on save as a boolean.
        if(vehicle.getVehicleIgnore()) {
            ignoreCheck.setChecked(true);
        } else {
            ignoreCheck.setChecked(false);
        }
    }
}
