/*
 * Returns the view's accessibility state description as the platform gives it.
 */
package unnamed;

import android.view.View;

public abstract class ViewStateHelper {
    public static CharSequence stateDescriptionOf(View view) {
        return view.getStateDescription();
    }
}
