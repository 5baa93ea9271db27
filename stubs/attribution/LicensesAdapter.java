// Stand-in for the list adapter of an attribution library that no registry serves (see README).
package attribution;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import licensing.LibraryAttribution;

/**
 * One row per library: its name in text1, its copyright and licences in text2. A layout id of 0
 * takes the platform's two-line row; another layout needs the same two text ids.
 */
public class LicensesAdapter extends BaseAdapter {
    public final List<LibraryAttribution> attributions;
    public final int itemLayoutId;
    public final int licenseLayoutId;

    /**
     * The last two arguments are the full library's click listeners; this stand-in takes none.
     */
    public LicensesAdapter(Collection<LibraryAttribution> attributions, int itemLayoutId, int licenseLayoutId,
                           Object onAttributionClick, Object onLicenseClick) {
        this.attributions = new ArrayList<>(attributions);
        this.itemLayoutId = itemLayoutId;
        this.licenseLayoutId = licenseLayoutId;
    }

    @Override
    public int getCount() {
        return attributions.size();
    }

    @Override
    public Object getItem(int i) {
        return attributions.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if (view == null) {
            int layout = itemLayoutId != 0 ? itemLayoutId : android.R.layout.simple_list_item_2;
            view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        }
        LibraryAttribution attribution = attributions.get(i);
        ((TextView) view.findViewById(android.R.id.text1)).setText(attribution.name);
        ((TextView) view.findViewById(android.R.id.text2)).setText(
                String.join("\n", attribution.copyrightNotices) + "\n" + String.join(", ", attribution.licenseNames));
        return view;
    }
}
