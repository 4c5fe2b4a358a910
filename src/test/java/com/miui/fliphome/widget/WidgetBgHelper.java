/*
 * Test stand-in for fliphome's widget background helper, which is absent here: the fields and
 * methods that WidgetGlassHook finds by name, with the host's own work left out.
 */
package com.miui.fliphome.widget;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

public class WidgetBgHelper {
    public boolean isDesk;
    private boolean isFullScreen;
    private int appColor;

    public static class BackgroundState {
        int mamlTextColor;
        ArrayList<Point> blendFirstColors;
        ArrayList<Point> blendSecondColors;
        int blendSecondColor;
    }

    private static boolean isViewWithoutColor(View view) {
        return false;
    }

    public void setDefaultBlurState(BackgroundState state) {
    }

    public void setBgOfState(BackgroundState state, int which, View view) {
    }
}
