/*
 * Shows the heatmap.html asset in a WebView with JavaScript enabled, and gives its scripts a
 * WebBridge under the name Android. A floating button shows a centered popup filled with the map
 * statistics held by the application instance. The popup's reference and the popupShown flag are
 * shared by the click handler, the close button and onDetach, so at most one popup is open at a
 * time. Each resume reloads the page.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import app.sharing.TimeAgo;
import app.sharing.WebBridge;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralvevan.teslaradar.R;
import com.ralvevan.teslaradar.TeslaRadar;
import com.ralvevan.teslaradar.helper.MapStats;

public class MapFragment extends Fragment {

    public WebView webView;
    public FloatingActionButton detailButton;

    public PopupWindow popupWindow;
    public boolean popupShown = false;
    public CoordinatorLayout mapLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map, container, false);
        webView = v.findViewById(R.id.webview);
        detailButton = v.findViewById(R.id.fab_detail);
        mapLayout = v.findViewById(R.id.map_layout);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links the page follows open in this WebView rather than in
        // another app.
        webView.setWebViewClient(new WebViewClient());

        webView.loadUrl("file:///android_asset/heatmap.html");
        // The interface is registered after loadUrl. The page's scripts get the Android object on
        // the next load, such as the reload that onResume performs.
        webView.addJavascriptInterface(new WebBridge(getContext()), "Android");

        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popupShown stops a second popup from opening while one is shown; the close
                // button and onDetach clear it.
                if (!popupShown) {
                    popupShown = true;
                    // The popup is inflated without a parent view, because a PopupWindow supplies
                    // its own container.
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View popupView = inflater.inflate(R.layout.popup_details, null);
                    Button closePopupBtn = popupView.findViewById(R.id.closePopupBtn);
                    TextView statsText = popupView.findViewById(R.id.stats_text);
                    TextView observersText = popupView.findViewById(R.id.num_observers);
                    TextView vehiclesText = popupView.findViewById(R.id.num_vehicles);
                    TextView observationsText = popupView.findViewById(R.id.num_observations);

                    // The stats are taken at the moment of the click. They are not refreshed while
                    // the popup stays open.
                    MapStats stats = TeslaRadar.instance.mapStats;

                    // The null vehicle count is the only check. If it is null, the four text views
                    // keep whatever text the popup layout gives them.
                    if (stats.getNumVehicle() != null) {
                        statsText.setText("This map was generated " + TimeAgo.format(stats.getCreatedAt()) + " ago.");
                        observersText.setText(Integer.toString(stats.getNumObserver()));
                        vehiclesText.setText(Integer.toString(stats.getNumVehicle()));
                        observationsText.setText(Integer.toString(stats.getNumViewlog()));
                    }

                    // create the popup window
                    int width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    int height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    // WRAP_CONTENT for width and height sizes the window to its content. It is
                    // shown centered on mapLayout with zero offsets.
                    popupWindow = new PopupWindow(popupView, width, height);

                    // show the popup window
                    popupWindow.showAtLocation(mapLayout, Gravity.CENTER, 0, 0);

                    // The handler dismisses whatever popupWindow holds when clicked. While
                    // popupShown is true no new popup replaces it, so that is always this one.
                    closePopupBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // dismiss the popup window
                            popupShown = false;
                            popupWindow.dismiss();
                        }
                    });
                }
            }
        });

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // an open popup goes with the fragment
        if (popupWindow != null)
            popupWindow.dismiss();
        // Resetting the flag allows a fresh popup once the fragment is attached again and its view
        // recreated.
        popupShown = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the WebView on each resume, the first time right after the view is created, so
        // the page's scripts run again whenever the fragment returns.
        webView.reload();
    }

}
