/*
 * Keeps a view root's vertical scroll from going negative on the outer screen, including when
 * inset differences push it there. The scrollToRectOrFocus hook lowers the visible-insets top to
 * the content-insets top before the method runs, restores it afterward through a thread-local,
 * then clamps any negative mScrollY to 0. A setScrollY hook replaces negative arguments with 0.
 * Reflection fields are resolved at install time or lazily on first use and cached in statics.
 * Every path is gated by a setting that defaults to on and by a display-size check.
 */
package com.valvidex.flipextra;

import android.app.ActivityThread;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.display.DisplayManagerGlobal;
import android.view.DisplayInfo;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * 修复网易云音乐外屏 ViewRootImpl 被负 scrollY 平移露顶的问题。
 */
public final class NetEaseOuterHook {

    private static final String TAG = "FlipExtra/NetEase";
    private static Field sAttachInfoField;
    /**
     * These two stay null until getAttachRect first sees an AttachInfo instance, because their
     * class is taken from that object.
     */
    private static Field sContentInsetsField;
    private static Field sVisibleInsetsField;
    private static Field sScrollYField;
    private static Field sScrollerField;
    /**
     * Volatile, so a log written on one thread suppresses repeats on others.
     */
    private static volatile boolean sLoggedFixed = false;
    /**
     * Holds the original visible-insets top between the before and after callbacks of one
     * scrollToRectOrFocus call on the same thread.
     */
    private static final ThreadLocal<Integer> sSavedViTop = new ThreadLocal<>();

    private NetEaseOuterHook() {
    }

