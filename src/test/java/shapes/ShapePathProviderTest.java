/*
 * Checks the path and shadow operations that ShapePathProvider builds for a 100 by 60 rectangle
 * with corner size 10, using real native graphics.
 */
package shapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import com.ralvevan.teslaradar.RadarTest;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE mode makes Path and Region compute real geometry, so the contains and bounds checks have
 * actual values to test.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShapePathProviderTest extends RadarTest {

    static Region area(Path path) {
        Region region = new Region();
        // The clip from -50 to 250 encloses every shape here, so the region is just the path's
        // interior.
        region.setPath(path, new Region(-50, -50, 250, 250));
        return region;
    }

    @Test
    public void outlineIsTheRoundedRectangle() {
        Path path = new Path();
        // A null recorder builds only the outline path.
        new ShapePathProvider().calculatePath(new ShapeAppearanceModel(10), 1, new RectF(0, 0, 100, 60), null, path);

        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        assertEquals(new RectF(0, 0, 100, 60), bounds);
        Region area = area(path);
        assertTrue(area.contains(50, 30));
        assertTrue(area.contains(1, 30));
        assertTrue(area.contains(50, 1));
        // the corners are cut round
        assertFalse(area.contains(1, 1));
        // (98,58) lies 11.3 from the centre (90,50).
        assertFalse(area.contains(98, 58));
        // (5,5) lies 7.1 from (10,10), so it is inside the curve.
        assertTrue(area.contains(5, 5));
        assertFalse(area.contains(150, 30));
    }

    @Test
    public void recorderGetsEveryShadowOperation() {
        OutlineDrawable drawable = new OutlineDrawable();
        new ShapePathProvider().calculatePath(new ShapeAppearanceModel(10), 1, new RectF(0, 0, 100, 60),
                new OutlineDrawable.ShadowRecorder(drawable), new Path());

        // Every operation was recorded in a form the drawable can use; none had to be set aside.
        assertTrue(drawable.incompatibleShadowOps.isEmpty());
        // the top right corner's shadow is its arc, where the outline has it
        Path shadow = new Path();
        // An identity matrix draws the operation in the shape's own coordinates, so its bounds
        // compare directly with the rectangle.
        drawable.cornerShadowOperations[0].draw(new Matrix(), shadow);
        RectF corner = new RectF();
        shadow.computeBounds(corner, true);
        assertEquals(new RectF(90, 0, 100, 10), corner);
        // the right edge's shadow runs between the two right corners
        Path edge = new Path();
        drawable.edgeShadowOperations[0].draw(new Matrix(), edge);
        RectF right = new RectF();
        edge.computeBounds(right, true);
        assertEquals(100, right.left, 1e-3);
        assertEquals(10, right.top, 1e-3);
        // The bottom check is looser because this end point comes from the arc computation.
        assertEquals(50, right.bottom, 1e-2);
    }
}
