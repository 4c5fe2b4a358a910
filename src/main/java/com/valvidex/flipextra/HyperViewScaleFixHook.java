/*
 * Shifts the app bounds carried in a remote transition's changes before its animation starts, then
 * puts them back once the call returns. A hook on RemoteTransition.getRemoteTransition records, in
 * a weak-keyed set, the binder of every transition whose debug name matches. A hook on the
 * IRemoteTransition proxy's startAnimation checks that set, rescales each change's app-bounds
 * offset by its compat scale, and stashes the old rects in a thread-local list. The after half of
 * the same hook reads that list on the same thread and restores every saved rect. A binder is
 * compensated only if getRemoteTransition ran on it earlier.
 */
package com.valvidex.flipextra;

import android.graphics.Rect;
import android.os.IBinder;
import android.os.IInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * 在 SystemUI 中处理 debugName 为 view_scale_remote_transition 的 RemoteTransition：
 * startAnimation 调用前按 compatScale 补偿各 Change 的 appBounds，调用后恢复原值。
 */
public final class HyperViewScaleFixHook {

    private static final String TAG = "FlipExtra/HyperViewScaleFix";
    private static final String TARGET_DEBUG_NAME = "view_scale_remote_transition";

    /** 记录所有命中 debugName 的 RemoteTransition binder（弱引用键）。 */
    private static final WeakHashMap<IBinder, Boolean> sViewScaleBinders = new WeakHashMap<>();

    private HyperViewScaleFixHook() {}

