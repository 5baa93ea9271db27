/*
 * Runs as a bound Android service that turns nearby beacon records into stored vehicle sightings
 * and alerts. Other code fills the shared beacons map, a Timer thread drops entries not seen
 * within scanTimeoutMs, and groupBeaconsIntoVehicles groups the remaining entries by the
 * 16-character id inside each beacon name. For each group it either inserts VEHICLES and LOG rows,
 * refines the log position with one coarse location fix and posts a notification, or fills missing
 * beacon addresses into an existing vehicle row. Preference edits and activity-recognition
 * broadcasts keep the alert flags, timeout and scan aggressiveness current and push the
 * aggressiveness to the shared TeslaRadar.instance.
 */
package com.ralvevan.teslaradar;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Criteria;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.sharing.SyncRecord;
import app.sharing.VehicleTypeFetchTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;

import com.ralvevan.teslaradar.activities.MainActivity;
import com.ralvevan.teslaradar.database.model.Vehicle;
import com.ralvevan.teslaradar.database.model.VehicleLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import storage.RadarDatabase;

/**
 * Registered as a preference listener in onCreate and removed in onDestroy, so settings edits
 * reach the fields below while the service lives.
 */
public class TeslaRadarService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Handed to every binding client through onBind; in-process clients call getService on it to
     * reach this instance directly.
     */
    public final IBinder binder = new LocalBinder();
    /**
     * Read by groupBeaconsIntoVehicles and pruned every 10 s from the Timer thread started in
     * onCreate; both hold the service's lock, as the ranging callback does.
     */
    public HashMap<String, SyncRecord> beacons = new HashMap<>();
    /**
     * Owns the background thread that prunes beacons; onDestroy cancels it, which stops further
     * purge runs.
     */
    public Timer beaconPurgeTimer;
    /**
     * Receives in-process broadcasts that carry activity updates and position updates; created and
     * registered in onCreate.
     */
    public BroadcastReceiver activityReceiver;

    public SharedPreferences preferences;
    public NotificationChannel notificationChannel;
    public NotificationManager notificationManager;

    public ActivityRecognitionClient activityClient;
    /**
     * The last activity that passed the confidence threshold in handleDetectedActivity; each new
     * LOG row records it along with detectedConfidence.
     */
    public int detectedActivity = DetectedActivity.WALKING;
    public int detectedConfidence = 0;
    /**
     * The same PendingIntent must be passed to removeActivityUpdates in onDestroy, so it is kept
     * for the service's life.
     */
    public PendingIntent detectedActivitiesIntent;

    /**
     * alertSound, alertVibrate and onlyNew mirror their preference keys and are read each time
     * groupBeaconsIntoVehicles builds a notification.
     */
    public boolean alertSound;
    public boolean alertVibrate;
    public boolean onlyNew;

    /**
     * Loaded from preferences in onCreate; when absent, a background task fills it in and stores
     * it, so later starts reuse the same value.
     */
    public String advertId = null;

    /**
     * With a value of 1, a group holding a single beacon is already enough to count as a vehicle.
     */
    public int minBeaconCount = 1;
    /**
     * Beacon age limit for the purge task; 5*60*1000 = 300000 ms, the same as the default "300"
     * seconds read in onCreate.
     */
    public int scanTimeoutMs = 5*60*1000;

    /**
     * 0 selects the automatic mode, in which handleDetectedActivity picks a level from the
     * detected activity; any other value is the user's fixed level.
     */
    public int scanAggressiveness = 0;

    public LocationManager locationManager;

    /**
     * Raw values of the latest activity broadcast, stored even when confidence is too low to act
     * on, so a switch back to automatic mode can replay them.
     */
    public int lastActivityType = 0;
    public int lastActivityConfidence = 0;
    /**
     * Ids of LOG rows still waiting for their single location fix; each id is added on insert and
     * removed in the location callback.
     */
    public List<Long> vehicleLogIds;

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();

        ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        // The listener is registered before the values are read, so an edit made after this point
        // still reaches the fields through onSharedPreferenceChanged.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);

        alertSound = preferences.getBoolean("alert_sound", true);
        alertVibrate = preferences.getBoolean("alert_vibrate", true);
        onlyNew = preferences.getBoolean("only_new", true);
        // The preference holds the level as a string; a value that does not parse as an int throws
        // NumberFormatException here and aborts onCreate.
        scanAggressiveness = Integer.parseInt(preferences.getString("scan_aggressiveness", "0"));

        advertId = preferences.getString("advert_id", null);

        // The preference is in seconds and is converted to milliseconds, e.g. "120" becomes 120 *
        // 1000 = 120000 ms.
        scanTimeoutMs = Integer.parseInt(preferences.getString("scan_timeout", "300")) * 1000;

        activityClient = new ActivityRecognitionClient(this);
        Intent intent = new Intent(this, DetectedActivitiesIntentService.class);
        // FLAG_MUTABLE is needed because activity recognition delivers its result by adding extras
        // to this intent; FLAG_UPDATE_CURRENT reuses the existing PendingIntent with request code
        // 1.
        detectedActivitiesIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Asks for activity updates about every 30000 ms; success or failure is only logged, and
        // the service runs on either way.
        Task<Void> taskSub = activityClient.requestActivityUpdates(30000L, detectedActivitiesIntent);
        taskSub.addOnSuccessListener(result -> LogUtil.v("Detected activity updates requested"));
        taskSub.addOnFailureListener(e -> LogUtil.e("Failed requesting detected activity updates: "+e.getMessage()));

        vehicleLogIds = new ArrayList<>();

        locationManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        // Acts on two actions: detected_activity updates the activity state and scan level, and
        // location_update updates the shared position.
        activityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.ralvevan.teslaradar.detected_activity")) {
                    try {
                        // A missing type reads as -1 and lands in handleDetectedActivity's default
                        // branch, provided the confidence reaches the threshold.
                        int type = intent.getIntExtra("type", -1);
                        int confidence = intent.getIntExtra("confidence", 0);

                        // Stored before handleDetectedActivity runs, so the values are kept even
                        // when it returns early on low confidence.
                        lastActivityType = type;
                        lastActivityConfidence = confidence;

                        handleDetectedActivity(type, confidence);
                    } catch (Exception ex) {
                        LogUtil.exception(ex);
                    }
                } else if(intent.getAction().equals("com.ralvevan.teslaradar.location_update")) {
                    try {
                        // Missing extras read as 0.
                        double latitude = intent.getDoubleExtra("latitude", 0);
                        double longitude = intent.getDoubleExtra("longitude", 0);
                        double altitude = intent.getDoubleExtra("altitude", 0);

                        // Writes the shared position that groupBeaconsIntoVehicles copies into
                        // each new LOG row before the single location fix arrives.
                        TeslaRadar radar = TeslaRadar.instance;
                        radar.latitude = latitude;
                        radar.longitude = longitude;
                        radar.altitude = altitude;
                    } catch (Exception ex) {
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralvevan.teslaradar.location_update");
        filter.addAction("com.ralvevan.teslaradar.detected_activity");
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Registered with LocalBroadcastManager, so the receiver only gets broadcasts sent inside
        // this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(activityReceiver, filter);

        // Runs only when no id is stored yet, which normally means the first start after install
        // or after the preferences are cleared.
        if(advertId == null) {

            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... voids) {
                    AdvertisingIdClient.Info advertIdInfo = null;
                    try {
                        // getAdvertisingIdInfo blocks and must not run on the main thread, which
                        // is why it sits in doInBackground; on any of the caught exceptions
                        // advertIdInfo stays null.
                        advertIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                    } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e) {
                    }

                    SharedPreferences.Editor editor = preferences.edit();

                    try {
                        // A null advertIdInfo makes this call throw NullPointerException, and the
                        // catch below then stores a random UUID in its place.
                        advertId = advertIdInfo.getId();

                        editor.putString("advert_id", advertId);
                        editor.apply();
                    } catch (NullPointerException e) {
                        // AdvertId not provided on this phone, making up own ID & storing it
                        advertId = UUID.randomUUID().toString();
                        editor.putString("advert_id", advertId);
                        editor.apply();
                    }

                    return advertId;
                }

                @Override
                protected void onPostExecute(String s) {
                }
            }.execute();
        }

        // Purge old (timed-out) beacons from the list
        beaconPurgeTimer = new Timer();
        beaconPurgeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long age; // age in ms
                long currMillis = System.currentTimeMillis();
                // Runs at once and then every 10000 ms on the Timer's own thread. An entry is
                // dropped when lastSeen is more than scanTimeoutMs old. With the 300 s default, a
                // beacon last seen at time t goes on the first tick after t + 300000 ms, so up to
                // 10 s later. Removal goes through the iterator, since removing from the map
                // directly while iterating throws ConcurrentModificationException. The ranging
                // callback writes the map holding the service's lock, so the purge holds it too.
                synchronized (TeslaRadarService.this) {
                    Iterator iter = TeslaRadarService.this.beacons.entrySet().iterator();

                    while(iter.hasNext()) {
                        Map.Entry pair = (Map.Entry)iter.next();
                        // Example: with lastSeen = 1000 and currMillis = 301500, age = 300500,
                        // which is greater than 300000, so the entry is removed.
                        age = currMillis - ((SyncRecord)pair.getValue()).lastSeen;

                        // The test is strictly greater than, so an entry whose age equals
                        // scanTimeoutMs exactly survives until the next tick.
                        if(age > TeslaRadarService.this.scanTimeoutMs) {
                            iter.remove();
                        }
                    }
                }
            }
        }, 0, 10000);

        notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; on older releases the setDefaults calls in
        // groupBeaconsIntoVehicles control lights and vibration instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri soundUri = Uri.parse("content:///android_asset/TeslaRadarNotification.mp3");
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build();

            // This channel id must match the one given to NotificationCompat.Builder in
            // groupBeaconsIntoVehicles, or the notifications on API 26 and later are not shown.
            notificationChannel = new NotificationChannel("TeslaRadar.channel.3", "Tesla Radar", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Notification about nearby Tesla cars");
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableLights(true);
            // Channel vibration and sound are taken from the flags at the time the channel is
            // first created; after that, Android leaves these settings to the user.
            notificationChannel.enableVibration(alertVibrate);

            // The channel gets a sound only when alerts with sound are on at creation;
            // playAlertSound plays the asset separately on each alert.
            if(alertSound) {
                notificationChannel.setSound(soundUri, audioAttributes);
            }

            if(notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the enclosing service itself, so a bound client shares its fields and methods in
         * the same process.
         */
        public TeslaRadarService getService() {
            return TeslaRadarService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starting adds nothing to onCreate's setup; the base class decides the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder instance.
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing updates only works with the PendingIntent that requested them, hence the stored
        // field.
        Task<Void> taskSub = activityClient.removeActivityUpdates(detectedActivitiesIntent);

        taskSub.addOnSuccessListener(result -> LogUtil.v("Detected activity updates removed"));

        taskSub.addOnFailureListener(e -> LogUtil.exception(e));

        // Undoes each registration made in onCreate; cancelling the timer stops the purge thread
        // from touching beacons after destruction.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(activityReceiver);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        beaconPurgeTimer.cancel();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key that has been removed reads as false here, although onCreate defaults these flags
        // to true.
        if(key.equals("alert_sound")) {
            if (sharedPreferences.getBoolean(key, false)) {
                alertSound = true;
            } else {
                alertSound = false;
            }
        } else if(key.equals("alert_vibrate")) {
            if(sharedPreferences.getBoolean(key, false)) {
                alertVibrate = true;
            } else {
                alertVibrate = false;
            }
        } else if(key.equals("only_new")) {
            if(sharedPreferences.getBoolean(key, false)) {
                onlyNew = true;
            } else {
                onlyNew = false;
            }
        } else if(key.equals("scan_timeout")) {
            // Same seconds-to-milliseconds conversion as onCreate; the purge task reads the new
            // value on its next tick.
            scanTimeoutMs = Integer.parseInt(preferences.getString(key, "300")) * 1000;
        } else if(key.equals("scan_aggressiveness")) {
            scanAggressiveness = Integer.parseInt(preferences.getString("scan_aggressiveness", "0"));

            // A nonzero level is a fixed user choice and is applied at once.
            if(scanAggressiveness != 0) {
                TeslaRadar.instance.setScanAggressiveness(scanAggressiveness);
            } else {
                // Switching back to automatic replays the last activity to choose a level. Before
                // any activity broadcast both values are 0, so confidence 0 < 23 returns and the
                // current level stays.
                handleDetectedActivity(lastActivityType, lastActivityConfidence);
            }
        } else if(key.equals("ranking_nickname")) {
            // Stores the new nickname on the shared instance, restarts its data-share timer and
            // bumps updateCount.
            TeslaRadar.instance.rankingNickname = preferences.getString(key, "");
            TeslaRadar.instance.restartDataShareTimer();
            TeslaRadar.instance.updateCount++;
        }
    }

    /**
     * Compares every beacon with every other (n entries give n*n comparisons) to build groups that
     * share the 16-character id in their names. Each group is handled once per appearance, because
     * its beacons are marked grouped the first time they are seen.
     */
    public final void groupBeaconsIntoVehicles() {
        Iterator beaconIterator = beacons.entrySet().iterator();

        while(beaconIterator.hasNext()) {
            // A fresh group is built for each outer beacon; keying by address stops the same
            // record from being counted twice.
            HashMap<String, SyncRecord> vehicleBeacons = new HashMap<>();
            Map.Entry pair =(Map.Entry)beaconIterator.next();
            boolean foundC = false;
            boolean foundD = false;
            boolean foundP = false;
            boolean foundR = false;
            // newCount counts beacons not grouped before this pass, totalCount counts every beacon
            // taken into the group; comparing the two decides the branch below.
            int newCount = 0;
            int totalCount = 0;

            SyncRecord beacon = (SyncRecord)pair.getValue();
            // Characters 1 to 16 of the name form the id, so every beacon name must be at least 17
            // characters long or substring throws.
            String vin = beacon.name.substring(1, 17); // Assume the vehicle identification number is the same for the entire group of beacons

            // The inner scan covers the whole map, including the outer beacon itself, so it always
            // finds at least that beacon when its name ends in one of the four letters.
            Iterator beaconDataIterator = beacons.entrySet().iterator();

            while(beaconDataIterator.hasNext()) {
                Map.Entry subPair =(Map.Entry)beaconDataIterator.next();
                SyncRecord grBeacon = (SyncRecord)subPair.getValue();

                if(vin.equals(grBeacon.name.substring(1, 17))) {
                    // At most one beacon per name suffix joins a group; further matches with the
                    // same suffix are skipped for this group.
                    if(grBeacon.name.endsWith("C") && !foundC) {
                        if(!grBeacon.grouped) newCount++;
                        vehicleBeacons.put(grBeacon.address, grBeacon);
                        // Marking the beacon as grouped is what makes later outer iterations over
                        // the same group see newCount == 0 and do nothing.
                        grBeacon.grouped = true;

                        foundC = true;
                        totalCount++;
                    } else if(grBeacon.name.endsWith("D") && !foundD) {
                        if(!grBeacon.grouped) newCount++;
                        vehicleBeacons.put(grBeacon.address, grBeacon);
                        grBeacon.grouped = true;

                        foundD = true;
                        totalCount++;
                    } else if(grBeacon.name.endsWith("P") && !foundP) {
                        if(!grBeacon.grouped) newCount++;
                        vehicleBeacons.put(grBeacon.address, grBeacon);
                        grBeacon.grouped = true;

                        foundP = true;
                        totalCount++;
                    } else if(grBeacon.name.endsWith("R") && !foundR) {
                        if(!grBeacon.grouped) newCount++;
                        vehicleBeacons.put(grBeacon.address, grBeacon);
                        grBeacon.grouped = true;

                        foundR = true;
                        totalCount++;
                    }
                }
            }

            if(totalCount >= minBeaconCount) {
                // Example: C and D beacons of one id appear together, so totalCount = 2 and
                // newCount = 2, which gives a new sighting. A P beacon that appears later gives
                // totalCount = 3 and newCount = 1, which goes to the fill-in branch.
                if(totalCount == newCount) {
                    // We found a new group of beacons that is probably a vehicle
                    // we're interested in
                    Vehicle vehicle = new Vehicle();
                    Iterator vehicleIterator = vehicleBeacons.entrySet().iterator();

                    while(vehicleIterator.hasNext()) {
                        Map.Entry vPair =(Map.Entry)vehicleIterator.next();
                        SyncRecord vBeacon = (SyncRecord)vPair.getValue();

                        // Each suffix letter selects which beacon address column of the vehicle
                        // receives this address.
                        if(vBeacon.name.endsWith("C")) {
                            vehicle.setBeaconC(vBeacon.address);
                        } else if(vBeacon.name.endsWith("D")) {
                            vehicle.setBeaconD(vBeacon.address);
                        } else if(vBeacon.name.endsWith("P")) {
                            vehicle.setBeaconP(vBeacon.address);
                        } else if(vBeacon.name.endsWith("R")) {
                            vehicle.setBeaconR(vBeacon.address);
                        }

                        // Only the first beacon in the group sets the id and minor; later ones
                        // with the same id do not overwrite them.
                        if(vehicle.getVehicleIdentification() == null) {
                            vehicle.setVehicleIdentification(vBeacon.name.substring(1, 17));
                        }

                        if(vehicle.getBeaconMinor() == null) {
                            vehicle.setBeaconMinor(vBeacon.minor);
                        }

                        // Set from each beacon in turn, so the value left is that of the last
                        // beacon the iteration reaches.
                        vehicle.setVehicleUuid(vBeacon.uuid.toString().toUpperCase());

                        // The type defaults to TYPE_MODELY and becomes TYPE_UNKNOWN only when the
                        // beacon UUID equals the fixed string below.
                        vehicle.setVehicleType(Vehicle.TYPE_MODELY);

                        if(vBeacon.uuid.toString().toUpperCase().equals("74278BDA-B644-4520-8F0C-720EAF059935")) {
                            vehicle.setVehicleType(Vehicle.TYPE_UNKNOWN);
                        }

                        if(vehicle.getVehicleType() == null && vBeacon.uuid.toString().toUpperCase().equals("74278BDA-B644-4520-8F0C-720EAF059935")) {
                            vehicle.setVehicleType(Vehicle.TYPE_UNKNOWN);
                        }
                    }

                    // A newly inserted vehicle is never ignored; a stored row keeps its own flag,
                    // which the getVehicle call further down reads back.
                    vehicle.setVehicleIgnore(false);

                    RadarDatabase db = TeslaRadar.instance.vehicleStore;
                    ContentValues cv = new ContentValues();
                    cv.put("vehicle_id", vehicle.getVehicleIdentification());
                    cv.put("vehicle_type", vehicle.getVehicleType());
                    cv.put("vehicle_ignore", vehicle.getVehicleIgnore());
                    cv.put("bdaddr_c", vehicle.getBeaconC());
                    cv.put("bdaddr_d", vehicle.getBeaconD());
                    cv.put("bdaddr_p", vehicle.getBeaconP());
                    cv.put("bdaddr_r", vehicle.getBeaconR());
                    cv.put("beacon_minor", vehicle.getBeaconMinor());

                    try {
                        // insertOrThrow raises an exception instead of returning -1, and catching
                        // it lets the sighting go on with the row that already exists.
                        db.database.insertOrThrow("VEHICLES", null, cv);
                    } catch (Exception ex) {
                        // Probably we already have this vehicle in the database
                    }

                    // Look up the database id of the vehicle record
                    String[] columns = {"_id"};
                    // The row is looked up by vehicle_id, so the id is found whether the insert
                    // above succeeded or not.
                    Cursor cursor = TeslaRadar.instance.vehicleStore.database.query("VEHICLES", columns,
                            "vehicle_id=?", new String[]{vehicle.getVehicleIdentification()}, null, null, null);
                    if(cursor != null) {
                        cursor.moveToFirst();
                    }
                    long vehicleId = cursor.getLong(0);
                    cursor.close();

                    // Fetch the vehicle model in the background
                    new VehicleTypeFetchTask().execute(vehicle.getVehicleIdentification());

                    // Log when and where it was spotted
                    VehicleLog vehicleLog = new VehicleLog();
                    // The position starts as the shared last-known coordinates set by the
                    // location_update broadcast and is refined later by the single fix.
                    vehicleLog.setVehicleIdentification(vehicle.getVehicleIdentification());
                    vehicleLog.setLatitude(TeslaRadar.instance.latitude);
                    vehicleLog.setLongitude(TeslaRadar.instance.longitude);
                    vehicleLog.setAltitude(TeslaRadar.instance.altitude);
                    vehicleLog.setDetectedActivity(detectedActivity);
                    vehicleLog.setDetectedActivityConfidence(detectedConfidence);

                    db = TeslaRadar.instance.vehicleStore;

                    cv = new ContentValues();
                    cv.put("vehicle_id", vehicleLog.getVehicleIdentification());
                    // vehicle_db_id links the log row to the VEHICLES row through the _id found
                    // above.
                    cv.put("vehicle_db_id", vehicleId);
                    cv.put("altitude", vehicleLog.getAltitude());
                    cv.put("longitude", vehicleLog.getLongitude());
                    cv.put("latitude", vehicleLog.getLatitude());
                    cv.put("detected_activity", vehicleLog.getDetectedActivity());
                    cv.put("detected_activity_confidence", vehicleLog.getDetectedActivityConfidence());

                    // insert returns the new row's id, which the location callback below uses to
                    // find this row again.
                    long logId = db.database.insert("LOG", null, cv);
                    // The id stays in the list until the location callback below has written the
                    // refined position.
                    vehicleLogIds.add(logId);

                    Criteria locationCriteria = new Criteria();
                    // Coarse accuracy is enough here, since the fix only refines where the
                    // sighting happened.
                    locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);

                    final long finalLogId = logId;
                    // A null Looper makes the callback run on the calling thread, so this call
                    // needs a thread with a Looper.
                    locationManager.requestSingleUpdate(locationCriteria, location -> {
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();
                        double altitude = location.getAltitude();

                        RadarDatabase store = TeslaRadar.instance.vehicleStore;

                        ContentValues values = new ContentValues();
                        values.put("altitude", altitude);
                        values.put("longitude", longitude);
                        values.put("latitude", latitude);
                        // The captured row id limits the update to the one LOG row inserted above.
                        String where = "_id="+finalLogId;

                        store.database.update("LOG", values, where, null);
                        // The row's position is final now, so it no longer holds back sharing.
                        vehicleLogIds.remove(Long.valueOf(finalLogId));
                    }, null);

                    // Re-read from the store so the nickname and ignore flag come from the stored
                    // row, which may predate this sighting.
                    vehicle = TeslaRadar.instance.vehicleStore.getVehicle(vehicle.getVehicleIdentification());

                    Intent recentlySpottedTeslaIntent = new Intent("com.ralvevan.teslaradar.spotted_tesla");
                    // Tells in-process listeners that a new sighting was stored.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(recentlySpottedTeslaIntent);

                    // Alerts are on unless alert_enable has been set to false.
                    if(preferences.getBoolean("alert_enable", true)) {
                        NotificationCompat.Builder coreNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "TeslaRadar.channel.3");
                        coreNotificationBuilder.setAutoCancel(true);

                        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                        final int notificationId = 3;
                        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is used
                        // because nothing fills in this intent later.
                        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

                        // This also includes the vehicle we just spotted - but that's ok
                        ArrayList<Vehicle> vehicles = TeslaRadar.instance.vehicleStore.findVehicles(vehicle.getVehicleIdentification(), 2);
                        // newVehicle is true only when exactly one stored row comes back for this
                        // id.
                        boolean newVehicle = vehicles.size() == 1;

                        // With onlyNew on, only a first sighting raises an alert; an already known
                        // vehicle raises none.
                        if(onlyNew && newVehicle) {
                            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                            String shortText = "New Tesla in Range";
                            String longText = "New Tesla in Range";

                            bigTextStyle.bigText(longText);
                            bigTextStyle.setBigContentTitle(longText);
                            bigTextStyle.setSummaryText(shortText);

                            coreNotificationBuilder.setContentIntent(contentIntent);
                            coreNotificationBuilder.setSmallIcon(R.drawable.ic_tesla_radar_t_mono);
                            coreNotificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_tesla_radar_t));
                            coreNotificationBuilder.setContentTitle("Found new Tesla");
                            // Shows the nickname when it is set and non-empty, and otherwise the
                            // vehicle id.
                            coreNotificationBuilder.setContentText((vehicle.getNickname() != null && vehicle.getNickname().length() > 0) ? vehicle.getNickname() : vehicle.getVehicleIdentification());

                            // Lights are always on; vibration is added only when alertVibrate is
                            // set.
                            coreNotificationBuilder.setDefaults(alertVibrate ? Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS : Notification.DEFAULT_LIGHTS);
                            coreNotificationBuilder.setStyle(bigTextStyle);

                            // The current time in milliseconds, cut to an int, serves as the id,
                            // so alerts posted in different milliseconds do not replace one
                            // another.
                            notificationManager.notify((int)System.currentTimeMillis(), coreNotificationBuilder.build());

                            if(alertSound) {
                                playAlertSound();
                            }
                        } else if(onlyNew == false) {
                            if(newVehicle == true) {
                                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                                String shortText = "New Tesla in Range";
                                String longText = "New Tesla in Range";

                                bigTextStyle.bigText(longText);
                                bigTextStyle.setBigContentTitle(longText);
                                bigTextStyle.setSummaryText(shortText);

                                coreNotificationBuilder.setContentIntent(contentIntent);
                                coreNotificationBuilder.setSmallIcon(R.drawable.ic_tesla_radar_t_mono);
                                coreNotificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_tesla_radar_t));
                                coreNotificationBuilder.setContentTitle("Found new Tesla");
                                coreNotificationBuilder.setContentText((vehicle.getNickname() != null && vehicle.getNickname().length() > 0) ? vehicle.getNickname() : vehicle.getVehicleIdentification());
                                coreNotificationBuilder.setDefaults(alertVibrate ? Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS : Notification.DEFAULT_LIGHTS);
                                coreNotificationBuilder.setStyle(bigTextStyle);

                                notificationManager.notify((int)System.currentTimeMillis(), coreNotificationBuilder.build());
                                if(alertSound) {
                                    playAlertSound();
                                }
                            } else if(vehicle.getVehicleIgnore() == false) {

                                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                                String shortText = "Tesla in Range";
                                String longText = "Tesla in Range";

                                bigTextStyle.bigText(longText);
                                bigTextStyle.setBigContentTitle(longText);
                                bigTextStyle.setSummaryText(shortText);

                                coreNotificationBuilder.setContentIntent(contentIntent);
                                coreNotificationBuilder.setSmallIcon(R.drawable.ic_tesla_radar_t_mono);
                                coreNotificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_tesla_radar_t));
                                coreNotificationBuilder.setContentTitle("Found Tesla");
                                coreNotificationBuilder.setContentText((vehicle.getNickname() != null && vehicle.getNickname().length() > 0) ? vehicle.getNickname() : vehicle.getVehicleIdentification());

                                // Here alertVibrate decides, as in the new-vehicle branches above.
                                if(alertVibrate) {
                                    coreNotificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                                } else {
                                    coreNotificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
                                }

                                coreNotificationBuilder.setStyle(bigTextStyle);

                                notificationManager.notify((int)System.currentTimeMillis(), coreNotificationBuilder.build());
                                if(alertSound) {
                                    playAlertSound();
                                }
                            }
                        }
                    }

                } else if(newCount > 0) {
                    // DB has an incomplete record and the records of the current
                    // beacon group might have more values filled compared to what
                    // we already have in the database
                    Vehicle vehicle = TeslaRadar.instance.vehicleStore.getVehicle(vin);

                    // Fills in beacon addresses that the stored row lacks from beacons newly seen
                    // in this group; addresses already stored are left as they are.
                    Iterator vehicleIterator = vehicleBeacons.entrySet().iterator();

                    while(vehicleIterator.hasNext()) {
                        Map.Entry vPair =(Map.Entry)vehicleIterator.next();
                        SyncRecord vBeacon = (SyncRecord)vPair.getValue();

                        // A stored address counts as missing when it is null or shorter than 2
                        // characters, and a new address is used only when it is longer than 2
                        // characters. A stored "" is therefore replaced by an address such as
                        // "AA:BB:CC:DD:EE:FF".
                        if((vehicle.getBeaconC() == null || vehicle.getBeaconC().length() < 2) && vBeacon.name.endsWith("C")) {
                            if(vBeacon.address != null && vBeacon.address.length() > 2) {
                                vehicle.setBeaconC(vBeacon.address);
                            }
                        } else if((vehicle.getBeaconD() == null || vehicle.getBeaconD().length() < 2) &&  vBeacon.name.endsWith("D")) {
                            if(vBeacon.address != null && vBeacon.address.length() > 2) {
                                vehicle.setBeaconD(vBeacon.address);
                            }
                        } else if((vehicle.getBeaconP() == null || vehicle.getBeaconP().length() < 2) &&  vBeacon.name.endsWith("P")) {
                            if(vBeacon.address != null && vBeacon.address.length() > 2) {
                                vehicle.setBeaconP(vBeacon.address);
                            }
                        } else if((vehicle.getBeaconR() == null || vehicle.getBeaconR().length() < 2) &&  vBeacon.name.endsWith("R")) {
                            if(vBeacon.address != null && vBeacon.address.length() > 2) {
                                vehicle.setBeaconR(vBeacon.address);
                            }
                        }
                    }

                    // Writes the merged record back to the store; the row stays unchanged when no
                    // slot was filled.
                    TeslaRadar.instance.vehicleStore.updateVehicle(vehicle);
                }
            }
        }
    }

    /**
     * Records the activity and, only in automatic mode (scanAggressiveness == 0), maps it to a
     * scan level on the shared instance. Low-confidence reports change nothing.
     */
    public final void handleDetectedActivity(int type, int confidence) {
        // The threshold also keeps detectedActivity and detectedConfidence unchanged, e.g. a
        // report with confidence 20 leaves the previous activity in the next LOG row.
        if(confidence < 23) {
            // Anything below 23% is probably unknown
            return;
        }

        detectedActivity = type;
        detectedConfidence = confidence;

        switch(type) {
            // Moving by vehicle or bicycle selects level 4, the highest of the automatic levels.
            case DetectedActivity.IN_VEHICLE:
            case DetectedActivity.ON_BICYCLE:
                if(scanAggressiveness == 0) {
                    TeslaRadar.instance.setScanAggressiveness(4);
                }

                break;
            // Walking or running selects level 3.
            case DetectedActivity.WALKING:
            case DetectedActivity.RUNNING:
                if(scanAggressiveness == 0) {
                    TeslaRadar.instance.setScanAggressiveness(3);
                }

                break;
            // Standing still, generic on-foot, tilting, unknown and any other type all fall back
            // to level 2.
            case DetectedActivity.ON_FOOT:
            case DetectedActivity.STILL:
                if(scanAggressiveness == 0) {
                    TeslaRadar.instance.setScanAggressiveness(2);
                }

                break;

            case DetectedActivity.TILTING:
            case DetectedActivity.UNKNOWN:
                if(scanAggressiveness == 0) {
                    TeslaRadar.instance.setScanAggressiveness(2);
                }

                break;
            default:
                if(scanAggressiveness == 0) {
                    TeslaRadar.instance.setScanAggressiveness(2);
                }
        }
    }

    /**
     * Plays the sound asset once with a new MediaPlayer each time it is called, so overlapping
     * alerts each get their own player.
     */
    public final void playAlertSound() {
        try {
            AssetFileDescriptor afd = getAssets().openFd("TeslaRadarNotification.mp3");
            MediaPlayer player = new MediaPlayer();
            // The asset is stored inside the package file, so the player needs the start offset
            // and length within that file, not just its descriptor.
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Closing the descriptor is allowed as soon as setDataSource returns.
            afd.close();
            // Each player releases itself after playing, so repeated alerts do not keep players
            // alive.
            player.setOnCompletionListener(MediaPlayer::release);
            // prepare is synchronous and may throw IOException; in that case the trace is printed
            // and no sound plays.
            player.prepare();
            player.start();
        } catch (IOException exc) {
            exc.printStackTrace();
        }
    }
}
