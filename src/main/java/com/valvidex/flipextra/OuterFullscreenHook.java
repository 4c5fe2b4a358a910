package com.valvidex.flipextra;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * system_server hooks: outer-screen fullscreen compat + AntiMistakeTouchView bottom-line hide.
 *
 * <p>Hides the AntiMistakeTouchView window (type=2006) on the outer screen, and reports every
 * activity of a package as skipping bottom insets. A separate installer adjusts the FlipHome
 * bottom gesture region. Switch: {@code hide_outer_antimistake_bar}.
 */
public final class OuterFullscreenHook {

    private static final String TAG = "FlipExtra/OuterFS";

    // AntiMistakeTouchView hide
    private static final String TARGET_TITLE = "AntiMistakeTouchView";

    // Lazily initialised reflection handles.
    private static volatile Method sCompatGetMethod;
    private static volatile Method sIsFlipFoldedMethod;
    /**
     * Each *InitDone flag is set once its lookup has run, found or not, so a failed lookup is never
     * retried. The handles stay null, and the checks that use them then return false.
     */
    private static volatile boolean sCompatInitDone;

    private static volatile Field sAnimWinField;
    private static volatile Field sAnimAlphaField;
    private static volatile Field sAnimShownAlphaField;
    private static volatile boolean sAnimFieldsInitDone;

    private static volatile Field sWinAttrsField;
    private static volatile Method sWinGetBoundsMethod;
    private static volatile boolean sWinFieldsInitDone;

    /** Cache for skip-bottom-insets results keyed by package name. */
    private static final ConcurrentHashMap<String, Map<String, String>> sSkipInsetsCache =
            new ConcurrentHashMap<>();

    /**
     * Set once in install. When mContext is not found it stays null, and handleSkipBottomInsets
     * leaves the original result alone.
     */
    private static volatile Field sScsContextField;

    /**
     * One-shot log flags so each path is logged only once per process.
     */
    private static volatile boolean sLoggedHide;

    private static volatile boolean sLoggedSkipInsets;

    private OuterFullscreenHook() {}

    public static void install(final ClassLoader cl) {
        if (cl == null) {
            return;
        }

        // 1. WindowState.isVisibleByPolicy() -> false for AntiMistakeTouchView (type=2006) on outer-screen folded
        try {
            XposedCompat.hookAllMethods(
                    cl.loadClass("com.android.server.wm.WindowState"),
                    "isVisibleByPolicy",
                    new XposedCompat.SimpleCallback() {
                        @Override
                        public void after(XposedCompat.HookParam param) {
                            // Runs after the original, so the forced false replaces whatever the
                            // policy computed. Only matching windows are changed.
                            if (shouldHideWindow(cl, param.thisObject)) {
                                param.setResult(Boolean.FALSE);
                                if (!sLoggedHide) {
                                    sLoggedHide = true;
                                    XposedCompat.log(TAG + ": hid " + TARGET_TITLE
                                            + " via isVisibleByPolicy=false");
                                }
                            }
                        }
                    });
            XposedCompat.log(TAG + ": hooked WindowState.isVisibleByPolicy");
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": hook WindowState.isVisibleByPolicy failed: " + t);
        }

