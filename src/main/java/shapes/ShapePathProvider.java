/*
 * Builds a closed outline path for a rectangle from a shape model that has four corners and four
 * edges. calculatePath first computes a corner treatment, a corner transform and an edge transform
 * for each index 0 to 3. A second pass then appends each corner, and the edge leading to the next
 * corner clockwise, to the output path. Edges that overlap a corner go into a separate path that
 * is unioned in at the end. Scratch paths, matrices and point arrays are fields reused on every
 * call, so one instance must not compute two outlines at once.
 */
package shapes;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

public class ShapePathProvider {

    /**
     * Indexed 0 top right, 1 bottom right, 2 bottom left, 3 top left, as chosen in
     * setCornerPathAndTransform, which is clockwise order.
     */
    public final CornerTreatment[] cornerTreatments = new CornerTreatment[4];
    public final Matrix[] cornerTransforms = new Matrix[4];
    public final Matrix[] edgeTransforms = new Matrix[4];
    public final PointF pointF = new PointF();
    public final Path overlappedEdgePath = new Path();
    public final Path boundsPath = new Path();
    public final CornerTreatment tempCornerTreatment = new CornerTreatment();
    /**
     * Two-float scratch buffer for mapping one point through a matrix; each use overwrites the
     * previous point.
     */
    public final float[] currentCornerPoints = new float[2];
    public final float[] adjacentCornerPoints = new float[2];
    public final Path edgePath = new Path();
    public final Path boundsIntersectionPath = new Path();

    /**
     * When false, every edge is appended straight to the output path without the overlap test.
     */
    public boolean edgeIntersectionCheckEnabled = true;

    public ShapePathProvider() {
        // Each slot gets its own objects, so no two corners or edges share a treatment or matrix.
        for (int i = 0; i < 4; i++) {
            cornerTreatments[i] = new CornerTreatment();
            cornerTransforms[i] = new Matrix();
            edgeTransforms[i] = new Matrix();
        }
    }

    public interface ShadowListener {
    }

    /**
     * Overwrites path with the outline of bounds; interpolation is passed unchanged to every
     * corner and edge shape. All four corners must be set up before any edge is drawn, because
     * each edge ends at the next corner's mapped start point.
     */
    public void calculatePath(
            ShapeAppearanceModel shapeAppearanceModel,
            float interpolation,
            RectF bounds,
            ShadowListener shadowListener,
            Path path) {
        path.rewind();
        overlappedEdgePath.rewind();
        boundsPath.rewind();
        // The rectangle that overlapping edges are cut against.
        boundsPath.addRect(bounds, Path.Direction.CW);

        // Calculate the corner paths as well as the important transforms and points
        for (int index = 0; index < 4; index++) {
            setCornerPathAndTransform(
                    index, interpolation, bounds, shapeAppearanceModel);
        }

        for (int index = 0; index < 4; index++) {
            // Draw corner paths
            setEdgePathAndTransform(index, path, shadowListener);

            // Draw edge paths, cutting them against the bounds where they overlap a corner
            setEdgePath(index, bounds, interpolation, shapeAppearanceModel, path, shadowListener);
        }

        path.close();
        overlappedEdgePath.close();
        // The union runs only when at least one edge was routed into overlappedEdgePath.
        if (!overlappedEdgePath.isEmpty()) {
            path.op(overlappedEdgePath, Path.Op.UNION);
        }
    }

