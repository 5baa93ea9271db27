/*
 * Handles the pull gesture on VehicleLogFragment's swipe layout by posting a StopRefreshRunnable,
 * which hides the spinner when the layout's queue runs it. No data is reloaded here.
 */
package app.fragments;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class VehicleRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    public final VehicleLogFragment fragment;

    public VehicleRefreshListener(VehicleLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        // Hide the pull-to-refresh indicator again
        fragment.refreshLayout.post(new StopRefreshRunnable(this));
    }
}
