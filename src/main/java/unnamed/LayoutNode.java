/*
 * Layout modifier contract whose defaults report non-transient and non-placeable, route both reset
 * paths to invalidate, and read frame time from Timing.NANOS.
 */
package unnamed;

public interface LayoutNode extends ModifierNode {
  void layoutChild(ConstraintSet constraints, Measure measure, long bounds);

  void invalidate();

  default boolean isTransient() {
    return false;
  }

  default void resetAndInvalidate() {
    this.invalidate();
  }

  @Override
  default void reset() {
    this.invalidate();
  }

  default boolean isPlaceable() {
    return false;
  }

  default long getFrameTimeNanos() {
    int index = Timing.INDEX;
    return Timing.NANOS;
  }
}