    private void setCornerPathAndTransform(
            int index,
            float interpolation,
            RectF bounds,
            ShapeAppearanceModel shapeAppearanceModel) {

        // Index 1 is bottom right, 2 bottom left, 3 top left, and any other index, in practice 0,
        // top right; cornerShape below uses the same mapping.
        CornerSize cornerSize = index != 1
                ? index != 2
                        ? index != 3
                                ? shapeAppearanceModel.topRightCornerSize
                                : shapeAppearanceModel.topLeftCornerSize
                        : shapeAppearanceModel.bottomLeftCornerSize
                : shapeAppearanceModel.bottomRightCornerSize;
        CornerShape cornerShape;
        if (index == 1) {
            cornerShape = shapeAppearanceModel.bottomRightCorner;
        } else if (index == 2) {
            cornerShape = shapeAppearanceModel.bottomLeftCorner;
        } else if (index != 3) {
            cornerShape = shapeAppearanceModel.topRightCorner;
        } else {
            cornerShape = shapeAppearanceModel.topLeftCorner;
        }
        // The corner shape fills this index's treatment as a 90 degree corner, with the model's
        // size resolved against bounds.
        cornerShape.getCornerPath(
                cornerTreatments[index], 90, interpolation, cornerSize.getCornerSize(bounds));
        cornerTransforms[index].reset();
        if (index == 1) {
            pointF.set(bounds.right, bounds.bottom);
        } else if (index == 2) {
            pointF.set(bounds.left, bounds.bottom);
        } else if (index != 3) {
            pointF.set(bounds.right, bounds.top);
        } else {
            pointF.set(bounds.left, bounds.top);
        }

        // Translate to the corner vertex, then rotate in local space by (index + 1) * 90: 90 top
        // right, 180 bottom right, 270 bottom left, 360 top left, so one locally drawn corner
        // shape faces the right way at each vertex.
        cornerTransforms[index].setTranslate(pointF.x, pointF.y);

        cornerTransforms[index].preRotate((index + 1) * 90);
        currentCornerPoints[0] = cornerTreatments[index].endX;
        currentCornerPoints[1] = cornerTreatments[index].endY;
        // The treatment's end point in canvas space, where the following edge begins.
        cornerTransforms[index].mapPoints(currentCornerPoints);

        edgeTransforms[index].reset();
        edgeTransforms[index].setTranslate(currentCornerPoints[0], currentCornerPoints[1]);
        // Same rotation anchored at the corner's end. For index 0 a rotation of 90 turns local +x
        // into canvas +y, so the right edge runs downward from the top right corner; index 1's 180
        // makes the bottom edge run leftward.
        edgeTransforms[index].preRotate((index + 1) * 90);
    }

    /**
     * Appends the corner at index to path. Index 0 starts the contour with moveTo at the corner's
     * mapped start, later corners join the previous edge with lineTo, and then the treatment is
     * drawn through its transform.
     */
    private void setEdgePathAndTransform(int index, Path path, ShadowListener shadowListener) {
        currentCornerPoints[0] = cornerTreatments[index].startX;
        currentCornerPoints[1] = cornerTreatments[index].startY;
        cornerTransforms[index].mapPoints(currentCornerPoints);
        if (index == 0) {
            path.moveTo(currentCornerPoints[0], currentCornerPoints[1]);
        } else {
            path.lineTo(currentCornerPoints[0], currentCornerPoints[1]);
        }
        cornerTreatments[index].applyToPath(cornerTransforms[index], path);
        if (shadowListener != null) {
            // Use the same matrices for drawing shadow as with creating the outline.
            // This clears the corner's bit in the drawable and stores its shadow operation.
            CornerTreatment cornerTreatment = cornerTreatments[index];
            Matrix matrix = cornerTransforms[index];
            // The listener must be an OutlineDrawable.ShadowRecorder, or this cast throws
            // ClassCastException.
            OutlineDrawable drawable = ((OutlineDrawable.ShadowRecorder) shadowListener).drawable;
            // Bits 0 to 3 belong to corners and bits 4 to 7 to edges, as set in setEdgePath.
            drawable.incompatibleShadowOps.set(index, false);
            CornerTreatment.ShadowOperation[] operations = drawable.cornerShadowOperations;
            cornerTreatment.addConnectingShadowIfNecessary(cornerTreatment.endShadowAngle);
            // Copies are stored because cornerTransforms is reset on the next calculatePath, and
            // the stored operation must keep this call's state.
            Matrix copy = new Matrix(matrix);
            ArrayList clone = new ArrayList<>(cornerTreatment.shadowOperations);
            operations[index] = new ShadowCompatOperation(cornerTreatment, clone, copy);
        }
    }

