/*
 * Binds ranked devices to list rows showing rank, display name, a location line, radar points and
 * a country flag. The constructor computes an MD5 hex hash of this install's advertId plus a fixed
 * suffix, and getView compares it with each device's hash to paint the own device's row blue.
 * Missing names get fixed fallback labels, and the own row can replace the null-name fallback with
 * "YOUR device".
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
import com.ralvevan.teslaradar.helper.RankedDevice;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class DeviceRankingAdapter extends BaseAdapter {
    public List<RankedDevice> devices;
    public LayoutInflater inflater;
    public String ownDeviceHash;
    public Context context;

    public DeviceRankingAdapter(Context context, List<RankedDevice> aDevices) {
        this.context = context;
        devices = aDevices;
        inflater = LayoutInflater.from(context.getApplicationContext());
        ownDeviceHash = new String();
        // The hash input is the advertId joined with a fixed suffix; GlobalActivityAdapter uses a
        // different suffix, so the same install yields a different hash there.
        String secretString = new String(TeslaRadar.instance.advertId + "::com.example.teslaradar");
        StringBuffer sb = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(secretString.getBytes());

            // MD5 always yields 16 bytes, which the loop below turns into a 32-character lowercase
            // hex string.
            byte byteData[] = md.digest();

            // convert the bytes to hex format
            sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                // Masking with 0xff turns the signed byte into 0..255, e.g. byte -1 gives "ff"
                // rather than a negative value.
                String hex = Integer.toHexString(0xff & byteData[i]);
                // Pads single-digit values, e.g. byte 10 gives "a" and becomes "0a", so each byte
                // takes exactly two characters.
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
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        View rowView = inflater.inflate(R.layout.list_item_device_ranking, null);
        TextView textRank = rowView.findViewById(R.id.rank_number);
        TextView textName = rowView.findViewById(R.id.text_device_name);
        TextView textLocation = rowView.findViewById(R.id.text_location_name);
        TextView textScore = rowView.findViewById(R.id.text_number_radarpoints);
        ImageView imageView = rowView.findViewById(R.id.icon_flag);

        // set data elements
        String deviceName = devices.get(i).getDeviceName();
        // Marks a null name so the own-device check below can tell the generic fallback apart from
        // a real name.
        boolean bUseDefault = false;
        if (deviceName == null) {
            deviceName = "TeslaRadar User";
            bUseDefault = true;
        }

        // An empty but non-null name becomes "Unnamed Device"; a null name keeps "TeslaRadar
        // User".
        if (!bUseDefault && deviceName.length() == 0) {
            deviceName = "Unnamed Device";
        }

        // A row matches when its device hash is a prefix of this install's full hash, so a
        // shortened hash still matches; an empty row hash matches every row.
        if (ownDeviceHash.startsWith(devices.get(i).getDeviceHash())) {
            rowView.setBackgroundColor(Color.BLUE);
            // Only the null-name fallback gets here, because an empty name was already replaced
            // with "Unnamed Device"; a real name stays as it is on the highlighted row.
            if (bUseDefault || deviceName.length() == 0) {
                deviceName = "YOUR device";
            }
        }

        textRank.setText(Integer.toString(devices.get(i).getRank()));
        textName.setText(deviceName);

        // With a manufacturer the line reads "Maker, Model from Region"; without one it falls back
        // to "Region, Country".
        if (devices.get(i).getDeviceManufacturer() != null) {
            textLocation.setText(devices.get(i).getDeviceManufacturer() + ", " + devices.get(i).getDeviceModel() + " from " + devices.get(i).getRegionName());
        } else {
            textLocation.setText(devices.get(i).getRegionName() + ", " + devices.get(i).getCountryName());
        }
        textScore.setText(Integer.toString(devices.get(i).getRadarPoints()));

        try {
            // The flag is loaded the same way as in the other ranking adapters, and a missing
            // asset leaves the image empty.
            InputStream ims = context.getAssets().open("flags/" + devices.get(i).getCountryCode().toLowerCase() + ".png");
            Drawable d = Drawable.createFromStream(ims, null);
            imageView.setImageDrawable(d);
            ims.close();
        } catch (IOException ex) {
        }

        return rowView;
    }

}
