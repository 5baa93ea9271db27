package app.sharing;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Base64;

import com.google.gson.Gson;
import com.ralvevan.teslaradar.TeslaRadar;
import com.ralvevan.teslaradar.database.model.Vehicle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Asks the stats service for the type of each given vehicle id and stores it in
 * VEHICLES.vehicle_type. An answer without a known type stores TYPE_UNKNOWN_CHECKED, so the
 * vehicle is not asked for again; a failed request or an unreadable answer leaves the row as it
 * was.
 */
public class VehicleTypeFetchTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... vehicleIds) {
        for (String vehicleId : vehicleIds) {
            try {
                URL url = new URL("https://script.google.com/macros/s/VEHICLE_TYPE_SCRIPT_ID/exec?vehicleid=" + URLEncoder.encode(vehicleId, "UTF-8"));
                URLConnection urlConnection = url.openConnection();
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String val = reader.readLine();

                String outResponse = new String(Base64.decode(val, Base64.DEFAULT));
                Vehicle answer = new Gson().fromJson(outResponse, Vehicle.class);

                int type = Vehicle.TYPE_UNKNOWN_CHECKED;
                if (answer != null && answer.getVehicleType() != null
                        && answer.getVehicleType() >= Vehicle.TYPE_MODELS && answer.getVehicleType() <= Vehicle.TYPE_MODELY) {
                    type = answer.getVehicleType();
                }

                ContentValues values = new ContentValues();
                values.put("vehicle_type", type);
                TeslaRadar.instance.vehicleStore.database.update("VEHICLES", values, "vehicle_id=?", new String[]{vehicleId});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
