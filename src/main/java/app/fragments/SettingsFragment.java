package app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.ralvevan.teslaradar.R;

/**
 * Builds the settings screen from R.xml.preferences and logs preference changes.
 */
public class SettingsFragment extends androidx.preference.b_2 implements SharedPreferences.OnSharedPreferenceChangeListener {

    // inflates R.xml.preferences and installs it as the preference screen
    @Override
    public void b(Bundle bundle, String s) {

        androidx.preference.e_2 preferenceManager = this.i;
        if (preferenceManager == null) {
            // Requires the preference manager in i, which exists only after super.onCreate has
            // run.
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            Context context = this.getContext();
            PreferenceScreen prefScreen = this.i.g;
            // e stays true only while the XML is inflated and the editor is applied, and is reset
            // below.
            preferenceManager.e = true;

            a1.e_2 inflater = new a1.e_2(context, preferenceManager);
            XmlResourceParser parser = context.getResources().getXml(R.xml.preferences);

            PreferenceScreen newPreferenceScreen;
            try {
                Object root = inflater.c(parser, prefScreen);
                newPreferenceScreen = (PreferenceScreen)root;
            } finally {
                // The parser is closed even if inflation throws.
                parser.close();
            }

            newPreferenceScreen.q(preferenceManager);
            SharedPreferences.Editor editor = preferenceManager.d;
            if (editor != null) {
                editor.apply();
            }

            boolean screenChanged = false;
            preferenceManager.e = false;
            androidx.preference.e_2 preferenceManager2 = this.i;
            PreferenceGroup oldPreferenceScreen = preferenceManager2.g;
            // The old screen gets t() and is replaced only when a different screen was inflated.
            if (newPreferenceScreen != oldPreferenceScreen) {
                if (oldPreferenceScreen != null) {
                    oldPreferenceScreen.t();
                }

                preferenceManager2.g = newPreferenceScreen;
                screenChanged = true;
            }

            if (screenChanged) {
                this.k = true;
                // Message 1 is posted only when none is already queued, so repeated calls do not
                // stack messages.
                if (this.l && !this.n.hasMessages(1)) {
                    this.n.obtainMessage(1).sendToTarget();
                }
            }

            androidx.preference.e_2.a(this.getActivity());
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Logs each changed key at error level; s is that key.
        Log.e("SettingsFragment", "Preference changed: " + s);
    }

}
