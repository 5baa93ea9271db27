/*
 * Feeds ranged beacons, locations, detected activities and battery changes into the app and checks
 * what follows: stored vehicles and logs, notifications, broadcasts, and the scan periods set on
 * the beacon manager. Beacon names carry the 16-character vehicle id between a leading S and a
 * one-letter suffix, so two beacons with the same id become one vehicle. The radar service keeps
 * seen beacons in a map of SyncRecords with a lastSeen time, which tests clear or fill by hand.
 * Activity results travel through the app's own PendingIntent and service, as on a device.
 */
package com.ralvevan.teslaradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.ralvevan.teslaradar.activities.MainActivity;
import com.ralvevan.teslaradar.database.model.Vehicle;
import com.ralvevan.teslaradar.database.model.VehicleLog;

import org.altbeacon.beacon.Beacon;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import app.fragments.MyStatsFragment;
import app.sharing.SyncRecord;

public class SightingTest extends RadarTest {

    static final String VEHICLE = "0123456789ABCDEF";

    /**
     * All test beacons share the same three ids and signal values, so only name and address
     * differ; the address becomes the vehicle's stored beacon C or D according to the name's
     * suffix.
     */
    static Beacon beacon(String name, String address) {
        return new Beacon.Builder().setBluetoothName(name).setBluetoothAddress(address)
                .setId1("74278bda-b644-4520-8f0c-720eaf059935").setId2("1").setId3("7")
                .setRssi(-60).setTxPower(-59).build();
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void rangedBeaconsBecomeOneVehicleWithItsSighting() throws Exception {
        // The test expects a served vehicleType of 3 to be stored as TYPE_MODEL3.
        serve("VEHICLE_TYPE_SCRIPT_ID", "{\"vehicleType\":3}");
        app.latitude = 48.137;
        app.longitude = 11.575;
        List<Intent> spotted = recordBroadcasts("com.ralvevan.teslaradar.spotted_tesla");

        // The third name lacks the S, id and suffix form, so only the first two end up in the
        // service's map.
        app.didRangeBeaconsInRegion(Arrays.asList(
                beacon("S" + VEHICLE + "C", "00:00:00:00:00:0C"),
                beacon("S" + VEHICLE + "D", "00:00:00:00:00:0D"),
                beacon("Model-X-remote", "00:00:00:00:00:99")), null);
        // Handling a sighting posts its broadcast and notification through the main looper.
        idle();

        assertEquals(2, app.radarService.beacons.size());
        Vehicle vehicle = app.vehicleStore.getVehicle(VEHICLE);
        assertEquals("00:00:00:00:00:0C", vehicle.getBeaconC());
        assertEquals("00:00:00:00:00:0D", vehicle.getBeaconD());
        // Minor 7 comes from the beacon's third id.
        assertEquals(7, (int) vehicle.getBeaconMinor());
        assertEquals(Vehicle.TYPE_MODEL3, (int) vehicle.getVehicleType());
        List<VehicleLog> logs = app.vehicleStore.getLogs(VEHICLE, 10);
        assertEquals(1, logs.size());
        // The log takes the latitude set on the app before ranging.
        assertEquals(48.137, logs.get(0).getLatitude(), 1e-9);
        assertEquals(1, spotted.size());
        assertEquals(1, notifications().size());
        assertEquals("Found new Tesla", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // the coarse fix asked for refines the sighting's position and frees it for sharing
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // getBestProvider with enabled providers only picks the provider a coarse request would
        // use, so the simulated location reaches the app's pending request.
        Criteria coarse = new Criteria();
        coarse.setAccuracy(Criteria.ACCURACY_COARSE);
        Location fix = new Location(locations.getBestProvider(coarse, true));
        fix.setLatitude(48.2);
        fix.setLongitude(11.6);
        shadowOf(locations).simulateLocation(fix);
        idle();
        assertEquals(48.2, app.vehicleStore.getLogs(VEHICLE, 10).get(0).getLatitude(), 1e-9);
        assertTrue(app.radarService.vehicleLogIds.isEmpty());

        // the notification opens the main screen on my stats
        Intent opened = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MyStatsFragment);
    }

    @Test
    public void withOnlyNewOffKnownAndNewVehiclesAlert() {
        // An earlier sighting makes this vehicle known, so with only_new at its default the new
        // ranging is logged but raises no alert.
        storeSighting(VEHICLE, "Blue one", "2026-12-01 10:00:00", 1, 2);

        app.didRangeBeaconsInRegion(Arrays.asList(beacon("S" + VEHICLE + "P", "00:00:00:00:00:0A")), null);
        idle();
        // Two logs: the stored one plus the new sighting.
        assertEquals(2, app.vehicleStore.getLogs(VEHICLE, 10).size());
        assertTrue(notifications().isEmpty());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("only_new", false).commit();
        // Emptying the map lets the same beacon be handled as a fresh sighting again.
        app.radarService.beacons.clear();
        app.didRangeBeaconsInRegion(Arrays.asList(beacon("S" + VEHICLE + "P", "00:00:00:00:00:0A")), null);
        idle();
        assertEquals(1, notifications().size());
        // The alert text is the vehicle's stored nickname.
        assertEquals("Blue one", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        // a car seen for the first time still alerts
        app.didRangeBeaconsInRegion(Arrays.asList(beacon("SFEDCBA9876543210P", "00:00:00:00:00:0B")), null);
        idle();
        assertEquals(2, notifications().size());
    }

    @Test
    public void staleBeaconIsDroppedAfterTheScanTimeout() throws InterruptedException {
        // The string "1" is seconds, kept as 1000 ms.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("scan_timeout", "1").commit();
        assertEquals(1000, app.radarService.scanTimeoutMs);
        SyncRecord stale = new SyncRecord();
        // Seen 5 s ago against a 1 s timeout makes this record stale; the fresh record's lastSeen
        // lies a minute ahead, so no purge during the test drops it.
        stale.lastSeen = System.currentTimeMillis() - 5000;
        SyncRecord fresh = new SyncRecord();
        fresh.lastSeen = System.currentTimeMillis() + 60000;
        app.radarService.beacons.put("stale", stale);
        app.radarService.beacons.put("fresh", fresh);

        // while the ranging callback holds the service the purge waits
        synchronized (app.radarService) {
            // Sleeps past one 10 s purge period while holding the service's monitor; the purge
            // must wait on the same lock and so cannot drop the record yet.
            Thread.sleep(10500);
            assertTrue(app.radarService.beacons.containsKey("stale"));
        }
        // the service's purge runs every 10 s
        long deadline = System.currentTimeMillis() + 12000;
        while (app.radarService.beacons.containsKey("stale") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertFalse(app.radarService.beacons.containsKey("stale"));
        assertTrue(app.radarService.beacons.containsKey("fresh"));
    }

    /**
     * As Play services hands a result over: the app's PendingIntent sent with the result filled in.
     */
    void detect(int type, int confidence) throws PendingIntent.CanceledException {
        Intent result = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(type, confidence), 1000, 1000));
        // Clearing first makes getNextStartedService return the service this send started.
        shadowOf(app).clearStartedServices();
        app.radarService.detectedActivitiesIntent.send(app, 0, result);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DetectedActivitiesIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run the started service by itself, so it is built and its intent
        // handled here.
        Robolectric.buildIntentService(DetectedActivitiesIntentService.class, started).create().handleIntent();
        idle();
    }

    @Test
    public void detectedActivitySetsTheScanLevelInAutomaticMode() throws PendingIntent.CanceledException {
        List<Intent> levels = recordBroadcasts("com.ralvevan.teslaradar.aggressiveness_updated");

        // In a vehicle at 50 percent confidence the level becomes 4, giving a 1100 ms scan and a
        // 1900 ms pause, broadcast once.
        detect(DetectedActivity.IN_VEHICLE, 50);
        assertEquals(1100, app.beaconManager.getForegroundScanPeriod());
        assertEquals(1900, app.beaconManager.getForegroundBetweenScanPeriod());
        assertEquals(1, levels.size());
        assertEquals(4, levels.get(0).getIntExtra("level", -1));
        assertEquals(DetectedActivity.IN_VEHICLE, app.radarService.detectedActivity);

        // Still at 22 percent confidence is expected to be ignored: no new broadcast, the pause
        // stays at 1900 ms and detectedActivity keeps IN_VEHICLE.
        detect(DetectedActivity.STILL, 22);
        assertEquals(1900, app.beaconManager.getForegroundBetweenScanPeriod());
        assertEquals(1, levels.size());
        assertEquals(DetectedActivity.IN_VEHICLE, app.radarService.detectedActivity);
    }

    @Test
    public void externalPowerScansContinuously() throws PendingIntent.CanceledException {
        // Still at 80 percent is accepted, setting the level whose pause is 9900 ms, the one the
        // unplugged check expects back.
        detect(DetectedActivity.STILL, 80);
        // This sticky battery broadcast replaces the one from setup; onPower changes only when
        // StatsRefreshTask runs and reads it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        app.new StatsRefreshTask().run();
        assertTrue(app.onPower);
        // A 0 ms pause on external power means scanning never stops.
        assertEquals(0, app.beaconManager.getForegroundBetweenScanPeriod());

        // unplugged, the level of the last activity comes back
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        app.new StatsRefreshTask().run();
        assertFalse(app.onPower);
        assertEquals(9900, app.beaconManager.getForegroundBetweenScanPeriod());
    }

    @Test
    public void locationReachesTheApp() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.4);
        location.setLongitude(-3.7);
        // Called directly, as LocationManager would call the app's listener.
        app.onLocationChanged(location);
        assertEquals(40.4, app.latitude, 1e-9);

