/*
 * Wraps a platform WindowInsets in a delegate implementation. Equality and hashing go through that
 * implementation, and subtractInsets shrinks inset values side by side.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

import java.util.Objects;

public final class WindowInsetsCompat {
    public static final WindowInsetsCompat EMPTY = LatestInsetsImpl.EMPTY;
    public InsetsImpl impl;

    /**
     * Each side is floored at zero. For example, (10, 40, 0, 20) minus (0, 24, 0, 30) gives (10,
     * 16, 0, 0). When no side changes, the same base object is returned.
     */
    public static InsetValues subtractInsets(InsetValues base, int left, int top, int right, int bottom) {
        int newLeft = Math.max(0, base.left - left);
        int newTop = Math.max(0, base.top - top);
        int newRight = Math.max(0, base.right - right);
        int newBottom = Math.max(0, base.bottom - bottom);
        if (newLeft == base.left && newTop == base.top && newRight == base.right && newBottom == base.bottom) {
            return base;
        }
        return InsetValues.of(newLeft, newTop, newRight, newBottom);
    }

    /**
     * The insets must be non-null, and the view may be null.
     */
    public static WindowInsetsCompat fromView(View view, WindowInsets windowInsets) {
        windowInsets.getClass();
        WindowInsetsCompat compat = new WindowInsetsCompat();
        InsetsImpl impl = new PlatformInsetsImpl(compat, windowInsets);
        compat.impl = impl;

        // Root insets, root bounds, the root view and system UI visibility are copied only for a
        // view attached to a window. Otherwise the wrapper holds just the platform insets.
        if (view != null && view.isAttachedToWindow()) {
            // Reads the dispatch state; the value itself is unused.
            int dispatchState = InsetsDispatchState.value;
            
            // The root insets and bounds are set before refresh is called.
            impl.setRootInsets(RootInsetsReader.read(view));
            
            View root = view.getRootView();
            impl.copyRootBounds(root);
            
            impl.setRootView(root);
            impl.refresh();
            
            int visibility = view.getWindowSystemUiVisibility();
            impl.setSystemUiVisibility(visibility);
        }
        return compat;
    }

    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof WindowInsetsCompat)) return false;
        return Objects.equals(this.impl, ((WindowInsetsCompat) obj).impl);
    }

    /**
     * A wrapper whose implementation is null hashes to 0, and equals treats two such wrappers as
     * equal.
     */
    public final int hashCode() {
        InsetsImpl impl = this.impl;
        if (impl == null) {
            return 0;
        }
        return impl.hashCode();
    }
}
