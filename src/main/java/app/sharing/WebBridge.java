package app.sharing;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.ralvevan.teslaradar.TeslaRadar;

/**
 * Reached by the heat map pages as "Android". Each script is Base64 text that, decoded and run,
 * sets addressPoints: heatmap.html runs script A, heatmapAll.html script B.
 */
public class WebBridge {

    public final Context context;

    public WebBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public String getScriptA() {
        return TeslaRadar.instance.addressPointsScriptA;
    }

    @JavascriptInterface
    public String getScriptB() {
        return TeslaRadar.instance.addressPointsScriptB;
    }
}
