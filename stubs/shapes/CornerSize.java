// Stand-in for the corner size of a UI toolkit's shape drawing, not served under this name (see README).
package shapes;

import android.graphics.RectF;

/**
 * A fixed corner size, whatever the bounds.
 */
public class CornerSize {
    public final float size;

    public CornerSize(float size) {
        this.size = size;
    }

    public float getCornerSize(RectF bounds) {
        return size;
    }
}
