/*
 * Checks that stats, activity events, rankings, address scripts and the store version are
 * downloaded from canned answers, and that the screens showing them read those values. serveAll
 * registers one body per download before a test runs. Each test then either runs the refresh task
 * or calls a fetch method directly, and assigns the result to the app's fields. It then builds
 * MainActivity, shows one fragment and reads its views. The list helpers inflate a fresh adapter
 * row for each position, so what they check never depends on recycled views.
 */
package com.ralvevan.teslaradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.ralvevan.teslaradar.activities.MainActivity;
import com.ralvevan.teslaradar.activities.RadarScoreActivity;
import com.ralvevan.teslaradar.helper.DeviceStats;
import com.ralvevan.teslaradar.helper.Rankings;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

import app.fragments.AllTimeStatsFragment;
import app.fragments.CountryRankingFragment2;
import app.fragments.DeviceRankingFragment;
import app.fragments.DeviceStatsFragment;
import app.fragments.LeaderBoardFragment;
import app.fragments.SettingsFragment;

public class StatsTest extends RadarTest {

    /**
     * Both address-point downloads get this body, and the refresh test expects the decoded stored
     * script to equal it exactly.
     */
    static final String SCRIPT = "addressPoints = [[48.1, 11.5, 3], [52.5, 13.4, 1]];";
    /**
     * The smallest page that carries a version: a "Current Version" label followed by a span of
     * class htlgb holding 2.0, which the refresh test expects back as playStoreVersion.
     */
    static final String STORE = "<div class=\"a\">Current Version</div><span class=\"b\"><span class=\"htlgb\">2.0</span><div class=\"c\">x><span>y</span>";
    /**
     * Used for first and latest activity and for every observation, so all served events share one
     * instant.
     */
    static final String TIME = "Dec 01, 2026 10:00:00 AM";

    /**
     * Own rows are found by a hash of the advert id with the adapter's suffix.
     */
    String ownHash(String suffix) throws Exception {
        // BigInteger with signum 1 reads the MD5 digest as positive, and %032x pads it to 32
        // lowercase hex digits, so a digest that starts with a zero byte still gives the
        // full-length hash. Each list uses its own suffix: "::teslaradar-global" for activity
        // events and "::com.example.teslaradar" for device ranking rows. A hash built with the
        // wrong suffix would leave the own row unmarked.
        byte[] digest = MessageDigest.getInstance("MD5").digest((app.advertId + suffix).getBytes());
        return String.format("%032x", new BigInteger(1, digest));
    }

    void serveAll() throws Exception {
        // There is no deviceName here, which the stats screen test needs for its name prompt; the
        // figures 2, 3 and 1 and the two codes in 'de,fr' feed the score and flag assertions.
        serve("DEVICE_STATS_SCRIPT_ID", "{'deviceHash':'d1','rank':3,'countryCode':'DE','countryName':'Germany','regionName':'Bavaria',"
                + "'deviceModel':'Phone 1','deviceManufacturer':'Acme','firstActivity':'" + TIME + "','latestActivity':'" + TIME + "',"
                + "'spottedVehicles':12,'outsideCountryViews':2,'firstViews':3,'referrals':1,'radarPoints':157,"
                + "'totalVehicleCount':9,'totalCountries':2,'totalViewEvents':20,'totalCountryCodes':'de,fr'}");
        // The first event carries the own hash, so the list marks it; the second comes from
        // another device and has activityType 'R'.
        serve("GLOBAL_ACTIVITY_SCRIPT_ID", "{'observationEvents':["
                + "{'deviceHash':'" + ownHash("::teslaradar-global") + "','observationTime':'" + TIME + "','countryCode':'DE','observerCountryCode':'DE','vehicleType':'Model 3'},"
                + "{'deviceHash':'ffff','deviceName':'Other','activityType':'R','observationTime':'" + TIME + "','countryCode':'AT','observerCountryCode':'AT'}]}");
        // createdAt is taken at call time minus 180000 ms, three minutes before now.
        serve("MAP_STATS_SCRIPT_ID", "{'createdAt':" + (System.currentTimeMillis() - 180000) + ",'numVehicle':5,'numObserver':2,'numViewlog':9}");
        // The sizes the later tests count: 2 regions, 1 country, 2 all-time countries, 1 all-time
        // region and 2 devices, with the own hash on device rank 1.
        serve("RANKINGS_SCRIPT_ID", "{'regionRanking':{'rankedRegions':[{'rank':1,'regionName':'Bavaria','countryCode':'DE','numVehicles':40},{'rank':2,'regionName':'Tyrol','countryCode':'AT','numVehicles':4}]},"
                + "'countryRanking':{'rankedCountries':[{'rank':1,'countryName':'Germany','countryCode':'DE','numVehicles':90}]},"
                + "'allCountryRanking':{'rankedCountries':[{'rank':1,'countryCode':'DE'},{'rank':2,'countryCode':'AT'}]},"
                + "'allRegionRanking':{'rankedRegions':[{'rank':1,'countryCode':'DE'}]},"
                + "'deviceRanking':{'rankedDevices':[{'rank':1,'deviceHash':'" + ownHash("::com.example.teslaradar") + "','radarPoints':157,'countryCode':'DE'},"
                + "{'rank':2,'deviceHash':'ffff','deviceName':'Other','radarPoints':99,'regionName':'Tyrol','countryName':'Austria','countryCode':'AT'}]}}");
        serve("ADDRESS_POINTS_SCRIPT_ID_A", SCRIPT);
        serve("ADDRESS_POINTS_SCRIPT_ID_B", SCRIPT);
        serve("store.html", STORE);
    }

