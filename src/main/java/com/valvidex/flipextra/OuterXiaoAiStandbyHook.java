/*
 * Redirects the launch_voice_assistant shortcut while the device reports itself flip-folded. The
 * triggerFunction hook checks the outer_xiaoai_standby preference (on by default), the shortcut
 * name and the fold state. It then reports success and posts a launch of the standby dialog
 * activity on the default display. The context comes from the hooked object's mContext field, and
 * the fold check uses lazily resolved reflection handles.
 */
package com.valvidex.flipextra;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 外屏折叠上也能唤出 "小爱同学" 待机。
 *
 * 勾住 ShortCutActionsUtils.triggerFunction：name = "launch_voice_assistant" 且当前折叠时，
 * 改成拉起 com.xiaomi.voiceassistant.multimodal.video.StandbyDialogActivity 并且 setLaunchDisplayId(0)。
 */
public final class OuterXiaoAiStandbyHook {

    private static final String TAG = "FlipExtra/XiaoAiStandby";

    private static final String PKG_VOICE_ASSIST = "com.miui.voiceassist";
    private static final String CLS_STANDBY_ACTIVITY =
            "com.xiaomi.voiceassistant.multimodal.video.StandbyDialogActivity";

    /**
     * Resolved lazily and shared across calls; volatile so a handle set on one thread is seen by
     * others.
     */
    private static volatile Field sContextField;
    private static volatile Method sIsFlipFoldedMethod;
    private static volatile Method sCompatGetMethod;

    private static final Handler sMainHandler =
            new Handler(Looper.getMainLooper());

    private OuterXiaoAiStandbyHook() {}

    public static void install(ClassLoader cl) {
        if (cl == null) return;

        try {
            final Class<?> cls = cl.loadClass("com.miui.server.input.util.ShortCutActionsUtils");

            XposedCompat.hookAllMethods(cls, "triggerFunction", new XposedCompat.SimpleCallback() {
                @Override
                public void before(XposedCompat.HookParam param) {
                    // Cheap checks come first; the fold state and context are looked up only for
                    // the voice assistant shortcut.
                    if (!XposedCompat.getBool("outer_xiaoai_standby", true)) {
                        return;
                    }
                    if (param.args == null || param.args.length < 1) return;
                    if (!(param.args[0] instanceof String)) return;
                    if (!"launch_voice_assistant".equals((String) param.args[0])) return;

                    // Returning here leaves the original triggerFunction to run.
                    if (!isFlipFolded(cl)) return;

                    Context context = getContext(param.thisObject);
                    if (context == null) return;

                    // 跳过原生处理，改为自行拉起待机界面
                    param.setResult(Boolean.TRUE);

                    // The launch runs later on the main looper, so the hooked call returns TRUE
                    // regardless of whether startActivity succeeds; failures only reach the log.
                    sMainHandler.post(() -> launchStandbyDialog(context));
                }
            });

            XposedCompat.log(TAG + ": hooked ShortCutActionsUtils.triggerFunction for folded XiaoAi Standby");
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": install failed: " + t);
        }
    }

    /**
     * Uses an explicit component and package. NEW_TASK allows a start from a non-Activity context,
     * and CLEAR_TOP clears activities above an existing instance in its task. The launch display
     * is DEFAULT_DISPLAY, which is 0.
     */
    private static void launchStandbyDialog(Context context) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setComponent(new ComponentName(PKG_VOICE_ASSIST, CLS_STANDBY_ACTIVITY));
            intent.setPackage(PKG_VOICE_ASSIST);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            ActivityOptions options = ActivityOptions.makeBasic();
            options.setLaunchDisplayId(android.view.Display.DEFAULT_DISPLAY);
            context.startActivity(intent, options.toBundle());

            XposedCompat.log(TAG + ": launched StandbyDialogActivity on folded outer screen");
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": launch StandbyDialogActivity failed: " + t);
        }
    }

    /**
     * Caches mContext from the first instance's class (declared fields only) and reuses it for
     * later instances. Any failure, including a wrong type, gives null, and the hook then lets the
     * original run.
     */
    private static Context getContext(Object instance) {
        if (instance == null) return null;
        try {
            if (sContextField == null) {
                Field f = instance.getClass().getDeclaredField("mContext");
                f.setAccessible(true);
                sContextField = f;
            }
            return (Context) sContextField.get(instance);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * sInitDone is set before the lookup, so resolution is attempted once. If it throws, or get()
     * returns null then, the handles stay incomplete and every later call returns false. get() is
     * invoked again on each check rather than cached.
     */
    private static boolean isFlipFolded(ClassLoader cl) {
        try {
            if (!sInitDone) {
                sInitDone = true;
                Class<?> compatStub =
                        cl.loadClass("android.sizecompat.MiuiAppSizeCompatModeStub");
                sCompatGetMethod = compatStub.getMethod("get");
                Object compat = sCompatGetMethod.invoke(null);
                if (compat != null) {
                    sIsFlipFoldedMethod = compat.getClass().getMethod("isFlipFolded");
                }
            }
            if (sCompatGetMethod == null || sIsFlipFoldedMethod == null) return false;
            Object compat = sCompatGetMethod.invoke(null);
            Object result = compat != null ? sIsFlipFoldedMethod.invoke(compat) : null;
            return Boolean.TRUE.equals(result);
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": isFlipFolded check failed: " + t);
            return false;
        }
    }

    /**
     * Written once, on the first isFlipFolded call.
     */
    private static volatile boolean sInitDone = false;
}
