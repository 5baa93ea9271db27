/*
 * Displays the privacy policy: the privacy_policy.html asset is read whole into a string and
 * rendered as styled text in a TextView.
 */
package app.fragments;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralvevan.teslaradar.R;

import java.io.IOException;
import java.io.InputStream;

public class PrivacyFragment extends Fragment {

    public TextView policyText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_privacy, container, false);

        policyText = v.findViewById(R.id.text_privacy_policy);

        String privacy = "";
        try {
            InputStream is = getContext().getAssets().open("privacy_policy.html");
            // The stream is read once into a buffer sized by available(). The bytes are then
            // decoded with the platform default charset.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            privacy = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // API 24 and later take the FROM_HTML_MODE_COMPACT flag; older releases use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            policyText.setText(Html.fromHtml(privacy, Html.FROM_HTML_MODE_COMPACT));
        else
            policyText.setText(Html.fromHtml(privacy));

        return v;
    }
}