    @Test
    public void refreshDownloadsEverythingAndAnnouncesIt() throws Exception {
        serveAll();
        // The recorders are registered before the task runs, so a broadcast sent during run() is
        // still counted.
        List<Intent> devstats = recordBroadcasts("com.ralvevan.teslaradar.devstats_updated");
        List<Intent> activities = recordBroadcasts("com.ralvevan.teslaradar.activities_updated");
        List<Intent> rankings = recordBroadcasts("com.ralvevan.teslaradar.rankings_updated");

        // StatsRefreshTask is an inner class, so it is created on the app instance; run() is
        // called directly, and idle() then lets queued work finish before anything is checked.
        app.new StatsRefreshTask().run();
        idle();

        assertEquals(157, app.deviceStats.getRadarPoints());
        assertEquals(2, app.globalActivity.getObservationEvents().size());
        assertEquals(5, (int) app.mapStats.getNumVehicle());
        assertEquals(2, app.rankings.getRegionRanking().getRankedRegions().size());
        assertEquals(SCRIPT, decode(app.addressPointsScriptA));
        assertEquals(SCRIPT, decode(app.addressPointsScriptB));
        assertEquals("2.0", app.playStoreVersion);
        // One refresh announces each kind exactly once, not once per download.
        assertEquals(1, devstats.size());
        assertEquals(1, activities.size());
        assertEquals(1, rankings.size());
    }

    @Test
    public void failedDownloadsGiveNullOrAnExceptionAndNoBroadcast() throws Exception {
        List<Intent> devstats = recordBroadcasts("com.ralvevan.teslaradar.devstats_updated");
        List<Intent> activities = recordBroadcasts("com.ralvevan.teslaradar.activities_updated");
        List<Intent> rankings = recordBroadcasts("com.ralvevan.teslaradar.rankings_updated");

        // With nothing served, the failures differ by method: device and map stats give null,
        // while activity and rankings throw IOException.
        assertNull(TeslaRadar.fetchDeviceStats());
        assertNull(TeslaRadar.fetchMapStats());
        assertThrows(IOException.class, TeslaRadar::fetchGlobalActivity);
        assertThrows(IOException.class, TeslaRadar::fetchRankings);

        for (String script : new String[]{"DEVICE_STATS_SCRIPT_ID", "GLOBAL_ACTIVITY_SCRIPT_ID", "MAP_STATS_SCRIPT_ID", "RANKINGS_SCRIPT_ID"}) {
            // "[1, 2" is a cut-off JSON array, so every parse of it fails.
            serve(script, "[1, 2");
        }
        serve("store.html", "<html>no version here</html>");
        // With a malformed body, three fetches absorb the parse failure and return null, while
        // fetchRankings lets JsonSyntaxException escape.
        assertNull(TeslaRadar.fetchDeviceStats());
        assertNull(TeslaRadar.fetchMapStats());
        assertNull(TeslaRadar.fetchGlobalActivity());
        assertThrows(JsonSyntaxException.class, TeslaRadar::fetchRankings);
        assertNull(TeslaRadar.fetchPlayStoreVersion(app, "https://play.google.com/store/apps/details?id=com.ralvevan.teslaradar"));
        idle();
        // Direct fetch calls, failed ones included, send none of the three broadcasts.
        assertTrue(devstats.isEmpty() && activities.isEmpty() && rankings.isEmpty());
    }

    MainActivity show(androidx.fragment.app.Fragment fragment) {
        // setup() drives the activity to resumed; idling after showFragment lets the transaction
        // commit, so the fragment's view fields are set before they are read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showFragment(fragment);
        idle();
        return main;
    }

    static String text(View view) {
        // Throws ClassCastException for any view that is not a TextView.
        return ((TextView) view).getText().toString();
    }

