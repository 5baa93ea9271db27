/*
 * Binds a list of RankedCountry entries to list rows, each showing rank, country name, vehicle
 * count and a flag image read from the app assets. getCount and getItem read the list passed to
 * the constructor directly, so changes to that list appear when the list view next asks for rows.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvevan.teslaradar.R;
import com.ralvevan.teslaradar.helper.RankedCountry;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CountryRankingAdapter extends BaseAdapter {
    public List<RankedCountry> countries;
    public LayoutInflater inflater;
    public Context context;

    public CountryRankingAdapter(Context context, List<RankedCountry> aCountries) {
        this.context = context;
        countries = aCountries;
        // The inflater comes from the application context, while the context field is kept for the
        // asset lookups in getView.
        inflater = LayoutInflater.from(context.getApplicationContext());
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int i) {
        return countries.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every position reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        // A fresh row is inflated on every call and the recycled view argument is ignored, so no
        // state from an earlier row carries over.
        View rowView = inflater.inflate(R.layout.list_item_country_ranking, null);
        TextView textRank = rowView.findViewById(R.id.rank_number);
        TextView textName = rowView.findViewById(R.id.text_country_name);
        TextView textScore = rowView.findViewById(R.id.text_number_vehicles);
        ImageView imageView = rowView.findViewById(R.id.icon_flag);

        // set data elements
        textRank.setText(Integer.toString(countries.get(i).getRank()));
        textName.setText(countries.get(i).getCountryName());
        textScore.setText(Integer.toString(countries.get(i).getNumVehicles()));

        try {
            // The asset path uses the lowercased country code, e.g. "DE" gives "flags/de.png"; a
            // missing asset throws IOException, which is swallowed and leaves the flag empty.
            InputStream ims = context.getAssets().open("flags/" + countries.get(i).getCountryCode().toLowerCase() + ".png");
            Drawable d = Drawable.createFromStream(ims, null);
            imageView.setImageDrawable(d);
            ims.close();
        } catch (IOException ex) {
        }

        return rowView;
    }

}
