/*
 * A FrameLayout for media display whose two setters only record that a value was set and, when a
 * config or holder object already exists, check that its controller is non-null. The scale type
 * and content passed in are not kept by either setter.
 */
package mediaview;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.RecentlyNonNull;

import java.util.Objects;

import com.google.android.gms.ads.MediaContent;

public class MediaView extends FrameLayout {
    public ImageScaleTypeConfig imageScaleTypeConfig;
    public boolean imageScaleTypeSet;
    public MediaContentHolder mediaContent;
    public boolean mediaContentSet;

    public void setImageScaleType(@RecentlyNonNull ImageView.ScaleType imageScaleType) {
        this.imageScaleTypeSet = true;
        if (this.imageScaleTypeConfig != null) {
            // Throws NullPointerException when a config exists but its controller is null.
            Objects.requireNonNull((MediaController) this.imageScaleTypeConfig.controller);
        }
    }

    public void setMediaContent(@RecentlyNonNull MediaContent mediaContent) {
        this.mediaContentSet = true;
        if (this.mediaContent != null) {
            // Runs only when a holder has been assigned; the MediaContent argument itself is not
            // used.
            Objects.requireNonNull(this.mediaContent.controller);
        }
    }

    /**
     * Protected, so only subclasses or classes in this package can create the view.
     */
    protected MediaView(Context context) {
        super(context);
    }
}
