/*
 * Checks the vehicle screens against the local sighting store: the list on the main screen, the
 * detail and edit screens, the schema upgrade and autopurge. Sightings are written straight into
 * the store first. The screens are then built with Robolectric and read through their adapters,
 * and every intent they start is captured, not launched.
 */
package com.ralvevan.teslaradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ContextMenu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.ralvevan.teslaradar.activities.DetailActivity;
import com.ralvevan.teslaradar.activities.EditVehicleActivity;
import com.ralvevan.teslaradar.activities.MainActivity;
import com.ralvevan.teslaradar.database.model.Vehicle;
import com.ralvevan.teslaradar.database.model.VehicleLog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.List;

import app.database.VehicleDatabaseHelper;
import app.fragments.MyStatsFragment;
import app.fragments.VehicleLogFragment;
import storage.RadarDatabase;

public class VehicleScreensTest extends RadarTest {

    /**
     * Two sixteen-character vehicle ids; NEW is never given a nickname.
     */
    static final String RED = "AAAAAAAAAAAAAAAA";
    static final String NEW = "BBBBBBBBBBBBBBBB";

    /**
     * Every vehicle screen takes its vehicle from this extra.
     */
    Intent forVehicle(Class<?> screen, String vehicleId) {
        return new Intent(app, screen).putExtra("com.ralvevan.teslaradar.vehicle.id", vehicleId);
    }

