/*
 * Builds the about screen. onCreateView inflates the layout and wires four link texts to this
 * fragment's onClick, which opens each link's string resource in a viewing activity. It also fills
 * the version line from the package manager. It collects a sorted set of library attributions into
 * a LicensesPresenter, and a dialog listing them is built each time the licenses button is
 * pressed. All view fields and the presenter are assigned only in onCreateView, so onClick and the
 * button listener depend on it having run first.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import attribution.LicensesAdapter;
import attribution.LicensesPresenter;

import com.ralvevan.teslaradar.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

import licensing.LibraryAttribution;
import licensing.LicenseType;

public class AboutFragment extends Fragment implements View.OnClickListener {

    public Button licensesButton;
    public TextView versionText;
    public TextView teslaLinkText;
    public TextView twitterLinkText;
    public TextView patreonLinkText;
    public TextView websiteLinkText;
    /**
     * Holds the attribution set and, after the first click, the cached adapter; the licenses
     * button listener reads it, so it must be assigned before the button can be clicked.
     */
    public LicensesPresenter licensesDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout
                .fragment_about, container, false);

        licensesButton = view.findViewById(R.id.about_licenses);

        versionText = view.findViewById(R.id.about_version_title);
        teslaLinkText = view.findViewById(R.id.about_app_tesla_link);

        twitterLinkText = view.findViewById(R.id.about_twitter_link);

        patreonLinkText = view.findViewById(R.id.about_patreon_link);

        websiteLinkText = view.findViewById(R.id.about_website_link);

        // All four links share this fragment as listener, and onClick tells them apart by
        // comparing the clicked view with these fields.
        websiteLinkText.setOnClickListener(this);
        twitterLinkText.setOnClickListener(this);
        patreonLinkText.setOnClickListener(this);
        teslaLinkText.setOnClickListener(this);

        // Taken from the parent container rather than the fragment; the presenter keeps it and the
        // dialog builder uses it on each click.
        Context context = container.getContext();

        // A TreeSet orders entries by LibraryAttribution's own comparison and drops any entry that
        // compares equal to one already present, so each library appears once in sorted order
        // whatever order the addAll calls use.
        SortedSet<LibraryAttribution> libraries = new TreeSet<>();

        libraries.addAll(
                Arrays.asList(
                        new LibraryAttribution(
                                "Android Beacon Library",
                                new ArrayList<>(Arrays.asList(
                                        "Copyright 2014 Radius Networks")),
                                new ArrayList<>(Arrays.asList(
                                        LicenseType.APACHE.licenseName)),
                                "https://github.com/AltBeacon/android-beacon-library",
                                null)));
        libraries.addAll(
                Arrays.asList(
                        new LibraryAttribution(
                                "AppIntro",
                                new ArrayList<>(Arrays.asList(
                                        "Copyright 2015 - 2020 AppIntro Developers")),
                                new ArrayList<>(Arrays.asList(
                                        LicenseType.APACHE.licenseName)),
                                "https://github.com/AppIntro/AppIntro",
                                null)));
        libraries.addAll(
                Arrays.asList(
                        new LibraryAttribution(
                                "ZXing",
                                new ArrayList<>(Arrays.asList(
                                        "Copyright by various authors")),
                                new ArrayList<>(Arrays.asList(
                                        LicenseType.APACHE.licenseName)),
                                "https://github.com/zxing/zxing",
                                null)));
        libraries.addAll(
                Arrays.asList(
                        new LibraryAttribution(
                                "AttributionPresenter",
                                new ArrayList<>(Arrays.asList(
                                        "Copyright 2017 Jamie Sample")),
                                new ArrayList<>(Arrays.asList(
                                        LicenseType.APACHE.licenseName)),
                                "https://attribution-presenter.example",
                                null)));

        // Created once per view creation; the click listener below reads its context,
        // attributions, layout id fields and adapter rather than calling a method on it.
        licensesDialog = new LicensesPresenter(
                context,
                libraries,
                0,
                0,
                null,
                null,
                null);

        licensesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LicensesPresenter presenter = licensesDialog;
                // A new builder and dialog are made on every click, but all of them share the
                // presenter's single adapter.
                AlertDialog.Builder builder = new AlertDialog.Builder(presenter.context);
                builder.setTitle("Open Source Libraries");
                // The adapter is created once and reused
                if (presenter.adapter == null) {
                    presenter.adapter = new LicensesAdapter(
                            presenter.attributions, presenter.itemLayoutId, presenter.licenseLayoutId, null, null);
                }
                // No row listener is given, so picking a row triggers no code of this fragment.
                builder.setAdapter(presenter.adapter, null);
                builder.create().show();
            }
        });


        String version = "";
        try {
            // Looks up the package by a fixed name rather than the context's own package; flags of
            // 0 ask for no optional package details.
            PackageInfo pInfo = getContext().getApplicationContext().getPackageManager().getPackageInfo("com.ralvevan.teslaradar", 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On a failed lookup the trace is printed and version keeps its initial value, so the
            // screen still shows without a version number.
            e.printStackTrace();
        }
        versionText.setText("Version: " + version);


        return view;
    }

    /**
     * Matches the clicked view against the four link fields; any other view returns early, so
     * startActivity is never handed a null intent. Each branch parses a string resource as a URI
     * and opens it with ACTION_VIEW, and startActivity throws ActivityNotFoundException if no app
     * can handle it.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;

        if (v.equals(teslaLinkText)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getString(R.string.about_tesla_link)));
        } else if (v.equals(twitterLinkText)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getString(R.string.about_twitter_link)));
        } else if (v.equals(patreonLinkText)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getString(R.string.about_patreon_link)));
        } else if (v.equals(websiteLinkText)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getString(R.string.about_website_link)));
        } else {
            return;
        }

        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