        // The same position can also arrive as a local broadcast with latitude, longitude and
        // altitude extras.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.ralvevan.teslaradar.location_update")
                .putExtra("latitude", 52.52).putExtra("longitude", 13.4).putExtra("altitude", 34.0));
        idle();
        assertEquals(52.52, app.latitude, 1e-9);
        assertEquals(13.4, app.longitude, 1e-9);
        assertEquals(34.0, app.altitude, 1e-9);
    }

    @Test
    public void typeLookupStoresTheAnswer() throws Exception {
        // A vehicle with no nickname and no type yet, for the refresh task to look up.
        storeSighting("AAAAAAAAAAAAAAAA", null, "2026-12-01 10:00:00", 1, 2);
        serve("VEHICLE_TYPE_SCRIPT_ID", "{\"vehicleType\":2}");
        // Run on the test thread rather than from its timer, so the answer is stored before run
        // returns.
        app.new VehicleRefreshTask().run();
        assertEquals(Vehicle.TYPE_MODELX, (int) app.vehicleStore.getVehicle("AAAAAAAAAAAAAAAA").getVehicleType());

        storeSighting("BBBBBBBBBBBBBBBB", null, "2026-12-01 10:00:00", 1, 2);
        // An answer without vehicleType is expected to give TYPE_UNKNOWN_CHECKED, while the
        // unparseable answer below leaves TYPE_UNKNOWN.
        serve("VEHICLE_TYPE_SCRIPT_ID", "{}");
        app.new VehicleRefreshTask().run();
        assertEquals(Vehicle.TYPE_UNKNOWN_CHECKED, (int) app.vehicleStore.getVehicle("BBBBBBBBBBBBBBBB").getVehicleType());

        storeSighting("CCCCCCCCCCCCCCCC", null, "2026-12-01 10:00:00", 1, 2);
        serve("VEHICLE_TYPE_SCRIPT_ID", "not json");
        app.new VehicleRefreshTask().run();
        assertEquals(Vehicle.TYPE_UNKNOWN, (int) app.vehicleStore.getVehicle("CCCCCCCCCCCCCCCC").getVehicleType());
    }
}
