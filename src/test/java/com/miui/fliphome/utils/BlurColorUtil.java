/*
 * Test stand-in for fliphome's blur helper, which is absent here: the blend colors it is given are
 * kept as the view's tag, where a test reads them.
 */
package com.miui.fliphome.utils;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

public final class BlurColorUtil {
    private BlurColorUtil() {}

    public static void setViewBlurMode(View view, int mode) {
    }

    public static void setBackgroundBlendColors(View view, ArrayList<Point> colors) {
        view.setTag(colors);
    }
}
