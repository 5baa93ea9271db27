/*
 * Shows the preference screen and logs changes to the default shared preferences while this
 * fragment is registered as their listener.
 */
package app.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.ralvevan.teslaradar.R;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    // inflates R.xml.preferences and installs it as the preference screen
    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // Listens on the activity's default SharedPreferences, so changes made to them anywhere in
        // the app, not only on this screen, reach onSharedPreferenceChanged.
        PreferenceManager.getDefaultSharedPreferences(this.getActivity()).registerOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Logs each changed key at error level.
        Log.e("SettingsFragment", "Preference changed: " + key);
    }

}
