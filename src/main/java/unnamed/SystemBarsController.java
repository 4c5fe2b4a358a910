/*
 * Makes the window draw edge to edge, with transparent status and navigation bars, and sets light
 * or dark bar icons based on the two scrim flags.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public abstract class SystemBarsController {
    public void applySystemBarStyle(
            SystemBarStyle systemBarStyle,
            SystemBarStyle systemNavStyle,
            Window window,
            View view,
            boolean statusBarScrim,
            boolean navScrim) {

        // getClass calls act as null checks, so a null argument throws before the window is
        // changed.
        systemBarStyle.getClass();
        systemNavStyle.getClass();
        window.getClass();
        view.getClass();

        window.setDecorFitsSystemWindows(false);
        window.setStatusBarColor(0);
        window.setNavigationBarColor(0);
        new ViewInsetsHandle(view);

        WindowInsetsController controller = window.getInsetsController();
        
        int statusBarsVal;
        // A false statusBarScrim turns on the light status bar appearance and a true one clears
        // it. The mask limits the change to that single flag.
        boolean b = !statusBarScrim;
        if (b) {
            statusBarsVal = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        } else {
            statusBarsVal = 0;
        }
        controller.setSystemBarsAppearance(statusBarsVal, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);

        int navBarsVal;
        // The navigation bar follows the same rule with navScrim and its own flag.
        b = !navScrim;
        if (b) {
            navBarsVal = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        } else {
            navBarsVal = 0;
        }
        controller.setSystemBarsAppearance(navBarsVal, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
