// Stand-in for a part of an ads SDK, which is not rebuilt here (see README).
package sdk;

import android.util.Log;

/**
 * Reports a failure to the log, under the place it happened.
 */
public class ErrorReporter {

    public static ErrorReporter create(Object context, Object config) {
        return new ErrorReporter();
    }

    public void report(Throwable failure, String where) {
        Log.e("ErrorReporter", where, failure);
    }
}