    /**
     * Installs both hooks from the given class loader; a null loader installs nothing. All lookups
     * sit in one try block, so a failure after the first hook is in place leaves that hook active,
     * skips the startAnimation hook and logs the error.
     */
    public static void installSystemUI(ClassLoader classLoader) {
        if (classLoader == null) return;

        try {
            Class<?> rtClass = classLoader.loadClass("android.window.RemoteTransition");
            // Resolved once here and reused by every callback, rather than looked up per
            // transition.
            final Method mGetDebugName = rtClass.getMethod("getDebugName");

            XposedCompat.hookAllMethods(rtClass, "getRemoteTransition", new XposedCompat.SimpleCallback() {
                @Override
                public void after(XposedCompat.HookParam param) {
                    Object result = param.getResult();
                    // Only a non-null IInterface result on a real instance can yield a binder to
                    // record; anything else is left untouched.
                    if (!(result instanceof IInterface) || param.thisObject == null) return;
                    try {
                        Object name = mGetDebugName.invoke(param.thisObject);
                        if (TARGET_DEBUG_NAME.equals(name)) {
                            IBinder binder = ((IInterface) result).asBinder();
                            if (binder != null) {
                                // WeakHashMap is not thread-safe and the two hooks may run on
                                // different threads, so every access locks the map. Weak keys let
                                // a binder drop out once nothing else references it.
                                synchronized (sViewScaleBinders) {
                                    sViewScaleBinders.put(binder, Boolean.TRUE);
                                }
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            });

            Class<?> proxyClass = classLoader.loadClass("android.window.IRemoteTransition$Stub$Proxy");
            final Class<?> transitionInfoClass = classLoader.loadClass("android.window.TransitionInfo");
            final Class<?> infoChangeClass = classLoader.loadClass("android.window.TransitionInfo$Change");
            final Method mGetType = transitionInfoClass.getMethod("getType");
            final Method mGetChanges = transitionInfoClass.getMethod("getChanges");
            final Method mGetMode = infoChangeClass.getMethod("getMode");
            final Method mGetMiuiChange = infoChangeClass.getMethod("getMiuiChange");

            XposedCompat.hookAllMethods(proxyClass, "startAnimation", new XposedCompat.SimpleCallback() {
                @Override
                public void before(XposedCompat.HookParam param) {
                    // Compensation stays on unless the setting is explicitly turned off.
                    if (!XposedCompat.getBool("sysui_hyper_view_scale_rot180_fix", true)) return;
                    // At least two arguments are needed because the second is read as the
                    // TransitionInfo. The proxy must also expose a binder to match against the
                    // recorded set.
                    if (!(param.thisObject instanceof IInterface) || param.args == null || param.args.length < 2) return;
                    IBinder remote = ((IInterface) param.thisObject).asBinder();
                    if (remote == null) return;
                    boolean hasOneMatch;
                    synchronized (sViewScaleBinders) {
                        hasOneMatch = sViewScaleBinders.containsKey(remote);
                    }
                    // Transitions started through any other proxy pass through unchanged.
                    if (!hasOneMatch) return;

                    Object info = param.args[1];
                    if (info == null) return;
                    try {
                        int type = ((Integer) mGetType.invoke(info)).intValue();
                        // The transition type picks which change modes count as the main target:
                        // modes 1 or 3 when the type is 1, modes 2 or 4 otherwise. The second pass
                        // reuses the same rule.
                        boolean hasOpen = type == 1;
                        List<?> changes = (List<?>) mGetChanges.invoke(info);
                        if (changes == null || changes.isEmpty()) return;

                        // 第一遍：取主 target（按 type 选 mode 1/3 或 2/4）的 compatScale，供其余记录回退使用
                        float sibling = 1f;
                        // Walks from last to first and overwrites sibling on each matching change
                        // that has an extension object, so the value kept comes from the
                        // lowest-index match. When nothing matches it stays 1, which is outside
                        // the accepted range, so non-main changes without a valid scale of their
                        // own are then left alone.
                        for (int j = changes.size() - 1; j >= 0; j--) {
                            Object c = changes.get(j);
                            if (c == null) continue;
                            int mode = ((Integer) mGetMode.invoke(c)).intValue();
                            boolean isSib = hasOpen
                                    ? (mode == 1 || mode == 3)
                                    : (mode == 2 || mode == 4);
                            if (!isSib) continue;
                            Object mc = mGetMiuiChange.invoke(c);
                            if (mc != null) {
                                // No range check here; the value is only used below if it lies
                                // strictly between 0 and 1.
                                sibling = ((Float) mc.getClass().getMethod("getCompatScale").invoke(mc)).floatValue();
                            }
                        }

                        List<SavedBounds> saved = null;
                        StringBuilder sb = null;
                        for (int i = changes.size() - 1; i >= 0; i--) {
                            Object change = changes.get(i);
                            if (change == null) continue;
                            Object mc = mGetMiuiChange.invoke(change);
                            if (mc == null) continue;
                            // Looked up on the runtime class of each extension object, since that
                            // class is only known from an instance.
                            Method mGetCompatScale = mc.getClass().getMethod("getCompatScale");
                            Method mGetAppBounds = mc.getClass().getMethod("getAppBounds");
                            Method mSetAppBounds = mc.getClass().getMethod("setAppBounds", Rect.class);

                            float compatScale = ((Float) mGetCompatScale.invoke(mc)).floatValue();
                            Rect origAppBounds = (Rect) mGetAppBounds.invoke(mc);
                            // Rects that are null, empty, or have both left and top at 0 are
                            // skipped and never saved, so after has nothing to restore for them.
                            if (origAppBounds == null || origAppBounds.isEmpty()
                                    || (origAppBounds.left == 0 && origAppBounds.top == 0)) {
                                continue;
                            }

                            int mode = ((Integer) mGetMode.invoke(change)).intValue();
                            boolean isMain = hasOpen
                                    ? (mode == 1 || mode == 3)
                                    : (mode == 2 || mode == 4);

                            Rect newAppBounds = null;
                            if (isMain) {
                                // 主 target：直接 / compatScale 恢复逻辑坐标
                                if (compatScale > 0f && compatScale < 1f) {
                                    // Divides the offset by the scale and keeps the original size.
                                    // With left 80, top 40 and scale 0.8, the rect moves to left
                                    // 100, top 50. A scale at or below 0, or at or above 1, leaves
                                    // the change as it is.
                                    int nl = Math.round(origAppBounds.left / compatScale);
                                    int nt = Math.round(origAppBounds.top / compatScale);
                                    newAppBounds = new Rect(nl, nt,
                                            nl + origAppBounds.width(),
                                            nt + origAppBounds.height());
                                }
                            } else {
                                // 其余记录：新偏移 = orig * (1 - s) / s，s 无效时回退到主 target 的 compatScale
                                float s = (compatScale > 0f && compatScale < 1f) ? compatScale : sibling;
                                if (s > 0f && s < 1f) {
                                    // Sets the offset to orig·(1−s)/s, which equals orig/s minus
                                    // orig. Left 80 with s 0.8 becomes round(80×0.2/0.8) = 20;
                                    // with s 0.5 the offset is unchanged.
                                    int nl = Math.round(origAppBounds.left * (1f - s) / s);
                                    int nt = Math.round(origAppBounds.top * (1f - s) / s);
                                    newAppBounds = new Rect(nl, nt,
                                            nl + origAppBounds.width(),
                                            nt + origAppBounds.height());
                                }
                            }
                            // When both the change's own scale and the fallback lie outside (0,
                            // 1), the change is neither modified nor saved.
                            if (newAppBounds == null) continue;

                            if (saved == null) {
                                saved = new ArrayList<>(2);
                                sb = new StringBuilder();
                            }
                            // The old rect is copied before setAppBounds, so the saved values do
                            // not depend on what later happens to the object getAppBounds
                            // returned.
                            saved.add(new SavedBounds(mc, new Rect(origAppBounds)));
                            mSetAppBounds.invoke(mc, newAppBounds);
                            sb.append(isMain ? " anim:" : " other:")
                              .append(origAppBounds).append("->").append(newAppBounds).append("(s=").append(compatScale).append(")");
                        }
                        if (saved != null) {
                            // Set only when at least one change was modified; the after callback
                            // on this thread consumes it.
                            sSavedBounds.set(saved);
                            XposedCompat.log(TAG + ": compensated type=" + type + sb);
                        }
                    } catch (Throwable t) {
                        XposedCompat.log(TAG + ": before startAnimation error: " + t);
                    }
                }

                @Override
                public void after(XposedCompat.HookParam param) {
                    // The thread-local is cleared before restoring, so no later call on this
                    // thread sees this list again.
                    List<SavedBounds> saved = sSavedBounds.get();
                    if (saved == null) return;
                    sSavedBounds.remove();
                    for (SavedBounds s : saved) {
                        try {
                            Method mSetAppBounds = s.miuiChange.getClass().getMethod("setAppBounds", Rect.class);
                            // Each restore has its own try, so one failing extension object does
                            // not stop the rest from being reset.
                            mSetAppBounds.invoke(s.miuiChange, s.origRect);
                        } catch (Throwable ignored) {}
                    }
                }
            });

            XposedCompat.log(TAG + ": installed WMShell RemoteTransition pre-compensation hook in SystemUI");
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": installSystemUI failed: " + t);
        }
    }

    /** ThreadLocal 保存改动前的 origRect，以便 after 恢复。 */
    private static final ThreadLocal<List<SavedBounds>> sSavedBounds = new ThreadLocal<>();

    /**
     * Pairs an extension object with a copy of its app bounds taken before modification; after
     * uses it to undo the change.
     */
    private static final class SavedBounds {
        final Object miuiChange;
        final Rect origRect;
        SavedBounds(Object miuiChange, Rect origRect) {
            this.miuiChange = miuiChange;
            this.origRect = origRect;
        }
    }

}