    @Test
    public void deviceStatsScreenShowsFiguresFlagsAndUpgradeWarning() throws Exception {
        serveAll();
        // Stats come from a direct fetch, and the store version is set by hand, so no refresh task
        // or broadcast is involved.
        app.deviceStats = TeslaRadar.fetchDeviceStats();
        app.playStoreVersion = "2.0";
        DeviceStatsFragment stats = new DeviceStatsFragment();
        MainActivity main = show(stats);

        // The curtain is hidden once stats with data are present.
        assertEquals(View.INVISIBLE, stats.curtainLayout.getVisibility());
        assertEquals("3", text(stats.rankView));
        assertEquals("Acme, Phone 1", text(stats.deviceTypeView));
        assertEquals("Bavaria, Germany", text(stats.locationView));
        // The score views give 5, 15 and 100 points per event: 2 outside-country views show 10, 3
        // first views show 45 and 1 referral shows 100. The radar score shows the served 157
        // unchanged.
        assertEquals("10", text(stats.oocScoreView));
        assertEquals("45", text(stats.firstScoreView));
        assertEquals("100", text(stats.refsScoreView));
        assertEquals("157", text(stats.radarScoreView));
        // One flag per code in 'de,fr'.
        assertEquals(2, stats.countryFlagsRow.getChildCount());
        assertFlagShows(stats.flagIcon);
        assertFlagShows((ImageView) stats.countryFlagsRow.getChildAt(0));
        assertFlagShows((ImageView) stats.countryFlagsRow.getChildAt(1));
        assertEquals(View.VISIBLE, stats.warningLayout.getVisibility());

        // With the older store version the warning goes; the second populateStats also leaves two
        // flags, so repopulating replaces the row's flags instead of appending to them.
        app.playStoreVersion = "1.0";
        stats.populateStats();
        assertEquals(View.GONE, stats.warningLayout.getVisibility());
        assertEquals(2, stats.countryFlagsRow.getChildCount());

        stats.radarScoreLink.performClick();
        // getNextStartedActivity takes the intent the click produced, which was captured rather
        // than started.
        assertEquals(app.getString(R.string.radarscore_link), shadowOf(main).getNextStartedActivity().getDataString());

        // a device without a name leads to the settings
        assertEquals("Click to set a Name", text(stats.deviceNameView));
        stats.deviceNameView.performClick();
        // Idling commits the fragment transaction the click started, before content_frame is
        // inspected.
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);