    public static void install(ClassLoader classLoader) {
        if (classLoader == null) return;

        try {
            Class<?> viewRootImpl = Class.forName("android.view.ViewRootImpl", false, classLoader);
            sAttachInfoField = findField(viewRootImpl, "mAttachInfo");
            sScrollYField = findField(viewRootImpl, "mScrollY");
            sScrollerField = findField(viewRootImpl, "mScroller");

            /*
             * before：mVisibleInsets.top 大于 mContentInsets.top 时临时改为 mContentInsets.top；
             * after：恢复原值，并把负的 mScrollY 钳到 0。
             */
            XposedCompat.hookAllMethods(viewRootImpl, "scrollToRectOrFocus", new XposedCompat.SimpleCallback() {
                @Override
                public void before(XposedCompat.HookParam param) {
                    // Cleared first, so after can only restore a value set during this same call,
                    // never one left over from an earlier call.
                    sSavedViTop.remove();
                    if (!XposedCompat.getBool("netease_outer_top_fix", true) || !isOuterScreen()) return;
                    try {
                        Object viewRoot = param.thisObject;
                        Rect contentInsets = getAttachRect(viewRoot, true);
                        Rect visibleInsets = getAttachRect(viewRoot, false);
                        if (contentInsets == null || visibleInsets == null) return;
                        // Example: content top 80 and visible top 300 saves 300 and sets the top
                        // to 80 for the call. If the visible top is not above the content top,
                        // nothing changes.
                        if (visibleInsets.top > contentInsets.top) {
                            sSavedViTop.set(visibleInsets.top);
                            visibleInsets.top = contentInsets.top;
                            logFixedOnce();
                        }
                    } catch (Throwable ignored) {}
                }

                @Override
                public void after(XposedCompat.HookParam param) {
                    try {
                        Object viewRoot = param.thisObject;
                        Integer saved = sSavedViTop.get();
                        // The restore runs before the setting and screen checks, so a value saved
                        // in before is put back even if those checks now fail.
                        if (saved != null) {
                            sSavedViTop.remove();
                            Rect visibleInsets = getAttachRect(viewRoot, false);
                            if (visibleInsets != null) {
                                visibleInsets.top = saved;
                            }
                        }
                        if (!XposedCompat.getBool("netease_outer_top_fix", true) || !isOuterScreen()) return;
                        clampNegativeScrollY(viewRoot);
                    } catch (Throwable ignored) {}
                }
            });

            /*
             * 兜底：外屏上 setScrollY 的负值参数改为 0。
             */
            XposedCompat.hookAllMethods(viewRootImpl, "setScrollY", new XposedCompat.SimpleCallback() {
                @Override
                public void before(XposedCompat.HookParam param) {
                    // Missing, non-Integer, zero or positive arguments pass through unchanged.
                    if (param.args == null || param.args.length <= 0 || !(param.args[0] instanceof Integer)
                            || (int) param.args[0] >= 0) return;
                    if (XposedCompat.getBool("netease_outer_top_fix", true) && isOuterScreen()) {
                        logFixedOnce();
                        // Rewriting the argument instead of the result lets the original method
                        // run with 0, so setScrollY(-150) becomes setScrollY(0).
                        param.args[0] = 0;
                    }
                }
            });

            XposedCompat.log(TAG + ": hooked ViewRootImpl.scrollToRectOrFocus for com.netease.cloudmusic");
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": install failed: " + t);
        }
    }

    /**
     * Returns the insets rect held by the view root's AttachInfo, content or visible according to
     * the flag, or null if any link is missing. Callers mutate the returned object directly.
     */
    private static Rect getAttachRect(Object viewRoot, boolean contentInsets) throws Throwable {
        if (viewRoot == null || sAttachInfoField == null) return null;
        Object attachInfo = sAttachInfoField.get(viewRoot);
        if (attachInfo == null) return null;
        Field field;
        if (contentInsets) {
            if (sContentInsetsField == null) {
                sContentInsetsField = findField(attachInfo.getClass(), "mContentInsets");
            }
            field = sContentInsetsField;
        } else {
            if (sVisibleInsetsField == null) {
                sVisibleInsetsField = findField(attachInfo.getClass(), "mVisibleInsets");
            }
            field = sVisibleInsetsField;
        }
        return field == null ? null : (Rect) field.get(attachInfo);
    }

    /**
     * Reads mScrollY by reflection. Only when it is negative does it stop any running Scroller
     * animation and set the field to 0; a view root without a Scroller instance still gets the
     * field reset.
     */
    private static void clampNegativeScrollY(Object viewRoot) throws Throwable {
        if (viewRoot == null || sScrollYField == null) return;
        if (sScrollYField.getInt(viewRoot) < 0) {
            logFixedOnce();
            if (sScrollerField != null) {
                Object scroller = sScrollerField.get(viewRoot);
                if (scroller instanceof Scroller) {
                    ((Scroller) scroller).abortAnimation();
                }
            }
            sScrollYField.setInt(viewRoot, 0);
        }
    }

    /**
     * Searches the class and then each superclass for a declared field and makes it accessible.
     * Returns null if no class in the chain declares it.
     */
    private static Field findField(Class<?> clazz, String name) {
        while (clazz != null) {
            try {
                Field field = clazz.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                clazz = clazz.getSuperclass();
            }
        }
        return null;
    }

    private static void logFixedOnce() {
        if (!sLoggedFixed) {
            sLoggedFixed = true;
            XposedCompat.log(TAG + ": blocked negative ViewRootImpl mScrollY on outer screen");
        }
    }

    /**
     * Decides outer versus inner screen from display 0 first. Sizes are compared as shorter and
     * longer side, so rotation does not matter. An outer match on natural or logical size returns
     * true, and an inner match on natural size returns false. Otherwise, or on error, it falls
     * back to the current configuration's window bounds. It returns false when neither source is
     * available.
     */
    private static boolean isOuterScreen() {
        try {
            DisplayInfo displayInfo = DisplayManagerGlobal.getInstance().getDisplayInfo(0);
            if (displayInfo != null) {
                int nShort = Math.min(displayInfo.getNaturalWidth(), displayInfo.getNaturalHeight());
                int nLong = Math.max(displayInfo.getNaturalWidth(), displayInfo.getNaturalHeight());
                int lShort = Math.min(displayInfo.logicalWidth, displayInfo.logicalHeight);
                int lLong = Math.max(displayInfo.logicalWidth, displayInfo.logicalHeight);
                boolean outerSize = (nShort == 1208 && nLong == 1392) || (lShort == 1208 && lLong == 1392);
                boolean innerSize = nShort == 1224 && nLong == 2912;
                if (outerSize) return true;
                if (innerSize) return false;
            }
        } catch (Throwable ignored) {
        }

        try {
            ActivityThread activityThread = ActivityThread.currentActivityThread();
            Configuration config = activityThread != null ? activityThread.getConfiguration() : null;
            if (config != null && config.windowConfiguration != null) {
                Rect bounds = config.windowConfiguration.getBounds();
                if (bounds != null) {
                    // Example: bounds from 0,0 to 1208,1392 have a shorter side of 1208, which is
                    // ≤ 1300, so the result is true. A window at left 0 whose shorter side is 1400
                    // gives false.
                    return bounds.left >= 390 || Math.min(bounds.width(), bounds.height()) <= 1300;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }
}
