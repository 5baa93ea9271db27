// Stand-in for the shape drawable of a UI toolkit's shape drawing, not served under this name (see README).
package shapes;

import java.util.BitSet;

/**
 * Holds the shadow operations of an outline: one per corner and one per edge. Bits 0 to 3 of
 * incompatibleShadowOps stand for the corners, 4 to 7 for the edges; a bit stays set until its
 * operation is recorded.
 */
public class OutlineDrawable {
    public final BitSet incompatibleShadowOps = new BitSet(8);
    public final CornerTreatment.ShadowOperation[] cornerShadowOperations = new CornerTreatment.ShadowOperation[4];
    public final CornerTreatment.ShadowOperation[] edgeShadowOperations = new CornerTreatment.ShadowOperation[4];

    public OutlineDrawable() {
        incompatibleShadowOps.set(0, 8);
    }

    /**
     * The listener ShapePathProvider records this drawable's shadows through.
     */
    public static class ShadowRecorder implements ShapePathProvider.ShadowListener {
        public final OutlineDrawable drawable;

        public ShadowRecorder(OutlineDrawable drawable) {
            this.drawable = drawable;
        }
    }
}
