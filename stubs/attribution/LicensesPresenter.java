// Stand-in for the presenter of an attribution library that no registry serves (see README).
package attribution;

import android.content.Context;

import java.util.SortedSet;

import licensing.LibraryAttribution;

/**
 * Holds what the licence dialog is built from; AboutFragment builds the dialog and the adapter.
 */
public class LicensesPresenter {
    public final Context context;
    public final SortedSet<LibraryAttribution> attributions;
    public final int itemLayoutId;
    public final int licenseLayoutId;
    public LicensesAdapter adapter;

    /**
     * The last three arguments are the full library's click and dismiss listeners; this stand-in
     * takes none.
     */
    public LicensesPresenter(Context context, SortedSet<LibraryAttribution> attributions, int itemLayoutId, int licenseLayoutId,
                             Object onAttributionClick, Object onLicenseClick, Object onDismiss) {
        this.context = context;
        this.attributions = attributions;
        this.itemLayoutId = itemLayoutId;
        this.licenseLayoutId = licenseLayoutId;
    }
}
