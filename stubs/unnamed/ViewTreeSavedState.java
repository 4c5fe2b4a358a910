/* Stand-in for a piece of the outside UI library that MainActivity wires by hand (no registry here serves it): finds the saved-state registry owner set as a tag on a view or its parents. */
package unnamed;

import android.view.View;

import com.elvaza.mixflipmod.R;

public final class ViewTreeSavedState {
    private ViewTreeSavedState() {}

    public static Object get(View view) {
        return ViewTreeLifecycle.tag(view, R.id.view_tree_saved_state_registry_owner);
    }
}
