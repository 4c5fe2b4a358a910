/* Stand-in for a piece of the outside UI library that MainActivity wires by hand (no registry here serves it): finds the lifecycle owner set as a tag on a view or its parents. */
package unnamed;

import android.view.View;

import com.elvaza.mixflipmod.R;

public final class ViewTreeLifecycle {
    private ViewTreeLifecycle() {}

    public static Object get(View view) {
        return tag(view, R.id.view_tree_lifecycle_owner);
    }

    /** The first tag under id on view or its parents. */
    static Object tag(View view, int id) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            Object owner = ((View) v).getTag(id);
            if (owner != null) return owner;
        }
        return null;
    }
}
