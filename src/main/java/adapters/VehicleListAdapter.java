/*
 * Builds rows for logged vehicles, each showing a nickname (falling back to the vehicle id), the
 * time since the log entry, four icons picked by switches over the Vehicle constants, and a signal
 * bar. The bar value is the average RSSI of recent beacon records for that vehicle, read from the
 * beacons map of the bound TeslaRadarService through the TeslaRadar singleton. When the service is
 * not bound or nothing recent matches, the bar is hidden.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvevan.teslaradar.R;
import com.ralvevan.teslaradar.TeslaRadar;
import com.ralvevan.teslaradar.TeslaRadarService;
import com.ralvevan.teslaradar.database.model.Vehicle;
import com.ralvevan.teslaradar.database.model.VehicleLogView;

import app.sharing.SyncRecord;
import app.sharing.TimeAgo;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class VehicleListAdapter extends BaseAdapter {
    public List<VehicleLogView> vehicles;
    public LayoutInflater inflater;

    public VehicleListAdapter(Context context, List<VehicleLogView> aVehicles) {
        vehicles = aVehicles;
        inflater = LayoutInflater.from(context.getApplicationContext());
    }

    @Override
    public int getCount() {
        return vehicles.size();
    }

    @Override
    public Object getItem(int i) {
        return vehicles.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        View rowView = inflater.inflate(R.layout.list_item_vehicle, null);
        ImageView iconVehicle = rowView.findViewById(R.id.icon_vehicle);
        TextView textNickname = rowView.findViewById(R.id.text_vehicle_nickname);
        TextView textTimeAgo = rowView.findViewById(R.id.text_vehicle_seen_time_ago);
        ImageView iconColor = rowView.findViewById(R.id.icon_color);
        ImageView iconVariant = rowView.findViewById(R.id.icon_variant);
        ImageView iconRange = rowView.findViewById(R.id.icon_range);
        ProgressBar vehicleRssi = rowView.findViewById(R.id.vehicle_rssi);

        // set data elements
        textNickname.setText(vehicles.get(i).getVehicleNickname() != null && vehicles.get(i).getVehicleNickname().length() != 0 ? vehicles.get(i).getVehicleNickname() : vehicles.get(i).getVehicleId());
        // The value stays 0 unless matching beacons are found, and 0 is later read as "no signal".
        double vRssi = 0;
        TeslaRadar radar = TeslaRadar.instance;
        String vehicleId = vehicles.get(i).getVehicleId();
        // The beacon map is read only while the service is bound; otherwise the bar is hidden.
        if (radar.serviceBound) {
            TeslaRadarService radarService = radar.radarService;
            // If the bound flag is set but the service reference is null, this throws
            // NullPointerException and the row is not built.
            Objects.requireNonNull(radarService);
            int matches = 0;
            try {
                // average the RSSI of the records of this vehicle seen within the last 5 seconds
                for (Map.Entry<String, SyncRecord> entry : radarService.beacons.entrySet()) {
                    // Each record is matched by its advertised name, not by its map key.
                    SyncRecord record = entry.getValue();
                    String advertisedName = record.name;
                    // a name shorter than 17 characters throws and ends the scan
                    advertisedName.substring(1, 17);
                    // A record counts when its name contains the vehicle id and it was seen less
                    // than 5000 ms ago, e.g. a record seen 6 seconds ago is skipped.
                    if (advertisedName.contains(vehicleId) && System.currentTimeMillis() - record.lastSeen < 5000L) {
                        vRssi += record.rssi;
                        matches++;
                    }
                }
            } catch (Exception e) {
                // keep the values collected so far
            }
            // With one match the sum is already that record's value, and with zero matches it
            // stays 0, so division is needed only for two or more.
            if (matches > 1) {
                vRssi /= matches;
            }
        }
        // The cast truncates toward zero, e.g. an average of -67.5 becomes -67.
        vRssi = ((int)vRssi);
        // Zero means no matching record, and values below -120 fall outside the bar's range; since
        // each row is freshly inflated, hiding the bar here never needs to be undone.
        if (vRssi == 0 || vRssi < -120) {
            // no valid value detected
            vehicleRssi.setVisibility(View.INVISIBLE);
        } else {
            // Shifts the range -120..-40 onto 0..80 and then scales it to 0..100, e.g. -70 gives
            // 50 and then progress 62 (50*100/80 truncated).
            vRssi += 120;
            vehicleRssi.setProgress((int)(vRssi * 100 / 80));
        }

        // The relative time comes from the log entry's creation time, not from the beacon records'
        // last-seen times.
        textTimeAgo.setText(TimeAgo.formatTimestampAgo(vehicles.get(i).getCreatedAt()));

        // Any colour value not listed falls to the empty icon, as do unlisted values in the three
        // switches below.
        switch (vehicles.get(i).getVehicleColor()) {
            case Vehicle.COLOR_BLACK:
                iconColor.setImageResource(R.drawable.ic_vehicle_color_black);
                break;
            case Vehicle.COLOR_WHITE:
                iconColor.setImageResource(R.drawable.ic_vehicle_color_white);
                break;
            case Vehicle.COLOR_GRAY:
                iconColor.setImageResource(R.drawable.ic_vehicle_color_gray);
                break;
            case Vehicle.COLOR_RED:
                iconColor.setImageResource(R.drawable.ic_vehicle_color_red);
                break;
            case Vehicle.COLOR_BLUE:
                iconColor.setImageResource(R.drawable.ic_vehicle_color_blue);
                break;
            default:
                iconColor.setImageResource(R.drawable.ic_vehicle_empty);
        }

        switch (vehicles.get(i).getVehicleType()) {
            case Vehicle.TYPE_MODEL3:
                iconVehicle.setImageResource(R.drawable.ic_vehicle_model3);
                break;
            // The two unknown-type constants map to different icons, so they are shown differently
            // in the list.
            case Vehicle.TYPE_UNKNOWN_CHECKED:
                iconVehicle.setImageResource(R.drawable.ic_vehicle_model3yc);
                break;
            case Vehicle.TYPE_MODELS:
                iconVehicle.setImageResource(R.drawable.ic_vehicle_models);
                break;
            case Vehicle.TYPE_MODELX:
                iconVehicle.setImageResource(R.drawable.ic_vehicle_modelx);
                break;
            case Vehicle.TYPE_MODELY:
                iconVehicle.setImageResource(R.drawable.ic_vehicle_modely);
                break;
            case Vehicle.TYPE_UNKNOWN:
                iconVehicle.setImageResource(R.drawable.ic_vehicle_model3y);
                break;
            default:
                iconVehicle.setImageResource(R.drawable.ic_vehicle_empty);
        }

        // The variant picks the performance, dual-motor or rear-motor icon.
        switch (vehicles.get(i).getVehicleVariant()) {
            case Vehicle.VARIANT_PERFORMANCE:
                iconVariant.setImageResource(R.drawable.ic_vehicle_variant_performance);
                break;
            case Vehicle.VARIANT_AWD:
                iconVariant.setImageResource(R.drawable.ic_vehicle_variant_dualmotor);
                break;
            case Vehicle.VARIANT_RWD:
                iconVariant.setImageResource(R.drawable.ic_vehicle_variant_rear_motor);
                break;
            default:
                iconVariant.setImageResource(R.drawable.ic_vehicle_empty);
        }

        // The range value picks one of three range icons.
        switch (vehicles.get(i).getVehicleRange()) {
            case Vehicle.RANGE_LONGRANGE:
                iconRange.setImageResource(R.drawable.ic_vehicle_range_longrange);
                break;
            case Vehicle.RANGE_STANDARD_PLUS:
                iconRange.setImageResource(R.drawable.ic_vehicle_range_standard_plus);
                break;
            case Vehicle.RANGE_STANDARD:
                iconRange.setImageResource(R.drawable.ic_vehicle_range_standard);
                break;
            default:
                iconRange.setImageResource(R.drawable.ic_vehicle_empty);
        }

        return rowView;
    }

}
