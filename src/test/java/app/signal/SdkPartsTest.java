package app.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.widget.ImageView;

import com.ralvevan.teslaradar.RadarTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.resources.PackageNameResolver;
import callback.LoadCallback;
import mediaview.MediaView;
import remote.IRemoteSdk;
import remote.RemoteCallbackStub;
import remote.RemoteProxy;
import ripple.RippleUtils;

/**
 * The ads SDK parts, the ripple colours and the resource package name.
 */
public class SdkPartsTest extends RadarTest {

    @Test
    public void failureIsRecordedOnTheReport() {
        ReportBuilder report = new ReportBuilder();
        new WebViewInitializer(report).onFailure(new IllegalStateException("no web view"));
        assertEquals("1", report.values.get("sgf"));
        assertEquals("no web view", report.values.get("sgf_reason"));
    }

    @Test
    public void loadRequestGoesThroughTheBinder() {
        List<Object> received = new ArrayList<>();
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("sdk.core");
                received.add(code);
                received.add(data.readInt());
                received.add(data.readString());
                received.add(data.readString());
                received.add(data.readStrongBinder());
                reply.writeNoException();
                return true;
            }
        };
        IRemoteSdk sdk = () -> new RemoteProxy(remote, "sdk.core");

        new WebViewInitializer(new ReportBuilder()).sendLoadRequest(sdk, new LoadCallback() { });

        assertEquals(1, received.get(0));
        assertEquals(1, received.get(1));
        assertTrue(received.get(4) instanceof RemoteCallbackStub);
    }

    @Test
    public void rippleColourDoublesTheAlpha() {
        assertEquals(0xCCFF0000, RippleUtils.getRippleColor(ColorStateList.valueOf(0x66FF0000), RippleUtils.PRESSED_STATE_SET));
        assertEquals(0xFF00FF00, RippleUtils.getRippleColor(ColorStateList.valueOf(0xA000FF00), RippleUtils.PRESSED_STATE_SET));
        assertEquals(Color.TRANSPARENT, RippleUtils.getRippleColor(null, RippleUtils.PRESSED_STATE_SET));

        assertEquals(Color.TRANSPARENT, RippleUtils.sanitizeRippleColor(null).getDefaultColor());
        ColorStateList given = ColorStateList.valueOf(Color.RED);
        assertEquals(given, RippleUtils.sanitizeRippleColor(given));

        assertTrue(RippleUtils.hasEnabledActiveState(RippleUtils.ENABLED_PRESSED_STATE_SET));
        assertTrue(!RippleUtils.hasEnabledActiveState(new int[]{android.R.attr.state_enabled}));
        assertTrue(!RippleUtils.hasEnabledActiveState(RippleUtils.PRESSED_STATE_SET));
    }

    @Test
    public void resourcePackageIsTheApps() {
        assertEquals("com.ralvevan.teslaradar", PackageNameResolver.resolvePackageName(app));
    }

    @Test
    public void mediaViewSettersSetTheirFlags() {
        MediaView view = new MediaView(app) { };
        view.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setMediaContent(new com.google.android.gms.ads.MediaContent() { });
        assertTrue(view.imageScaleTypeSet && view.mediaContentSet);
    }
}
