/*
 * Base for every test class here. Before each test it takes the Application Robolectric created
 * from the manifest, runs what its start queued, stops its timers, makes AsyncTasks run on the
 * calling thread, gives every media source a fixed length and sends a battery status. It then
 * starts a stats server on port 0 and publishes the port it actually got as a system property.
 * Tests drive the app's tasks directly and read what that server received; afterwards the timers,
 * AsyncTask executor, property and server are torn down, in that order.
 */
package com.ralvevan.teslaradar;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import statsservice.ScriptRouter;
import statsservice.StatsServer;

/**
 * The app as Android starts it: the Application from the manifest, its service bound. Its timers
 * are stopped so each test runs their tasks itself; AsyncTasks run at once; the stats service is
 * a stand-in serving the test's folder.
 */
@RunWith(RadarTestRunner.class)
public abstract class RadarTest {

    /**
     * Fresh for each test, so files served in one test never reach another.
     */
    @Rule
    public TemporaryFolder serviceFolder = new TemporaryFolder();

    public TeslaRadar app;
    public StatsServer server;

    @Before
    public void startApp() throws IOException {
        app = (TeslaRadar) RuntimeEnvironment.getApplication();
        // Runs what the app posted to the main looper during its start before the timers are
        // cancelled.
        idle();
        stopTimers();
        // AsyncTask work runs inline, so by the time execute returns its result is already
        // applied.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a 300 ms duration with no preparation delay, so sounds can be
        // prepared without real files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // a device always has the sticky battery status
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0));
        server = new StatsServer(serviceFolder.getRoot(), 0);
        // The port travels by system property because the URL routing installed by the runner
        // exists before any test knows the port.
        System.setProperty(ScriptRouter.PORT_PROPERTY, Integer.toString(server.getPort()));
    }

    @After
    public void stopApp() {
        // Cancels whatever timers the fields hold now, including ones a test's own onCreate call
        // created; timers replaced before that are no longer reachable here.
        stopTimers();
        ShadowPausedAsyncTask.reset();
        System.clearProperty(ScriptRouter.PORT_PROPERTY);
        server.stop();
    }

    public void stopTimers() {
        for (java.util.Timer timer : new java.util.Timer[]{app.statsTimer, app.purgeTimer, app.dataShareTimer}) {
            // A field the app has not set yet is skipped.
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    public static void idle() {
        // Runs everything queued on the main looper, including local broadcasts and fragment
        // transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The stand-in answers the script id with this text.
     */
    public void serve(String scriptId, String text) throws IOException {
        // The file is named after the script id, so a later request for that id is answered with
        // this text; writing again replaces the earlier answer.
        Files.write(new File(serviceFolder.getRoot(), scriptId).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String base64) {
        // Reverses the Base64 the app applies to posted bodies.
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * The local broadcasts of this action from now on.
     */
    public List<Intent> recordBroadcasts(String action) {
        // Receivers run on the main looper, so the list fills only after idle.
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    /**
     * A stored vehicle with one sighting at the given UTC time ("yyyy-MM-dd HH:mm:ss").
     */
    public void storeSighting(String vehicleId, String nickname, String createdAt, double latitude, double longitude) {
        ContentValues vehicle = new ContentValues();
        vehicle.put("vehicle_id", vehicleId);
        vehicle.put("vehicle_nickname", nickname);
        // Every stored vehicle gets minor 7, the same value the test beacons carry as their third
        // id.
        vehicle.put("beacon_minor", 7);
        // Conflicts are ignored, so inserting an already stored vehicle does not throw.
        long id = app.vehicleStore.database.insertWithOnConflict("VEHICLES", null, vehicle, android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE);
        ContentValues log = new ContentValues();
        log.put("vehicle_id", vehicleId);
        log.put("vehicle_db_id", id);
        log.put("latitude", latitude);
        log.put("longitude", longitude);
        log.put("created_at", createdAt);
        app.vehicleStore.database.insert("LOG", null, log);
    }
}
