/*
 * Holds a selection and calls listener with the new one only when EqualityUtil sees an actual
 * change.
 */
package unnamed;

public final class SelectableNode extends AbstractNode implements SelectionAware {
  public ComposeFunction listener;
  public Selection selection;

  @Override
  public final void setSelection(Selection selection) {
    if (!EqualityUtil.areEqual(this.selection, selection)) {
      this.selection = selection;
      this.listener.invoke(this.selection);
    }
  }
}
