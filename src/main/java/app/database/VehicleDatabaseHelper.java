/*
 * Creates and upgrades the SQLite store of vehicles and their logged positions, at schema version
 * 12 through SQLiteOpenHelper. onCreate builds the VEHICLES and LOG tables and a VEHICLELOG view
 * over both, and onUpgrade changes an older database in place.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class VehicleDatabaseHelper extends SQLiteOpenHelper {
    public VehicleDatabaseHelper(Context context) {
        // SQLiteOpenHelper compares this 12 with the stored version, and any lower stored version
        // triggers onUpgrade.
        super(context, "TESLARADAR_VEHICLES.DB", null, 12);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // vehicle_id is UNIQUE, so a second row with the same id fails, and rows inserted without
        // a vehicle_uuid get the fixed default.
        db.execSQL("create table VEHICLES(_id INTEGER PRIMARY KEY AUTOINCREMENT, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, shared_at TIMESTAMP, updated_at TIMESTAMP, vehicle_id TEXT NOT NULL UNIQUE, vehicle_vin TEXT, vehicle_nickname TEXT, vehicle_uuid TEXT NOT NULL DEFAULT '74278BDA-B644-4520-8F0C-720EAF059935', vehicle_type INTEGER DEFAULT 0, vehicle_color INTEGER DEFAULT 0, vehicle_variant INTEGER DEFAULT 0, vehicle_range INTEGER DEFAULT 0, vehicle_ignore INTEGER DEFAULT 0, bdaddr_c TEXT, bdaddr_d TEXT, bdaddr_p TEXT, bdaddr_r TEXT, beacon_minor INTEGER NOT NULL);");
        db.execSQL("create table LOG(_id INTEGER PRIMARY KEY AUTOINCREMENT, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, shared_at TIMESTAMP, vehicle_id STRING, vehicle_db_id INTEGER NOT NULL, altitude REAL, latitude REAL NOT NULL, longitude REAL NOT NULL, detected_activity INTEGER,detected_activity_confidence INTEGER);");
        // The join is on the text vehicle_id, not LOG.vehicle_db_id, so log rows with a null or
        // unmatched vehicle_id do not appear in the view.
        db.execSQL("create view VEHICLELOG AS SELECT VEHICLES.vehicle_id, VEHICLES.vehicle_type, VEHICLES.vehicle_vin, VEHICLES.vehicle_nickname, VEHICLES.vehicle_color, VEHICLES.vehicle_variant, VEHICLES.vehicle_range, LOG.latitude, LOG.longitude, LOG.altitude, LOG.created_at FROM VEHICLES INNER JOIN LOG ON VEHICLES.vehicle_id=LOG.vehicle_id;");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("DatabaseHelper", "Updating table from " + oldVersion + " to " + newVersion);
        // Version 11 only resets vehicle_type, while every other older version first adds the
        // vehicle_uuid column.
        if (oldVersion == 11) {
            db.execSQL("UPDATE VEHICLES SET vehicle_type=0");
        } else if (oldVersion < newVersion) {
            db.execSQL("ALTER TABLE VEHICLES ADD COLUMN vehicle_uuid TEXT NOT NULL DEFAULT '74278BDA-B644-4520-8F0C-720EAF059935';");
            db.execSQL("UPDATE VEHICLES SET vehicle_type=0");
        }
    }
}
