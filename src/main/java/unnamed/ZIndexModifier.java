/*
 * Measures the child with the incoming constraints, unchanged, and reports the child's own width
 * and height. The child's placement is handed to a PlacementBlock.
 */
package unnamed;

public final class ZIndexModifier extends LayoutModifierBase implements LayoutModifier {
   public float zIndex;

   @Override
   public final MeasureResult measure(MeasureScope scope, Measurable measurable, long constraints) {
      Placeable placeable = measurable.measure(constraints);
      int width = placeable.width;
      int height = placeable.height;
      // The block holds both the placeable and this modifier, so it can read zIndex at placement
      // time.
      PlacementBlock placementBlock = new PlacementBlock(9, placeable, this);
      return scope.layout(width, height, EmptyValues.EMPTY, placementBlock);
   }

   @Override
   public final String toString() {
      return StringHelpers.finish(new StringBuilder("ZIndexModifier(zIndex="), zIndex, ')');
   }
}
