package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralvevan.teslaradar.database.model.Vehicle;
import com.ralvevan.teslaradar.database.model.VehicleLog;
import com.ralvevan.teslaradar.database.model.VehicleLogView;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Function;

/**
 * The vehicle store over the VEHICLES and LOG tables and the VEHICLELOG view. TeslaRadar sets
 * databaseHelper and opens database once; callers also use database directly.
 */
public class RadarDatabase {

    public final Context context;
    public SQLiteOpenHelper databaseHelper;
    public SQLiteDatabase database;

    public RadarDatabase(Context context) {
        this.context = context;
    }

    /**
     * CURRENT_TIMESTAMP writes UTC as "yyyy-MM-dd HH:mm:ss"; the same form is read and written
     * here.
     */
    public static SimpleDateFormat timestampFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public String getTimestamp() {
        return timestampFormat().format(new java.util.Date());
    }

    public static Timestamp parseTimestamp(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new Timestamp(timestampFormat().parse(value).getTime());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * One row per vehicle with its latest sighting, newest first. SQLite takes the bare columns of
     * a MAX() aggregate from the row that holds the maximum.
     */
    public List<VehicleLogView> getVehicleLogs() {
        List<VehicleLogView> views = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT vehicle_id, vehicle_type, vehicle_vin, vehicle_nickname, vehicle_color, vehicle_variant, vehicle_range, latitude, longitude, altitude, MAX(created_at) AS created_at FROM VEHICLELOG GROUP BY vehicle_id ORDER BY created_at DESC", null);
        while (cursor.moveToNext()) {
            VehicleLogView view = new VehicleLogView();
            view.setVehicleId(cursor.getString(0));
            view.setVehicleType(cursor.getInt(1));
            view.setVehicleVin(cursor.getString(2));
            view.setVehicleNickname(cursor.getString(3));
            view.setVehicleColor(cursor.getInt(4));
            view.setVehicleVariant(cursor.getInt(5));
            view.setVehicleRange(cursor.getInt(6));
            view.setLatitude(cursor.getDouble(7));
            view.setLongitude(cursor.getDouble(8));
            view.setAltitude(cursor.getDouble(9));
            view.setCreatedAt(parseTimestamp(cursor.getString(10)));
            views.add(view);
        }
        cursor.close();
        return views;
    }

    /**
     * The sightings of one vehicle, newest first.
     */
    public List<VehicleLog> getLogs(String vehicleId, int limit) {
        return query("SELECT * FROM LOG WHERE vehicle_id=? ORDER BY created_at DESC, _id DESC LIMIT ?",
                new String[]{vehicleId, Integer.toString(limit)}, RadarDatabase::readLog);
    }

    /**
     * The newest sightings of any vehicle.
     */
    public List<VehicleLog> getRecentVehicleLogs(int limit) {
        return query("SELECT * FROM LOG ORDER BY created_at DESC, _id DESC LIMIT ?",
                new String[]{Integer.toString(limit)}, RadarDatabase::readLog);
    }

    /**
     * One object per row, made by reader.
     */
    public <T> ArrayList<T> query(String sql, String[] args, Function<Cursor, T> reader) {
        ArrayList<T> rows = new ArrayList<>();
        Cursor cursor = database.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            rows.add(reader.apply(cursor));
        }
        cursor.close();
        return rows;
    }

    public static VehicleLog readLog(Cursor cursor) {
        VehicleLog log = new VehicleLog();
        log.setDatabaseId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        log.setCreatedAt(parseTimestamp(cursor.getString(cursor.getColumnIndexOrThrow("created_at"))));
        log.setVehicleIdentification(cursor.getString(cursor.getColumnIndexOrThrow("vehicle_id")));
        log.setVehicleDatabaseId(cursor.getLong(cursor.getColumnIndexOrThrow("vehicle_db_id")));
        log.setAltitude(cursor.getDouble(cursor.getColumnIndexOrThrow("altitude")));
        log.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
        log.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
        log.setDetectedActivity(cursor.getInt(cursor.getColumnIndexOrThrow("detected_activity")));
        log.setDetectedActivityConfidence(cursor.getInt(cursor.getColumnIndexOrThrow("detected_activity_confidence")));
        return log;
    }