    /**
     * Appends the edge from corner index to corner (index + 1) % 4, so the edge after index 3 ends
     * at corner 0 and closes the loop.
     */
    private void setEdgePath(
            int index,
            RectF bounds,
            float interpolation,
            ShapeAppearanceModel shapeAppearanceModel,
            Path path,
            ShadowListener shadowListener) {
        
        // Index of the next corner clockwise; for index 3 it wraps to 0.
        int pathEndX = (index + 1) % 4;
        
        // Get vertex position of current corner
        currentCornerPoints[0] = cornerTreatments[index].endX;
        currentCornerPoints[1] = cornerTreatments[index].endY;
        cornerTransforms[index].mapPoints(currentCornerPoints);
        
        // Get vertex position of adjacent corner, which ends our path
        adjacentCornerPoints[0] = cornerTreatments[pathEndX].startX;
        adjacentCornerPoints[1] = cornerTreatments[pathEndX].startY;
        cornerTransforms[pathEndX].mapPoints(adjacentCornerPoints);
        
        // Path length between both corners, shortened by 0.001 to avoid overlapping them
        float pathLength = Math.max((float) Math.hypot(currentCornerPoints[0] - adjacentCornerPoints[0], currentCornerPoints[1] - adjacentCornerPoints[1]) - 0.001F, 0.0F);

        currentCornerPoints[0] = cornerTreatments[index].endX;
        currentCornerPoints[1] = cornerTreatments[index].endY;
        cornerTransforms[index].mapPoints(currentCornerPoints);
        
        float distanceFromCenter;
        // Odd indices are the bottom and top edges, which run horizontally, so the distance is
        // taken along x; for example, bounds spanning x 0 to 100 with an end point at x 90 give
        // 40. Even indices are the vertical right and left edges and use y.
        if (index == 1 || index == 3) {
            distanceFromCenter = Math.abs(bounds.centerX() - currentCornerPoints[0]);
        } else {
            distanceFromCenter = Math.abs(bounds.centerY() - currentCornerPoints[1]);
        }
        
        // One scratch treatment serves all four edges, so after calculatePath only the last edge's
        // data remains in it.
        tempCornerTreatment.reset(0, 0, 270, 0);
        
        (index != 1
                ? index != 2
                        ? index != 3
                                ? shapeAppearanceModel.rightEdge
                                : shapeAppearanceModel.topEdge
                        : shapeAppearanceModel.leftEdge
                : shapeAppearanceModel.bottomEdge)
                .getEdgePath(pathLength, distanceFromCenter, interpolation, tempCornerTreatment);

        edgePath.reset();
        // edgePath holds the edge alone in canvas space and is used only for the overlap test.
        tempCornerTreatment.applyToPath(edgeTransforms[index], edgePath);
        
        // Tests the edge against both the corner it starts from and the corner it ends at; with
        // the check off or no overlap, the edge joins the main path directly.
        if (edgeIntersectionCheckEnabled && (pathOverlapsCorner(edgePath, index) || pathOverlapsCorner(edgePath, pathEndX))) {
            // Don't attach the edge as-is; instead, remove intersection with bounds.
            Path outsideEdgesPath = edgePath;
            outsideEdgesPath.op(outsideEdgesPath, boundsPath, Path.Op.DIFFERENCE);
            
            // Get start position of the edge
            currentCornerPoints[0] = tempCornerTreatment.startX;
            currentCornerPoints[1] = tempCornerTreatment.startY;
            edgeTransforms[index].mapPoints(currentCornerPoints);
            
            // Attach the edge path separately.
            overlappedEdgePath.moveTo(currentCornerPoints[0], currentCornerPoints[1]);
            tempCornerTreatment.applyToPath(edgeTransforms[index], overlappedEdgePath);
        } else {
            tempCornerTreatment.applyToPath(edgeTransforms[index], path);
        }
        
        if (shadowListener != null) {
            // This clears the edge's bit in the drawable and stores its shadow operation.
            CornerTreatment edgeShape = tempCornerTreatment;
            Matrix matrix = edgeTransforms[index];
            OutlineDrawable drawable = ((OutlineDrawable.ShadowRecorder) shadowListener).drawable;
            // index + 4 addresses the edge bits, which follow the four corner bits.
            drawable.incompatibleShadowOps.set(index + 4, false);
            CornerTreatment.ShadowOperation[] operations = drawable.edgeShadowOperations;
            edgeShape.addConnectingShadowIfNecessary(edgeShape.endShadowAngle);
            Matrix copy = new Matrix(matrix);
            ArrayList clone = new ArrayList<>(edgeShape.shadowOperations);
            operations[index] = new ShadowCompatOperation(edgeShape, clone, copy);
        }
    }
    
    /**
     * Draws the corner into a scratch path through its transform, intersects edgePath with it in
     * place, and returns true when the bounds of the result are not empty. Path.op replaces
     * edgePath with the intersection, so the caller's edgePath is changed after each call.
     */
    public final boolean pathOverlapsCorner(Path edgePath, int cornerIndex) {
        boundsIntersectionPath.reset();
        cornerTreatments[cornerIndex].applyToPath(cornerTransforms[cornerIndex], boundsIntersectionPath);
        
        RectF bounds = new RectF();
        edgePath.computeBounds(bounds, true);
        boundsIntersectionPath.computeBounds(bounds, true);
        
        edgePath.op(boundsIntersectionPath, Path.Op.INTERSECT);
        edgePath.computeBounds(bounds, true);
        
        return !bounds.isEmpty() || (bounds.width() > 1f && bounds.height() > 1f);
    }

    /**
     * Holder idiom: INSTANCE is created when Holder is first accessed, and every caller then
     * shares one provider and its scratch buffers.
     */
    public static class Holder {
        public static final ShapePathProvider INSTANCE = new ShapePathProvider();
    }
}
