/* Stand-in for the UI toolkit's composable content (the renderer is not rebuilt): a keyed block
 * that builds its views into the host it is given. */
package unnamed;

import android.view.ViewGroup;

import java.util.function.Consumer;

public final class ComposableContent {
    public final int key;
    public final boolean tracked;
    public final Consumer<ViewGroup> block;

    public ComposableContent(int key, boolean tracked, Consumer<ViewGroup> block) {
        this.key = key;
        this.tracked = tracked;
        this.block = block;
    }
}
