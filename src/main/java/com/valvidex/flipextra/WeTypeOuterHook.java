package com.valvidex.flipextra;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** 微信输入法（WeType / WxHldService）外屏适配。 */
public final class WeTypeOuterHook {
    /**
     * Prefix on every log line written by this class, so its messages can be filtered together.
     */
    private static final String TAG = "FlipExtra/WeType";
    /**
     * Compared by exact getClass().getName() in every service hook, so a subclass of this service
     * never matches; it is also loaded through the app's class loader and must extend
     * InputMethodService or nothing is installed.
     */
    private static final String SERVICE_CLASS = "com.tencent.wetype.plugin.hld.WxHldService";
    /**
     * Loaded by installFloatViewHooks; every overload of its a0 method gets the hook that caches
     * the keyboard anchor location.
     */
    private static final String FLOAT_MGR_CLASS = "com.tencent.wetype.plugin.hld.floatview.w";
    /**
     * Loaded by installFloatViewHooks; every overload of its v method gets the hook that rescales
     * the target Rect and the view.
     */
    private static final String FLOAT_VIEW_CLASS = "com.tencent.wetype.plugin.hld.floatview.u";
    /** 非 Fullscreen 代理类名。 */
    private static final String NORMAL_PROXY_CLASS = "com.tencent.wetype.plugin.hld.k";

    // 反射得到的代理字段与 setup 方法句柄（安装成功时初始化）。
    private static Field sProxyField;
    /**
     * Set together with sProxyField only after both are found, and invoked by scheduleSetup on the
     * proxy object with the arguments (root, 0, 0).
     */
    private static Method sSetupAreaMethod;
    /**
     * Set only after the main hooks are in place, so a failed attempt leaves it false and a later
     * Application.attach can try again; once true, installWithContext returns at once.
     */
    private static volatile boolean sInstalled = false;
    /**
     * True from posting a setup runnable until that runnable starts, so repeated scheduleSetup
     * calls collapse into one post.
     */
    private static volatile boolean sPendingSetup = false;
    /**
     * True only while scheduleSetup's own reflective setup call runs; the setup-method hook then
     * leaves its argument alone and scheduleSetup refuses to queue another call.
     */
    private static volatile boolean sInSetup = false;
    /**
     * The only root treated as current: hooks and the setup runnable compare against it so roots
     * from older input views are ignored, and onDestroy clears it.
     */
    private static WeakReference<OuterFitRoot> sRootRef = new WeakReference<>(null);

    // ---- Rot2（180° 翻转）相关常量与状态 ----
    private static final int ROT2_TARGET_KB_BOTTOM      = 1392;   // 硬件原生屏幕底边
    /**
     * With ROT2_TARGET_KB_BOTTOM this gives the keyboard band height 1392 - 744 = 648 used by both
     * the Rot2 layout and the insets adjustment.
     */
    private static final int ROT2_TARGET_KB_TOP         = 744;
    /**
     * Used by adjustRot2ComputeInsets to estimate the scaled height of the first column;
     * applyRot2SplitLayout computes the same factor from the live width.
     */
    private static final float ROT2_CAND_SCALE_X        = 0.6705298f;
    private static final float ROT2_CAND_SCALE_Y        = 0.85f;
    /**
     * Subtracted from the content width to get the uniform scale applied to the first column and
     * the first left-hand view in the Rot2 layout.
     */
    private static final int ROT2_CUTOUT_W              = 398;
    private static volatile boolean sRot2FullMode = false;
    private static volatile float sRot2KbScaleX        = 1f;
    private static volatile float sRot2KbScaleY        = 1.04f;

    // 外屏适配：非 fullscreen 时缩放键盘区到外屏
    private static final int[] sKbLoc = new int[2];       // 锚点缓存
    /**
     * Set only by the a0 hook after it stores a keyboard view's window location, and cleared at
     * the start of each a0 call and after each v call, so one cached anchor serves at most one v
     * call.
     */
    private static volatile boolean sKbLocValid = false;   // a0() 是否已缓存
    // 当前外屏缩放参数（onMeasure 时更新，v() 用来缩放浮层）
    private static volatile float sCurrentScale = 1f;
    /**
     * Mirrors the current root's outerMode from its last measure; the floating-view hooks act only
     * when this is true and sCurrentScale is below 0.999.
     */
    private static volatile boolean sCurrentOuterMode = false;

    /**
     * -1 until getAccurateRotation sees a left or right cutout safe inset, then ROTATION_180 or
     * ROTATION_0; later readers use a remembered 180 to keep treating a ROTATION_0 result as 180.
     */
    private static volatile int sLastKnownOuterRot = -1;

