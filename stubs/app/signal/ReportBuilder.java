// Stand-in for a part of an ads SDK, which is not rebuilt here (see README).
package app.signal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the values of one report.
 */
public class ReportBuilder {
    public final Map<String, String> values = new LinkedHashMap<>();

    /**
     * Marks the report with the failure key and keeps the reason under reasonKey.
     */
    public static void recordFailure(ReportBuilder builder, String key, String reasonKey, String reason) {
        builder.values.put(key, "1");
        builder.values.put(reasonKey, reason);
    }
}
