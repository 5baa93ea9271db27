// Stand-in for the shadow operation of a UI toolkit's shape drawing, not served under this name (see README).
package shapes;

import android.graphics.Matrix;
import android.graphics.Path;

import java.util.List;

/**
 * The shadow operations of one corner or edge, kept with the transform they were recorded under,
 * so they can be drawn after the treatment is reused.
 */
public class ShadowCompatOperation extends CornerTreatment.ShadowOperation {
    public final List<CornerTreatment.ShadowOperation> operations;
    public final Matrix transform;

    /**
     * The treatment is the one the operations were recorded by; they are drawn on their own.
     */
    public ShadowCompatOperation(CornerTreatment treatment, List<CornerTreatment.ShadowOperation> operations, Matrix transform) {
        this.operations = operations;
        this.transform = transform;
    }

    @Override
    public void draw(Matrix outer, Path path) {
        Matrix combined = new Matrix(outer);
        combined.preConcat(transform);
        for (CornerTreatment.ShadowOperation operation : operations) {
            operation.draw(combined, path);
        }
    }
}
