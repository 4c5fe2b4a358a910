/*
 * Routes hook installation by process. On module load it initializes the shared XposedCompat
 * helper. When an app package is ready, it installs the hooks matching that package id. When the
 * system server starts, it installs the window-manager, input-method and other system hooks. Each
 * installer receives the target's class loader.
 */
package com.valvidex.flipextra;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

public final class MixFlipExtraModule extends XposedModule {

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        // Runs before any package or system-server callback, so the helpers every hook relies on
        // are ready when the hooks install.
        XposedCompat.init(this);
    }

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        // Only the first package loaded into a process installs hooks, so a process hosting
        // several packages is not hooked more than once.
        if (param == null || !param.isFirstPackage()) return;
        String packageName = param.getPackageName();
        ClassLoader classLoader = param.getClassLoader();

        // Matching is by exact package id, and at most one branch runs.
        if ("com.android.systemui".equals(packageName)) {
            StatusLockHook.install(classLoader);
            OuterStatusBarClockHook.install(classLoader);
            OuterNotificationHook.install(classLoader);
            ControlCenterOuterHook.install(classLoader);
            OuterMediaFocusGlassHook.install(classLoader);
            HyperViewScaleFixHook.installSystemUI(classLoader);
            OuterShellLetterboxFixHook.installSystemUI(classLoader);
        } else if ("com.miui.fliphome".equals(packageName)) {
            WidgetGlassHook.install(classLoader);
            OuterFullscreenHook.installFlipHomeGestureHook(classLoader);
            FlipCustomWidgetHook.install(classLoader);
            FlipDesktopFolderHook.install(classLoader);
            OuterRecentsMenuFixHook.install(classLoader);
        } else if ("com.tencent.wetype".equals(packageName)) {
            WeTypeOuterHook.install(classLoader);
        } else if ("com.android.contacts".equals(packageName)) {
            DialerOuterHook.install(classLoader);
        } else if ("com.miui.calculator".equals(packageName)) {
            CalculatorOuterHook.install(classLoader);
        } else if ("com.netease.cloudmusic".equals(packageName)) {
            NetEaseOuterHook.install(classLoader);
        }

        // Runs for every package that reaches this point, whether or not a branch matched; the
        // installer gets the package id to decide for itself.
        OuterAppTopBarHook.install(packageName, classLoader);
    }

    @Override
    public void onSystemServerStarting(XposedModuleInterface.SystemServerStartingParam param) {
        if (param == null) return;
        ClassLoader classLoader = param.getClassLoader();
        // The installers are called in turn. The two local ones catch their own failures, so a
        // failed hook there does not stop the later calls.
        installWeTypeFlipCompatHook(classLoader);
        installOuterImeBootGuard(classLoader);
        OuterFullscreenHook.install(classLoader);
        OuterXiaoAiStandbyHook.install(classLoader);
    }

    /**
     * 外屏 IME 启动 guard：
     *
     * 1. Settings.Secure.putStringForUser 拦截 default_input_method 写入空值/null。
     *
     * 2. InputMethodManagerService.clearClientSessionLocked 参数为 null 时直接返回，避免 NPE。
     */
    private static void installOuterImeBootGuard(ClassLoader classLoader) {
        if (classLoader == null) return;
        try {
            // Loaded with initialize set to false, so the lookup does not run the class's static
            // initializer.
            Class<?> secureClass = Class.forName("android.provider.Settings$Secure", false, classLoader);
            XposedCompat.hookAllMethods(secureClass, "putStringForUser", new XposedCompat.SimpleCallback() {
                @Override
                public void before(XposedCompat.HookParam param) {
                    if (param.args == null || param.args.length < 3) return;
                    // Every overload is hooked. Each call is filtered on its second argument being
                    // this setting key, and the third argument is then read as the value.
                    if (!"default_input_method".equals(param.args[1])) return;
                    Object value = param.args[2];
                    if (value == null || (value instanceof String && ((String) value).isEmpty())) {
                        XposedCompat.log("FlipExtra/ImeBootGuard: blocked writing empty/null default_input_method");
                        // Setting a result skips the original write, and the caller gets false as
                        // if the write had failed. Non-empty values go through untouched.
                        param.setResult(Boolean.FALSE);
                    }
                }
            });
            XposedCompat.log("FlipExtra/ImeBootGuard: hooked Settings.Secure.putStringForUser");
        } catch (Throwable t) {
            XposedCompat.log("FlipExtra/ImeBootGuard: hook Settings.Secure failed: " + t);
        }

        // A separate try block, so a failure to hook Settings does not prevent this hook, and vice
        // versa.
        try {
            Class<?> imms = classLoader.loadClass(
                    "com.android.server.inputmethod.InputMethodManagerService");
            XposedCompat.hookAllMethods(imms, "clearClientSessionLocked", new XposedCompat.SimpleCallback() {
                @Override
                public void before(XposedCompat.HookParam param) {
                    if (param.args == null || param.args.length < 1) return;
                    if (param.args[0] == null) {
                        XposedCompat.log("FlipExtra/ImeBootGuard: prevented NPE in clearClientSessionLocked(null)");
                        // A null result skips the original method only when the first argument is
                        // null; any other argument runs it as usual.
                        param.setResult(null);
                    }
                }
            });
            XposedCompat.log("FlipExtra/ImeBootGuard: hooked IMMS.clearClientSessionLocked");
        } catch (Throwable t) {
            XposedCompat.log("FlipExtra/ImeBootGuard: hook clearClientSessionLocked failed: " + t);
        }
    }

    /**
     * 将 com.tencent.wetype 的 getFlipCompatModeByApp 返回值固定为 0。
     * wetype_rot180_full 控制该开关；默认开启。
     */
    private static void installWeTypeFlipCompatHook(ClassLoader classLoader) {
        if (classLoader == null) return;
        // Both classes are tried. Each one that loads gets its own hook, and a failure on one is
        // logged without affecting the other.
        String[] targets = {
                "com.android.server.wm.BoundsCompatUtils",
                "com.android.server.wm.WindowManagerServiceImpl",
        };
        for (String targetClass : targets) {
            try {
                Class<?> clazz = classLoader.loadClass(targetClass);
                XposedCompat.hookAllMethods(clazz, "getFlipCompatModeByApp", new XposedCompat.SimpleCallback() {
                    @Override
                    public void before(XposedCompat.HookParam param) {
                        // On by default; turning the setting off lets the original method run.
                        if (!XposedCompat.getBool("wetype_rot180_full", true)) return;
                        if (param.args == null || param.args.length < 2) return;
                        // Only calls whose second argument is this package id are forced. The
                        // result 0 replaces the return value without running the original.
                        if ("com.tencent.wetype".equals(param.args[1])) {
                            param.setResult(0);
                        }
                    }
                });
                XposedCompat.log("FlipExtra/SysServer: hooked " + targetClass + ".getFlipCompatModeByApp for wetype");
            } catch (Throwable t) {
                XposedCompat.log("FlipExtra/SysServer: hook " + targetClass + " failed: " + t);
            }
        }
    }
}
