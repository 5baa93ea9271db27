/*
 * Finds the package name that owns the app's string resources, falling back to the app's own
 * package name when the lookup resource is missing.
 */
package app.resources;

import android.content.Context;
import android.content.res.Resources;

import com.ralvevan.teslaradar.R;

public final class PackageNameResolver {
    public static String resolvePackageName(Context context) {
        String result;
        try {
            result = context.getResources().getResourcePackageName(R.string.common_google_play_services_unknown_issue);
        } catch (Resources.NotFoundException e) {
            result = context.getPackageName();
        }
        return result;
    }
}
