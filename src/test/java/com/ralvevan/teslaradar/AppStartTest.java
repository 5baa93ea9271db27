/*
 * Checks what the Application's start leaves behind and how preference changes reach the running
 * app. Each test begins from the state RadarTest's setup gives: the app already created by
 * Robolectric, with its timers cancelled. Tests write to the default shared preferences and then
 * read fields of the app and its radar service, so they rely on listeners the app registers during
 * onCreate. Some call onCreate again, or build a second TeslaRadar to act as a restart, and must
 * cancel the timers that start creates before asserting.
 */
package com.ralvevan.teslaradar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import com.ralvevan.teslaradar.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.fragments.SettingsFragment;

public class AppStartTest extends RadarTest {

    /**
     * The same default preferences the app reads at start, so values written here are what a
     * restart sees and what the change listeners are told about.
     */
    SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void startSetsUpKeysStoreServiceAndBeacons() {
        assertSame(app, TeslaRadar.instance);
        assertTrue(app.serviceBound);
        assertSame(app, app.radarService.getApplication());
        // 24 encoded bytes means a 192-bit AES key.
        assertEquals(24, app.secretKey.getEncoded().length);
        assertEquals("RSA", app.publicKey.getAlgorithm());
        // The advertising id held in memory must equal the one persisted under advert_id.
        assertEquals(app.advertId, preferences().getString("advert_id", null));
        assertTrue(app.vehicleStore.database.isOpen());
        assertTrue(app.beaconManager.getBeaconParsers().stream()
                .anyMatch(parser -> "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24".equals(parser.getLayout())));
        // With no referrer broadcast or client answer yet, the field holds the literal "none";
        // ShareTest expects this same value in the shared payload.
        assertEquals("none", app.installReferrer);
        // The app object itself is registered for passive location updates, so locations other
        // requests produce also reach it.
        assertTrue(shadowOf(app.locationManager).getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).contains(app));
        assertEquals("1.0", app.versionName);

