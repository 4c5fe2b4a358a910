/* The module app's settings model: the container that rows are drawn into. */

import android.view.ViewGroup;

public final class u50 {
    public final ViewGroup a;

    public u50(ViewGroup container) {
        this.a = container;
    }
}
