/*
 * Central Application object that starts the app's background work and holds state shared across
 * it. onCreate binds a local service, reads preferences, unwraps an app secret key with an Android
 * Keystore key, opens the vehicle database, starts beacon ranging and location updates, and
 * schedules three timers. Beacon sightings reach didRangeBeaconsInRegion, which merges them into
 * the bound service's beacon map under the service's lock and asks the service to group them into
 * vehicles. StatsRefreshTask downloads statistics from web scripts every 5 s and adjusts scan
 * aggressiveness by power state. VehicleRefreshTask purges and queues vehicle type lookups each
 * minute, and a share task starts uploads each minute. onSharedPreferenceChanged rebuilds these
 * timers and fields when settings change.
 */
package com.ralvevan.teslaradar;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import com.ralvevan.teslaradar.database.model.VehicleLog;
import com.ralvevan.teslaradar.helper.DeviceStats;
import com.ralvevan.teslaradar.helper.GlobalActivity;
import com.ralvevan.teslaradar.helper.MapStats;
import com.ralvevan.teslaradar.helper.Rankings;

import app.database.VehicleDatabaseHelper;
import app.sharing.SyncRecord;
import app.sharing.VehicleShareTask;
import app.sharing.VehicleTypeFetchTask;
import storage.RadarDatabase;
import util.AppUtils;

