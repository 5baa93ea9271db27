package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvevan.teslaradar.R;
import com.ralvevan.teslaradar.database.model.VehicleLog;

import app.sharing.TimeAgo;

import java.util.List;
import java.util.Locale;

/**
 * The sightings of one vehicle: when and where each was logged.
 */
public class VehicleLogAdapter extends BaseAdapter {
    public List<VehicleLog> logs;
    public LayoutInflater inflater;

    public VehicleLogAdapter(Context context, List<VehicleLog> aLogs) {
        logs = aLogs;
        inflater = LayoutInflater.from(context.getApplicationContext());
    }

    @Override
    public int getCount() {
        return logs.size();
    }

    @Override
    public Object getItem(int i) {
        return logs.get(i);
    }

    @Override
    public long getItemId(int i) {
        return logs.get(i).getDatabaseId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        View rowView = inflater.inflate(R.layout.list_item_log, null);
        TextView textTime = rowView.findViewById(R.id.text_log_time);
        TextView textPosition = rowView.findViewById(R.id.text_log_position);

        VehicleLog log = logs.get(i);
        textTime.setText(TimeAgo.formatTimestampAgo(log.getCreatedAt()));
        textPosition.setText(String.format(Locale.US, "%.5f, %.5f", log.getLatitude(), log.getLongitude()));

        return rowView;
    }
}