        // 2. WindowManagerService.addWindow / relayoutWindow -> force alpha=0, size=0 on entry
        try {
            Class<?> wmsCls = cl.loadClass("com.android.server.wm.WindowManagerService");
            XposedCompat.hookAllMethods(wmsCls, "addWindow",
                    new XposedCompat.SimpleCallback() {
                        @Override
                        public void before(XposedCompat.HookParam param) {
                            // The layout params are edited in place before the original runs. The
                            // window therefore gets zero size and alpha when it is first added and
                            // again on every relayout.
                            handleLayoutParamsArgs(cl, param.args);
                        }
                    });
            XposedCompat.hookAllMethods(wmsCls, "relayoutWindow",
                    new XposedCompat.SimpleCallback() {
                        @Override
                        public void before(XposedCompat.HookParam param) {
                            handleLayoutParamsArgs(cl, param.args);
                        }
                    });
            XposedCompat.log(TAG + ": hooked WindowManagerService addWindow/relayoutWindow");
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": hook WindowManagerService failed: " + t);
        }

        // 3. WindowStateAnimator.prepareSurfaceLocked -> reassert alpha=0
        try {
            XposedCompat.hookAllMethods(
                    cl.loadClass("com.android.server.wm.WindowStateAnimator"),
                    "prepareSurfaceLocked",
                    new XposedCompat.SimpleCallback() {
                        @Override
                        public void before(XposedCompat.HookParam param) {
                            // Alpha is reset before each surface preparation, so later changes to
                            // the animator's alpha cannot make the window visible again.
                            handlePrepareSurface(cl, param.thisObject);
                        }
                    });
            XposedCompat.log(TAG + ": hooked WindowStateAnimator.prepareSurfaceLocked");
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": hook WindowStateAnimator.prepareSurfaceLocked failed: " + t);
        }

        // 4. MiuiSizeCompatService.getSkipBottomInsetsActivities -> mark all activities of the package
        try {
            Class<?> scsCls = cl.loadClass("com.android.server.wm.MiuiSizeCompatService");
            // Looked up once, when the hook is installed. The handler only reads it.
            sScsContextField = findField(scsCls, "mContext");
            XposedCompat.hookAllMethods(scsCls, "getSkipBottomInsetsActivities",
                    new XposedCompat.SimpleCallback() {
                        @Override
                        public void after(XposedCompat.HookParam param) {
                            handleSkipBottomInsets(param);
                        }
                    });
            XposedCompat.log(TAG + ": hooked MiuiSizeCompatService.getSkipBottomInsetsActivities");
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": hook MiuiSizeCompatService.getSkipBottomInsetsActivities failed: " + t);
        }
    }

    // ========================================================================
    // FlipHome gesture region hook (separate process: com.miui.fliphome)
    // ========================================================================

    /**
     * Sets the FlipHome bottom gesture region height to 140px and pins {@code REGION_BOTTOM}'s top
     * to 140px above its bottom edge (minus 1px).
     *
     * <p>Call this from {@link MixFlipExtraModule#onPackageReady} when {@code packageName} is
     * {@code com.miui.fliphome}. Uses {@link XposedCompat#hookAllMethods} so both {@code initRegion}
     * and {@code updateRegion} overloads are covered regardless of parameter count.
     */
    public static void installFlipHomeGestureHook(final ClassLoader cl) {
        if (cl == null) {
            return;
        }
        try {
            final Class<?> ghCls = cl.loadClass("com.miui.fliphome.gesture.GestureOperationHelper");
            final Field bottomHeightField = ghCls.getDeclaredField("sBottomRegionHeight");
            final Field bottomRegionField = ghCls.getDeclaredField("REGION_BOTTOM");
            bottomHeightField.setAccessible(true);
            bottomRegionField.setAccessible(true);

            XposedCompat.SimpleCallback gestureCb = new XposedCompat.SimpleCallback() {
                @Override
                public void after(XposedCompat.HookParam param) {
                    if (!XposedCompat.getBool("hide_outer_antimistake_bar", true)) {
                        return;
                    }
                    try {
                        // Both values are written after the original method, so they replace
                        // whatever initRegion or updateRegion just computed.
                        bottomHeightField.setFloat(null, 140f);
                        Object region = bottomRegionField.get(null);
                        if (region instanceof RectF) {
                            RectF bottomRegion = (RectF) region;
                            if (!bottomRegion.isEmpty()) {
                                // For example, bottom 1392 gives top = 1392 - 1 - 140 = 1251. The
                                // max keeps top at 0 when bottom is below 141. Empty regions are
                                // left as they are.
                                bottomRegion.top = Math.max(0f, bottomRegion.bottom - 1f - 140f);
                            }
                        }
                    } catch (Throwable ignore) {}
                }
            };

            XposedCompat.hookAllMethods(ghCls, "initRegion", gestureCb);
            XposedCompat.hookAllMethods(ghCls, "updateRegion", gestureCb);
            XposedCompat.log(TAG + ": hooked FlipHome GestureOperationHelper bottom region");
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": hook FlipHome GestureOperationHelper failed: " + t);
        }
    }


    // ========================================================================
    // Handlers
    // ========================================================================

    private static void handleSkipBottomInsets(XposedCompat.HookParam param) {
        // When the switch is off, the original result is returned unchanged.
        if (!XposedCompat.getBool("hide_outer_antimistake_bar", true)) {
            return;
        }
        // Defensive guards on the package name argument.
        if (param.args == null || param.args.length == 0 || !(param.args[0] instanceof String)) {
            return;
        }
        String packageName = (String) param.args[0];
        if (packageName.isEmpty()) {
            return;
        }

        // Serve cached result if available.
        Map<String, String> cached = sSkipInsetsCache.get(packageName);
        // Holds the first map computed for each package and is never refreshed. Activities added
        // later are missed until system_server restarts.
        if (cached != null) {
            param.setResult(cached);
            return;
        }

        try {
            Object context = (param.thisObject != null && sScsContextField != null)
                    ? sScsContextField.get(param.thisObject) : null;
            if (!(context instanceof Context)) {
                return;
            }
            PackageManager pm = ((Context) context).getPackageManager();
            if (pm == null) {
                return;
            }
            // MATCH_DISABLED_COMPONENTS means disabled activities are marked too. An unknown
            // package throws, which is caught below, and the original result is kept.
            PackageInfo pi = pm.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS);
            Map<String, String> insets = new HashMap<>();
            Object orig = param.getResult();
            // Original entries are kept first. Every activity name is then mapped to "1",
            // overwriting any original value for the same name.
            if (orig instanceof Map) {
                insets.putAll((Map<String, String>) orig);
            }
            if (pi != null && pi.activities != null) {
                for (ActivityInfo activity : pi.activities) {
                    if (activity != null && activity.name != null) {
                        insets.put(activity.name, "1");
                    }
                }
            }
            // Cache as unmodifiable: callers may only read.
            Map<String, String> result = Collections.unmodifiableMap(insets);
            sSkipInsetsCache.put(packageName, result);
            param.setResult(result);
            if (!sLoggedSkipInsets) {
                sLoggedSkipInsets = true;
                XposedCompat.log(TAG + ": skip bottom insets for " + packageName
                        + " activities=" + insets.size());
            }
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": handleSkipBottomInsets failed for " + packageName + ": " + t);
        }
    }

    private static void handleLayoutParamsArgs(ClassLoader cl, Object[] args) {
        if (args == null) {
            return;
        }
        // Only the first LayoutParams argument is examined. The loop returns after it whether or
        // not it matched.
        for (Object arg : args) {
            if (!(arg instanceof WindowManager.LayoutParams)) {
                continue;
            }
            WindowManager.LayoutParams attrs = (WindowManager.LayoutParams) arg;
            // The attribute check runs first, so the fold lookup and switch read happen only for
            // the target window.
            if (isAntiMistakeAttrs(attrs) && isFlipFolded(cl) && XposedCompat.getBool("hide_outer_antimistake_bar", true)) {
                attrs.alpha = 0f;
                attrs.width = 0;
                attrs.height = 0;
            }
            return;
        }
    }

    private static void handlePrepareSurface(ClassLoader cl, Object animator) {
        if (animator == null) {
            return;
        }
        try {
            initAnimFieldsIfNeeded(animator);
            // When mWin was not found, win is null and shouldHideWindow returns false.
            Object win = (sAnimWinField != null) ? sAnimWinField.get(animator) : null;
            if (!shouldHideWindow(cl, win)) {
                return;
            }
            // Each field is written only if it was found, so one missing field does not block the
            // other.
            if (sAnimAlphaField != null) {
                sAnimAlphaField.setFloat(animator, 0.0f);
            }
            if (sAnimShownAlphaField != null) {
                sAnimShownAlphaField.setFloat(animator, 0.0f);
            }
        } catch (Throwable ignored) {
            // Reflection failure leaves alpha untouched.
        }
    }

    // ========================================================================
    // Window / title helpers
    // ========================================================================

    /**
     * Returns whether {@code win} should have its visibility / alpha suppressed.
     */
    private static boolean shouldHideWindow(ClassLoader cl, Object win) {
        if (win == null) {
            return false;
        }
        try {
            initWinFieldsIfNeeded(win);
            Object attrs = (sWinAttrsField != null) ? sWinAttrsField.get(win) : null;
            if (!(attrs instanceof WindowManager.LayoutParams) ||
                    !isAntiMistakeAttrs((WindowManager.LayoutParams) attrs)) {
                return false;
            }
            // The title match is checked before scope, so non-target windows skip the fold and
            // bounds lookups.
            if (!isOuterWindowOrFolded(cl, win)) {
                return false;
            }
            return XposedCompat.getBool("hide_outer_antimistake_bar", true);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Matches type=2006 windows titled AntiMistakeTouchView. */
    private static boolean isAntiMistakeAttrs(WindowManager.LayoutParams attrs) {
        // The type must be TYPE_SYSTEM_OVERLAY (2006) and the title must match exactly. A title
        // with any prefix or suffix does not match.
        if (attrs == null || attrs.type != WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY) {
            return false;
        }
        CharSequence title = attrs.getTitle();
        return title != null && TARGET_TITLE.equals(title.toString());
    }

    /** Scope: outer-only FLIP_FOLDED override OR the window's bounds are the outer resolution. */
    private static boolean isOuterWindowOrFolded(ClassLoader cl, Object win) {
        // The fold signal wins. Window bounds are only consulted when the device is not
        // flip-folded.
        if (isFlipFolded(cl)) {
            return true;
        }
        try {
            if (sWinGetBoundsMethod != null) {
                Object bounds = sWinGetBoundsMethod.invoke(win);
                if (bounds instanceof Rect) {
                    Rect b = (Rect) bounds;
                    // The bounds must equal the outer resolution exactly. A letterboxed or partial
                    // window does not match.
                    int w = b.width();
                    int h = b.height();
                    // Only match the outer resolution, in either orientation.
                    return (w == 1208 && h == 1392) || (w == 1392 && h == 1208);
                }
            }
        } catch (Throwable ignored) {
            // getBounds failed -- fall through to false.
        }
        return false;
    }

    /** Wrapper around MiuiAppSizeCompatModeStub.isFlipFolded(). */
    private static boolean isFlipFolded(ClassLoader cl) {
        try {
            if (!sCompatInitDone) {
                try {
                    Class<?> stubCls = cl.loadClass("android.sizecompat.MiuiAppSizeCompatModeStub");
                    sCompatGetMethod = stubCls.getMethod("get");
                    Object inst = sCompatGetMethod.invoke(null);
                    if (inst != null) {
                        // The method is resolved on the runtime class of the instance that get()
                        // returns.
                        sIsFlipFoldedMethod = inst.getClass().getMethod("isFlipFolded");
                    }
                } finally {
                    // Marked done only after the handles are set, so a concurrent first call never
                    // sees the flag without them; an exception above still leaves both handles
                    // null for the life of the process.
                    sCompatInitDone = true;
                }
            }
            if (sCompatGetMethod == null || sIsFlipFoldedMethod == null) {
                return false;
            }
            // get() is called on every check rather than keeping the first instance.
            Object inst = sCompatGetMethod.invoke(null);
            Object folded = (inst != null) ? sIsFlipFoldedMethod.invoke(inst) : null;
            return Boolean.TRUE.equals(folded);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void initAnimFieldsIfNeeded(Object animator) {
        if (sAnimFieldsInitDone) {
            return;
        }
        // The handles come from the class of the first animator seen and are reused for all later
        // ones.
        Class<?> cls = animator.getClass();
        sAnimWinField = findField(cls, "mWin");
        sAnimAlphaField = findField(cls, "mAlpha");
        sAnimShownAlphaField = findField(cls, "mShownAlpha");
        // Marked done only after the handles are set, so a concurrent first call never sees the
        // flag without them.
        sAnimFieldsInitDone = true;
    }

    private static void initWinFieldsIfNeeded(Object win) {
        if (sWinFieldsInitDone) {
            return;
        }
        // The handles come from the class of the first window seen and are reused for all later
        // ones.
        Class<?> cls = win.getClass();
        sWinAttrsField = findField(cls, "mAttrs");
        try {
            // getMethod finds public methods only, including inherited ones.
            sWinGetBoundsMethod = cls.getMethod("getBounds");
        } catch (Throwable ignored) {
            // getBounds not present -- isOuterWindowOrFolded falls back to the fold signal only.
        }
        // Marked done only after the handles are set, so a concurrent first call never sees the
        // flag without them.
        sWinFieldsInitDone = true;
    }

    private static Field findField(Class<?> cls, String name) {
        // Walks the superclass chain; skips classes missing the field.
        while (cls != null && cls != Object.class) {
            try {
                Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // try superclass
            }
            cls = cls.getSuperclass();
        }
        return null;
    }
}
