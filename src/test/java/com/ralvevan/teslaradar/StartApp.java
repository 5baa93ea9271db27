/*
 * Runs the app end to end for a person to watch rather than to check. The sample files become the
 * stats server's data, one stats refresh loads them and two beacons of one car are ranged; then
 * MainActivity is made visible and each menu item's screen is printed as an indented outline of
 * its visible text. print walks the view tree depth first, expanding list rows through their
 * adapters and laying out recycler views so their rows exist.
 */
package com.ralvevan.teslaradar;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvevan.teslaradar.activities.MainActivity;

import org.altbeacon.beacon.Beacon;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The start command (README): starts the app in Robolectric, the host here, with the stats
 * service stand-in (stubs/statsservice) serving the sample in stubs/sample, lets it range two
 * beacons of one car, opens MainActivity, walks its menu and prints what each top screen shows.
 * Not a test: Maven runs it only when asked for by name.
 */
public class StartApp extends RadarTest {

    @Test
    public void start() throws Exception {
        // listFiles returns null when the folder is missing, so this must run from the folder that
        // holds stubs/sample.
        for (File sample : new File("stubs/sample").listFiles()) {
            Files.copy(sample.toPath(), new File(serviceFolder.getRoot(), sample.getName()).toPath());
        }
        // One stats refresh on this thread, so the screens have the served data when they open.
        app.new StatsRefreshTask().run();
        app.didRangeBeaconsInRegion(Arrays.asList(
                new Beacon.Builder().setBluetoothName("S0123456789ABCDEFC").setBluetoothAddress("00:11:22:33:44:0C")
                        .setId1("74278bda-b644-4520-8f0c-720eaf059935").setId2("1").setId3("7").setRssi(-62).build(),
                new Beacon.Builder().setBluetoothName("S0123456789ABCDEFD").setBluetoothAddress("00:11:22:33:44:0D")
                        .setId1("74278bda-b644-4520-8f0c-720eaf059935").setId2("1").setId3("7").setRssi(-70).build()), null);
        idle();

        // visible() attaches the window so views are shown and laid out as on a device.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        int[] menu = {R.id.nav_my_stats, R.id.nav_leader_board, R.id.nav_all_time, R.id.nav_maps, R.id.nav_settings, R.id.nav_about, R.id.nav_privacy};
        for (int item : menu) {
            shadowOf(main).clickMenuItem(item);
            idle();
            StringBuilder screen = new StringBuilder();
            print(main.findViewById(R.id.content_frame), "  ", screen);
            // The heading is the menu item's title as the toolbar's menu holds it.
            System.out.println("== " + ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(item).getTitle() + " ==\n" + screen);
        }
    }

    static void print(View view, String indent, StringBuilder out) {
        // Views that are invisible or gone are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            // Each adapter row is numbered from 1 and printed one level deeper; getView without a
            // recycled view builds a fresh row.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                out.append(indent).append("- ").append(i + 1).append('\n');
                print(list.getAdapter().getView(i, null, list), indent + "  ", out);
            }
            return;
        }
        if (view instanceof RecyclerView) {
            // A RecyclerView creates its children only during layout; a fixed 1080 by 4000 size
            // leaves room for its rows, which the ViewGroup branch below then walks.
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 4000);
        }
        // A TextView with empty text prints nothing and is not walked further.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(((TextView) view).getText()).append('\n');
        } else if (view instanceof WebView) {
            // A web view's content is not part of the view tree, so only its last loaded URL is
            // printed.
            out.append(indent).append("[page ").append(shadowOf((WebView) view).getLastLoadedUrl()).append("]\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent, out);
            }
        }
    }
}
