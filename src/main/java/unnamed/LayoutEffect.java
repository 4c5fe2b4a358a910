/*
 * Effect that hands its stored layout, screen mode, scale and two filters to
 * ModifierComposer.compose with the given composer, returning Unit.
 */
package unnamed;

public final class LayoutEffect implements Effect {
  public ThemeHolder layout;
  public ScreenMode screenMode;
  public float scale;
  public ComposeFunction filterA;
  public ComposeFunction filterB;

  public final Object apply(Object composer, Object changed) {
    ModifierComposer.compose(this.layout, this.screenMode, this.scale, this.filterA, this.filterB, (Composer)composer, Flags.of(1));
    return Unit.INSTANCE;
  }
}
