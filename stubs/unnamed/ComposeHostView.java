/* Stand-in for the UI toolkit's host view (the renderer is not rebuilt): a plain view group that,
 * on setContent, builds its content by running the content's block with itself as the host. */
package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicReference;

public final class ComposeHostView extends FrameLayout {
    public AtomicReference<Object> compositionState;

    public ComposeHostView(Context context) {
        super(context);
    }

    /** This stand-in composes nothing, so it has no parent composition to join. */
    public void setParentCompositionContext(Object parent) {
    }

    public void setContent(ComposableContent content) {
        removeAllViews();
        content.block.accept(this);
    }
}
