// Stand-in for the corner shape of a UI toolkit's shape drawing, not served under this name (see README).
package shapes;

/**
 * A rounded corner: a circular arc of the corner size as radius, from the edge before the corner
 * (at 0, radius) to the edge after it.
 */
public class CornerShape {

    public void getCornerPath(CornerTreatment path, float angle, float interpolation, float size) {
        float radius = size * interpolation;
        path.reset(0, radius, 180, 180 - angle);
        path.addArc(0, 0, 2 * radius, 2 * radius, 180, angle);
    }
}
