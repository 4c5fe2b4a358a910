/*
 * Insets implementation whose static block wraps the consumed insets with a null view at class
 * load, and whose root-bounds copy does nothing.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public abstract class InsetsHolder extends InsetsImplBase {
    static {
        WindowInsets consumed = WindowInsets.CONSUMED;
        InsetsCompat.wrap(null, consumed);
    }

    public InsetsHolder(InsetsCompat source, WindowInsets insets) {
        super(source, insets);
    }

    @Override
    public final void copyRootViewBounds(View view) { }
}
