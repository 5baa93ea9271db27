package app.sharing;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import com.google.gson.GsonBuilder;
import com.ralvevan.teslaradar.TeslaRadar;
import com.ralvevan.teslaradar.database.model.Vehicle;
import com.ralvevan.teslaradar.database.model.VehicleLog;
import com.ralvevan.teslaradar.helper.DeviceStatus;
import com.ralvevan.teslaradar.helper.Observer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import storage.RadarDatabase;

/**
 * Shares the sightings and vehicles not yet shared, with this device's status, with the stats
 * service: Base64 of JSON, the form its downloads use. What was sent is stamped in shared_at once
 * the service has answered; a failed request stamps nothing. Runs only when there is something
 * new: an unshared row or a device change counted in updateCount.
 */
public class VehicleShareTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... voids) {
        TeslaRadar radar = TeslaRadar.instance;
        RadarDatabase store = radar.vehicleStore;
        List<VehicleLog> logs = store.query("SELECT * FROM LOG WHERE shared_at IS NULL", null, RadarDatabase::readLog);
        List<Vehicle> vehicles = store.query("SELECT * FROM VEHICLES WHERE shared_at IS NULL", null, RadarDatabase::readVehicle);
        int updates = radar.updateCount;
        if (logs.isEmpty() && vehicles.isEmpty() && updates == 0) {
            return null;
        }

        try {
            Observer observer = new Observer();
            observer.setAdvertisementId(radar.advertId);
            observer.setAppVersion(radar.versionName);
            observer.setAndroidVersion(Build.VERSION.RELEASE);
            observer.setDeviceManufacturer(radar.manufacturer);
            observer.setDeviceModel(radar.model);
            observer.setDeviceName(radar.rankingNickname);
            observer.setInstallReferrer(radar.installReferrer);
            // The AES key goes to the service wrapped with its RSA public key.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, radar.publicKey);
            observer.setObserverKey(Base64.encodeToString(cipher.doFinal(radar.secretKey.getEncoded()), Base64.NO_WRAP));

            DeviceStatus status = new DeviceStatus();
            status.setAdvertisementId(radar.advertId);
            status.setObserver(observer);

            Map<String, Object> share = new LinkedHashMap<>();
            share.put("deviceStatus", status);
            share.put("vehicles", vehicles);
            share.put("logs", logs);
            String json = new GsonBuilder().setDateFormat("MMM dd, yyyy hh:mm:ss a").create().toJson(share);

            URLConnection urlConnection = new URL("https://script.google.com/macros/s/VEHICLE_SHARE_SCRIPT_ID/exec").openConnection();
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);
            urlConnection.setDoOutput(true);
            try (OutputStream out = urlConnection.getOutputStream()) {
                out.write(Base64.encode(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }
            // An error status throws here, before anything is stamped.
            new BufferedReader(new InputStreamReader(urlConnection.getInputStream())).readLine();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        SQLiteDatabase db = store.database;
        ContentValues shared = new ContentValues();
        shared.put("shared_at", store.getTimestamp());
        for (VehicleLog log : logs) {
            db.update("LOG", shared, "_id=?", new String[]{Long.toString(log.getDatabaseId())});
        }
        for (Vehicle vehicle : vehicles) {
            db.update("VEHICLES", shared, "_id=?", new String[]{Long.toString(vehicle.getDatabaseId())});
        }
        radar.updateCount -= updates;
        return null;
    }
}
