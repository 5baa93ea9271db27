// Stand-in for a part of an ads SDK, which is not rebuilt here (see README).
package logging;

import android.util.Log;

public class AppLogger {

    public static void logError(String message, Throwable failure) {
        Log.e("AppLogger", message, failure);
    }

    public static void logInfo(String message) {
        Log.i("AppLogger", message);
    }
}
