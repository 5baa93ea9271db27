// Stand-in for the edge shape of a UI toolkit's shape drawing, not served under this name (see README).
package shapes;

/**
 * A straight edge of the given length.
 */
public class EdgeShape {

    public void getEdgePath(float length, float center, float interpolation, CornerTreatment path) {
        path.lineTo(length, 0);
    }
}
