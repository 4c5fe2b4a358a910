/*
 * Keeps the status bar clock hidden on the outer screen whenever the sysui_status_bar_clock
 * preference is on. install resolves reflection handles once, then hooks the injector's showClock
 * and flip-visibility update, plus visibility-related methods on the clock view classes; each hook
 * either rewrites a visibility request to GONE or follows a call with an explicit GONE for
 * outer-screen clock views. Every matching clock view passes through trackClockView into a weak
 * set, which refreshAllTrackedClockViews walks on the main thread when the preference changes.
 * Outer-screen detection checks display size first, then the tiny-screen config call, then display
 * id.
 */
package com.valvidex.flipextra;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 控制外屏状态栏(HomeStatusBar)时钟的显隐。
 *
 * Hook HomeStatusBarViewBinderInjector 的 showClock，并同步所有时钟相关 View。
 */
public final class OuterStatusBarClockHook {
    private static final String TAG = "FlipExtra/OuterClock";

    private static final String INJECTOR_CLS =
            "com.android.systemui.statusbar.pipeline.shared.ui.binder.HomeStatusBarViewBinderInjector";

    private static final String KEY_HIDE_STATUS_BAR_CLOCK = "sysui_status_bar_clock";

    /**
     * Filled by install; any handle stays null when its member is absent, and every use checks for
     * null first.
     */
    private static Method sHideClockMethod;
    private static Field sClockViewField;
    private static Field sPadClockViewField;
    private static Field sRootViewField;
    private static Field sStatusBarField;

    /**
     * Set only while forceHideClock runs on this thread; the showClock hook returns early when it
     * sees the flag, so a showClock reached from inside forceHideClock runs unaltered instead of
     * re-entering it.
     */
    private static final ThreadLocal<Boolean> sInHideGuard = new ThreadLocal<>();
    /**
     * Weak keys let detached clock views be collected without explicit removal; the wrapper set is
     * not synchronized itself, so adds and iteration lock on the set.
     */
    private static final Set<View> sTrackedClockViews =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Preference-triggered refreshes are posted here because Android views must be changed on
     * their UI thread.
     */
    private static final Handler sMainHandler =
            new Handler(Looper.getMainLooper());

    /**
     * Static isFlipTinyScreen(Context), or null when MiuiConfigs or the method cannot be loaded.
     */
    private static Method sIsFlipTinyScreenMethod;

    private OuterStatusBarClockHook() {}

    /**
     * Each of the three blocks has its own catch, so a missing injector class does not stop the
     * clock-class hooks or the preference listener from being installed; a null loader installs
     * nothing.
     */
    public static void install(ClassLoader cl) {
        if (cl == null) return;

        try {
            final Class<?> configsCls =
                    cl.loadClass("com.miui.utils.configs.MiuiConfigs");
            sIsFlipTinyScreenMethod =
                    configsCls.getMethod("isFlipTinyScreen", Context.class);
            sIsFlipTinyScreenMethod.setAccessible(true);
        } catch (Throwable t) {
            // MiuiConfigs 不存在时，外屏判断只依赖屏幕尺寸和 displayId
        }

        Log.i(TAG, "init: hideClock=" + isHideEnabled()
                + ", hideOuterStatusBar=" + XposedCompat.getBool("sysui_hide_outer_status_bar", false));

        try {
            final Class<?> injectorCls = cl.loadClass(INJECTOR_CLS);

            sHideClockMethod = injectorCls.getDeclaredMethod("hideClock", boolean.class);
            sHideClockMethod.setAccessible(true);

            sClockViewField = findField(injectorCls, "mClockView");
            sPadClockViewField = findField(injectorCls, "mPadClockView");
            sRootViewField = findField(injectorCls, "rootView");
            sStatusBarField = findField(injectorCls, "mStatusBar");

            // When hiding is on and the injector's view is on the outer screen, hide the clocks
            // directly and set a null result so the original showClock is skipped.
            XposedCompat.hookAllMethods(injectorCls, "showClock", new XposedCompat.SimpleCallback() {
                @Override
                public void before(XposedCompat.HookParam param) {
                    if (Boolean.TRUE.equals(sInHideGuard.get())) return;
                    if (!isHideEnabled()) return;

                    if (isOuterScreen(param.thisObject)) {
                        forceHideClock(param.thisObject);
                        param.setResult(null);
                    }
                }
            });

            // after 回调确保最后把外屏 clock 主动隐藏掉。
            XposedCompat.hookAllMethods(injectorCls, "access$updateFlipStatusBarVisibility",
                    new XposedCompat.SimpleCallback() {
                        @Override
                        public void after(XposedCompat.HookParam param) {
                            // The first argument, when present, is taken as the injector;
                            // otherwise the hooked object itself.
                            final Object injectorObj = (param.args != null && param.args.length > 0)
                                    ? param.args[0] : param.thisObject;
                            if (injectorObj == null) return;
                            if (!isHideEnabled()) return;
                            if (isOuterScreen(injectorObj)) {
                                forceHideClock(injectorObj);
                            }
                        }
                    });

            XposedCompat.log(TAG + ": hooked " + INJECTOR_CLS);
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": hook " + INJECTOR_CLS + " failed: " + t);
        }

