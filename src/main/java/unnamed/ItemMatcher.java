/*
 * Function over a stored collection: kinds 0 and 1 test whether the value is a member, and any
 * other kind trims the given list to the stored items.
 */
package unnamed;

import java.util.Collection;
import java.util.List;

public final class ItemMatcher implements ComposeFunction {
  public Collection items;
  public final int kind;

  public ItemMatcher(int kind) {
    super();
    this.kind = kind;
  }

  public final Object invoke(Object value) {
    boolean result;
    switch (this.kind) {
      case 0:
        result = this.items.contains(value);
        break;
      case 1:
        result = this.items.contains(value);
        break;
      default:
        result = ((List)value).retainAll(this.items);
    }

    return result;
  }
}
