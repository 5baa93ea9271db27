package com.ralvevan.teslaradar;

import android.util.Log;

public class LogUtil {

    public static final String TAG = "TeslaRadar";

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void exception(Throwable throwable) {
        Log.e(TAG, throwable.getMessage(), throwable);
    }
}
