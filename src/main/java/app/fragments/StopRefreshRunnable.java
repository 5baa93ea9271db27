/*
 * When run, turns off the pull-to-refresh spinner of the fragment reached through the given
 * listener; VehicleRefreshListener posts it to that layout.
 */
package app.fragments;

public class StopRefreshRunnable implements Runnable {

    public final VehicleRefreshListener listener;

    public StopRefreshRunnable(VehicleRefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.refreshLayout.setRefreshing(false);
    }
}
