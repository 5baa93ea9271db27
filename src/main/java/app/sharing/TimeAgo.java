package app.sharing;

import java.sql.Timestamp;

/**
 * Writes how long ago something happened, in the largest whole unit: "5 minutes", "1 day".
 */
public class TimeAgo {

    /**
     * The time from the given moment, in milliseconds since the epoch, until now. A moment in the
     * future reads as 0 seconds.
     */
    public static String format(long time) {
        long seconds = Math.max(0, (System.currentTimeMillis() - time) / 1000);
        if (seconds < 60) {
            return plural(seconds, "second");
        } else if (seconds < 60 * 60) {
            return plural(seconds / 60, "minute");
        } else if (seconds < 24 * 60 * 60) {
            return plural(seconds / (60 * 60), "hour");
        }
        return plural(seconds / (24 * 60 * 60), "day");
    }

    public static String formatTimestampAgo(Timestamp timestamp) {
        return format(timestamp.getTime()) + " ago";
    }

    private static String plural(long count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s");
    }
}
