/*
 * Measures one child under the incoming maximums. Vertical keeps the incoming minimum width and
 * Horizontal keeps the minimum height, and the other minimum becomes 0. The measured size is then
 * passed through coerceIn against the full incoming bounds. A placement lambda carries the
 * placeable and final size into layout.
 */
package unnamed;

import java.lang.invoke.VarHandle;

public final class OrientedMeasurePolicy extends NodeBase implements MeasuringNode {
    public Orientation orientation;
    public TwoArgFunction childMeasure;

    @Override
    public final MeasureOutcome measure(MeasureContext measure, MeasurableItem measurement, long size) {
        int minWidth;
        // Example: with incoming minimums of width 100 and height 50, Vertical gives the child a
        // minimum width of 100 and a minimum height of 0.
        if (this.orientation == Orientation.Vertical) {
            minWidth = ConstraintBits.minWidth(size);
        } else {
            minWidth = 0;
        }

        int minHeight;
        if (this.orientation == Orientation.Horizontal) {
            minHeight = ConstraintBits.minHeight(size);
        } else {
            minHeight = 0;
        }

        int maxWidth = ConstraintBits.maxWidth(size);
        int maxHeight = ConstraintBits.maxHeight(size);

        long childSize;
        childSize = ConstraintFactory.create(minWidth, maxWidth, minHeight, maxHeight);

        PlacedItem placeable = measurement.measure(childSize);

        int width = ConstraintBits.minWidth(size);
        // This local holds the maximum width, so the width is bounded by the incoming min and max
        // width.
        int height = ConstraintBits.maxWidth(size);
        int measuredWidth = placeable.width;

        int width2;
        width2 = ReflectionHelper.coerceIn(measuredWidth, width, height);

        int height2 = ConstraintBits.minHeight(size);
        int height2max = ConstraintBits.maxHeight(size);
        int measuredHeight = placeable.height;

        int height22;
        height22 = ReflectionHelper.coerceIn(measuredHeight, height2, height2max);

        PlacementLambda layoutLambda = new PlacementLambda();
        layoutLambda.node = this;
        layoutLambda.width = width2;
        layoutLambda.placeable = placeable;
        layoutLambda.height = height22;
        layoutLambda.scope = measure;
        // Publishes all captured fields before the lambda reaches layout, which may run it later.
        VarHandle.storeStoreFence();

        return measure.layout(width2, height22, EmptyMaps.EMPTY, layoutLambda);
    }
}
