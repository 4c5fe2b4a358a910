/*
 * In the SystemUI process, two MiuiShellLetterboxManagerImpl methods are hooked to skip their
 * bodies when the task bounds measure 1208 by 1392 in either orientation. onTaskInfoChanged takes
 * its bounds from the RunningTaskInfo configuration's windowConfiguration, read through
 * reflection. notifyLetterboxChanged takes a Rect from its third argument. Both read the same
 * setting on each call, which defaults to on, and they share one flag so only the first blocked
 * call is logged.
 */
package com.valvidex.flipextra;

import android.app.ActivityManager;
import android.content.res.Configuration;
import android.graphics.Rect;

/**
 * SystemUI 进程：拦截 com.android.wm.shell.compatui.letterbox.MiuiShellLetterboxManagerImpl
 * 对外屏任务（边界为 1208×1392）的 onTaskInfoChanged / notifyLetterboxChanged，
 * 避免在外屏上生成 ShellLetterboxSurface；其它边界的 letterbox 不受影响。
 */
public final class OuterShellLetterboxFixHook {
    private static final String MGR_CLASS = "com.android.wm.shell.compatui.letterbox.MiuiShellLetterboxManagerImpl";

    private static final String TAG = "FlipExtra/OuterShellLetterboxFix";
    /**
     * Shared by both hooks, so one log line covers whichever hook blocks first.
     */
    private static volatile boolean sLoggedBlocked = false;

    private OuterShellLetterboxFixHook() {}

    public static void installSystemUI(ClassLoader classLoader) {
        if (classLoader == null) return;
        try {
            // If the class cannot be loaded, the outer catch logs the skip and neither method is
            // hooked.
            Class<?> mgr = classLoader.loadClass(MGR_CLASS);
            // Hooks every overload with this name; the argument checks below decide which calls
            // are affected.
            XposedCompat.hookAllMethods(mgr, "onTaskInfoChanged", new XposedCompat.SimpleCallback() {
                @Override public void before(XposedCompat.HookParam param) {
                    if (!XposedCompat.getBool("sysui_outer_shell_letterbox_fix", true)) return;
                    if (param.args == null || param.args.length == 0) return;
                    Object arg0 = param.args[0];
                    if (!(arg0 instanceof ActivityManager.RunningTaskInfo)) return;
                    ActivityManager.RunningTaskInfo info = (ActivityManager.RunningTaskInfo) arg0;
                    Rect logicalBounds = getTaskBounds(info);
                    if (!isFlipOuterBounds(logicalBounds)) return;
                    logBlockedOnce(info.taskId, logicalBounds);
                    // Setting a null result in the before callback skips the original method body
                    // for this call.
                    param.setResult(null);
                }
            });
            XposedCompat.hookAllMethods(mgr, "notifyLetterboxChanged", new XposedCompat.SimpleCallback() {
                @Override public void before(XposedCompat.HookParam param) {
                    if (!XposedCompat.getBool("sysui_outer_shell_letterbox_fix", true)) return;
                    if (param.args == null || param.args.length < 3) return;
                    // The third argument is taken as the bounds. The first argument is logged as
                    // the task id when it is an Integer, and as -1 otherwise.
                    Object bounds = param.args[2];
                    if (!(bounds instanceof Rect)) return;
                    Rect logicalBounds = (Rect) bounds;
                    if (!isFlipOuterBounds(logicalBounds)) return;
                    logBlockedOnce(param.args[0] instanceof Integer ? (Integer) param.args[0] : -1, logicalBounds);
                    param.setResult(null);
                }
            });
            XposedCompat.log(TAG + ": hooked " + MGR_CLASS + " for Flip outer screen");
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": install skipped: " + t);
        }
    }

    /**
     * Prefers the public configuration field and falls back to a reflective getConfiguration. It
     * then reaches windowConfiguration.getBounds() reflectively, and any failure yields null,
     * which lets the original method run.
     */
    private static android.graphics.Rect getTaskBounds(ActivityManager.RunningTaskInfo info) {
        if (info == null) return null;
        try {
            Configuration configuration = info.configuration;
            if (configuration == null) {
                configuration = (Configuration) info.getClass().getMethod("getConfiguration").invoke(info);
            }
            if (configuration == null) return null;
            Object windowConfig = Configuration.class.getField("windowConfiguration").get(configuration);
            if (windowConfig == null) return null;
            Object bounds = windowConfig.getClass().getMethod("getBounds").invoke(windowConfig);
            return bounds instanceof android.graphics.Rect ? (android.graphics.Rect) bounds : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean isFlipOuterBounds(android.graphics.Rect bounds) {
        // isEmpty rejects zero or negative sizes. Rect(0,0,1392,1208) gives min 1208 and max 1392
        // and matches, while a 1208×1400 rect does not.
        if (bounds == null || bounds.isEmpty()) return false;
        int w = bounds.width();
        int h = bounds.height();
        int minSide = Math.min(w, h);
        int maxSide = Math.max(w, h);
        // Matches only the outer screen's 1208x1392 bounds, in either orientation.
        return minSide == 1208 && maxSide == 1392;
    }

    private static void logBlockedOnce(int taskId, android.graphics.Rect bounds) {
        if (sLoggedBlocked) return;
        sLoggedBlocked = true;
        XposedCompat.log(TAG + ": blocked rogue ShellLetterboxSurface on outer screen (taskId=" + taskId
                + ", bounds=" + bounds + ")");
    }
}
