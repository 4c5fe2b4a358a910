/*
 * Makes isTinyScreen report false while notification menu views are being built. When the
 * sysui_notification preference is on, a thread-local flag is raised before createMenuViews runs
 * and cleared after it returns. Every boolean isTinyScreen overload on the config class is hooked
 * to return false while that flag is set on the calling thread. Outside menu creation those
 * methods keep their normal answers.
 */
package com.valvidex.flipextra;

import java.lang.reflect.Method;

public final class OuterNotificationHook {

    private static final String TAG = "FlipExtra/NotifyMenu";

    private OuterNotificationHook() {
    }

    public static void install(ClassLoader classLoader) {
        try {
            final Class<?> menuRowCls = classLoader.loadClass("com.android.systemui.statusbar.notification.row.MiuiNotificationMenuRow");
            final Class<?> miuiConfigsCls = classLoader.loadClass("com.miui.utils.configs.MiuiConfigs");

            XposedCompat.hookAllMethods(menuRowCls, "createMenuViews", new XposedCompat.Callback() {
                @Override
                public void before(XposedCompat.HookParam param) {
                    if (!XposedCompat.getBool("sysui_notification", false)) {
                        return;
                    }
                    sInCreateMenu.set(Boolean.TRUE);
                }

                @Override
                public void after(XposedCompat.HookParam param) {
                    // Removed unconditionally, even when before() left it unset, so the flag never
                    // outlives one createMenuViews call on this thread.
                    sInCreateMenu.remove();
                }
            });

            int hookCount = 0;
            Method[] methods = miuiConfigsCls.getDeclaredMethods();
            for (Method method : methods) {
                if (!"isTinyScreen".equals(method.getName())) {
                    continue;
                }
                // Only overloads returning primitive boolean are hooked, since the forced result
                // is Boolean.FALSE. hookCount records how many matched, for the log line.
                if (method.getReturnType() != Boolean.TYPE) {
                    continue;
                }
                method.setAccessible(true);
                XposedCompat.hook(method, new XposedCompat.SimpleCallback() {
                    @Override
                    public void before(XposedCompat.HookParam param) {
                        if (Boolean.TRUE.equals(sInCreateMenu.get())) {
                            param.setResult(Boolean.FALSE);
                        }
                    }
                });
                hookCount++;
            }

            XposedCompat.log(TAG + ": hooked MiuiNotificationMenuRow.createMenuViews + isTinyScreen(" + hookCount + ")");
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": install skipped: " + t);
        }
    }

    /**
     * Per-thread, so only isTinyScreen calls made on a thread currently inside createMenuViews are
     * overridden. An unset value reads as null and leaves the original result in place.
     */
    private static final ThreadLocal<Boolean> sInCreateMenu = new ThreadLocal<Boolean>();
}