    @Test
    public void vehicleListShowsNewestFirstOpensAndDeletes() {
        storeSighting(RED, "Red one", "2026-12-16 08:00:00", 1, 2);
        // NEW is stored an hour after RED with an empty nickname.
        storeSighting(NEW, "", "2026-12-16 09:00:00", 3, 4);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        VehicleLogFragment list = ((MyStatsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).viewsFragment;
        ListView rows = list.vehicleList;

        assertEquals(2, rows.getAdapter().getCount());
        // Rows are newest first, and an empty nickname makes the row show the vehicle id.
        assertEquals(NEW, ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.text_vehicle_nickname)).getText().toString());
        assertEquals("Red one", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.text_vehicle_nickname)).getText().toString());

        // Position 1 is RED, the older sighting.
        rows.performItemClick(null, 1, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(RED, detail.getStringExtra("com.ralvevan.teslaradar.vehicle.id"));

        // A plain RoboMenuItem carries no menu info, so this one reports row 1, as if the context
        // menu had been opened on RED.
        RoboMenuItem delete = new RoboMenuItem(R.id.vehicle_delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(null, 1, 0);
            }
        };
        // This only opens the confirmation dialog; nothing is deleted yet.
        list.onContextItemSelected(delete);
        // a car spotted while the dialog is open moves the rows down
        storeSighting("CCCCCCCCCCCCCCCC", "", "2026-12-16 10:00:00", 5, 6);
        // The broadcast reloads the list: the new car takes row 0, NEW moves to row 1 and RED to
        // row 2.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.ralvevan.teslaradar.spotted_tesla"));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // RED is deleted although it no longer sits at row 1, so the target is fixed when the menu
        // item is chosen. NEW, now at row 1, survives beside the third car.
        assertEquals(null, app.vehicleStore.getVehicle(RED));
        assertEquals(0, app.vehicleStore.getLogs(RED, 10).size());
        assertEquals(2, list.vehicleList.getAdapter().getCount());
    }

    @Test
    public void detailShowsHeaderAndLogsAndOpensAPositionOnTheMap() {
        storeSighting(RED, "Red one", "2026-12-16 08:00:00", 48.1, 11.5);
        storeSighting(RED, "Red one", "2026-12-16 09:00:00", 48.2, 11.6);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, forVehicle(DetailActivity.class, RED)).setup().get();

        assertEquals("Red one", detail.teslaIdText.getText().toString());
        assertEquals(RED, detail.vehicleIdText.getText().toString());
        assertEquals(2, detail.logList.getAdapter().getCount());
        // The log list is newest first, so the 09:00 sighting at 48.2 comes first.
        assertEquals(48.2, ((VehicleLog) detail.logList.getAdapter().getItem(0)).getLatitude(), 1e-9);

        // Position 1 is the older sighting at 48.1, 11.5.
        detail.logList.performItemClick(null, 1, 0);
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The geo URI repeats the coordinates as a query, with the nickname in parentheses as the
        // label.
        assertEquals("geo:48.1,11.5?q=48.1,11.5(Red one)", map.getData().toString());
    }

    @Test
    public void editSavesOnUpAndTheDetailShowsItOnResume() {
        storeSighting(RED, null, "2026-12-16 08:00:00", 1, 2);
        // The controller is kept so the detail screen can be paused and resumed later.
        ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class, forVehicle(DetailActivity.class, RED)).setup();
        EditVehicleActivity edit = Robolectric.buildActivity(EditVehicleActivity.class, forVehicle(EditVehicleActivity.class, RED)).setup().get();

        edit.nicknameInput.setText("Cherry");
        edit.colorRedRadio.setChecked(true);
        edit.variantPerfRadio.setChecked(true);
        edit.rangeLongRangeRadio.setChecked(true);
        edit.ignoreCheck.setChecked(true);
        // Navigating up is the only save step taken; the store is read right after it.
        edit.onSupportNavigateUp();

        Vehicle saved = app.vehicleStore.getVehicle(RED);
        assertEquals("Cherry", saved.getNickname());
        assertEquals(Vehicle.COLOR_RED, (int) saved.getVehicleColor());
        assertEquals(Vehicle.VARIANT_PERFORMANCE, (int) saved.getVehicleVariant());
        assertEquals(Vehicle.RANGE_LONGRANGE, (int) saved.getVehicleRange());
        assertTrue(saved.getVehicleIgnore());

        // The detail screen was built before the edit; only the resume makes it reload and show
        // the new values.
        detail.pause().resume();
        assertEquals("Cherry", detail.get().teslaIdText.getText().toString());
        // getCreatedFromResId tells which drawable resource the icon was loaded from.
        assertEquals(R.drawable.ic_vehicle_color_red, shadowOf(detail.get().colorIcon.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_vehicle_variant_performance, shadowOf(detail.get().variantIcon.getDrawable()).getCreatedFromResId());
    }

    static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new java.util.ArrayList<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(1));
        }
        cursor.close();
        return names;
    }

    @Test
    public void schemaIsCreatedAndUpgraded() {
        assertTrue(columns(app.vehicleStore.database, "VEHICLES").contains("vehicle_uuid"));
        assertTrue(columns(app.vehicleStore.database, "VEHICLELOG").contains("created_at"));
        // Closing the helper lets the database file be deleted and rebuilt below.
        app.vehicleStore.databaseHelper.close();

        // Version 10 has no vehicle_uuid column; version 11 has it, with the default 'OLD'.
        for (int version = 10; version <= 11; version++) {
            app.deleteDatabase("TESLARADAR_VEHICLES.DB");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("TESLARADAR_VEHICLES.DB"), null);
            old.execSQL("create table VEHICLES(_id INTEGER PRIMARY KEY AUTOINCREMENT, vehicle_id TEXT NOT NULL UNIQUE, vehicle_type INTEGER DEFAULT 0, beacon_minor INTEGER NOT NULL"
                    + (version == 11 ? ", vehicle_uuid TEXT NOT NULL DEFAULT 'OLD')" : ")"));
            // vehicle_type 3 is set so a reset by the upgrade can be seen.
            old.execSQL("insert into VEHICLES(vehicle_id, vehicle_type, beacon_minor) values ('" + RED + "', 3, 7)");
            // setVersion writes the user_version that SQLiteOpenHelper compares with its own
            // version to decide whether to upgrade.
            old.setVersion(version);
            old.close();

            // Opening the file through the helper runs the upgrade from 10 or 11 up to 12.
            SQLiteDatabase upgraded = new VehicleDatabaseHelper(app).getWritableDatabase();
            assertEquals(12, upgraded.getVersion());
            Cursor cursor = upgraded.rawQuery("SELECT vehicle_type, vehicle_uuid FROM VEHICLES", null);
            cursor.moveToFirst();
            assertEquals(0, cursor.getInt(0));
            // Rows from version 11 keep 'OLD'; rows from version 10 get the fixed default of the
            // newly added column.
            assertEquals(version == 11 ? "OLD" : "74278BDA-B644-4520-8F0C-720EAF059935", cursor.getString(1));
            cursor.close();
            upgraded.close();
        }
    }

    @Test
    public void autopurgeDeletesOldSightings() throws InterruptedException {
        // The L keeps the product in long: 10 days is 864,000,000 ms and would still fit an int,
        // but 25 days (2,160,000,000) would overflow one.
        String old = RadarDatabase.timestampFormat().format(new Date(System.currentTimeMillis() - 10L * 24 * 3600 * 1000));
        storeSighting(RED, null, old, 1, 2);
        // getTimestamp gives the current time in the store's format, so this sighting is inside
        // any purge window.
        storeSighting(NEW, null, app.vehicleStore.getTimestamp(), 3, 4);

        // commit() writes synchronously; the string "7" is read back as the int 7.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("autopurge_database", "7").commit();

        assertEquals(7, app.autopurgeDays);
        // The purge ran as soon as the setting changed: the 10-day-old sighting is gone and
        // today's stays.
        assertEquals(0, app.vehicleStore.getLogs(RED, 10).size());
        assertEquals(1, app.vehicleStore.getLogs(NEW, 10).size());

        // with type lookups switched off the purge still runs once a minute
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("api_access", false).commit();
        // The first pause lets the switch take effect before the old sighting is stored again; the
        // whole 3.5 s is far less than a minute, so that sighting must survive.
        Thread.sleep(2000);
        storeSighting(RED, null, old, 1, 2);
        Thread.sleep(1500);
        assertEquals(1, app.vehicleStore.getLogs(RED, 10).size());
    }
}