import com.google.gson.GsonBuilder;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class TeslaRadar extends Application implements BeaconConsumer, RangeNotifier, LocationListener, SharedPreferences.OnSharedPreferenceChangeListener, InstallReferrerStateListener {

    /**
     * Assigned partway through onCreate, after key setup. The static fetch methods use it as
     * broadcast context and read its advertId, so they must not run before that assignment.
     */
    public static TeslaRadar instance = null;

    /**
     * Set by serviceConnection once binding completes; code here reads it only after checking
     * serviceBound, or inside a try that swallows the failure.
     */
    public TeslaRadarService radarService;
    /**
     * Built in onCreate, which also assigns its helper and writable database by hand before any
     * timer task queries it.
     */
    public RadarDatabase vehicleStore;
    public BeaconManager beaconManager;

    public Location lastLocation;
    /**
     * Updated from location callbacks, last known provider fixes, or the newest vehicle log,
     * whichever onCreate reaches last.
     */
    public double latitude;
    public double longitude;

    public boolean serviceBound = false;
    /**
     * Read from the "scan_aggressiveness" preference; 0 is the default and is applied as level 3
     * by setScanAggressiveness.
     */
    public int scanAggressiveness = 0;
    public boolean gpsEnabled = false;
    public LocationManager locationManager;
    /**
     * Checked by the data share task on every tick, so a change takes effect within a minute
     * without restarting the timer.
     */
    public boolean shareData = true;
    public SharedPreferences preferences;
    /**
     * RSA key loaded from an asset at the end of onCreate; stays null if loading or parsing fails.
     */
    public PublicKey publicKey;
    public InstallReferrerClient referrerClient;
    public String versionName;
    public double altitude = 0.0;
    /**
     * Text scraped from the store page; StatsRefreshTask fetches again while it is null.
     */
    public String playStoreVersion;

    /**
     * Both start as the Base64 of an empty-array script: 19 bytes give 28 Base64 characters plus
     * the newline that DEFAULT adds, 29 in all. That is under the 32-character test in
     * StatsRefreshTask, so its first run always downloads replacements. The replacements are
     * stored as received, not re-encoded.
     */
    public String addressPointsScriptA = new String(Base64.encode("addressPoints = [];".getBytes(), Base64.DEFAULT));
    public String addressPointsScriptB = new String(Base64.encode("addressPoints = [];".getBytes(), Base64.DEFAULT));

    /**
     * These start as empty objects and are replaced by downloads. A failed download can set them
     * to null, which StatsRefreshTask checks before its next fetch.
     */
    public DeviceStats deviceStats = new DeviceStats();
    public MapStats mapStats = new MapStats();
    public Rankings rankings = new Rankings();
    public GlobalActivity globalActivity = new GlobalActivity();

    /**
     * Random UUID created once in onCreate and kept in the "advert_id" preference;
     * fetchDeviceStats hashes it to identify this device.
     */
    public String advertId = new String();
    public String manufacturer = Build.MANUFACTURER;
    public String model = Build.MODEL;

    public String rankingNickname = "";
    public String installReferrer;
    public int updateCount = 0;
    public Timer statsTimer;
    public Timer purgeTimer;
    public TimerTask dataShareTask;
    /**
     * Drives forced refreshes in StatsRefreshTask: at 0 every download runs. Each run increments
     * it, and a run that finds 61 resets it to 0. The values 0..61 give 62 runs, about 310 s at
     * the 5 s period. restartDataShareTimer sets it to 45, so the next forced refresh comes 17
     * runs (about 85 s) later.
     */
    public int refreshCounter = 0;
    /**
     * Last level accepted by setScanAggressiveness, or 5 when on power; a call with the same value
     * is ignored.
     */
    public int previousLevel = 0;
    public boolean onPower = false;
    public Timer dataShareTimer;
    public boolean statsDownloadEnabled = true;
    /**
     * Days of history to keep; 0 disables purging.
     */
    public int autopurgeDays = 0;
    public boolean apiAccessEnabled = true;
    /**
     * App secret decrypted from the "observer_key" preference. It stays null if the keystore step
     * fails, and StatsRefreshTask retries while it is null.
     */
    public SecretKey secretKey;


    /**
     * Tracks the binding made in onCreate; serviceBound guards every use of radarService in the
     * beacon and power-state code.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to TeslaRadarService, cast the IBinder and get the service instance
            TeslaRadarService.LocalBinder binder = (TeslaRadarService.LocalBinder) service;
            // The cast holds only for a binder returned by TeslaRadarService in this process.
            radarService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // radarService keeps its old reference here; only the flag marks it unusable.
            serviceBound = false;

        }
    };

    /**
     * Downloads the page into one string, then narrows it with two regex passes. The first
     * captures the markup after the "Current Version" heading. The second takes the text between a
     * tag ending in htlgb"> and the next "</s". A network failure is only printed and leaves html
     * empty, so neither pattern matches and null is returned, as it is when the page layout does
     * not match.
     */
    public static String fetchPlayStoreVersion(TeslaRadar thisProgram, String url) {

        StringBuilder html = new StringBuilder();
        String playSearchPos = "<div[^>]*?>Current\\sVersion</div><span[^>]*?>(.*?)><div[^>]*?>(.*?)><span[^>]*?>(.*?)</span>";
        String playStartPos = "htlgb\">([^<]*)</s";

        try {
            URLConnection lURLConnection;
            lURLConnection = new URL(url).openConnection();
            if (lURLConnection == null) {
                return null;
            }
            lURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");
            // 15 s connect and read limits, the same as the statistics fetchers; this runs on
            // background threads only.
            lURLConnection.setConnectTimeout(15000);
            lURLConnection.setReadTimeout(15000);

            BufferedReader reader = new BufferedReader(new InputStreamReader(lURLConnection.getInputStream()));

            String line;
            // readLine drops line terminators, so the whole page becomes one line and the lazy
            // patterns never need to cross a newline.
            while ((line = reader.readLine()) != null)
                html.append(line);
            reader.close();
        } catch (
                Exception e) {
            e.printStackTrace();
        }

        String blockString = thisProgram.findRegexGroup(playSearchPos, html.toString());
        if (blockString != null)
            return thisProgram.findRegexGroup(playStartPos, blockString);

        return null;

    }

    /**
     * Returns capture group 1 of the first match, or null when nothing matches or the pattern is
     * invalid. Patterns passed in must define at least one group, because group(1) on a group-less
     * pattern throws and that is not caught here.
     */
    public final String findRegexGroup(String searchPhrase, String searchText) {

        try {
            Pattern p = Pattern.compile(searchPhrase); // pattern
            if (p != null) {
                Matcher m = p.matcher(searchText); // matcher
                if (m != null) {
                    if (m.find()) {
                        return m.group(1);
                    }
                }
            }
        } catch (
                PatternSyntaxException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Identifies the device by the MD5 of advertId plus a fixed suffix, written as 32 lowercase
     * hex digits in the query string. The reply's first line is Base64 JSON parsed with Gson. Any
     * network or parse failure leaves stats null. The updated broadcast is sent only when the
     * reply carries a device hash, so listeners never react to an empty result.
     */
    public static DeviceStats fetchDeviceStats() {

        String uniq = instance.advertId + "::com.ralvevan.teslaradar.devicestats";
        StringBuffer sb = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(uniq.getBytes());
            byte byteData[] = md.digest();
            sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                // Masking turns the signed byte into 0..255, so -1 becomes "ff"; the padding loop
                // turns 10 into "0a", keeping every byte at two digits.
                String tmp = Integer.toHexString(0xFF & byteData[i]);
                while (tmp.length() < 2) tmp = "0" + tmp;
                sb.append(tmp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String deviceHash = sb.toString();

        DeviceStats stats = null;

        try {
            String theurl = "https://script.google.com/macros/s/DEVICE_STATS_SCRIPT_ID/exec?devhash=" + deviceHash;
            URL url = new URL(theurl);

            URLConnection urlConnection;
            urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String val = reader.readLine();
            reader.close();

            // The script answers with a single line of Base64; anything after the first line is
            // ignored.
            String outResponse = new String(Base64.decode(val, Base64.DEFAULT));

            GsonBuilder mapper = new GsonBuilder();
            // Gson date fields are parsed as abbreviated month, day, year and 12-hour time with an
            // AM/PM marker; the same pattern is used by every fetcher here.
            mapper.setDateFormat("MMM dd, yyyy hh:mm:ss a");
            stats = mapper.create().fromJson(outResponse, DeviceStats.class);
        } catch (Exception ignored) {
        }

        if (stats != null && stats.getDeviceHash() != null) {
            // if didn't get stats, don't update and send intent anyway.

            // Prepare intent which is triggered if statistics are updated.
            Intent intent = new Intent("com.ralvevan.teslaradar.devstats_updated");
            LocalBroadcastManager.getInstance(TeslaRadar.instance).sendBroadcast(intent);
        }

        return stats;
    }

    /**
     * Network errors propagate as IOException to the caller; only parsing and the follow-up checks
     * are caught, and those return null.
     */
    public static GlobalActivity fetchGlobalActivity() throws IOException {

        URL url = new URL("https://script.google.com/macros/s/GLOBAL_ACTIVITY_SCRIPT_ID/exec");
        URLConnection urlConnection;
        urlConnection = url.openConnection();
        urlConnection.setConnectTimeout(15000);
        urlConnection.setReadTimeout(15000);
        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        String val = reader.readLine();
        reader.close();

        String outResponse = new String(Base64.decode(val, Base64.DEFAULT));

        try {
            GsonBuilder mapper = new GsonBuilder();
            mapper.setDateFormat("MMM dd, yyyy hh:mm:ss a");
            GlobalActivity gstats = mapper.create().fromJson(outResponse, GlobalActivity.class);
            // Gson returns null for empty text, so gstats.getObservationEvents() then throws, the
            // catch prints it and the method returns null. The broadcast is sent only when events
            // are present.
            if (gstats.getObservationEvents() != null) {
                // Prepare intent which is triggered if activites are updated.
                Intent intent = new Intent("com.ralvevan.teslaradar.activities_updated");
                LocalBroadcastManager.getInstance(TeslaRadar.instance).sendBroadcast(intent);
            }


            return gstats;
        } catch (
                Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike the other fetchers, this one sends no broadcast and turns every failure, network or
     * parse, into a null return.
     */
    public static MapStats fetchMapStats() {

        try {
            URL url = new URL("https://script.google.com/macros/s/MAP_STATS_SCRIPT_ID/exec");
            URLConnection urlConnection;
            urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String val = reader.readLine();
            reader.close();

            String outResponse = new String(Base64.decode(val, Base64.DEFAULT));

            GsonBuilder mapper = new GsonBuilder();
            mapper.setDateFormat("MMM dd, yyyy hh:mm:ss a");
            return mapper.create().fromJson(outResponse, MapStats.class);

        } catch (
                Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Nothing is caught here: network, Base64 and parse failures all reach the caller, which is
     * StatsRefreshTask's try block.
     */
    public static Rankings fetchRankings() throws IOException {

        URL url = new URL("https://script.google.com/macros/s/RANKINGS_SCRIPT_ID/exec");
        URLConnection urlConnection;
        urlConnection = url.openConnection();
        urlConnection.setConnectTimeout(15000);
        urlConnection.setReadTimeout(15000);
        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        String val = reader.readLine();
        reader.close();

        String outResponse = new String(Base64.decode(val, Base64.DEFAULT));

        GsonBuilder mapper = new GsonBuilder();
        mapper.setDateFormat("MMM dd, yyyy hh:mm:ss a");
        Rankings rankings = mapper.create().fromJson(outResponse, Rankings.class);

        if (rankings.getRegionRanking() != null) {
            // Prepare intent which is triggered if rankings are updated.
            Intent intent = new Intent("com.ralvevan.teslaradar.rankings_updated");
            LocalBroadcastManager.getInstance(TeslaRadar.instance).sendBroadcast(intent);
        }

        return rankings;
    }

    /**
     * Called once the beacon service is connected: registers this as the only range
     * notifier and starts ranging the app's region.
     */
    @Override
    public void onBeaconServiceConnect() {

        // Clearing first keeps a repeated service connection from registering this notifier twice
        // and doubling every sighting.
        beaconManager.removeAllRangeNotifiers();
        beaconManager.addRangeNotifier(this);

        try {
            // All identifiers are null, so the region matches every beacon the registered parser
            // accepts.
            Region region = new Region("com.ralvevan.teslator.ibeacon", null, null, null);
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void didRangeBeaconsInRegion(final Collection<Beacon> beacons, final Region region) {

        if (beacons.size() > 0 && serviceBound) {
            // prevents concurrent updates
            synchronized (radarService) {
                String val;
                for (Beacon beacon : beacons) {
                    val = beacon.getBluetoothName();
                    if (val != null && val.length() == 18 && val.startsWith("S")) {

                        SyncRecord syncRecord = new SyncRecord();
                        syncRecord.name = beacon.getBluetoothName();
                        syncRecord.address = beacon.getBluetoothAddress();
                        // Identifiers 0, 1 and 2 follow the parser layout set in onCreate: a
                        // 16-byte id, then two 2-byte ids; the third is parsed as a decimal minor
                        // value.
                        syncRecord.uuid = beacon.getIdentifiers().get(0).toString();
                        Integer.parseInt(beacon.getIdentifiers().get(1).toString());

                        syncRecord.minor = Integer.parseInt(beacon.getIdentifiers().get(2).toString());

                        beacon.getDistance();
                        syncRecord.rssi = beacon.getRssi();

                        syncRecord.lastSeen = System.currentTimeMillis();

                        // The first sighting stores the full record; later sightings under the
                        // same key refresh only lastSeen and rssi.
                        if (radarService.beacons.get(beacon.getBluetoothAddress()) == null) {
                            radarService.beacons.put(beacon.getBluetoothAddress(), syncRecord);
                        } else {
                            radarService.beacons.get(beacon.getBluetoothAddress()).lastSeen = System.currentTimeMillis();
                            radarService.beacons.get(beacon.getBluetoothAddress()).rssi = beacon.getRssi();

                            beacon.getDistance();
                        }

                        // Checked after every accepted beacon, so grouping can run several times
                        // in one callback once the map holds the service's minimum count.
                        if (radarService.beacons.size() >= radarService.minBeaconCount)
                            radarService.groupBeaconsIntoVehicles();
                    }
                }
            }
        }

    }

    /**
     * OK stores the referrer from the details, SERVICE_UNAVAILABLE stores "error",
     * FEATURE_NOT_SUPPORTED stores "none", and any other code stores nothing. The timestamps are
     * read but not kept.
     */
    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                try {
                    ReferrerDetails response = referrerClient.getInstallReferrer();
                    // Persisting the value makes onCreate skip the referrer connection on later
                    // starts, since it connects only while the stored referrer is empty.
                    saveInstallReferrer(response.getInstallReferrer());

                    response.getReferrerClickTimestampSeconds();
                    response.getInstallBeginTimestampSeconds();
                } catch (
                        RemoteException e) {
                    e.printStackTrace();
                }

                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                saveInstallReferrer("error");
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                saveInstallReferrer("none");
                break;
            default:
                break;
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    /**
     * Applies a level as a fixed 1100 ms scan followed by a pause. Level 1 waits 14900 ms, 2 waits
     * 9900 (an 11 s cycle), 3 waits 4900, 4 waits 1900, 5 scans continuously, and anything above 5
     * waits 2900. Level 0 is applied as 3. While on power the scan is continuous whatever level is
     * asked for. Negative or repeated levels change no scan setting.
     */
    public void setScanAggressiveness(int level) {

        if (level >= 0 && level != previousLevel) {
            // The requested value is recorded before 0 becomes 3, so a later call with 0 counts as
            // a repeat and a call with 3 does not.
            previousLevel = level;
            if (level == 0)
                level = 3;

            if (onPower) {
                beaconManager.setForegroundScanPeriod(1100);
                beaconManager.setForegroundBetweenScanPeriod(0);
                // Recording 5 makes later calls for level 5 no-ops while on power; the broadcast
                // still carries the requested level, not 5.
                previousLevel = 5;
            } else if (level == 1) {
                beaconManager.setForegroundScanPeriod(1100);
                beaconManager.setForegroundBetweenScanPeriod(14900);
            } else if (level == 2) {
                beaconManager.setForegroundScanPeriod(1100);
                beaconManager.setForegroundBetweenScanPeriod(9900);
            } else if (level == 3) {
                beaconManager.setForegroundScanPeriod(1100);
                beaconManager.setForegroundBetweenScanPeriod(4900);
            } else if (level == 4) {
                beaconManager.setForegroundScanPeriod(1100);
                beaconManager.setForegroundBetweenScanPeriod(1900);
            } else if (level == 5) {
                beaconManager.setForegroundScanPeriod(1100);
                beaconManager.setForegroundBetweenScanPeriod(0);
            } else {
                beaconManager.setForegroundScanPeriod(1100);
                beaconManager.setForegroundBetweenScanPeriod(2900);
            }

            // Prepare intent which is triggered if levels are updated.
            Intent intent = new Intent("com.ralvevan.teslaradar.aggressiveness_updated");
            intent.putExtra("level", level);

            try {
                // Pushes the new periods into the running scanner; if that fails with
                // RemoteException, the broadcast is skipped as well.
                beaconManager.updateScanPeriods();
                LocalBroadcastManager.getInstance(TeslaRadar.this).sendBroadcast(intent);
            } catch (RemoteException ignored) {
            }
        } else if (level < 0) {
            // Prepare intent which is triggered if levels are updated.
            Intent intent = new Intent("com.ralvevan.teslaradar.aggressiveness_updated");
            intent.putExtra("level", level);
        } else {
            // Prepare intent which is triggered if levels are updated.
            Intent intent = new Intent("com.ralvevan.teslaradar.aggressiveness_updated");
            intent.putExtra("level", level);
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onCreate() {
        super.onCreate();
        // Binding is asynchronous: radarService stays null and serviceBound false until
        // serviceConnection is called, so the timers started below must tolerate an unbound
        // service.
        Intent intent = new Intent(this, TeslaRadarService.class);

        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);

        getApplicationContext().getPackageName();

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        getApplicationContext().registerReceiver(null, ifilter);

        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);

            // The keystore key wraps the app secret; it is created on first run as a 256-bit
            // AES/CBC/PKCS7 key with no user authentication.
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) ks.getEntry("preferences_key", null);

            SecretKey keyStoreKey = null;

            if (secretKeyEntry != null) {
                keyStoreKey = secretKeyEntry.getSecretKey();
            }

            if (keyStoreKey == null) {
                // Randomized encryption is required, so the keystore picks the IV on each
                // encryption; the IV has to be read back with getIV and stored next to the
                // ciphertext.
                KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder("preferences_key", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).setRandomizedEncryptionRequired(true).setUserAuthenticationRequired(false).build();

                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGenerator.init(keyGenParameterSpec);
                keyStoreKey = keyGenerator.generateKey();
            }

            String prefEncoded = preferences.getString("observer_key", null);

            // First run: a fresh 192-bit (24-byte) AES key is encrypted and stored as
            // "ciphertext*iv". PKCS7 pads 24 bytes to 32, which Base64 writes as 44 characters;
            // the 16-byte IV becomes 24 characters.
            if (prefEncoded == null) {
                // Generate SecretKey
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                keyGenerator.init(192);
                SecretKey secretKey = keyGenerator.generateKey();

                Cipher enkrip = Cipher.getInstance("AES/CBC/PKCS7Padding");
                enkrip.init(Cipher.ENCRYPT_MODE, keyStoreKey);

                prefEncoded = Base64.encodeToString(enkrip.doFinal(secretKey.getEncoded()), Base64.NO_WRAP) + "*" + Base64.encodeToString(enkrip.getIV(), Base64.NO_WRAP);

                SharedPreferences.Editor ed = preferences.edit();
                ed.putString("observer_key", prefEncoded);
                ed.apply();
            }

            // The star is escaped because split takes a regex; the Base64 alphabet has no '*', so
            // the stored text yields exactly two parts.
            String[] encParts = prefEncoded.split("\\*");
            byte[] ivEnc = Base64.decode(encParts[1], Base64.NO_WRAP);
            Cipher dekrip = Cipher.getInstance("AES/CBC/PKCS7Padding");
            dekrip.init(Cipher.DECRYPT_MODE, keyStoreKey, new IvParameterSpec(ivEnc));
            byte[] storedKey = dekrip.doFinal(Base64.decode(encParts[0], Base64.NO_WRAP));
            // Any failure in this block is only printed and leaves secretKey null for
            // StatsRefreshTask to retry.
            secretKey = new SecretKeySpec(storedKey, 0, storedKey.length, "AES");

        } catch (
                Exception e) {
            e.printStackTrace();
        }

        instance = this;

        // The store page is fetched off the main thread, because network access on the main thread
        // throws.
        new AsyncTask<Object, Object, Object>() {
            @Override
            public Object doInBackground(Object[] params) {
                String storePageUrl = "https://play.google.com/store/apps/details?id=com.ralvevan.teslaradar";
                playStoreVersion = fetchPlayStoreVersion(TeslaRadar.this, storePageUrl);
                return null;
            }

        }.execute();

        shareData = preferences.getBoolean("share_data", true);
        apiAccessEnabled = preferences.getBoolean("api_access", true);
        statsDownloadEnabled = preferences.getBoolean("stats_download", true);
        // Stored as text by the settings screen, so it is parsed here; a non-numeric value throws
        // and is not caught.
        autopurgeDays = Integer.parseInt(preferences.getString("autopurge_database", "0"));

        // One timer serves both purging and vehicle type lookups, so it runs if either is enabled:
        // first after 700 ms, then every minute.
        if (autopurgeDays > 0 || apiAccessEnabled) {
            purgeTimer = new Timer();
            purgeTimer.schedule(new VehicleRefreshTask(), 700, 60000);
        } else {
            try {
                purgeTimer.cancel();
            } catch (Exception ignored) {
            }
        }

        if (statsDownloadEnabled) {
            statsTimer = new Timer();
            // Statistics start after 500 ms and repeat every 5 s; most runs fetch nothing unless
            // data is missing or refreshCounter is 0.
            statsTimer.schedule(new StatsRefreshTask(), 500, 5000);
        } else {
            try {
                statsTimer.cancel();
            } catch (Exception ignored) {
            }
        }

        vehicleStore = new RadarDatabase(getApplicationContext());

        SQLiteOpenHelper databaseHelper = new VehicleDatabaseHelper(vehicleStore.context);
        vehicleStore.databaseHelper = databaseHelper;
        // Opening a writable database here can create or upgrade the schema before any timer task
        // queries it.
        vehicleStore.database = databaseHelper.getWritableDatabase();

        try {
            beaconManager = BeaconManager.getInstanceForApplication(this);

            BeaconParser parser = new BeaconParser();
            // In this layout, bytes 2-3 must equal 0215; identifiers are taken from bytes 4-19,
            // 20-21 and 22-23; byte 24 is the measured power.
            parser.setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
            beaconManager.getBeaconParsers().add(parser);
            // Binding completes later in onBeaconServiceConnect, which is where ranging actually
            // starts.
            beaconManager.bind(this);

            // leave background mode so the scan periods of the foreground apply
            beaconManager.setBackgroundMode(false);

        } catch (Exception e) {
            e.printStackTrace();
        }

        scanAggressiveness = Integer.parseInt(preferences.getString("scan_aggressiveness", "0"));

        advertId = preferences.getString("advert_id", "");

        // The device identifier is created once and kept across starts; only clearing app data
        // replaces it.
        if (advertId.length() == 0) {
            advertId = UUID.randomUUID().toString();
            SharedPreferences.Editor ed = preferences.edit();
            ed.putString("advert_id", advertId);
            ed.apply();
        }

        rankingNickname = preferences.getString("ranking_nickname", "");

        installReferrer = preferences.getString("install_referrer", "");
        preferences.getBoolean("auto_agressiveness", true);

        // The answer arrives later in onInstallReferrerSetupFinished, which stores it.
        if (installReferrer.length() == 0) {

            referrerClient = InstallReferrerClient.newBuilder(this).build();
            referrerClient.startConnection(this);
        }

        try {
            versionName = getApplicationContext().getPackageManager().getPackageInfo("com.ralvevan.teslaradar", 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Runs after beaconManager exists, since applying a level changes its scan periods.
        setScanAggressiveness(scanAggressiveness);

        try {
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );

            // Updates are requested at most every 120 s and after 500 m of movement. The network
            // provider is tried first, and GPS is subscribed only when no network fix was found.
            if (gpsEnabled || networkEnabled) {

                if (networkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 120000, 500, this);

                    if (locationManager != null) {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        if (lastLocation != null) {
                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                        }
                    }
                }

                if (gpsEnabled && lastLocation == null) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 120000, 500, this);

                    if (locationManager != null) {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (lastLocation != null) {
                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                        }
                    }
                }
            }

            // Passive updates are always requested, so fixes obtained by other apps also reach
            // onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 120000, 500, this);

            // The newest vehicle log overrides the provider fixes found above. An empty list
            // throws inside the inner try and keeps the earlier values.
            List<VehicleLog> vList = vehicleStore.getRecentVehicleLogs( 1);

            try {
                latitude = vList.get(0).getLatitude();
                longitude = vList.get(0).getLongitude();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (locationManager != null) {
                // A last known GPS fix wins over everything above; if there is none, lastLocation
                // becomes null while latitude and longitude keep earlier values.
                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastLocation != null) {
                    latitude = lastLocation.getLatitude();
                    longitude = lastLocation.getLongitude();
                }
            }
        } catch (Exception ignored) {

        }

        try {

            // The asset holds a Base64 X.509 public key encoding; any read or parse error leaves
            // publicKey null.
            String key = AppUtils.readStream(getAssets().open("TeslaRadar_public.key"), 4096);

            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT));
            publicKey = KeyFactory.getInstance("RSA").generatePublic(publicKeySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }

        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;

        // Starts the share timer last, after the preferences it reads are loaded.
        restartDataShareTimer();

    }

    @Override
    public void onTerminate() {
        // unbind this consumer from the beacon service
        beaconManager.unbind(this);

        // Closing the helper closes the database opened in onCreate.
        vehicleStore.databaseHelper.close();
        super.onTerminate();
    }

    @Override
    public void onLocationChanged(Location location) {

        // lastLocation takes even a null value; coordinates and altitude change only for a real
        // fix, and altitude is set nowhere else.
        lastLocation = location;

        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            altitude = location.getAltitude();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Replaces any running share timer with a new one that fires 1 s from now, then every minute.
     * Each tick starts an upload only when sharing is on and the service's vehicleLogIds list is
     * empty. Before the service is bound, reading that list throws, and the swallowed exception
     * simply skips the tick.
     */
    public void restartDataShareTimer() {

        if (dataShareTimer != null) {
            try {
                dataShareTimer.cancel();
            } catch (Exception ignored) {
            }
        }
        // schedule the task to run every n seconds
        dataShareTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    if (shareData && (radarService.vehicleLogIds.size() == 0)) {
                        VehicleShareTask task = new VehicleShareTask();
                        task.execute();
                    }
                } catch (Exception ignored) {
                }
            }
        };
        dataShareTimer = new Timer("DataShareTimer");
        dataShareTimer.schedule(dataShareTask, 1000, 60000);
        // Setting 45 brings the next forced stats refresh about 85 s ahead; see refreshCounter.
        refreshCounter = 45;

    }

    /**
     * Stores the referrer in memory and in preferences; apply writes asynchronously.
     */
    public void saveInstallReferrer(String referrer) {
        installReferrer = referrer;
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString("install_referrer", referrer);
        ed.apply();
        updateCount++;
    }

    /**
     * Each key updates its field and rebuilds the matching timer. The checks after the if-chain
     * then cancel the stats and purge timers whenever their features end up disabled, whichever
     * key changed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("share_data")) {
            // A missing value reads as false here, although onCreate's default for the same key is
            // true.
            boolean flag = sharedPreferences.getBoolean(key, false);
            if (flag)
                shareData = true;
            else
                shareData = false;
        } else if (key.equals("scan_aggressiveness")) {
            scanAggressiveness = Integer.parseInt(preferences.getString("scan_aggressiveness", "0"));
            setScanAggressiveness(scanAggressiveness);
            updateCount++;
        } else if (key.equals("ranking_nickname")) {
            rankingNickname = preferences.getString(key, "");
            updateCount++;
            // Restarting makes a share attempt come 1 s later and pulls the next forced stats
            // refresh forward.
            restartDataShareTimer();
        } else if (key.equals("auto_agressiveness")) {
            preferences.getBoolean("auto_agressiveness", true);
        } else if (key.equals("api_access")) {
            apiAccessEnabled = preferences.getBoolean("api_access", true);
            try {
                // The old timer is cancelled before a new one is made, so two purge timers never
                // run at once.
                if (autopurgeDays > 0 || apiAccessEnabled) {
                    if (purgeTimer != null)
                        purgeTimer.cancel();
                    purgeTimer = new Timer();
                    purgeTimer.schedule(new VehicleRefreshTask(), 700, 60000);
                } else {
                    purgeTimer.cancel();
                }
            } catch (Exception ignored) {
            }

        } else if (key.equals("stats_download")) {
            statsDownloadEnabled = preferences.getBoolean("stats_download", true);
            // Starts one refresh at once on its own thread, since network access on the main
            // thread throws, before the timer state is adjusted.
            new Thread(new StatsRefreshTask()).start();
            try {
                if (statsDownloadEnabled) {
                    if (statsTimer != null)
                        statsTimer.cancel();
                    statsTimer = new Timer();
                    statsTimer.schedule(new StatsRefreshTask(), 500, 5000);
                } else {
                    if (statsTimer != null)
                        statsTimer.cancel();
                }
            } catch (Exception ignored) {
            }
        } else if (key.equals("autopurge_database")) {
            autopurgeDays = Integer.parseInt(preferences.getString("autopurge_database", "0"));
            // A new positive value purges once right away; the timer then repeats it every minute.
            if (autopurgeDays > 0)
                vehicleStore.purgeOlderThan(autopurgeDays);
            try {
                if (autopurgeDays > 0 || apiAccessEnabled) {
                    if (purgeTimer != null)
                        purgeTimer.cancel();
                    purgeTimer = new Timer();
                    purgeTimer.schedule(new VehicleRefreshTask(), 700, 60000);
                } else {
                    if (purgeTimer != null)
                        purgeTimer.cancel();
                }
            } catch (Exception ignored) {
            }
        }

        // Final guards: the stats timer stops when downloads are off, and the purge timer stops
        // only when both purging and lookups are off.
        if (!statsDownloadEnabled)
            try {
                if (statsTimer != null)
                    statsTimer.cancel();
            } catch (Exception ignored) {
            }

        if (autopurgeDays == 0 && !apiAccessEnabled)
            try {
                if (purgeTimer != null)
                    purgeTimer.cancel();
            } catch (Exception ignored) {
            }

    }

    /**
     * Each run fetches a resource only when it is missing, looks empty, or refreshCounter is 0,
     * which forces everything. Every fetch has its own try, so one failing source does not block
     * the rest. After that it retries the secret key if needed and, in automatic mode, sets scan
     * aggressiveness from the charging state.
     */
    public class StatsRefreshTask extends TimerTask {

        public void run() {

            try {
                if (deviceStats == null || refreshCounter == 0 || deviceStats.getDeviceHash() == null) {
                    deviceStats = fetchDeviceStats();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (globalActivity == null || refreshCounter == 0 || globalActivity.getObservationEvents() == null) {
                    globalActivity = fetchGlobalActivity();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Both address-point scripts are fetched together; if the first succeeds and the
                // second fails, only A is replaced.
                if (addressPointsScriptA == null || refreshCounter == 0 || addressPointsScriptA.length() < 32) {
                    URL url = new URL("https://script.google.com/macros/s/ADDRESS_POINTS_SCRIPT_ID_A/exec");
                    URLConnection urlConnection;
                    urlConnection = url.openConnection();
                    urlConnection.setConnectTimeout(20000);
                    urlConnection.setReadTimeout(20000);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    addressPointsScriptA = reader.readLine();
                    reader.close();
                    url = new URL("https://script.google.com/macros/s/ADDRESS_POINTS_SCRIPT_ID_B/exec");
                    urlConnection = url.openConnection();
                    urlConnection.setConnectTimeout(20000);
                    urlConnection.setReadTimeout(20000);
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    addressPointsScriptB = reader.readLine();
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // A vehicle count of 0 is treated like missing data and fetched again on the next
                // run.
                if (mapStats == null || mapStats.getNumVehicle() == null || refreshCounter == 0 || (mapStats.getNumVehicle() != null && mapStats.getNumVehicle() == 0)) {
                    mapStats = fetchMapStats();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (rankings == null || refreshCounter == 0 || rankings.getRegionRanking() == null) {
                    rankings = fetchRankings();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (playStoreVersion == null || refreshCounter == 0) {
                    playStoreVersion = TeslaRadar.fetchPlayStoreVersion(TeslaRadar.this, "https://play.google.com/store/apps/details?id=com.ralvevan.teslaradar");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (refreshCounter++ > 60)
                refreshCounter = 0;

            // Retries the onCreate key setup but never creates the keystore key. A missing
            // keystore entry leaves keyStoreKey null, so the cipher calls fail and secretKey stays
            // null until a later run.
            if (secretKey == null) {
                try {
                    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                    ks.load(null);

                    KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) ks.getEntry("preferences_key", null);

                    SecretKey keyStoreKey = null;

                    if (secretKeyEntry != null) {
                        keyStoreKey = secretKeyEntry.getSecretKey();
                    }

                    String prefEncoded = preferences.getString("observer_key", null);

                    if (prefEncoded == null) {
                        // Generate SecretKey
                        SecretKey secretKey = AppUtils.generateSecretKey();

                        Cipher enkrip = Cipher.getInstance("AES/CBC/PKCS7Padding");
                        enkrip.init(Cipher.ENCRYPT_MODE, keyStoreKey);

                        prefEncoded = Base64.encodeToString(enkrip.doFinal(secretKey.getEncoded()), Base64.NO_WRAP) + "*" + Base64.encodeToString(enkrip.getIV(), Base64.NO_WRAP);

                        SharedPreferences.Editor ed = preferences.edit();
                        ed.putString("observer_key", prefEncoded);
                        ed.apply();
                    }

                    String[] encParts = prefEncoded.split("\\*");
                    byte[] ivEnc = Base64.decode(encParts[1], Base64.NO_WRAP);
                    Cipher dekrip = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    dekrip.init(Cipher.DECRYPT_MODE, keyStoreKey, new IvParameterSpec(ivEnc));
                    byte[] storedKey = dekrip.doFinal(Base64.decode(encParts[0], Base64.NO_WRAP));
                    secretKey = new SecretKeySpec(storedKey, 0, storedKey.length, "AES");

                } catch (KeyStoreException e) {
                    e.printStackTrace();
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (UnrecoverableEntryException e) {
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                }
            }

            if (preferences.getBoolean("auto_agressiveness", true)) {
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // Registering a null receiver returns the current sticky battery intent without
                // subscribing to updates.
                Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);
                int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

                int ag = 0;
                // Only USB or AC count as external power; any other plugged value, including -1
                // when the extra is absent, is handled as on battery.
                if (plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                    onPower = true;
                    ag = 5;
                } else {
                    boolean leftPower = onPower;
                    onPower = false;
                    // Leaving power puts the preferred level back in force; a preferred 0
                    // (automatic) leaves the level to the service's activity handling.
                    ag = Integer.parseInt(preferences.getString("scan_aggressiveness", "0"));
                    // Unplugged in automatic mode, the last activity reading replaces the on-power
                    // level.
                    if (leftPower && ag == 0 && serviceBound)
                        radarService.handleDetectedActivity(radarService.lastActivityType, radarService.lastActivityConfidence);
                }

                // Level 0 is not applied here, so automatic mode does not drop to level 3 on every
                // run.
                if (ag > 0) {
                    // use the preference rather than the previous.
                    setScanAggressiveness(ag);
                }
            } else {
                // need to set back to the preferred level.
                if (onPower) {
                    int ag = Integer.parseInt(preferences.getString("scan_aggressiveness", "0"));
                    if (ag > 0) {
                        // use the preference rather than the previous.
                        setScanAggressiveness(ag);
                    }
                }
                onPower = false;
            }

        }

    }

    /**
     * Each minute, purges history older than autopurgeDays, then starts a separate type lookup for
     * each of the five most recently updated vehicles still stored with type 0. The cursor is
     * closed before the lookups start, so they do not depend on it.
     */
    public class VehicleRefreshTask extends TimerTask {


        public void run() {
            if (autopurgeDays > 0)
                vehicleStore.purgeOlderThan(autopurgeDays);

            if (apiAccessEnabled) {
                List<String> vehicleIds = new ArrayList<>();
                Cursor cursor = vehicleStore.database.rawQuery("SELECT vehicle_id FROM VEHICLES WHERE vehicle_type=0 ORDER BY updated_at DESC LIMIT 5", null);
                while (cursor.moveToNext()) {
                    vehicleIds.add(cursor.getString(0));
                }
                cursor.close();
                for (int vx = 0; vx < vehicleIds.size(); vx++) {
                    VehicleTypeFetchTask task = new VehicleTypeFetchTask();
                    task.execute(vehicleIds.get(vx));
                }

            }
        }

    }

}
