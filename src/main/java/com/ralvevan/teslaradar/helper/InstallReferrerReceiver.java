/*
 * Receives a broadcast, reads its "referrer" string extra and hands it unchanged to
 * TeslaRadar.instance.saveInstallReferrer. This includes null when the intent has no such extra.
 */
package com.ralvevan.teslaradar.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvevan.teslaradar.TeslaRadar;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String referrer = intent.getStringExtra("referrer");

        TeslaRadar.instance.saveInstallReferrer(referrer);
    }
}
