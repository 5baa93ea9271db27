// Stand-in for the shape model of a UI toolkit's shape drawing, not served under this name (see README).
package shapes;

/**
 * Four rounded corners of one size joined by straight edges.
 */
public class ShapeAppearanceModel {
    public final CornerShape topLeftCorner = new CornerShape();
    public final CornerShape topRightCorner = new CornerShape();
    public final CornerShape bottomRightCorner = new CornerShape();
    public final CornerShape bottomLeftCorner = new CornerShape();
    public final CornerSize topLeftCornerSize;
    public final CornerSize topRightCornerSize;
    public final CornerSize bottomRightCornerSize;
    public final CornerSize bottomLeftCornerSize;
    public final EdgeShape topEdge = new EdgeShape();
    public final EdgeShape rightEdge = new EdgeShape();
    public final EdgeShape bottomEdge = new EdgeShape();
    public final EdgeShape leftEdge = new EdgeShape();

    public ShapeAppearanceModel(float cornerSize) {
        topLeftCornerSize = new CornerSize(cornerSize);
        topRightCornerSize = new CornerSize(cornerSize);
        bottomRightCornerSize = new CornerSize(cornerSize);
        bottomLeftCornerSize = new CornerSize(cornerSize);
    }
}
