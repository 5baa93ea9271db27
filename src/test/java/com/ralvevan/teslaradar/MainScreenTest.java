/*
 * Drives MainActivity through its navigation menu and checks what each screen shows. open builds
 * one activity lazily and reuses it, so all menu clicks in a test act on the same fragment
 * container, and shown reads whichever fragment fills content_frame at that moment. Data a screen
 * displays, such as the map script and map stats, is put on the app object before that screen is
 * opened.
 */
package com.ralvevan.teslaradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.util.Base64;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ralvevan.teslaradar.activities.MainActivity;
import com.ralvevan.teslaradar.helper.MapStats;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.fragments.AboutFragment;
import app.fragments.AllTimeStatsFragment;
import app.fragments.LeaderBoardFragment;
import app.fragments.MapFragment;
import app.fragments.MapTabbedFragment;
import app.fragments.MyStatsFragment;
import app.fragments.PrivacyFragment;
import app.fragments.SettingsFragment;
import app.sharing.WebBridge;

public class MainScreenTest extends RadarTest {

    MainActivity main;

    Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    Fragment open(int menuItem) {
        // Reuses an activity built by an earlier call or by the test itself, so one test can walk
        // the whole menu in one activity.
        main = main != null ? main : Robolectric.buildActivity(MainActivity.class).setup().get();
        // clickMenuItem returns false when no item handled the id, so the assertion catches an id
        // the menu lacks.
        assertTrue(shadowOf(main).clickMenuItem(menuItem));
        // Fragment transactions commit on the main looper, so the frame holds the new fragment
        // only after idling.
        idle();
        return shown();
    }

    @Test
    public void mainScreenStartsOnMyStatsAndItsMenuOpensEachScreen() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown() instanceof MyStatsFragment);

        assertTrue(open(R.id.nav_leader_board) instanceof LeaderBoardFragment);
        assertTrue(open(R.id.nav_all_time) instanceof AllTimeStatsFragment);
        assertTrue(open(R.id.nav_maps) instanceof MapTabbedFragment);
        assertTrue(open(R.id.nav_settings) instanceof SettingsFragment);
        assertTrue(open(R.id.nav_about) instanceof AboutFragment);
        assertTrue(open(R.id.nav_privacy) instanceof PrivacyFragment);
        assertTrue(open(R.id.nav_my_stats) instanceof MyStatsFragment);
        // After walking the menu, the last permission request must still carry these six
        // permissions, in this order.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void mapPageGetsTheDownloadedScriptAndItsPopupTheMapStats() {
        // The script is held Base64-encoded; assertSame below demands that the bridge hand the
        // page this same String object, not a decoded or copied one.
        app.addressPointsScriptA = Base64.encodeToString("addressPoints = [[48.1, 11.5, 3]];".getBytes(), Base64.DEFAULT);
        app.mapStats = new MapStats();
        // Created three minutes back, so the popup's age text reads "3 minutes ago".
        app.mapStats.setCreatedAt(System.currentTimeMillis() - 3 * 60000);
        app.mapStats.setNumVehicle(5);
        app.mapStats.setNumObserver(2);
        app.mapStats.setNumViewlog(9);
        // The map is the tabbed screen's child fragment, reached through its field.
        MapFragment map = ((MapTabbedFragment) open(R.id.nav_maps)).mapFragment;

        assertEquals("file:///android_asset/heatmap.html", shadowOf(map.webView).getLastLoadedUrl());
        // The page reaches the app through the JavaScript interface registered under the name
        // "Android".
        WebBridge bridge = (WebBridge) shadowOf(map.webView).getJavascriptInterface("Android");
        assertSame(app.addressPointsScriptA, bridge.getScriptA());

        map.detailButton.performClick();
        assertEquals("This map was generated 3 minutes ago.", ((TextView) map.popupWindow.getContentView().findViewById(R.id.stats_text)).getText().toString());
        assertEquals("5", ((TextView) map.popupWindow.getContentView().findViewById(R.id.num_vehicles)).getText().toString());
    }

    @Test
    public void aboutShowsVersionLinksAndLicences() {
        AboutFragment about = (AboutFragment) open(R.id.nav_about);
        // The "1.0" comes from the app's versionName, which AppStartTest also checks.
        assertEquals("Version: 1.0", about.versionText.getText().toString());

        // The click must start a view intent whose data is the link string resource;
        // getNextStartedActivity reads it back from the activity.
        about.twitterLinkText.performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(app.getString(R.string.about_twitter_link), link.getDataString());

        // The licences appear as a list in an AlertDialog; rows 0 and 3 pin the first and last of
        // the four entries.
        about.licensesButton.performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter libraries = list.getAdapter();
        assertEquals(4, libraries.getCount());
        assertEquals("Android Beacon Library", ((TextView) libraries.getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("ZXing", ((TextView) libraries.getView(3, null, list).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void privacyScreenShowsThePolicy() {
        PrivacyFragment privacy = (PrivacyFragment) open(R.id.nav_privacy);
        // Only one heading phrase is checked, so the policy's wording around it may change freely.
        assertTrue(privacy.policyText.getText().toString().contains("What is shared"));
    }
}
