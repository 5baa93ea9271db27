/*
 * Lists logged vehicles from the local database, opens a detail screen on tap, and offers edit and
 * delete through a long-press context menu. onCreateView loads the logs and installs the first
 * adapter. onResume reloads from the database and installs a new adapter; it also runs after a
 * delete and when a spotted-vehicle broadcast arrives between onStart and onStop. An empty adapter
 * shows the emptyView placeholder. Pull-to-refresh goes through VehicleRefreshListener, which only
 * stops the spinner.
 */
package app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import adapters.VehicleListAdapter;
import com.ralvevan.teslaradar.R;
import com.ralvevan.teslaradar.TeslaRadar;
import com.ralvevan.teslaradar.activities.DetailActivity;
import com.ralvevan.teslaradar.activities.EditVehicleActivity;
import com.ralvevan.teslaradar.database.model.VehicleLogView;

import java.util.List;

import storage.RadarDatabase;

public class VehicleLogFragment extends Fragment {

    /**
     * Holds only the first load. onResume builds its adapter from a local list and leaves this
     * field unchanged.
     */
    public List<VehicleLogView> vehicles;
    public SwipeRefreshLayout refreshLayout;
    public VehicleListAdapter vehicleAdapter;
    public ListView vehicleList;
    public TextView emptyView;

    public BroadcastReceiver updateReceiver;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position is read once, when the menu item is chosen. The Yes handler deletes the
        // vehicle id read then, even if the list is reloaded while the dialog is open.
        final int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;

        switch (item.getItemId()) {
            case R.id.vehicle_edit:
                Intent intent = new Intent(getContext(), EditVehicleActivity.class);
                intent.putExtra("com.ralvevan.teslaradar.vehicle.id", ((VehicleLogView)vehicleAdapter.getItem(position)).getVehicleId());
                startActivity(intent);
                return true;

            case R.id.vehicle_delete:

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                final String vId = ((VehicleLogView)vehicleAdapter.getItem(position)).getVehicleId();
                // The dialog names the vehicle by its nickname when that is non-empty, otherwise
                // by its id. For example, an empty nickname falls back to the id.
                String name = ((VehicleLogView)vehicleAdapter.getItem(position)).getVehicleId();
                String nickname = ((VehicleLogView)vehicleAdapter.getItem(position)).getVehicleNickname();
                if (nickname != null && nickname.length() > 0) {
                    name = ((VehicleLogView)vehicleAdapter.getItem(position)).getVehicleNickname();
                }
                builder.setMessage("Really delete vehicle '" + name + "' and all related Information?")
                        .setCancelable(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                RadarDatabase store = TeslaRadar.instance.vehicleStore;

                                SQLiteDatabase db = store.database;
                                // Rows are removed from both VEHICLES and LOG by vehicle_id
                                // through a bound argument. onResume then reloads the list so the
                                // deleted entry disappears.
                                db.delete("VEHICLES", "vehicle_id=?", new String[]{vId});
                                db.delete("LOG", "vehicle_id=?", new String[]{vId});

                                onResume();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling only dismisses the dialog; the database is untouched.
                                dialog.cancel();
                            }
                        });

                builder.create().show();

                return true;

            default:
                // Menu items other than edit and delete go to the default handling.
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_latest_views, container, false);
        RadarDatabase store = TeslaRadar.instance.vehicleStore;
        // Loaded here for the initial adapter only; later loads happen in onResume.
        vehicles = store.getVehicleLogs();

        vehicleList = view.findViewById(R.id.latestviewslist);

        refreshLayout = view.findViewById(R.id.pullToRefresh);
        emptyView = view.findViewById(R.id.no_latest_view);


        // The listener keeps this fragment so it can reach refreshLayout.
        refreshLayout.setOnRefreshListener(new VehicleRefreshListener(this));

        updateReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
                if (intent.getAction().equals("com.ralvevan.teslaradar.spotted_tesla")){
                    try {
                        onResume();
                    }  catch (Exception ignored) {

                    }
                }
            }
        };

        vehicleAdapter = new VehicleListAdapter(
                getContext(),
                vehicles
        );

        // The tapped item's vehicle id is passed under the same vehicle.id key that the edit
        // action uses.
        vehicleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                Intent intent = new Intent(getContext().getApplicationContext(), DetailActivity.class);

                String vehicleID = ((VehicleLogView) a.getItemAtPosition(i)).getVehicleId();
                intent.putExtra("com.ralvevan.teslaradar.vehicle.id", vehicleID);
                getContext().startActivity(intent);
            }
        });

        vehicleList.setAdapter(vehicleAdapter);

        // The placeholder shows only when the adapter has no rows.
        if (vehicleAdapter.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }
        // Enables the long-press menu. onCreateContextMenu inflates items only for this list's id.
        registerForContextMenu(vehicleList);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        RadarDatabase store = TeslaRadar.instance.vehicleStore;
        List<VehicleLogView> logs = store.getVehicleLogs();
        vehicleAdapter = new VehicleListAdapter(
                getContext(),
                logs
        );
        // The new adapter replaces the previous one, and notifyDataSetChanged then asks the list
        // to redraw.
        vehicleList.setAdapter(vehicleAdapter);
        vehicleAdapter.notifyDataSetChanged();
        if (vehicleAdapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        // Any other view registered for a context menu gets no items from here.
        if (v.getId() == R.id.latestviewslist) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.context_menu, menu);
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // Spotted-vehicle broadcasts reload the list only while the fragment is started.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver((updateReceiver),
                new IntentFilter("com.ralvevan.teslaradar.spotted_tesla")
        );
    }

    @Override
    public void onStop(){
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
    }
}
