// Stand-in for the path recorder of a UI toolkit's shape drawing, not served under this name (see README).
package shapes;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the steps of one corner or edge in its own frame, where the outline runs along +x with
 * the shape below, and replays them into a path through a transform. Shadow angles point away from
 * the shape: 270 is up in this frame. Each step also records a shadow operation, and a turn
 * between two steps a connecting one.
 */
public class CornerTreatment {

    /**
     * One drawing step, appended to a path in the treatment's own frame.
     */
    public interface Step {
        void appendTo(Path path);
    }

    public float startX;
    public float startY;
    public float endX;
    public float endY;
    public float currentShadowAngle;
    public float endShadowAngle;
    public final List<Step> steps = new ArrayList<>();
    public final List<ShadowOperation> shadowOperations = new ArrayList<>();

    public CornerTreatment() {
        reset(0, 0, 270, 0);
    }

    public void reset(float startX, float startY, float shadowStartAngle, float shadowSweepAngle) {
        this.startX = startX;
        this.startY = startY;
        endX = startX;
        endY = startY;
        currentShadowAngle = shadowStartAngle;
        endShadowAngle = (shadowStartAngle + shadowSweepAngle) % 360;
        steps.clear();
        shadowOperations.clear();
    }

    public void lineTo(float x, float y) {
        Step step = path -> path.lineTo(x, y);
        float angle = (float) ((Math.toDegrees(Math.atan2(y - endY, x - endX)) + 270 + 360) % 360);
        addStep(step, angle, angle);
        endX = x;
        endY = y;
    }

    /**
     * An arc of the oval in the given box; angles in degrees, clockwise from +x.
     */
    public void addArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle) {
        Step step = path -> path.arcTo(new RectF(left, top, right, bottom), startAngle, sweepAngle, false);
        addStep(step, startAngle, (startAngle + sweepAngle) % 360);
        double end = Math.toRadians(startAngle + sweepAngle);
        endX = (float) ((left + right) / 2 + (right - left) / 2 * Math.cos(end));
        endY = (float) ((top + bottom) / 2 + (bottom - top) / 2 * Math.sin(end));
    }

    private void addStep(Step step, float startShadowAngle, float endAngle) {
        steps.add(step);
        addConnectingShadowIfNecessary(startShadowAngle);
        shadowOperations.add(new StepShadow(endX, endY, step));
        currentShadowAngle = endAngle;
        endShadowAngle = endAngle;
    }

    /**
     * A convex turn from the current shadow angle to the next one gets a shadow arc around the end
     * point; a concave turn casts none.
     */
    public void addConnectingShadowIfNecessary(float nextShadowAngle) {
        float sweep = (nextShadowAngle - currentShadowAngle + 360) % 360;
        if (sweep == 0 || sweep > 180) {
            return;
        }
        float x = endX;
        float y = endY;
        float start = currentShadowAngle;
        shadowOperations.add(new StepShadow(x, y, path -> path.arcTo(new RectF(x, y, x, y), start, sweep, false)));
        currentShadowAngle = nextShadowAngle;
    }

    public void applyToPath(Matrix transform, Path path) {
        inFrame(transform, path, steps);
    }

    /**
     * Appends the steps in the frame that transform maps to the path's coordinates.
     */
    static void inFrame(Matrix transform, Path path, List<Step> steps) {
        Matrix inverse = new Matrix();
        transform.invert(inverse);
        path.transform(inverse);
        for (Step step : steps) {
            step.appendTo(path);
        }
        path.transform(transform);
    }

    /**
     * A shadow, drawn into a path through a transform.
     */
    public abstract static class ShadowOperation {
        /**
         * Appends the shadow's outline to a path, unlike the toolkit's shadow operations, which
         * paint the shadow onto a canvas through a shadow renderer.
         */
        public abstract void draw(Matrix transform, Path path);
    }

    /**
     * The shadow of one step: the step's own segment, drawn from where it started.
     */
    public static class StepShadow extends ShadowOperation {
        public final float fromX;
        public final float fromY;
        public final Step step;

        public StepShadow(float fromX, float fromY, Step step) {
            this.fromX = fromX;
            this.fromY = fromY;
            this.step = step;
        }

        @Override
        public void draw(Matrix transform, Path path) {
            List<Step> segment = new ArrayList<>();
            segment.add(p -> p.moveTo(fromX, fromY));
            segment.add(step);
            inFrame(transform, path, segment);
        }
    }
}
