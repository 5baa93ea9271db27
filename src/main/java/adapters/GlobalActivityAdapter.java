/*
 * Builds rows of a global activity feed from ObservationEvent entries: the time since the event
 * and who did it, what was done, the device and place, and a country flag. The constructor hashes
 * this install's advertId with a suffix specific to this feed, and getView uses that hash to mark
 * the user's own events. Invitation events (activity type "R") get their own text and background
 * colour; every other event is shown as a first-time vehicle sighting.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvevan.teslaradar.R;
import com.ralvevan.teslaradar.TeslaRadar;
import com.ralvevan.teslaradar.helper.ObservationEvent;

import app.sharing.TimeAgo;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class GlobalActivityAdapter extends BaseAdapter {
    public List<ObservationEvent> observations;
    public LayoutInflater inflater;
    public String ownDeviceHash;
    public Context context;

    public GlobalActivityAdapter(Context context, List<ObservationEvent> aObservations) {
        this.context = context;
        observations = aObservations;
        inflater = LayoutInflater.from(context.getApplicationContext());
        ownDeviceHash = new String();
        // The suffix differs from the one in DeviceRankingAdapter, so this hash matches device
        // hashes from this feed, not the ranking list.
        String secretString = new String(TeslaRadar.instance.advertId + "::teslaradar-global");
        StringBuffer sb = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(secretString.getBytes());

            byte byteData[] = md.digest();

            // convert the bytes to hex format
            sb = new StringBuffer();
            // Each of the 16 digest bytes becomes two lowercase hex digits, giving a 32-character
            // string.
            for (int i = 0; i < byteData.length; i++) {
                // The 0xff mask maps the signed byte to 0..255, and the loop below pads e.g. "a"
                // to "0a".
                String hex = Integer.toHexString(0xff & byteData[i]);
                while(hex.length() < 2)
                    hex = "0" + hex;
                sb.append(hex);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        ownDeviceHash = sb.toString();
    }

    @Override
    public int getCount() {
        return observations.size();
    }

    @Override
    public Object getItem(int i) {
        return observations.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        View rowView = inflater.inflate(R.layout.list_item_global_activity, null);
        TextView textActorTime = rowView.findViewById(R.id.text_actor_time);
        TextView textActivity = rowView.findViewById(R.id.text_activity);
        TextView textActivity2 = rowView.findViewById(R.id.text_activity2);
        ImageView imageView = rowView.findViewById(R.id.icon_flag);

        // set data elements
        String deviceName = observations.get(i).getDeviceName();
        // Tracks a null name so only that fallback can later be replaced by "YOUR device"; an
        // empty name becomes "Unnamed Device" first.
        boolean bUseDefault = false;
        if (deviceName == null) {
            deviceName = "TeslaRadar User";
            bUseDefault = true;
        }

        if (!bUseDefault && deviceName.length() == 0) {
            deviceName = "Unnamed Device";
        }

        // isYou is kept because an invitation row later chooses its colour based on it, overriding
        // the blue set here.
        boolean isYou = false;
        // Prefix match: the event's device hash needs only to begin this install's 32-character
        // hash; an empty event hash matches every row.
        if (ownDeviceHash.startsWith(observations.get(i).getDeviceHash())) {
            isYou = true;
            rowView.setBackgroundColor(Color.BLUE);
            if (bUseDefault || deviceName.length() == 0) {
                deviceName = "YOUR device";
            }
        }

        // The observation time is formatted as a relative time and then joined with the actor,
        // e.g. "<time ago> by YOUR device".
        String secsAgo = TimeAgo.formatTimestampAgo(observations.get(i).getObservationTime());
        textActorTime.setText(secsAgo + " by " + deviceName);

        String outOfCountrySuffix = new String();
        // " (OOC)" is added when the vehicle's country code differs from the observer's, e.g. a
        // vehicle from "DE" seen by an observer from "FR".
        if (!observations.get(i).getCountryCode().equals(observations.get(i).getObserverCountryCode())) {
            outOfCountrySuffix = " (OOC)";
        }

        // The null check lets events without an activity type fall through to the sighting text;
        // invitation rows turn cyan for your own event and magenta otherwise.
        if (observations.get(i).getActivityType() != null && observations.get(i).getActivityType().equals("R")) {
            textActivity.setText("successfully invited a new user to 'Tesla Radar'");
            rowView.setBackgroundColor(isYou ? Color.CYAN : Color.MAGENTA);
        } else {
            // The out-of-country suffix is shown only on sighting rows, not on invitation rows.
            textActivity.setText("spotted a " + observations.get(i).getVehicleType() + " for the very first time" + outOfCountrySuffix);
        }

        String activity2Text = new String();
        // Without a manufacturer the second line is "in Region, Country"; with one it becomes
        // "with a Maker Model in Region, Country".
        if (observations.get(i).getDeviceManufacturer() == null) {
            activity2Text = "in " + observations.get(i).getRegionName() + ", " + observations.get(i).getCountryName();

        } else {
            activity2Text = "with a " + observations.get(i).getDeviceManufacturer() + " " + observations.get(i).getDeviceModel() + " in " + observations.get(i).getRegionName() + ", " + observations.get(i).getCountryName();
        }
        textActivity2.setText(activity2Text);


        try {
            // The flag uses the vehicle's country code rather than the observer's; a missing asset
            // leaves the image empty.
            InputStream ims = context.getAssets().open("flags/" + observations.get(i).getCountryCode().toLowerCase() + ".png");
            Drawable d = Drawable.createFromStream(ims, null);
            imageView.setImageDrawable(d);
            ims.close();
        } catch (IOException ex) {
        }

        return rowView;
    }

}
