/*
 * Pairs a task stack view with its list of task views. Equality, hashing and the string form are
 * all built from these two fields.
 */
package unnamed;

import android.view.ViewParent;

import java.util.ArrayList;

public final class RecentsMenuState {
   public ViewParent taskStackView;
   public ArrayList taskViews;

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof RecentsMenuState)) {
         return false;
      } else {
         RecentsMenuState state = (RecentsMenuState) other;
         // taskStackView may be null and is compared null-safely. taskViews must be non-null on
         // this object, because equals is called on it.
         return EqualityUtil.equal(this.taskStackView, state.taskStackView) && this.taskViews.equals(state.taskViews);
      }
   }

   @Override
   public final int hashCode() {
      ViewParent taskStackView = this.taskStackView;
      // A null taskStackView counts as 0, so the hash is 31 times its hash plus the hash of the
      // list.
      int result = (taskStackView == null ? 0 : taskStackView.hashCode()) * 31;
      return this.taskViews.hashCode() + result;
   }

   @Override
   public final String toString() {
      ViewParent taskStackView = this.taskStackView;
      ArrayList taskViews = this.taskViews;
      return "RecentsMenuState(taskStackView=" + taskStackView + ", taskViews=" + taskViews + ")";
   }
}
