/* The module app's settings model: builds an icon (w80) of filled outlines in a viewport. */

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

public final class v80 {
    private final float viewportWidth;
    private final float viewportHeight;
    private final List<Path> paths = new ArrayList<>();
    private final List<Integer> colors = new ArrayList<>();

    /** Tint, blend mode, mirroring and flags are the host toolkit's and are not used here. */
    public v80(String name, float width, float height, float viewportWidth, float viewportHeight,
               long tint, int blendMode, boolean autoMirror, int flags) {
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
    }

    /** Adds an outline filled with fill at fillAlpha; the stroke and trim settings are not drawn. */
    public void a(Path path, int fillType, String name, mg1 fill, float fillAlpha, Object stroke,
                  float strokeAlpha, float strokeWidth, int cap, int join, float miter,
                  float trimStart, float trimEnd, float trimOffset) {
        int color = (int) fill.a;
        int alpha = Math.round((color >>> 24) * fillAlpha);
        paths.add(path);
        colors.add((alpha << 24) | (color & 0xFFFFFF));
    }

    public w80 d() {
        return new w80(viewportWidth, viewportHeight, paths, colors);
    }
}
