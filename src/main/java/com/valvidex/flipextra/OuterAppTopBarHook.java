/*
 * Makes a configured app's Resources report zero for the system status-bar height dimensions while
 * the outer display is the active one. install checks the per-package flag, captures an
 * application Context (right away through ActivityThread.currentApplication, and again from
 * Application.attach), resolves the status_bar_height* ids from the system resources and hooks the
 * three dimension getters. Each hooked call with a matching id runs shouldZeroTopBar. That method
 * rereads both flags, rejects metrics whose long side is 2400 or more, and asks
 * isOuterScreenActive, whose answer is cached in static fields for 200 ms. sAppContext is shared
 * between the capture hooks and the display check, and while it is null the check reports
 * inactive.
 */
package com.valvidex.flipextra;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 外屏：对配置了 {@code outer_app_status_height_<pkg>} 的应用隐藏顶部系统区域——
 * 即在 {@link Resources#getDimension(int)}/{@code getDimensionPixelSize(int)}/
 * {@code getDimensionPixelOffset(int)} 取到 {@code status_bar_height}(-portrait/-landscape/-default)
 * 这些资源 id 时返回 <b>0</b>，让应用不再为系统状态栏预留空间。
 * 仅当全局 {@code sysui_hide_outer_status_bar} 开启、当前包开启、资源长边小于 2400，
 * 且 display1 处于开启、display0 未开启时生效。
 *
 * 该应用未配置时不安装任何 hook。
 */
public final class OuterAppTopBarHook {
    private static final String TAG = "FlipExtra/OuterTopBar";
    private static final String KEY_HIDE_OUTER_STATUS_BAR = "sysui_hide_outer_status_bar";
    private static final String KEY_PREFIX = "outer_app_status_height_";

    /** 缓存的应用 Context，用于判定外屏 display 状态 */
    private static volatile Context sAppContext;
    /**
     * Last result of isOuterScreenActive and when it was computed. They are volatile so values
     * written on one thread are seen by hook calls on others.
     */
    private static volatile boolean sOuterActiveCached = false;
    /**
     * Starting at 0 means the first check always misses the cache, because the current time minus
     * 0 is far above 200.
     */
    private static volatile long sOuterCheckAt = 0L;

    private OuterAppTopBarHook() {}

    public static void install(String targetPackage, ClassLoader classLoader) {
        // When the per-package flag is false here, nothing at all is hooked for this process;
        // later calls reread it as well.
        if (targetPackage == null || targetPackage.isEmpty() || classLoader == null) return;
        // 该应用未配置 → 完全不 hook
        if (!XposedCompat.getBool(KEY_PREFIX + targetPackage, false)) return;

        // 获取应用 Context 供外屏状态判定
        try {
            // Resolved through the app's class loader and invoked reflectively; if
            // currentApplication yields null, the instanceof test leaves sAppContext for the
            // attach hook to fill.
            Class<?> appThreadClass = classLoader.loadClass("android.app.ActivityThread");
            Object app = appThreadClass.getMethod("currentApplication").invoke(null);
            if (app instanceof Context) sAppContext = ((Context) app).getApplicationContext();
        } catch (Throwable ignored) {}
        try {
            // Runs before attach, when the passed context's getApplicationContext can still be
            // null, so the context itself is kept as a fallback.
            XposedCompat.hookMethod(Application.class, "attach", new Class<?>[]{Context.class},
                    new XposedCompat.SimpleCallback() {
                        @Override public void before(XposedCompat.HookParam param) {
                            if (param.args != null && param.args.length > 0
                                    && param.args[0] instanceof Context) {
                                Context c = (Context) param.args[0];
                                Context app = c.getApplicationContext();
                                sAppContext = (app != null) ? app : c;
                            }
                        }
                    });
        } catch (Throwable ignored) {}

        // 动态解析 status_bar_height* 的资源 id
        final Set<Integer> ids = ConcurrentHashMap.newKeySet();
        String[] dimenNames = {"status_bar_height", "status_bar_height_portrait",
                "status_bar_height_landscape", "status_bar_height_default"};
        Resources sys = Resources.getSystem();
        for (String name : dimenNames) {
            // getIdentifier returns 0 for names the system does not define; those are skipped, and
            // if none resolve the getters are never hooked.
            int id = sys.getIdentifier(name, "dimen", "android");
            if (id != 0) ids.add(id);
        }
        if (ids.isEmpty()) return;

        // Per-thread guard so that any hooked getter reached again on the same thread while
        // shouldZeroTopBar runs goes to the original method instead of re-entering the check.
        final ThreadLocal<Boolean> reentering = new ThreadLocal<>();
        // Ensures each resource id is logged at most once per process.
        final Set<Integer> loggedIds = ConcurrentHashMap.newKeySet();
        String[] methods = {"getDimension", "getDimensionPixelSize", "getDimensionPixelOffset"};
        for (final String method : methods) {
            try {
                XposedCompat.hookMethod(Resources.class, method, new Class<?>[]{ int.class },
                        new XposedCompat.SimpleCallback() {
                            @Override public void before(XposedCompat.HookParam param) {
                                if (param.args == null || param.args.length == 0
                                        || !(param.args[0] instanceof Integer)) return;
                                int resId = (Integer) param.args[0];
                                // Every early return before setResult leaves the original getter
                                // to produce its normal value.
                                if (!ids.contains(resId)) return;
                                if (Boolean.TRUE.equals(reentering.get())) return;
                                try {
                                    reentering.set(Boolean.TRUE);
                                    // The finally block still clears the guard on this return, and
                                    // the original value is then used.
                                    if (!shouldZeroTopBar(targetPackage, (Resources) param.thisObject)) return;
                                    if (loggedIds.add(resId)) {
                                        XposedCompat.log(TAG + ": status_bar_height -> 0 for "
                                                + targetPackage + " (id=0x" + Integer.toHexString(resId) + ")");
                                    }
                                } finally {
                                    reentering.remove();
                                }
                                // getDimension 返回 float，其余返回 int
                                if ("getDimension".equals(method)) param.setResult(0f);
                                else param.setResult(0);
                            }
                        });
            } catch (Throwable t) {
                // A failure is logged per method, so the other getters still get hooked.
                XposedCompat.log(TAG + ": hook Resources." + method + " failed: " + t);
            }
        }
        XposedCompat.log(TAG + ": installed for " + targetPackage);
    }

    private static boolean shouldZeroTopBar(String pkg, Resources res) {
        if (!XposedCompat.getBool(KEY_HIDE_OUTER_STATUS_BAR, false)) return false;
        if (!XposedCompat.getBool(KEY_PREFIX + pkg, false)) return false;
        // 长边 ≥ 2400 的资源配置不生效，走原值
        if (res != null) {
            DisplayMetrics dm = res.getDisplayMetrics();
            // For example, 1208×1392 metrics give a long side of 1392 and continue, while
            // 1080×2640 gives 2640 and keeps the real height.
            if (dm != null && Math.max(dm.widthPixels, dm.heightPixels) >= 2400) return false;
        }
        return isOuterScreenActive();
    }

    private static boolean isOuterScreenActive() {
        long now = System.currentTimeMillis();
        // Within 200 ms the cached answer is reused: a check at t=1000 serves calls up to t=1200,
        // and t=1201 recomputes.
        if (now - sOuterCheckAt <= 200L) return sOuterActiveCached;
        boolean active = false;
        Context app = sAppContext;
        if (app != null) {
            try {
                DisplayManager dm = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
                if (dm != null) {
                    // Display 1 must exist and be ON, and display 0 must exist and not be ON; a
                    // missing display 0 makes innerOff false, so the result is inactive.
                    Display out = dm.getDisplay(1);
                    Display in = dm.getDisplay(Display.DEFAULT_DISPLAY);
                    boolean outerOn = out != null && out.getState() == Display.STATE_ON;
                    boolean innerOff = in != null && in.getState() != Display.STATE_ON;
                    active = outerOn && innerOff;
                }
            } catch (Throwable ignored) {}
        }
        // Stored even when there is no context or the lookup threw, so a false result is also
        // cached for the next 200 ms.
        sOuterActiveCached = active;
        sOuterCheckAt = now;
        return active;
    }
}
