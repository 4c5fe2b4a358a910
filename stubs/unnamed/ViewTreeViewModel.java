/* Stand-in for a piece of the outside UI library that MainActivity wires by hand (no registry here serves it): finds the view-model store owner set as a tag on a view or its parents. */
package unnamed;

import android.view.View;

import com.elvaza.mixflipmod.R;

public final class ViewTreeViewModel {
    private ViewTreeViewModel() {}

    public static Object get(View view) {
        return ViewTreeLifecycle.tag(view, R.id.view_tree_view_model_store_owner);
    }
}