        try {
            final Class<?> clockCls = loadClassOrNull(cl, "com.android.systemui.statusbar.policy.Clock");
            final Class<?> miuiClockCls = loadClassOrNull(cl, "com.android.systemui.statusbar.views.MiuiClock");
            final Class<?> tinyClockCls = loadClassOrNull(cl, "com.android.systemui.statusbar.views.TinyMiuiClockView");

            if (miuiClockCls != null) hookClockClassMethods(miuiClockCls);
            // Avoids hooking a superclass alongside its subclass: if MiuiClock extends Clock, only
            // MiuiClock is hooked, and TinyMiuiClockView is hooked only when neither of the other
            // two is its supertype. Without MiuiClock, Clock is hooked alone.
            if (clockCls != null && miuiClockCls != null && !clockCls.isAssignableFrom(miuiClockCls)) {
                hookClockClassMethods(clockCls);
            } else if (clockCls != null && miuiClockCls == null) {
                hookClockClassMethods(clockCls);
            }
            if (tinyClockCls != null
                    && (miuiClockCls == null || !miuiClockCls.isAssignableFrom(tinyClockCls))
                    && (clockCls == null || !clockCls.isAssignableFrom(tinyClockCls))) {
                hookClockClassMethods(tinyClockCls);
            }

            // Runs for every View, so the cheap class check comes first; for a status bar clock
            // only a VISIBLE request is rewritten to GONE, while GONE or INVISIBLE pass through.
            XposedCompat.hookMethod(View.class, "setVisibility", new Class[]{int.class},
                    new XposedCompat.SimpleCallback() {
                        @Override
                        public void before(XposedCompat.HookParam param) {
                            if (!isTargetClockInstance(param.thisObject, clockCls, miuiClockCls, tinyClockCls)) return;
                            View target = (View) param.thisObject;
                            if (!isStatusBarClockView(target)) return;
                            trackClockView(target);
                            if (param.args == null || param.args.length == 0 || !(param.args[0] instanceof Integer)) return;

                            int vis = (Integer) param.args[0];
                            if (vis == View.VISIBLE && isHideEnabled() && isOuterScreenView(target)) {
                                param.args[0] = View.GONE;
                                logHideOnce(target);
                            }
                        }
                    });

            // Catches clocks attached after the preference was turned on; the setVisibility call
            // here also passes through the hook above.
            XposedCompat.hookMethod(View.class, "onAttachedToWindow", new Class[]{},
                    new XposedCompat.SimpleCallback() {
                        @Override
                        public void after(XposedCompat.HookParam param) {
                            if (!isTargetClockInstance(param.thisObject, clockCls, miuiClockCls, tinyClockCls)) return;
                            View target = (View) param.thisObject;
                            if (!isStatusBarClockView(target)) return;
                            trackClockView(target);

                            if (isHideEnabled() && isOuterScreenView(target)) {
                                target.setVisibility(View.GONE);
                                logHideOnce(target);
                            }
                        }
                    });

            XposedCompat.log(TAG + ": hooked Clock/MiuiClock visibility methods");
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": hook Clock/MiuiClock failed: " + t);
        }

        // Only the clock key triggers a refresh, and the refresh is posted rather than run inline.
        try {
            final SharedPreferences prefs = XposedCompat.getRemotePrefs();
            if (prefs != null) {
                prefs.registerOnSharedPreferenceChangeListener(
                        (sp, key) -> {
                            if (KEY_HIDE_STATUS_BAR_CLOCK.equals(key)) {
                                sMainHandler.post(OuterStatusBarClockHook::refreshAllTrackedClockViews);
                            }
                        });
            }
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": register pref listener failed: " + t);
        }
    }

    /**
     * Sets every tracked outer-screen clock to match the preference, including VISIBLE when hiding
     * is off; inner-screen views are untouched. That VISIBLE call is not rewritten by the
     * setVisibility hook because isHideEnabled is then false.
     */
    private static void refreshAllTrackedClockViews() {
        final boolean hide = isHideEnabled();
        final Set<View> set = sTrackedClockViews;
        Log.i(TAG, "pref changed: hideClock=" + hide + ", tracked=" + set.size());
        synchronized (set) {
            for (View v : set) {
                if (v == null) continue;
                if (!isOuterScreenView(v)) continue;
                v.setVisibility(hide ? View.GONE : View.VISIBLE);
            }
        }
    }

    private static void trackClockView(View view) {
        if (view == null) return;
        Set<View> set = sTrackedClockViews;
        synchronized (set) {
            set.add(view);
        }
    }

    private static Class<?> loadClassOrNull(ClassLoader cl, String name) {
        try {
            return cl.loadClass(name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean isTargetClockInstance(Object obj, Class<?> clockCls,
                                                 Class<?> miuiClockCls, Class<?> tinyClockCls) {
        if (!(obj instanceof View)) return false;
        return (clockCls != null && clockCls.isInstance(obj))
                || (miuiClockCls != null && miuiClockCls.isInstance(obj))
                || (tinyClockCls != null && tinyClockCls.isInstance(obj));
    }

    /**
     * setPolicyVisibility's int argument is replaced by GONE before the call when hiding applies,
     * while updateClockVisibility is followed by an explicit setVisibility(GONE), overriding
     * whatever it decided.
     */
    private static void hookClockClassMethods(Class<?> clockCls) {
        XposedCompat.hookAllMethods(clockCls, "setPolicyVisibility", new XposedCompat.SimpleCallback() {
            @Override
            public void before(XposedCompat.HookParam param) {
                if (!(param.thisObject instanceof View)) return;
                View target = (View) param.thisObject;
                if (!isStatusBarClockView(target)) return;
                trackClockView(target);
                if (param.args == null || param.args.length <= 0
                        || !(param.args[0] instanceof Integer)) return;

                // Unlike the setVisibility hook, any requested value, not only VISIBLE, is
                // replaced.
                if (isHideEnabled() && isOuterScreenView(target)) {
                    param.args[0] = View.GONE;
                    logHideOnce(target);
                }
            }
        });

        XposedCompat.hookAllMethods(clockCls, "updateClockVisibility", new XposedCompat.SimpleCallback() {
            @Override
            public void after(XposedCompat.HookParam param) {
                if (!(param.thisObject instanceof View)) return;
                View target = (View) param.thisObject;
                if (!isStatusBarClockView(target)) return;
                trackClockView(target);
                if (isHideEnabled() && isOuterScreenView(target)) {
                    target.setVisibility(View.GONE);
                    logHideOnce(target);
                }
            }
        });
    }

    /**
     * The flag is never reset, so only the first hide in the process is logged, even across
     * preference toggles.
     */
    private static void logHideOnce(View target) {
        if (sLoggedHideOnce) return;
        sLoggedHideOnce = true;
        Log.i(TAG, "hid outer status bar clock: "
                + (target != null ? target.getClass().getSimpleName() : "null"));
        XposedCompat.log(TAG + ": hid outer status bar clock");
    }

    private static boolean sLoggedHideOnce = false;

    /**
     * Invokes hideClock(false), then sets each View found in mClockView and mPadClockView to GONE
     * and tracks it. A reflection failure ends the loop silently, but the guard is always cleared
     * in finally so later showClock calls are hooked normally.
     */
    private static void forceHideClock(Object injectorObj) {
        if (injectorObj == null) return;
        sInHideGuard.set(Boolean.TRUE);
        try {
            if (sHideClockMethod != null) {
                sHideClockMethod.invoke(injectorObj, false);
            }
            final Field[] fields = new Field[]{sClockViewField, sPadClockViewField};
            for (Field field : fields) {
                if (field == null) continue;
                Object value = field.get(injectorObj);
                if (value instanceof View) {
                    trackClockView((View) value);
                    ((View) value).setVisibility(View.GONE);
                }
            }
            logHideOnce(null);
        } catch (Throwable ignored) {
        } finally {
            sInHideGuard.remove();
        }
    }

    private static boolean isHideEnabled() {
        return XposedCompat.getBool(KEY_HIDE_STATUS_BAR_CLOCK, false);
    }

    /**
     * A view without an id, or whose id is not found in its resources (getResourceEntryName
     * throws), is not treated as a clock.
     */
    private static boolean isStatusBarClockView(View view) {
        if (view == null) return false;
        final int id = view.getId();
        if (id == View.NO_ID) return false;
        try {
            final String resName = view.getResources().getResourceEntryName(id);
            return "clock".equals(resName)
                    || "pad_clock".equals(resName)
                    || "status_bar_clock".equals(resName)
                    || "tiny_clock".equals(resName)
                    || "flip_clock".equals(resName);
        } catch (Throwable ignored) {}
        return false;
    }

    private static boolean isOuterScreen(Object injectorObj) {
        final View view = getInjectorView(injectorObj);
        return isOuterScreenView(view);
    }

    /**
     * A Boolean from isFlipTinyScreen decides outright, even when false; only when that call is
     * unavailable or fails does any non-default display id count as outer, and a view with no
     * display does not.
     */
    private static boolean isOuterScreenView(View view) {
        if (view == null) return false;
        try {
            DisplayMetrics dm = view.getResources().getDisplayMetrics();
            if (dm != null) {
                // Min and max make the check independent of rotation, so 1392x1208 matches as well
                // as 1208x1392.
                int minSide = Math.min(dm.widthPixels, dm.heightPixels);
                int maxSide = Math.max(dm.widthPixels, dm.heightPixels);
                if (minSide == 1208 && maxSide == 1392) return true;
            }
        } catch (Throwable ignored) {}
        if (sIsFlipTinyScreenMethod != null) {
            try {
                Object r = sIsFlipTinyScreenMethod.invoke(null, view.getContext());
                if (r instanceof Boolean) return (Boolean) r;
            } catch (Throwable ignored) {}
        }
        Display display = view.getDisplay();
        return display != null && display.getDisplayId() != Display.DEFAULT_DISPLAY;
    }

    /**
     * Tries mClockView, rootView and mStatusBar in that order, then scans every declared
     * View-typed field up the class chain, returning the first non-null View.
     */
    private static View getInjectorView(Object injectorObj) {
        if (injectorObj == null) return null;
        final Field[] candidates = new Field[]{sClockViewField, sRootViewField, sStatusBarField};
        for (Field field : candidates) {
            if (field == null) continue;
            try {
                Object value = field.get(injectorObj);
                if (value instanceof View) return (View) value;
            } catch (Throwable ignored) {}
        }
        Class<?> cls = injectorObj.getClass();
        while (cls != null && cls != Object.class) {
            for (Field field : cls.getDeclaredFields()) {
                if (!View.class.isAssignableFrom(field.getType())) continue;
                try {
                    field.setAccessible(true);
                    Object value = field.get(injectorObj);
                    if (value instanceof View) return (View) value;
                } catch (Throwable ignored) {}
            }
            cls = cls.getSuperclass();
        }
        return null;
    }

    /**
     * Finds only fields declared on cls itself, not inherited ones; null when absent.
     */
    private static Field findField(Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