        // An empty DeviceStats brings the curtain back over the figures.
        app.deviceStats = new DeviceStats();
        stats.populateStats();
        assertEquals(View.VISIBLE, stats.curtainLayout.getVisibility());
    }

    static void assertFlagShows(ImageView flag) {
        // A positive intrinsic width requires a drawable with real image content; a missing or
        // empty drawable fails.
        assertTrue(flag.getDrawable() != null && flag.getDrawable().getIntrinsicWidth() > 0);
    }

    static void assertFlagsShow(ListView list) {
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            // A null convertView forces a new row for each position.
            assertFlagShows(list.getAdapter().getView(row, null, list).findViewById(R.id.icon_flag));
        }
    }

    static int background(ListView list, int row) {
        // Throws ClassCastException unless the row's background is a plain color.
        return ((ColorDrawable) list.getAdapter().getView(row, null, list).getBackground()).getColor();
    }

    @Test
    public void activityListMarksOwnEventsAndInvitations() throws Exception {
        serveAll();
        app.globalActivity = TeslaRadar.fetchGlobalActivity();
        // Here CountryRankingFragment2 is the screen that lists the global activity events.
        CountryRankingFragment2 activity = new CountryRankingFragment2();
        show(activity);

        ListView list = activity.countryList;
        assertEquals(2, list.getAdapter().getCount());
        // The event with the own hash is credited to "YOUR device" and has a blue background.
        assertTrue(text(list.getAdapter().getView(0, null, list).findViewById(R.id.text_actor_time)).endsWith(" ago by YOUR device"));
        assertEquals(Color.BLUE, background(list, 0));
        // The other device's 'R' event reads as an invitation and has a magenta background.
        assertEquals("successfully invited a new user to 'Tesla Radar'", text(list.getAdapter().getView(1, null, list).findViewById(R.id.text_activity)));
        assertEquals(Color.MAGENTA, background(list, 1));
        assertFlagsShow(list);
    }

    @Test
    public void leaderBoardListsRankingsAndOpensARadarScore() throws Exception {
        serveAll();
        app.rankings = TeslaRadar.fetchRankings();
        LeaderBoardFragment board = new LeaderBoardFragment();
        MainActivity main = show(board);
        // Switches to the third page and lets it settle before any page's list is read.
        board.viewPager.setCurrentItem(2);
        idle();

        ListView devices = board.deviceRankingFragment.rankingList;
        assertEquals(2, devices.getAdapter().getCount());
        // The own-hash row shows "YOUR device" in place of a name.
        assertEquals("YOUR device", text(devices.getAdapter().getView(0, null, devices).findViewById(R.id.text_device_name)));
        assertEquals(Color.BLUE, background(devices, 0));
        assertEquals(1, board.countryRankingFragment.rankingList.getAdapter().getCount());
        assertEquals(2, board.regionRankingFragment.rankingList.getAdapter().getCount());
        assertFlagsShow(devices);
        assertFlagsShow(board.countryRankingFragment.rankingList);
        assertFlagsShow(board.regionRankingFragment.rankingList);

        // Position 1 is the other device; the started intent must carry enough for
        // RadarScoreActivity to show its name, "regionName, countryName", rank and points.
        devices.performItemClick(null, 1, 0);
        Intent score = shadowOf(main).getNextStartedActivity();
        assertEquals(RadarScoreActivity.class.getName(), score.getComponent().getClassName());
        // The score screen is built from the captured intent, so only its extras feed the screen.
        RadarScoreActivity screen = Robolectric.buildActivity(RadarScoreActivity.class, score).setup().get();
        assertEquals("Other", text(screen.findViewById(R.id.radarscore_device_name)));
        assertEquals("Tyrol, Austria", text(screen.findViewById(R.id.radarscore_place)));
        assertEquals("2", text(screen.findViewById(R.id.radarscore_rank)));
        assertEquals("99", text(screen.findViewById(R.id.radarscore_points)));
    }

    @Test
    public void allTimeRankingsListTheirRows() throws Exception {
        serveAll();
        app.rankings = TeslaRadar.fetchRankings();
        AllTimeStatsFragment allTime = new AllTimeStatsFragment();
        show(allTime);

        // The all-time lists come from allCountryRanking (2 rows) and allRegionRanking (1 row),
        // the reverse of the current lists' 1 and 2.
        assertEquals(2, allTime.allTimeCountryFragment.rankingList.getAdapter().getCount());
        assertEquals(1, allTime.allTimeRegionFragment.rankingList.getAdapter().getCount());
        assertFlagsShow(allTime.allTimeCountryFragment.rankingList);
        assertFlagsShow(allTime.allTimeRegionFragment.rankingList);
    }

    @Test
    public void emptyRankingShowsTheCurtainOrTheDownloadHint() throws Exception {
        // Empty rankings while downloads are still on leave the curtain up and the list hidden.
        app.rankings = new Rankings();
        DeviceRankingFragment downloading = new DeviceRankingFragment();
        show(downloading);
        assertEquals(View.VISIBLE, downloading.curtainLayout.getVisibility());
        assertEquals(View.INVISIBLE, downloading.statsLayout.getVisibility());

        // with downloads off every ranking screen shows only the hint, until rankings arrive
        app.statsDownloadEnabled = false;
        LeaderBoardFragment board = new LeaderBoardFragment();
        show(board);
        board.viewPager.setCurrentItem(2);
        AllTimeStatsFragment allTime = new AllTimeStatsFragment();
        show(allTime);
        CountryRankingFragment2 activity = new CountryRankingFragment2();
        show(activity);
        idle();
        // Each pair holds a curtain first and the layout that is checked against it second.
        View[][] placeholders = {
                {board.deviceRankingFragment.curtainLayout, board.deviceRankingFragment.statsLayout},
                {board.countryRankingFragment.curtainLayout, board.countryRankingFragment.statsLayout},
                {board.regionRankingFragment.curtain, board.regionRankingFragment.statsLayout},
                {allTime.allTimeCountryFragment.curtainLayout, allTime.allTimeCountryFragment.statsLayout},
                {allTime.allTimeRegionFragment.curtainLayout, allTime.allTimeRegionFragment.statsLayout},
                {activity.curtainLayout, activity.statsLayout}};
        for (View[] shown : placeholders) {
            assertEquals(View.INVISIBLE, shown[0].getVisibility());
            assertEquals(View.VISIBLE, shown[1].getVisibility());
        }

        // Assigning freshly fetched data and idling is enough: every screen then hides both
        // layouts of its pair.
        serveAll();
        app.rankings = TeslaRadar.fetchRankings();
        app.globalActivity = TeslaRadar.fetchGlobalActivity();
        idle();
        for (View[] shown : placeholders) {
            assertEquals(View.INVISIBLE, shown[0].getVisibility());
            assertEquals(View.INVISIBLE, shown[1].getVisibility());
        }
    }
}