    /**
     * The stored vehicle, or null when there is none under that id.
     */
    public Vehicle getVehicle(String vehicleId) {
        ArrayList<Vehicle> vehicles = query("SELECT * FROM VEHICLES WHERE vehicle_id=?", new String[]{vehicleId}, RadarDatabase::readVehicle);
        return vehicles.isEmpty() ? null : vehicles.get(0);
    }

    /**
     * The vehicle once for each of its sightings, at most limit times.
     */
    public ArrayList<Vehicle> findVehicles(String vehicleId, int limit) {
        return query("SELECT VEHICLES.* FROM VEHICLES INNER JOIN LOG ON VEHICLES.vehicle_id=LOG.vehicle_id WHERE VEHICLES.vehicle_id=? LIMIT ?",
                new String[]{vehicleId, Integer.toString(limit)}, RadarDatabase::readVehicle);
    }

    public static Vehicle readVehicle(Cursor cursor) {
        Vehicle vehicle = new Vehicle();
        vehicle.setDatabaseId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        vehicle.setCreatedAt(parseTimestamp(cursor.getString(cursor.getColumnIndexOrThrow("created_at"))));
        vehicle.setUpdatedAt(parseTimestamp(cursor.getString(cursor.getColumnIndexOrThrow("updated_at"))));
        vehicle.setVehicleIdentification(cursor.getString(cursor.getColumnIndexOrThrow("vehicle_id")));
        vehicle.setVehicleVin(cursor.getString(cursor.getColumnIndexOrThrow("vehicle_vin")));
        vehicle.setNickname(cursor.getString(cursor.getColumnIndexOrThrow("vehicle_nickname")));
        vehicle.setVehicleUuid(cursor.getString(cursor.getColumnIndexOrThrow("vehicle_uuid")));
        vehicle.setVehicleType(cursor.getInt(cursor.getColumnIndexOrThrow("vehicle_type")));
        vehicle.setVehicleColor(cursor.getInt(cursor.getColumnIndexOrThrow("vehicle_color")));
        vehicle.setVehicleVariant(cursor.getInt(cursor.getColumnIndexOrThrow("vehicle_variant")));
        vehicle.setVehicleRange(cursor.getInt(cursor.getColumnIndexOrThrow("vehicle_range")));
        vehicle.setVehicleIgnore(cursor.getInt(cursor.getColumnIndexOrThrow("vehicle_ignore")) != 0);
        vehicle.setBeaconC(cursor.getString(cursor.getColumnIndexOrThrow("bdaddr_c")));
        vehicle.setBeaconD(cursor.getString(cursor.getColumnIndexOrThrow("bdaddr_d")));
        vehicle.setBeaconP(cursor.getString(cursor.getColumnIndexOrThrow("bdaddr_p")));
        vehicle.setBeaconR(cursor.getString(cursor.getColumnIndexOrThrow("bdaddr_r")));
        vehicle.setBeaconMinor(cursor.getInt(cursor.getColumnIndexOrThrow("beacon_minor")));
        return vehicle;
    }

    /**
     * Writes the vehicle's fields back to its row and stamps updated_at.
     */
    public void updateVehicle(Vehicle vehicle) {
        ContentValues values = new ContentValues();
        values.put("vehicle_vin", vehicle.getVehicleVin());
        values.put("vehicle_nickname", vehicle.getNickname());
        values.put("vehicle_uuid", vehicle.getVehicleUuid());
        values.put("vehicle_type", vehicle.getVehicleType());
        values.put("vehicle_color", vehicle.getVehicleColor());
        values.put("vehicle_variant", vehicle.getVehicleVariant());
        values.put("vehicle_range", vehicle.getVehicleRange());
        values.put("vehicle_ignore", vehicle.getVehicleIgnore());
        values.put("bdaddr_c", vehicle.getBeaconC());
        values.put("bdaddr_d", vehicle.getBeaconD());
        values.put("bdaddr_p", vehicle.getBeaconP());
        values.put("bdaddr_r", vehicle.getBeaconR());
        values.put("beacon_minor", vehicle.getBeaconMinor());
        values.put("updated_at", getTimestamp());
        database.update("VEHICLES", values, "vehicle_id=?", new String[]{vehicle.getVehicleIdentification()});
    }

    /**
     * Deletes the sightings older than the given number of days.
     */
    public void purgeOlderThan(int days) {
        database.delete("LOG", "created_at < datetime('now', ?)", new String[]{"-" + days + " days"});
    }
}
