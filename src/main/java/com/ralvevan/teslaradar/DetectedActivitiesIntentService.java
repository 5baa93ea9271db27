package com.ralvevan.teslaradar;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Started by the activity-recognition PendingIntent of TeslaRadarService. Passes the most probable
 * activity on as the local detected_activity broadcast, which the service's receiver handles.
 */
public class DetectedActivitiesIntentService extends IntentService {

    public DetectedActivitiesIntentService() {
        super("DetectedActivitiesIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        if (result == null) {
            return;
        }
        DetectedActivity activity = result.getMostProbableActivity();

        Intent detected = new Intent("com.ralvevan.teslaradar.detected_activity");
        detected.putExtra("type", activity.getType());
        detected.putExtra("confidence", activity.getConfidence());
        LocalBroadcastManager.getInstance(this).sendBroadcast(detected);
    }
}