        // a restart unwraps the same AES key from observer_key
        byte[] key = app.secretKey.getEncoded();
        // Nulling the field first proves that the key comes from the second onCreate and not from
        // the old object.
        app.secretKey = null;
        app.onCreate();
        // onCreate starts fresh timers; cancelling them keeps their tasks from running in the
        // background during the assertion.
        stopTimers();
        assertArrayEquals(key, app.secretKey.getEncoded());
    }

    @Test
    public void settingsReachBothListeners() {
        // Registered before the preference write, because recordBroadcasts only sees broadcasts
        // sent after it.
        List<Intent> levels = recordBroadcasts("com.ralvevan.teslaradar.aggressiveness_updated");
        preferences().edit().putString("scan_aggressiveness", "2").commit();
        // Idling the main looper delivers the local broadcast before levels is read.
        idle();
        // Level 2 is expected to give a 1100 ms scan with a 9900 ms pause; SightingTest's
        // automatic level 4 keeps the 1100 ms scan but pauses only 1900 ms.
        assertEquals(1100, app.beaconManager.getForegroundScanPeriod());
        assertEquals(9900, app.beaconManager.getForegroundBetweenScanPeriod());
        assertEquals(2, levels.get(0).getIntExtra("level", -1));
        assertEquals(2, app.radarService.scanAggressiveness);

        preferences().edit().putBoolean("stats_download", true).commit();
        // Keeps the timer the switch-on created; a cancelled Timer throws IllegalStateException on
        // schedule, which is how the next lines prove the switch-off cancelled it.
        Timer stats = app.statsTimer;
        preferences().edit().putBoolean("stats_download", false).commit();
        assertFalse(app.statsDownloadEnabled);
        assertThrows(IllegalStateException.class, () -> stats.schedule(noop(), 1000));

        Timer sharing = app.dataShareTimer;
        int updates = app.updateCount;
        preferences().edit().putString("ranking_nickname", "Speedy").commit();
        assertEquals("Speedy", app.rankingNickname);
        // Changing the nickname must replace the data-share timer and raise updateCount by exactly
        // two.
        assertNotSame(sharing, app.dataShareTimer);
        assertEquals(updates + 2, app.updateCount);

        // Several keys in one commit: each must still reach its listener. The scan_timeout string
        // "60" is read as seconds and kept as 60000 ms.
        preferences().edit().putBoolean("share_data", false).putBoolean("alert_sound", false)
                .putBoolean("alert_vibrate", false).putBoolean("only_new", false).putString("scan_timeout", "60").commit();
        assertFalse(app.shareData);
        assertFalse(app.radarService.alertSound);
        assertFalse(app.radarService.alertVibrate);
        assertFalse(app.radarService.onlyNew);
        assertEquals(60000, app.radarService.scanTimeoutMs);
    }

    @Test
    public void settingsSwitchedOffHoldAfterARestart() {
        // A waiting sighting gives the share task something to send, so an empty post list shows
        // sharing was off rather than that nothing was pending.
        storeSighting("AAAAAAAAAAAAAAAA", "Red one", "2026-12-16 08:00:00", 48.1, 11.5);
        preferences().edit().putBoolean("share_data", false).putBoolean("stats_download", false).commit();

        // the app started anew: a new Application object on what is stored
        TeslaRadar first = app;
        // A new TeslaRadar attached to the same base context reads the same preferences and
        // database the first one wrote.
        app = new TeslaRadar();
        shadowOf(app).callAttach(RuntimeEnvironment.getApplication().getBaseContext());
        app.onCreate();
        idle();
        stopTimers();
        // Run directly, off any timer, the task must post nothing because share_data was read as
        // false at start.
        app.dataShareTask.run();
        assertTrue(server.posts.isEmpty());

        // Download statistics switched on again: the downloads go on every 5 s
        preferences().edit().putBoolean("stats_download", true).commit();
        // The first app object still listens to preferences too, so it reacts to the switch-on as
        // well; cancelling its stats timer keeps its downloads out of the rest of the run.
        first.statsTimer.cancel();
        // Scheduling succeeds only if the switch-on gave the new app a fresh timer, since
        // stopTimers cancelled the one from its start.
        app.statsTimer.schedule(noop(), 1000);
    }

    @Test
    public void settingsScreenSwitchesTheStartsTimersOff() {
        // A second onCreate gives timers owned only by this start.
        app.onCreate();
        Timer startStats = app.statsTimer;
        Timer startPurge = app.purgeTimer;
        SettingsFragment settings = new SettingsFragment();
        // The settings fragment is shown inside a real activity so its preferences are bound and
        // can be clicked.
        Robolectric.buildActivity(MainActivity.class).setup().get().showFragment(settings);
        idle();
        settings.findPreference("stats_download").performClick();
        settings.findPreference("api_access").performClick();
        // The array is built after the clicks, so it holds both the timers of the start and
        // whatever the fields refer to now; all four must be cancelled.
        for (Timer timer : new Timer[]{startStats, startPurge, app.statsTimer, app.purgeTimer}) {
            assertThrows(IllegalStateException.class, () -> timer.schedule(noop(), 1000));
        }
    }

    /**
     * A task that does nothing, used only to probe whether a Timer still accepts work.
     */
    static TimerTask noop() {
        return new TimerTask() {
            @Override
            public void run() {
            }
        };
    }

    @Test
    public void installReferrerIsStoredFromTheBroadcastAndTheClient() {
        // The store's referrer broadcast is delivered to the app's receiver through the main
        // looper, hence the idle before checking.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend"));
        idle();
        assertEquals("utm_source=friend", app.installReferrer);
        assertEquals("utm_source=friend", preferences().getString("install_referrer", null));

        Bundle details = new Bundle();
        details.putString("install_referrer", "utm_source=store");
        // A client that reports itself ready and answers at once, so
        // onInstallReferrerSetupFinished can read details without any connection.
        app.referrerClient = new InstallReferrerClient() {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void startConnection(InstallReferrerStateListener listener) {
            }

            @Override
            public void endConnection() {
            }

            @Override
            public ReferrerDetails getInstallReferrer() {
                return new ReferrerDetails(details);
            }
        };
        // An OK response must take the client's referrer and overwrite the one stored from the
        // broadcast.
        app.onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.OK);
        assertEquals("utm_source=store", preferences().getString("install_referrer", null));
        // A failed response leaves the literal "error" in the field.
        app.onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE);
        assertEquals("error", app.installReferrer);
    }
}