    /**
     * Defers the real work until Application.attach, when the app's context and therefore its
     * class loader exist; if arming the hook throws, the error is only logged.
     */
    public static void install(final ClassLoader cl) {
        try {
            XposedCompat.hookMethod(Application.class, "attach", new Class[]{Context.class},
                    new XposedCompat.SimpleCallback() {
                        @Override
                        public void after(XposedCompat.HookParam p) {
                            Context c = (Context) p.args[0];
                            if (c == null) return;
                            // Runs after every attach call on any Application; the sInstalled
                            // guard inside turns the repeats into no-ops.
                            installWithContext(c);
                        }
                    });
            XposedCompat.log(TAG + ": Application.attach hook armed");
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": arm failed: " + t);
        }
    }

    /**
     * Synchronized with the sInstalled check so concurrent attach callbacks cannot install twice.
     * The proxy field and setup method must both resolve before anything is hooked, because every
     * hook depends on sProxyField through isNormalProxy; any missing piece logs and returns with
     * sInstalled still false.
     */
    private static synchronized void installWithContext(Context c) {
        if (sInstalled) return;
        try {
            Class<?> ims = InputMethodService.class;
            ClassLoader reflCl = c.getClassLoader();

            Class<?> serviceCls = reflCl.loadClass(SERVICE_CLASS);
            // The later casts and InputMethodService hooks only make sense if the loaded class
            // extends InputMethodService, so anything else stops the install.
            if (!ims.isAssignableFrom(serviceCls)) {
                XposedCompat.log(TAG + ": WxHldService is not InputMethodService");
                return;
            }
            Field pf = findProxyField(serviceCls);
            if (pf == null) {
                XposedCompat.log(TAG + ": imeProxy field not found on WxHldService");
                return;
            }
            // isNormalProxy and scheduleSetup read this declared field reflectively, which needs
            // access checks turned off.
            pf.setAccessible(true);

            Class<?> proxyCls = reflCl.loadClass(NORMAL_PROXY_CLASS);
            Method m = findSetupMethod(proxyCls);
            if (m == null) {
                XposedCompat.log(TAG + ": setupInputViewFullScreenArea method not found on " + NORMAL_PROXY_CLASS);
                return;
            }
            m.setAccessible(true);
            sProxyField = pf;
            sSetupAreaMethod = m;

            // When the app calls the setup method with the raw view that was wrapped, the call is
            // redirected to the OuterFitRoot so the app configures the wrapper instead. The
            // argument is replaced only if this is not the module's own call, the argument is the
            // root or its directly wrapped child, that root is the current one, it sits in the
            // inputArea frame, and the service still has the normal proxy.
            XposedCompat.hook(m, new XposedCompat.SimpleCallback() {
                @Override
                public void before(XposedCompat.HookParam p) {
                    if (sInSetup) return;
                    Object arg0 = p.args != null && p.args.length > 0 ? p.args[0] : null;
                    if (!(arg0 instanceof View)) return;

                    OuterFitRoot root = unwrapRootIfDirectChild((View) arg0);
                    if (root == null) return;
                    if (root != sRootRef.get()) return;
                    if (!isAttachedToInputArea(root)) return;
                    if (!isNormalProxy(root.imsRef.get())) return;
                    // Replacing args[0] in a before-callback changes the argument the original
                    // method receives.
                    p.args[0] = root;
                }
            });

            // Intercepts the app handing its input view to the service and hands the service an
            // OuterFitRoot wrapping it instead, but only for the exact service class with the
            // normal proxy.
            XposedCompat.hookMethod(InputMethodService.class, "setInputView",
                    new Class<?>[]{View.class}, new XposedCompat.SimpleCallback() {
                        @Override
                        public void before(XposedCompat.HookParam p) {
                            if (!(p.thisObject instanceof InputMethodService)) return;
                            InputMethodService ims = (InputMethodService) p.thisObject;
                            if (!SERVICE_CLASS.equals(ims.getClass().getName())) return;
                            if (!isNormalProxy(ims)) return;
                            View v = (View) p.args[0];
                            // A null view passes through unchanged, and so does a root that is
                            // already a wrapper, so the wrapper is never wrapped again.
                            if (v == null || v instanceof OuterFitRoot) return;

                            // A view still inside an earlier wrapper's inner layout reuses that
                            // wrapper, which avoids a second wrapper and keeps the view's single
                            // parent.
                            if (v.getParent() instanceof InnerScaleLayout) {
                                InnerScaleLayout scaleLayout = (InnerScaleLayout) v.getParent();
                                p.args[0] = scaleLayout.root;
                                return;
                            }

                            // A view parented by any ViewGroup other than the inputArea frame is
                            // left alone; a view with no parent or inside inputArea goes on to be
                            // wrapped.
                            ViewParent parent = v.getParent();
                            if (parent instanceof ViewGroup && ((ViewGroup) parent).getId()
                                    != android.R.id.inputArea) return;

                            if (parent instanceof ViewGroup) {
                                ViewGroup vp = (ViewGroup) parent;
                                // A View can have only one parent, so it must leave inputArea
                                // before the wrapper's constructor adds it to the inner layout, or
                                // addView throws.
                                vp.removeView(v);
                            }

                            OuterFitRoot root = new OuterFitRoot(ims, v);
                            p.args[0] = root;
                            // The new root becomes current, so older roots stop matching in every
                            // hook and in the setup runnable.
                            sRootRef = new WeakReference<>(root);
                            // The setup is posted, so it runs after setInputView has placed the
                            // wrapper into the window.
                            scheduleSetup(root);

                            XposedCompat.log(TAG + ": wrapped WxHldService input root");
                        }
                    });

            // ---- 配置变化 / 输入开始 / 窗口显示时刷新 cutout 与布局 ----
            XposedCompat.SimpleCallback refreshCb = new XposedCompat.SimpleCallback() {
                // Cutout mode and relayout are applied both before and after the service method,
                // so they hold whatever the method changed; only the after-callback also schedules
                // setup, because only then can the root be in place.
                @Override
                public void before(XposedCompat.HookParam p) {
                    if (!(p.thisObject instanceof InputMethodService)) return;
                    if (!SERVICE_CLASS.equals(p.thisObject.getClass().getName())) return;
                    applyImeCutoutAndFullscreen((InputMethodService) p.thisObject);
                    refreshCurrent();
                }

                @Override
                public void after(XposedCompat.HookParam p) {
                    if (!(p.thisObject instanceof InputMethodService)) return;
                    if (!SERVICE_CLASS.equals(p.thisObject.getClass().getName())) return;
                    applyImeCutoutAndFullscreen((InputMethodService) p.thisObject);
                    refreshCurrent();
                    OuterFitRoot root = sRootRef.get();
                    if (root != null) scheduleSetup(root);
                }
            };

            // One callback object serves the configuration-changed, start-input-view and
            // window-shown hooks, so they all refresh in the same way.
            XposedCompat.hookMethod(InputMethodService.class, "onConfigurationChanged",
                    new Class<?>[]{Configuration.class}, refreshCb);
            XposedCompat.hookMethod(InputMethodService.class, "onStartInputView",
                    new Class<?>[]{EditorInfo.class, boolean.class}, refreshCb);
            XposedCompat.hookMethod(InputMethodService.class, "onWindowShown",
                    new Class<?>[0], refreshCb);

            // 180° 时修正 IME 的 content / visible top insets
            XposedCompat.hookMethod(InputMethodService.class, "onComputeInsets",
                    new Class<?>[]{InputMethodService.Insets.class}, new XposedCompat.SimpleCallback() {
                        @Override
                        public void after(XposedCompat.HookParam p) {
                            if (!(p.thisObject instanceof InputMethodService)) return;
                            if (!SERVICE_CLASS.equals(p.thisObject.getClass().getName())) return;
                            if (p.args == null || p.args.length <= 0
                                    || !(p.args[0] instanceof InputMethodService.Insets)) return;
                            adjustRot2ComputeInsets((InputMethodService) p.thisObject,
                                    (InputMethodService.Insets) p.args[0]);
                        }
                    });

            // Clearing the weak reference before the service is destroyed makes every hook and
            // pending setup see no current root; the hooks themselves stay installed.
            XposedCompat.hookMethod(InputMethodService.class, "onDestroy",
                    new Class<?>[0], new XposedCompat.SimpleCallback() {
                        @Override
                        public void before(XposedCompat.HookParam p) {
                            if (p.thisObject == null) return;
                            if (!SERVICE_CLASS.equals(p.thisObject.getClass().getName())) return;
                            sRootRef.clear();
                        }
                    });

            // Marked installed before the two optional hook groups, whose failures are caught
            // inside them and do not undo the main install.
            sInstalled = true;
            installWindowCutoutHooks();
            installFloatViewHooks(reflCl);
            XposedCompat.log(TAG + ": hooks installed (proxyField=" + pf.getName()
                    + ", setupMethod=" + m.getName() + ")");
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": install failed: " + t);
        }
    }

    /**
     * hook WMG.addView/updateViewLayout，在窗口参数提交前修改 IME window 的 cutout 模式。
     */
    private static void installWindowCutoutHooks() {
        // WindowManagerGlobal is not public API, so it is looked up by name, and every overload of
        // addView and updateViewLayout gets the callback, which expects the view at args[0] and
        // the params at args[1].
        try {
            Class<?> wmgCls = Class.forName("android.view.WindowManagerGlobal");
            XposedCompat.SimpleCallback wmgCb = new XposedCompat.SimpleCallback() {
                @Override
                public void before(XposedCompat.HookParam p) {
                    if (p.args == null || p.args.length < 2) return;
                    if (!(p.args[1] instanceof WindowManager.LayoutParams)) return;
                    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) p.args[1];
                    // The callback runs for every window the process adds or updates; only
                    // input-method windows are changed.
                    if (lp.type != WindowManager.LayoutParams.TYPE_INPUT_METHOD) return;
                    // Preference key gating all outer-screen changes; it defaults to true when
                    // unset.
                    if (!XposedCompat.getBool("wetype_outer_fit_401", true)) return;

                    boolean fullscreenPref = XposedCompat.getBool("wetype_rot180_full", true);

                    View v = p.args[0] instanceof View ? (View) p.args[0] : null;
                    // No service is passed here, so rotation comes from the view's cutout insets,
                    // then its context's configuration, then its display, and from the display
                    // alone (or 0) when no view is given.
                    int rot = getAccurateRotation(null, v,
                            v != null ? v.getContext() : null,
                            v != null ? v.getDisplay() : null);
                    // ALWAYS is chosen only when the full-screen preference is on and rotation is
                    // 180; every other case picks DEFAULT, which also undoes an earlier forced
                    // ALWAYS.
                    int mode = fullscreenPref && rot == android.view.Surface.ROTATION_180
                            ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                            : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                    if (lp.layoutInDisplayCutoutMode != mode) {
                        XposedCompat.log(TAG + ": WMG IME cutout " + mode
                                + " (was " + lp.layoutInDisplayCutoutMode + ", rot=" + rot + ")");
                        // The params object is edited in place before the original runs, so the
                        // window manager receives the new mode with this same call.
                        lp.layoutInDisplayCutoutMode = mode;
                    }

                    // With ALWAYS both full-screen flags are forced on; otherwise both are removed
                    // if either is set. Each branch writes only when the masked bits differ from
                    // the target.
                    if (v != null) {
                        int sysUi = v.getSystemUiVisibility();
                        if (mode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS) {
                            if ((sysUi & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN))
                                    != (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)) {
                                v.setSystemUiVisibility(sysUi
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                            }
                        } else if ((sysUi & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)) != 0) {
                            v.setSystemUiVisibility(sysUi & ~(View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
                        }
                    }
                }
            };
            XposedCompat.hookAllMethods(wmgCls, "addView", wmgCb);
            XposedCompat.hookAllMethods(wmgCls, "updateViewLayout", wmgCb);
            XposedCompat.log(TAG + ": WindowManagerGlobal cutout hooks installed");
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": WindowManagerGlobal hooks failed: " + t);
        }
    }

    /** 外屏缩放模式下修正 floatview 的锚点位置与缩放。 */
    private static void installFloatViewHooks(ClassLoader cl) {
        try {
            // If either class fails to load, the exception skips every floating-view hook and is
            // logged.
            Class<?> mgr = cl.loadClass(FLOAT_MGR_CLASS);
            Class<?> fv = cl.loadClass(FLOAT_VIEW_CLASS);

            // Hook a0 — 缓存键盘 View 在窗口中的位置作为缩放锚点
            XposedCompat.hookAllMethods(mgr, "a0", new XposedCompat.SimpleCallback() {
                @Override
                public void before(XposedCompat.HookParam p) {
                    // Cleared first, so an a0 call outside scaled outer mode, or one that carries
                    // no keyboard view, leaves no stale anchor for the next v call.
                    sKbLocValid = false;
                    // A scale of 0.999 or more counts as unscaled, which absorbs float rounding
                    // around 1.
                    if (!sCurrentOuterMode || sCurrentScale >= 0.999f) return;
                    if (p.args == null) return;
                    for (Object arg : p.args) {
                        if (arg instanceof View) {
                            // The first View argument whose class name contains "keyboard" becomes
                            // the anchor; its window coordinates go into the shared sKbLoc array.
                            if (((View) arg).getClass().getName().contains("keyboard")) {
                                ((View) arg).getLocationInWindow(sKbLoc);
                                sKbLocValid = true;
                                return;
                            }
                        }
                    }
                }
            });

            // Hook v — 按缩放比例换算目标 Rect，并缩放浮层
            XposedCompat.hookAllMethods(fv, "v", new XposedCompat.Callback() {
                @Override
                public void before(XposedCompat.HookParam p) {
                    if (!sCurrentOuterMode || sCurrentScale >= 0.999f) return;
                    if (!sKbLocValid) return;
                    if (p.args == null || p.args.length <= 0) return;
                    if (!(p.args[0] instanceof Rect)) return;

                    Rect target = (Rect) p.args[0];
                    float s = sCurrentScale;
                    // Each edge moves toward the anchor by the current scale, mapping an unscaled
                    // keyboard position into the scaled keyboard. Example: anchor x 100, left 700,
                    // scale 0.5 gives 100 + 600 * 0.5 = 400.
                    target.left   = Math.round(sKbLoc[0] + (target.left - sKbLoc[0]) * s);
                    target.top    = Math.round(sKbLoc[1] + (target.top - sKbLoc[1]) * s);
                    target.right  = Math.round(sKbLoc[0] + (target.right - sKbLoc[0]) * s);
                    target.bottom = Math.round(sKbLoc[1] + (target.bottom - sKbLoc[1]) * s);
                }

                @Override
                public void after(XposedCompat.HookParam p) {
                    // The anchor is consumed here, so the next v call needs a fresh a0 call to
                    // scale its Rect.
                    sKbLocValid = false;
                    if (!(p.thisObject instanceof View)) return;
                    View view = (View) p.thisObject;

                    // 非外屏缩放模式：恢复原始比例
                    if (!sCurrentOuterMode || sCurrentScale >= 0.999f) {
                        view.setScaleX(1f);
                        view.setScaleY(1f);
                        return;
                    }

                    // 位于 OuterFitRoot 内部时已随之缩放，不再重复缩放
                    ViewGroup parentVg = (p.args != null && p.args.length > 1 && p.args[1] instanceof ViewGroup)
                            ? (ViewGroup) p.args[1] : null;
                    // Inside the wrapper, the inner layout's scale already applies, and scaling
                    // the view too would shrink it twice, to scale squared.
                    if (parentVg != null && isInsideOuterFitRoot(parentVg)) {
                        view.setScaleX(1f);
                        view.setScaleY(1f);
                        return;
                    }

                    // Read from the Rect the before-callback already adjusted in place; -1 stands
                    // for no Rect and makes the pivot fall back to the horizontal centre and the
                    // bottom edge.
                    int anchorCx = p.args != null && p.args.length > 0 && p.args[0] instanceof Rect
                            ? ((Rect) p.args[0]).centerX() : -1;
                    int anchorBottom = p.args != null && p.args.length > 0 && p.args[0] instanceof Rect
                            ? ((Rect) p.args[0]).bottom : -1;

                    // Pivot 绑定到锚点底边中心
                    view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                int oL, int oT, int oR, int oB) {
                            v.removeOnLayoutChangeListener(this);
                            float pivX = anchorCx >= 0 ? (anchorCx - left) : ((right - left) * 0.5f);
                            float pivY = anchorBottom >= 0 ? (anchorBottom - top) : (bottom - top);
                            v.setPivotX(pivX);
                            v.setPivotY(pivY);
                        }
                    });

                    // The scale takes effect at once, while the pivot is corrected when that next
                    // layout arrives.
                    view.setScaleX(sCurrentScale);
                    view.setScaleY(sCurrentScale);
                }
            });

            XposedCompat.log(TAG + ": floatview skew fix hooks installed");
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": floatview hooks skipped: " + t);
        }
    }

    /**
     * 获取屏幕方向：
     */
    private static int getAccurateRotation(android.inputmethodservice.InputMethodService ims,
                                           android.view.View root,
                                           android.content.Context context,
                                           android.view.Display display) {
        // 1) 优先根据刘海安全区所在侧判断
        if (root != null) {
            // A positive left safe inset means 180 and a positive right one means 0, and each
            // result is remembered in sLastKnownOuterRot; cutouts on other sides, or none, fall
            // through to the configuration.
            try {
                WindowInsets rootInsets = root.getRootWindowInsets();
                DisplayCutout rootCutout = rootInsets != null ? rootInsets.getDisplayCutout() : null;
                if (rootCutout != null) {
                    if (rootCutout.getSafeInsetLeft() > 0) {
                        sLastKnownOuterRot = android.view.Surface.ROTATION_180;
                        return android.view.Surface.ROTATION_180;
                    }
                    if (rootCutout.getSafeInsetRight() > 0) {
                        sLastKnownOuterRot = android.view.Surface.ROTATION_0;
                        return android.view.Surface.ROTATION_0;
                    }
                }
            } catch (Throwable ignored) {}
        }

        // 2) fallback 1: configuration 中的 windowConfiguration / mRotation
        android.content.res.Configuration conf = null;
        // The service's resources are preferred over the given context; with neither, the
        // configuration checks are skipped.
        try {
            if (ims != null && ims.getResources() != null) {
                conf = ims.getResources().getConfiguration();
            } else if (context != null && context.getResources() != null) {
                conf = context.getResources().getConfiguration();
            }
        } catch (Throwable ignored) {}

        if (conf != null) {
            try {
                // windowConfiguration is a non-SDK public field of Configuration, so it is read
                // reflectively; any failure, or a negative rotation, falls through to parsing the
                // configuration's text.
                java.lang.reflect.Field wcField = android.content.res.Configuration.class.getField("windowConfiguration");
                Object wc = wcField.get(conf);
                if (wc != null) {
                    int r = (int) wc.getClass().getMethod("getRotation").invoke(wc);
                    if (r >= 0) {
                        return r;
                    }
                }
            } catch (Throwable ignored) {}

            // Only the 90, 180 and 270 rotation names are matched in the text; ROTATION_0 or no
            // match falls through to the display's rotation, or 0 without a display.
            String confStr = conf.toString();
            if (confStr.contains("mRotation=ROTATION_180") ||
                confStr.contains("mDisplayRotation=ROTATION_180")) {
                return android.view.Surface.ROTATION_180;
            } else if (confStr.contains("mRotation=ROTATION_90") ||
                    confStr.contains("mDisplayRotation=ROTATION_90")) {
                return android.view.Surface.ROTATION_90;
            } else if (confStr.contains("mRotation=ROTATION_270") ||
                    confStr.contains("mDisplayRotation=ROTATION_270")) {
                return android.view.Surface.ROTATION_270;
            }
        }

        // 3) fallback 2: 标准 API 兜底
        return display != null ? display.getRotation() : 0;
    }

    /** 按当前方向设置 IME 窗口的 cutoutMode，并同步全屏 systemUi 标志。 */
    private static void applyImeCutoutAndFullscreen(android.inputmethodservice.InputMethodService ims) {
        // LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS exists from API 30 (R), so older systems are left
        // untouched.
        if (ims == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) return;
        if (!XposedCompat.getBool("wetype_outer_fit_401", true)) return;
        try {
            // The service's window is a Dialog; its Window holds the layout params and decor view
            // changed here.
            Dialog dialog = ims.getWindow();
            android.view.Window win = dialog != null ? dialog.getWindow() : null;
            if (win == null) return;

            android.view.WindowManager.LayoutParams attrs = win.getAttributes();
            android.view.View root = win.getDecorView();

            boolean fullscreenPref = XposedCompat.getBool("wetype_rot180_full", true);

            // 获取精确方向
            int rot = getAccurateRotation(ims, root, ims, root != null ? root.getDisplay() : null);
            int targetMode = fullscreenPref && rot == android.view.Surface.ROTATION_180
                    ? android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;

            // The attributes are written only when the mode differs, which matters because
            // onMeasure calls this on every measure pass while enabled.
            if (attrs != null && attrs.layoutInDisplayCutoutMode != targetMode) {
                attrs.layoutInDisplayCutoutMode = targetMode;
                win.setAttributes(attrs);
                XposedCompat.log(TAG + ": set IME cutout=" + targetMode + " rot=" + rot
                        + " attached=" + (root != null && root.isAttachedToWindow()));
            }

            // Same full-screen flag sync as the window-manager hook, applied to the decor view:
            // both flags on for ALWAYS, both off otherwise.
            if (root != null) {
                int sysUi = root.getSystemUiVisibility();
                if (targetMode == android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS) {
                    if ((sysUi & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN))
                            != (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)) {
                        root.setSystemUiVisibility(sysUi
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    }
                } else if ((sysUi & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)) != 0) {
                    root.setSystemUiVisibility(sysUi & ~(View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
                }
            }
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": applyImeCutoutAndFullscreen err: " + t);
        }
    }

    /**
     * Each pivot, scale and translation is written only when it differs from the target; this runs
     * from onLayout and every pre-draw.
     */
    private static void applyViewTransform(View view, float px, float py,
                                           float sx, float sy, float tx, float ty) {
        if (view == null) return;
        if (view.getPivotX() != px) view.setPivotX(px);
        if (view.getPivotY() != py) view.setPivotY(py);
        if (view.getScaleX() != sx) view.setScaleX(sx);
        if (view.getScaleY() != sy) view.setScaleY(sy);
        if (view.getTranslationX() != tx) view.setTranslationX(tx);
        if (view.getTranslationY() != ty) view.setTranslationY(ty);
    }

    // =====================================================================
    // Rot2（180°）分栏布局与 insets 修正
    // =====================================================================

    private static void applyRot2SplitLayout(OuterFitRoot root) {
        // Expects the wrapped child's first child to be a content group whose first two children
        // are a left group and a columns group; any other shape returns without touching
        // transforms, resets included.
        if (root == null || !(root.child instanceof ViewGroup)) return;
        ViewGroup rootVg = (ViewGroup) root.child;
        if (rootVg.getChildCount() == 0) return;
        View contentView = rootVg.getChildAt(0);
        if (!(contentView instanceof ViewGroup)) return;
        ViewGroup contentGroup = (ViewGroup) contentView;
        // A zero width or height means the content is not laid out yet, so positions computed now
        // would be wrong.
        if (contentGroup.getWidth() <= 0 || contentGroup.getHeight() <= 0) return;

        if (contentGroup.getChildCount() < 2) return;
        View leftCands = contentGroup.getChildAt(0);
        View rightCols = contentGroup.getChildAt(1);
        if (!(leftCands instanceof ViewGroup) || !(rightCols instanceof ViewGroup)) return;
        ViewGroup leftGroup = (ViewGroup) leftCands;
        ViewGroup colsGroup = (ViewGroup) rightCols;

        // Either left-hand view may be null when the left group has fewer children; the transforms
        // and resets below skip nulls.
        View candIndex = leftGroup.getChildCount() > 0 ? leftGroup.getChildAt(0) : null;
        View candVariant = leftGroup.getChildCount() > 1 ? leftGroup.getChildAt(1) : null;

        // 寻找 secondBox：第一个至少有两个子 View 的 LinearLayout
        ViewGroup secondBox = null;
        // Children of the columns group are scanned in order, and the first LinearLayout with at
        // least two children is used; without one nothing changes.
        for (int i = 0; i < colsGroup.getChildCount(); i++) {
            View c = colsGroup.getChildAt(i);
            if (c instanceof LinearLayout && ((LinearLayout) c).getChildCount() >= 2) {
                secondBox = (ViewGroup) c;
                break;
            }
        }
        if (secondBox == null) return;

        View secondBoxFirstCol = secondBox.getChildAt(0);
        View secondBoxSecondCol = secondBox.getChildAt(1);

        android.content.Context c = root.getContext();
        WindowInsets rootInsets = root.getRootWindowInsets();
        DisplayCutout cutout = null;
        // If this reads 0 while the last cutout-based reading was 180, the block below keeps 180
        // unless the cutout now shows a right safe inset.
        int currentRot = getAccurateRotation(root.imsRef.get(), root, c, root.getDisplay());

        // 上次判定为 180° 且右侧无刘海安全区时，仍按 180° 处理
        if (currentRot == android.view.Surface.ROTATION_0 && sLastKnownOuterRot == android.view.Surface.ROTATION_180) {
            if (rootInsets != null) {
                cutout = rootInsets.getDisplayCutout();
            }
            if (cutout != null && cutout.getSafeInsetRight() > 0) {
                currentRot = android.view.Surface.ROTATION_0;
            } else {
                currentRot = android.view.Surface.ROTATION_180;
            }
        }

        boolean preEnabled = XposedCompat.getBool("wetype_outer_fit_401", true);
        boolean fullscreenEnabled = XposedCompat.getBool("wetype_rot180_full", true);
        // Rot2 requires both the root and the content view to be exactly 1208 wide.
        boolean isNatively1208 = (root.getWidth() == 1208 && contentView.getWidth() == 1208);

        // 外屏 180° 且宽度为 1208 时进入 Rot2 布局
        if (preEnabled && fullscreenEnabled && root.getWidth() == 1208 && currentRot == android.view.Surface.ROTATION_180) {
            if (!isNatively1208) {
                return;
            }

            // 进入 Rot2：关闭裁剪，允许子 View 越界绘制
            if (secondBoxSecondCol != null && secondBoxSecondCol.getHeight() > 0 && secondBoxFirstCol.getHeight() > 0) {
                // Clipping is turned off on every group between the content group and the moved
                // views, because the translations push them outside their parents' bounds.
                contentGroup.setClipChildren(false);
                contentGroup.setClipToPadding(false);
                colsGroup.setClipChildren(false);
                colsGroup.setClipToPadding(false);
                secondBox.setClipChildren(false);
                secondBox.setClipToPadding(false);
                leftGroup.setClipChildren(false);
                leftGroup.setClipToPadding(false);

                int stackHeight = contentGroup.getHeight();
                int stackWidth = contentGroup.getWidth();
                // The band top is the content height minus the 648-pixel band, e.g. stackHeight
                // 1392 gives 744.
                float keyboardBandTop = stackHeight - (float) (ROT2_TARGET_KB_BOTTOM - ROT2_TARGET_KB_TOP);
                // The vertical offset of secondBox inside contentGroup (the sum of two getTop()
                // values).
                int secondBoxTop = colsGroup.getTop() + secondBox.getTop();

                // secondBoxSecondCol：底边对齐到内容底部，高度压缩到键盘区高度
                int secondBoxColHeight = secondBoxSecondCol.getHeight();
                // The vertical scale is 648 / column height clamped to [0.75, 1], e.g. 800 gives
                // 0.81, 600 gives 1 and 1000 gives 0.75. The pivot at the bottom-left keeps the
                // bottom fixed while shrinking, and the translation moves that bottom to
                // stackHeight.
                applyViewTransform(secondBoxSecondCol, 0, secondBoxColHeight, 1f, Math.max(0.75f, Math.min(1f, (float) (ROT2_TARGET_KB_BOTTOM - ROT2_TARGET_KB_TOP) / secondBoxColHeight)), 0f,
                        stackHeight - (secondBoxTop + secondBoxSecondCol.getBottom()));

                // 左侧第二个子 View：同样底边对齐并压缩高度
                if (candVariant != null && candVariant.getHeight() > 0) {
                    int candH = candVariant.getHeight();
                    // Same bottom alignment and clamped compression for the second left-hand view,
                    // with its offset taken from the left group's top instead of the second box.
                    applyViewTransform(candVariant, 0, candH, 1f, Math.max(0.75f, Math.min(1f, (float) (ROT2_TARGET_KB_BOTTOM - ROT2_TARGET_KB_TOP) / candH)), 0f,
                            stackHeight - (leftGroup.getTop() + candVariant.getBottom()));
                }

                // secondBoxFirstCol：按去掉刘海宽度后的比例缩放，底边移到键盘区上方
                float scaleX = (float) (stackWidth - ROT2_CUTOUT_W) / stackWidth;
                // With stackWidth 1208, scaleX = (1208 - 398)/1208 = 810/1208 ≈ 0.6705,
                // numerically equal to ROT2_CAND_SCALE_X. The pivot is the bottom-right corner,
                // and this offset moves the bottom edge onto keyboardBandTop.
                float firstColTranslationY = keyboardBandTop - (secondBoxTop + secondBoxFirstCol.getBottom());
                // The scale is the same on both axes so the column keeps its aspect ratio, and
                // with zero horizontal translation its right edge stays where it was.
                applyViewTransform(secondBoxFirstCol, secondBoxFirstCol.getWidth(), secondBoxFirstCol.getHeight(), scaleX, scaleX, 0f, firstColTranslationY);

                // 左侧第一个子 View：同样缩放并移到键盘区上方
                if (candIndex != null && candIndex.getWidth() > 0 && candIndex.getHeight() > 0) {
                    // The first left-hand view gets the same uniform scale and bottom-right pivot,
                    // with its offset taken from the left group's top.
                    applyViewTransform(candIndex, candIndex.getWidth(), candIndex.getHeight(), scaleX, scaleX, 0f, keyboardBandTop - (leftGroup.getTop() + candIndex.getBottom()));
                }
            }
        }
        // 其他情况：还原所有变换
        else {
            // Only scale and translation are reset; pivots and the clipping flags turned off above
            // keep their Rot2 values.
            resetTransform(secondBoxFirstCol);
            resetTransform(secondBoxSecondCol);
            resetTransform(candIndex);
            resetTransform(candVariant);
        }
    }

    private static void adjustRot2ComputeInsets(android.inputmethodservice.InputMethodService ims,
                                                android.inputmethodservice.InputMethodService.Insets insets) {
        // Applies only to the current root, in native mode, 1208 wide, with both preferences on
        // and rotation 180.
        OuterFitRoot root = sRootRef.get();
        if (root == null) return;
        // 只处理非外屏模式下宽度为 1208 的 input root
        if (root.outerMode || root.getWidth() != 1208) return;
        if (!XposedCompat.getBool("wetype_outer_fit_401", true)) return;
        if (!XposedCompat.getBool("wetype_rot180_full", true)) return;

        android.content.Context context = root.getContext();
        int currentRot = getAccurateRotation(ims, root, context, root.getDisplay());
        // Unlike applyRot2SplitLayout, a remembered 180 overrides a ROTATION_0 reading here
        // without checking the cutout again.
        if (currentRot == android.view.Surface.ROTATION_0 && sLastKnownOuterRot == android.view.Surface.ROTATION_180) {
            currentRot = android.view.Surface.ROTATION_180;
        }
        if (currentRot != android.view.Surface.ROTATION_180) return;

        Dialog dialog = ims.getWindow();
        Window window = dialog != null ? dialog.getWindow() : null;
        View decor = window != null ? window.getDecorView() : null;

        // With no decor view, or one not laid out yet (height 0), the window height falls back to
        // ROT2_TARGET_KB_BOTTOM.
        int decorHeight = decor != null ? decor.getHeight() : ROT2_TARGET_KB_BOTTOM;
        final int windowHeight = decorHeight > 0 ? decorHeight : ROT2_TARGET_KB_BOTTOM;

        // 缩放后的候选行高度，找不到时取 120
        int candTopH = 120;

        // Walks the same hierarchy as applyRot2SplitLayout to the first LinearLayout with two or
        // more children; that stops the search even if its first column has height 0, which leaves
        // the default 120.
        if (root.child instanceof ViewGroup) {
            ViewGroup rootVg = (ViewGroup) root.child;
            if (rootVg.getChildCount() > 0 && rootVg.getChildAt(0) instanceof ViewGroup) {
                ViewGroup stackVg = (ViewGroup) rootVg.getChildAt(0);

                if (stackVg.getChildCount() >= 2 && stackVg.getChildAt(1) instanceof ViewGroup) {
                    ViewGroup colsVg = (ViewGroup) stackVg.getChildAt(1);
                    for (int i = 0; i < colsVg.getChildCount(); i++) {
                        View secondBoxCandidate = colsVg.getChildAt(i);
                        if (secondBoxCandidate instanceof LinearLayout) {
                            ViewGroup secondBoxGroup = (ViewGroup) secondBoxCandidate;
                            if (secondBoxGroup.getChildCount() >= 2) {
                                View firstCol = secondBoxGroup.getChildAt(0);
                                if (firstCol.getHeight() > 0) {
                                    // The first column's height times the Rot2 scale, e.g. 300 *
                                    // 0.6705 rounds to 201.
                                    candTopH = Math.round(firstCol.getHeight() * ROT2_CAND_SCALE_X);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        // 顶部 insets 至少压到键盘区 + 候选行之上
        int paddingTop = Math.max(0, windowHeight - (candTopH + (ROT2_TARGET_KB_BOTTOM - ROT2_TARGET_KB_TOP)));

        // The paddingTop above is windowHeight - (candTopH + 648), floored at 0. Example:
        // windowHeight 1392 with a 300px column gives candTopH 201 and paddingTop 543. An inset is
        // only raised, never lowered, and an inset of 0 stays 0.
        if (insets.contentTopInsets > 0 && insets.contentTopInsets < paddingTop)
            insets.contentTopInsets = paddingTop;
        // The visible top inset follows the same rule as the content top inset.
        if (insets.visibleTopInsets > 0 && insets.visibleTopInsets < paddingTop)
            insets.visibleTopInsets = paddingTop;
    }

    // =====================================================================

    private static void resetTransform(View view) {
        // Null-safe because callers pass left-hand views that may be missing; the pivot is not
        // reset.
        if (view == null) return;
        if (view.getScaleX() != 1f) view.setScaleX(1f);
        if (view.getScaleY() != 1f) view.setScaleY(1f);
        if (view.getTranslationX() != 0f) view.setTranslationX(0f);
        if (view.getTranslationY() != 0f) view.setTranslationY(0f);
    }

    /**
     * Hierarchy is OuterFitRoot, then InnerScaleLayout, then the app's view. In outer mode the
     * inner layout is measured at full width, scaled down from its top-left corner, placed at the
     * bottom and clipped to the scaled box; in native mode it fills the root and the Rot2 layout
     * is applied. Display changes and ongoing touches trigger a relayout through refresh.
     */
    private static final class OuterFitRoot extends FrameLayout
            implements DisplayManager.DisplayListener {
        /**
         * Held weakly so the root does not keep the service alive; rotation detection, the proxy
         * check and the cutout update all accept a null service.
         */
        final WeakReference<InputMethodService> imsRef;
        final View child;
        final InnerScaleLayout inner;
        DisplayManager dm;
        /**
         * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL, so refresh knows when a gesture
         * must be cancelled before the layout changes.
         */
        boolean touching;
        boolean outerMode;
        /**
         * The scale last applied in outer mode, 1 in native mode; sCurrentScale mirrors it for the
         * floating-view hooks.
         */
        float scale = 1f;
        /**
         * Width of the visible box: the scaled width in outer mode, or the inner's measured width
         * in native mode.
         */
        int targetW;
        int targetH;
        /**
         * Distance from the root's top to the scaled inner layout, so the shrunk keyboard sits at
         * the bottom; 0 in native mode.
         */
        int topOffset;
        /**
         * The last logged measure message; a message is logged only when it differs, so repeated
         * passes do not flood the log.
         */
        String lastMeasureLog = "";

        OuterFitRoot(InputMethodService ims, View child) {
            // The service serves as the context for both wrapper layouts.
            super(ims);
            this.imsRef = new WeakReference<InputMethodService>(ims);
            this.child = child;
            setPadding(0, 0, 0, 0);
            setFocusable(false);
            setClickable(false);
            setClipChildren(true);
            setClipToPadding(true);

            inner = new InnerScaleLayout(ims, this);
            inner.setPadding(0, 0, 0, 0);
            // A pivot at the top-left means the scaled content starts at the inner's layout
            // position, which onLayout then moves down by topOffset.
            inner.setPivotX(0f);
            inner.setPivotY(0f);
            // The app view keeps its own layout params; only a view without any gets MATCH_PARENT
            // by WRAP_CONTENT.
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            inner.addView(child, lp != null
                    ? lp
                    : new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(inner, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            int action = ev.getActionMasked();
            // The flag is set before children see the down event and cleared only after the up or
            // cancel is dispatched.
            if (action == MotionEvent.ACTION_DOWN) touching = true;
            boolean result = super.dispatchTouchEvent(ev);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) touching = false;
            return result;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Only the current root schedules setup when attached, so a stale wrapper being
            // reattached does nothing.
            if (sRootRef.get() == this) scheduleSetup(this);
            try {
                // The pre-draw listener reruns the Rot2 layout before every frame in native mode;
                // it and the display listener are removed again in onDetachedFromWindow.
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            } catch (Throwable ignored) {}
            try {
                dm = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
                // The handler on the main looper delivers display callbacks on the UI thread,
                // where refresh touches views.
                if (dm != null) dm.registerDisplayListener(this, new Handler(Looper.getMainLooper()));
            } catch (Throwable ignored) {}
        }

        @Override
        protected void onDetachedFromWindow() {
            // Undoes both registrations from attach and drops the touch flag, since no gesture can
            // continue after detaching.
            try {
                getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            } catch (Throwable ignored) {}
            try {
                if (dm != null) dm.unregisterDisplayListener(this);
            } catch (Throwable ignored) {}
            dm = null;
            touching = false;
            super.onDetachedFromWindow();
        }

        @Override
        public void onDisplayAdded(int displayId) { refresh(); }

        @Override
        public void onDisplayRemoved(int displayId) { refresh(); }

        @Override
        public void onDisplayChanged(int displayId) { refresh(); }

        /**
         * An ongoing gesture gets a synthetic ACTION_CANCEL, so children drop it before the layout
         * moves under the finger; it goes through super to skip this class's touch tracking.
         * forceLayout on the child and inner layout then makes the next pass remeasure them.
         */
        void refresh() {
            if (touching) {
                long now = SystemClock.uptimeMillis();
                MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
                try {
                    super.dispatchTouchEvent(cancel);
                } finally {
                    cancel.recycle();
                    touching = false;
                }
            }
            child.forceLayout();
            inner.forceLayout();
            requestLayout();
            invalidate();
        }

        /**
         * Returns true so the frame still draws after the layout adjustment.
         */
        final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!outerMode) {
                    applyRot2SplitLayout(OuterFitRoot.this);
                }
                return true;
            }
        };

        @Override
        public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
            // In native mode with the full-screen preference on and rotation 180, the child's
            // horizontal padding is removed and the cutout is consumed, so descendants do not
            // inset for it. Any exception falls through to passing the insets on unchanged.
            if (!outerMode && insets != null && XposedCompat.getBool("wetype_rot180_full", true)) {
                try {
                    Display d = getDisplay();
                    int rot = getAccurateRotation(imsRef.get(), this, getContext(), d);

                    if (rot == android.view.Surface.ROTATION_180) {
                        // 清除系统加上的左右留白
                        if (this.child.getPaddingLeft() != 0 || this.child.getPaddingRight() != 0) {
                            this.child.setPadding(0, this.child.getPaddingTop(), 0, this.child.getPaddingBottom());
                        }

                        // 消化刘海 Insets，不再向下传递
                        return super.dispatchApplyWindowInsets(insets.consumeDisplayCutout());
                    }
                } catch (Throwable ignored) {}
            }
            return super.dispatchApplyWindowInsets(insets);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // In outer mode drawing is clipped to the scaled box, from topOffset to topOffset +
            // targetH and from 0 to targetW, each limited by the root's own size.
            if (!outerMode) {
                super.dispatchDraw(canvas);
                return;
            }
            int save = canvas.save();
            canvas.clipRect(0, topOffset,
                    Math.min(getWidth(), targetW),
                    Math.min(getHeight(), topOffset + targetH));
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Native mode: the inner layout fills the root and the Rot2 layout is applied after
            // every layout pass.
            if (!outerMode) {
                topOffset = 0;
                inner.layout(0, 0, r - l, b - t);

                // 非外屏模式下处理 180° 分栏布局
                applyRot2SplitLayout(this);
                return;
            }
            // The scaled content sits at the bottom, e.g. height 700 and targetH 500 give
            // topOffset 200; the inner is laid out at its unscaled measured size, and the scale
            // only shrinks it visually.
            topOffset = Math.max(0, getHeight() - targetH);
            inner.layout(0, topOffset, inner.getMeasuredWidth(),
                    topOffset + inner.getMeasuredHeight());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Outer mode is chosen from the parent width, the display's real size and physical
            // mode, the rotation, a device-model check, the preferences and the service's mode;
            // the decision is made on every measure.
            int parentW = View.MeasureSpec.getSize(widthMeasureSpec);
            Point realSize = new Point();
            int rot = -1;
            int physW = 0;
            int physH = 0;
            int configuredMaxWidth = 0;
            int screenWidth;
            int desiredWidth = 0;

            try {
                Display d = getDisplay();
                // Before attaching there is no display of its own, so the default display from the
                // window manager is used.
                if (d == null) {
                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    if (wm != null) d = wm.getDefaultDisplay();
                }
                if (d != null) {
                    d.getRealSize(realSize);
                    rot = getAccurateRotation(imsRef.get(), this, getContext(), d);
                    try {
                        Display.Mode mode = d.getMode();
                        if (mode != null) {
                            physW = mode.getPhysicalWidth();
                            physH = mode.getPhysicalHeight();
                        }
                    } catch (Throwable ignored) {
                    }
                }

                // Any of these counts: physical mode 1208 by 1392 in either orientation, real size
                // 1208 by 1392, or a parent exactly 1208 wide.
                boolean isOuterDevice = (physW == 1208 && physH == 1392)
                        || (physW == 1392 && physH == 1208)
                        || (realSize.x == 1208 && realSize.y == 1392)
                        || parentW == 1208;
                // 仅限目标机型
                boolean enabled = "2505APX7BC".equals(Build.MODEL)
                        && isOuterDevice
                        && XposedCompat.getBool("wetype_outer_fit_401", true);
                boolean fullscreenRot180Enabled = XposedCompat.getBool("wetype_rot180_full", true);
                if (enabled) {
                    // While enabled, the cutout mode is updated on each measure, so it follows
                    // rotation changes.
                    applyImeCutoutAndFullscreen(imsRef.get());
                }
                // Outer mode is possible at rotation 0, or at 180 when full-screen is off or the
                // parent is already 810 or narrower.
                boolean splitScreenRot = (rot == android.view.Surface.ROTATION_0)
                        || (rot == android.view.Surface.ROTATION_180
                        && (!fullscreenRot180Enabled || parentW <= 810));
                // Both qualifying branches target 810; any other case gives 0, which keeps native
                // mode.
                if (enabled && splitScreenRot && parentW <= 810) {
                    screenWidth = 810;
                } else if (enabled && splitScreenRot && realSize.x == 1208) {
                    screenWidth = 810;
                } else {
                    screenWidth = 0;
                }

                InputMethodService ims = imsRef.get();
                if (ims != null) {
                    // A full-screen service or a different proxy forces native mode; with the
                    // normal proxy the service's max width is read for the clamp below.
                    if (!ims.isFullscreenMode() && isNormalProxy(ims)) {
                        try {
                            configuredMaxWidth = ims.getMaxWidth();
                        } catch (Throwable ignored) {
                        }
                    } else {
                        screenWidth = 0;
                    }
                }
            } catch (Throwable ignored) {
                screenWidth = 0;
            }

            // The width is min(810, parentW), further limited by the max width only when that is
            // 400 or more. Example: parentW 1208 with max width 1000 gives 810, 700 gives 700, and
            // 300 is ignored, giving 810.
            if (screenWidth > 0 && parentW > 0) {
                desiredWidth = Math.min(screenWidth, parentW);
                if (configuredMaxWidth >= 400) {
                    desiredWidth = Math.min(desiredWidth, configuredMaxWidth);
                }
            }

            // The inner layout is measured at this unscaled width; a 1208 parent forces 1208
            // whatever the real size.
            int rawW = realSize.x;
            if (parentW == 1208) {
                rawW = 1208;
            }
            // Outer mode needs both a target width and a known raw width; the result is published
            // for the floating-view hooks.
            outerMode = desiredWidth > 0 && rawW > 0;
            sCurrentOuterMode = outerMode;
            // Native mode undoes any earlier scale and translation, measures the inner layout with
            // the parent's own specs and takes its size as is.
            if (!outerMode) {
                scale = 1f;
                sCurrentScale = 1f;
                inner.setScaleX(1f);
                inner.setScaleY(1f);
                inner.setTranslationX(0f);
                inner.setTranslationY(0f);

                // 180° 时清除左右留白，避免 measure 宽度被削减
                if (rot == android.view.Surface.ROTATION_180) {
                    if (this.child.getPaddingLeft() != 0 || this.child.getPaddingRight() != 0) {
                        this.child.setPadding(0, this.child.getPaddingTop(), 0, this.child.getPaddingBottom());
                    }
                }

                inner.measure(widthMeasureSpec, heightMeasureSpec);
                targetW = inner.getMeasuredWidth();
                targetH = inner.getMeasuredHeight();
                setMeasuredDimension(targetW, targetH);
                String msg = "phys=" + realSize.x + "x" + realSize.y
                        + " rot=" + rot
                        + " parentW=" + parentW
                        + " native=" + inner.getMeasuredWidth() + "x" + inner.getMeasuredHeight()
                        + " target=" + targetW + "x" + targetH
                        + " scale=1.0 mode=NATIVE";
                if (!msg.equals(lastMeasureLog)) {
                    lastMeasureLog = msg;
                    StringBuilder tree = new StringBuilder();
                    View cur = this.child;
                    // Walks up at most 7 views from the app view through its parents, recording
                    // each class, width, left, padding, translation and screen x for the log.
                    for (int i = 0; cur != null && i < 7; i++) {
                        int[] sloc = new int[2];
                        cur.getLocationOnScreen(sloc);
                        tree.append("[").append(cur.getClass().getSimpleName())
                                .append(" w=").append(cur.getWidth())
                                .append(" l=").append(cur.getLeft())
                                .append(" pL=").append(cur.getPaddingLeft())
                                .append(" tx=").append(cur.getTranslationX())
                                .append(" scr=").append(sloc[0]).append("]");
                        cur = cur.getParent() instanceof View ? (View) cur.getParent() : null;
                    }
                    XposedCompat.log(TAG + ": MEASURE " + msg + " tree=" + tree);
                }
                return;
            }

            // Capped at 1 so a narrow raw width never enlarges the content, e.g. 810 / 1208 gives
            // about 0.6705.
            float currentScale = Math.min(1f, (float) desiredWidth / rawW);
            scale = currentScale;
            sCurrentScale = currentScale;
            inner.setScaleX(currentScale);
            inner.setScaleY(currentScale);
            inner.setTranslationX(0f);
            inner.setTranslationY(0f);

            int rawParentH = View.MeasureSpec.getSize(heightMeasureSpec);
            int rawMode = View.MeasureSpec.getMode(heightMeasureSpec);
            // 父级可用高度按缩放比例换算为内层高度上限
            int innerMaxHeight = rawParentH > 0 && currentScale > 0f
                    ? (int) Math.min(100000, Math.floor((double) rawParentH / currentScale))
                    : 0;
            // An UNSPECIFIED parent stays unbounded; otherwise the inner gets AT_MOST the parent
            // height divided by the scale, capped at 100000, so the scaled result fits, e.g. 500
            // at scale 0.5 allows 1000.
            int innerHeightSpec = (rawMode == View.MeasureSpec.UNSPECIFIED)
                    ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    : View.MeasureSpec.makeMeasureSpec(innerMaxHeight, View.MeasureSpec.AT_MOST);
            // Measured exactly at the raw width, so the app lays out its keyboard as on the
            // full-width screen.
            inner.measure(
                    View.MeasureSpec.makeMeasureSpec(rawW, View.MeasureSpec.EXACTLY),
                    innerHeightSpec);

            // The root reports the scaled width while the inner layout keeps the raw one.
            targetW = desiredWidth;

            // 缩放后高度向上取整，扣除浮点误差
            targetH = (int) Math.ceil((double) Math.max(0, inner.getMeasuredHeight()) * currentScale - 1e-5);

            // targetH above is the scaled height rounded up, e.g. 600 * 0.6705 = 402.3 gives 403,
            // while the 1e-5 keeps an exact product like 400.0 from becoming 401. The parent's
            // spec can still clamp both sizes, and the width carries the inner's measured state
            // bits.
            int widthSize = View.resolveSizeAndState(targetW, widthMeasureSpec, inner.getMeasuredState());
            int heightSize = View.resolveSizeAndState(targetH, heightMeasureSpec, 0);
            setMeasuredDimension(widthSize, heightSize);

            String msg = "phys=" + realSize.x + "x" + realSize.y
                    + " rot=" + rot
                    + " parentW=" + parentW
                    + " native=" + inner.getMeasuredWidth() + "x" + inner.getMeasuredHeight()
                    + " target=" + targetW + "x" + targetH
                    + " scale=" + scale
                    + " mode=OUTER";
            // Logged only when the message changes, adding the root's screen position and the left
            // paddings and offset of the parent and the child.
            if (!msg.equals(lastMeasureLog)) {
                lastMeasureLog = msg;
                int[] loc = new int[2];
                getLocationOnScreen(loc);
                View pView = getParent() instanceof View ? (View) getParent() : null;
                XposedCompat.log(TAG + ": MEASURE " + msg
                        + " onScr=" + loc[0] + "," + loc[1]
                        + " pPadL=" + (pView != null ? pView.getPaddingLeft() : -1)
                        + " cPadL=" + this.child.getPaddingLeft()
                        + " cLeft=" + this.child.getLeft());
            }
        }
    }

    /**
     * The back-reference lets hooks go from a wrapped view, through its parent's type, to the
     * wrapper that owns it.
     */
    private static final class InnerScaleLayout extends FrameLayout {
        final OuterFitRoot root;

        InnerScaleLayout(Context context, OuterFitRoot root) {
            super(context);
            this.root = root;
        }
    }

    /**
     * Tries the field name imeProxy, then w, then the first declared field whose interface type
     * declares a void method taking (View, int, int); returns null when none match.
     */
    private static Field findProxyField(Class<?> serviceCls) {
        try {
            return serviceCls.getDeclaredField("imeProxy");
        } catch (NoSuchFieldException ignored) {
        }
        try {
            return serviceCls.getDeclaredField("w");
        } catch (NoSuchFieldException ignored) {
        }
        for (Field f : serviceCls.getDeclaredFields()) {
            Class<?> type = f.getType();
            if (!type.isInterface()) continue;
            for (Method m : type.getDeclaredMethods()) {
                Class<?>[] ps = m.getParameterTypes();
                if (m.getReturnType() == void.class
                        && ps.length == 3
                        && ps[0] == View.class
                        && ps[1] == int.class
                        && ps[2] == int.class) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Tries e(View, int, int) returning void, then falls back to the first declared method with
     * that same signature; returns null when none exists.
     */
    private static Method findSetupMethod(Class<?> proxyCls) {
        try {
            Method m = proxyCls.getDeclaredMethod("e", View.class, int.class, int.class);
            if (m.getReturnType() == void.class) return m;
        } catch (NoSuchMethodException ignored) {
        }
        for (Method m : proxyCls.getDeclaredMethods()) {
            Class<?>[] ps = m.getParameterTypes();
            if (m.getReturnType() == void.class
                    && ps.length == 3
                    && ps[0] == View.class
                    && ps[1] == int.class
                    && ps[2] == int.class) {
                return m;
            }
        }
        return null;
    }

    /**
     * Returns false before install (no field yet), for a null service or proxy, or on any
     * reflection error; the exact class name is compared, so a subclass of the proxy does not
     * count.
     */
    private static boolean isNormalProxy(InputMethodService ims) {
        if (ims == null || sProxyField == null) return false;
        try {
            Object proxy = sProxyField.get(ims);
            return proxy != null && NORMAL_PROXY_CLASS.equals(proxy.getClass().getName());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the root itself, or the root whose wrapped child is exactly this view; any other
     * view, including other children of an inner layout, gives null.
     */
    private static OuterFitRoot unwrapRootIfDirectChild(View view) {
        if (view instanceof OuterFitRoot) return (OuterFitRoot) view;
        ViewParent p = view.getParent();
        if (!(p instanceof InnerScaleLayout)) return null;
        OuterFitRoot root = ((InnerScaleLayout) p).root;
        return root != null && root.child == view ? root : null;
    }

    /**
     * True only when the parent is the inputArea FrameLayout and that frame is the second child of
     * a LinearLayout whose first child is also a LinearLayout.
     */
    private static boolean isAttachedToInputArea(View view) {
        ViewParent inputArea = view.getParent();
        if (!(inputArea instanceof FrameLayout)) return false;
        FrameLayout fl = (FrameLayout) inputArea;
        if (fl.getId() != android.R.id.inputArea) return false;
        ViewParent inputRoot = fl.getParent();
        if (!(inputRoot instanceof LinearLayout)) return false;
        LinearLayout root = (LinearLayout) inputRoot;
        return root.getChildCount() >= 2
                && root.getChildAt(0) instanceof LinearLayout
                && root.getChildAt(1) == fl;
    }

    /**
     * Walks up through parents until one is not a View (the view root) or is null.
     */
    private static boolean isInsideOuterFitRoot(View view) {
        View current = view;
        while (current != null) {
            if (current instanceof OuterFitRoot) return true;
            ViewParent p = current.getParent();
            current = p instanceof View ? (View) p : null;
        }
        return false;
    }

    /**
     * Does nothing once the current root is cleared or collected.
     */
    private static void refreshCurrent() {
        OuterFitRoot root = sRootRef.get();
        if (root != null) root.refresh();
    }

    /**
     * The runnable checks everything again when it runs, since the root may have been replaced,
     * detached or moved by then.
     */
    private static void scheduleSetup(final OuterFitRoot root) {
        if (sPendingSetup || sInSetup) return;
        if (sRootRef.get() != root) return;
        sPendingSetup = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Cleared before the checks, so an early return never blocks later scheduling.
                sPendingSetup = false;
                if (sRootRef.get() != root) return;
                try {
                    InputMethodService ims = root.imsRef.get();
                    if (!root.isAttachedToWindow()) return;
                    if (!isAttachedToInputArea(root)) return;
                    if (!isNormalProxy(ims)) return;
                    if (sSetupAreaMethod == null || sProxyField == null) return;
                    // The flag makes the setup-method hook pass this call's root through
                    // untouched; the finally block clears it even when invoke throws.
                    sInSetup = true;
                    try {
                        Object proxy = sProxyField.get(ims);
                        // The proxy is read fresh from the service, so the call reaches whatever
                        // proxy the service holds right now.
                        sSetupAreaMethod.invoke(proxy, root, 0, 0);
                    } finally {
                        sInSetup = false;
                    }
                    // setup 完成后重新布局
                    root.refresh();

                } catch (Throwable t) {
                    // Errors from the invoke and the relayout are logged here and never reach the
                    // main looper.
                    XposedCompat.log(TAG + ": setup failed: " + t);
                }
            }
        });
    }
}
