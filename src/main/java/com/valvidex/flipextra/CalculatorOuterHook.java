/*
 * Lowers the display density of calculator activities and reshapes their main vertical layout when
 * they run on the small outer screen, only while the hide_outer_com.miui.calculator preference is
 * on. install hooks Activity lifecycle methods and the calculator fragment's C1 method.
 * applyOuterDensity runs before onCreate, after onConfigurationChanged and after onResume, while
 * adjustCalculatorLayout runs after onResume, after C1 and on every later layout of the decor
 * view. adjustCalculatorLayout finds the number pad and the FrameLayout above it in a vertical
 * LinearLayout, then splits the height between them by weights of 0.35 and 0.65. Weak-keyed maps
 * keep per-activity and per-root state without holding those objects alive.
 */
package com.valvidex.flipextra;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.WeakHashMap;

public final class CalculatorOuterHook {
    private static final String TAG = "FlipExtra/Calc";
    /**
     * Factor applied to the activity's first-seen densityDpi on the outer screen; e.g. 440 dpi
     * becomes round(334.4) = 334, with a floor of 240 applied in applyOuterDensity.
     */
    private static final float OUTER_DENSITY_SCALE = 0.76f;

    /**
     * Decor views that already carry the layout listener; access is synchronized on the map
     * itself, so each root gets exactly one listener.
     */
    private static final WeakHashMap<View, Boolean> sHookedRoots = new WeakHashMap<>();
    /**
     * First densityDpi seen for each activity, so repeated calls scale from the original rather
     * than compounding: without it 440 would become 334, then 254, and so on.
     */
    private static final WeakHashMap<Activity, Integer> sOrigDensityDpi = new WeakHashMap<>();
    /**
     * Set inside the synchronized install before any hook is attempted, so hooks are registered at
     * most once and a failed install is not retried.
     */
    private static volatile boolean sInstalled = false;
    /**
     * Limits the adjustment log line to the first adjustment made.
     */
    private static volatile boolean sLoggedOnce = false;

    private CalculatorOuterHook() {
    }

    public static synchronized void install(final ClassLoader loader) {
        if (sInstalled) {
            return;
        }
        sInstalled = true;

        try {
            // Runs before onCreate so the lowered density is already in place when the activity
            // inflates its views.
            XposedCompat.hookAllMethods(Activity.class, "onCreate",
                new XposedCompat.SimpleCallback() {
                    @Override
                    public void before(XposedCompat.HookParam param) {
                        if (param.thisObject instanceof Activity) {
                            applyOuterDensity((Activity) param.thisObject);
                        }
                    }
                });

            // The configuration change may bring back the original density, so it is applied
            // again; the cached original keeps the target value unchanged.
            XposedCompat.hookAllMethods(Activity.class, "onConfigurationChanged",
                new XposedCompat.SimpleCallback() {
                    @Override
                    public void after(XposedCompat.HookParam param) {
                        if (param.thisObject instanceof Activity) {
                            applyOuterDensity((Activity) param.thisObject);
                        }
                    }
                });

            XposedCompat.hookAllMethods(Activity.class, "onResume",
                new XposedCompat.SimpleCallback() {
                    @Override
                    public void after(XposedCompat.HookParam param) {
                        if (!(param.thisObject instanceof Activity)) {
                            return;
                        }
                        Activity activity = (Activity) param.thisObject;
                        String cls = activity.getClass().getName();
                        // Only calculator activities get the listener and layout pass; every other
                        // activity returns here.
                        if (!cls.startsWith("com.miui.calculator")) {
                            return;
                        }
                        applyOuterDensity(activity);

                        Window window = activity.getWindow();
                        View root = window != null ? window.getDecorView() : null;
                        if (root == null) {
                            return;
                        }
                        ensureLayoutListener(root);

                        final View finalRoot = root;
                        // Posted so the adjustment runs after the pending layout pass has given
                        // the main LinearLayout a height, since adjustCalculatorLayout returns
                        // early while that height is 0.
                        root.post(new Runnable() {
                            @Override
                            public void run() {
                                adjustCalculatorLayout(finalRoot);
                            }
                        });
                    }
                });

            // Re-adjust the layout of the fragment's view after CalculatorFragment.C1() has run.
            try {
                // Resolved through the app's class loader; if the class or C1 is absent, this
                // block is skipped silently and only the lifecycle hooks remain.
                final Class<?> fragCls = loader.loadClass("com.miui.calculator.cal.CalculatorFragment");
                XposedCompat.hook(fragCls.getDeclaredMethod("C1"),
                        new XposedCompat.SimpleCallback() {
                            @Override
                            public void after(XposedCompat.HookParam param) {
                                try {
                                    // getView is called by reflection; a null view fails the
                                    // instanceof test and nothing is adjusted.
                                    Object view = fragCls.getMethod("getView").invoke(param.thisObject);
                                    if (view instanceof View) {
                                        adjustCalculatorLayout((View) view);
                                    }
                                } catch (Throwable t) {
                                }
                            }
                        });
            } catch (Throwable ignored) {
            }

            XposedCompat.log(TAG + ": hooks installed");
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": install failed: " + t);
        }
    }

    /**
     * Before onCreate the decor view is not attached yet, so root.getDisplay() yields null and
     * isOuterDisplay falls back to the context's display.
     */
    private static void applyOuterDensity(Activity activity) {
        if (activity == null || !activity.getClass().getName().startsWith("com.miui.calculator")) {
            return;
        }
        // Read on every call, so the preference takes effect at the next lifecycle hook; when it
        // is off the resources are left untouched.
        if (!XposedCompat.getBool("hide_outer_com.miui.calculator", false)) {
            return;
        }
        View root = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        if (!isOuterDisplay(activity, root)) {
            return;
        }

        try {
            Configuration base = activity.getResources().getConfiguration();
            int origDpi;
            synchronized (sOrigDensityDpi) {
                Integer cached = sOrigDensityDpi.get(activity);
                if (cached == null) {
                    cached = base.densityDpi;
                    sOrigDensityDpi.put(activity, cached);
                }
                origDpi = cached;
            }
            // For example, origDpi 440 gives round(334.4) = 334, while origDpi 300 gives 228,
            // which is raised to the floor of 240.
            int targetDpi = Math.max(240, Math.round(origDpi * OUTER_DENSITY_SCALE));
            // Already at the target, so the later calls from onConfigurationChanged and onResume
            // do no work.
            if (base.densityDpi == targetDpi) {
                return;
            }

            // Both the Configuration and the DisplayMetrics get the new density, and scaledDensity
            // keeps the font scale on top of it; e.g. 334 dpi with fontScale 1.1 gives density
            // 2.0875 and scaledDensity about 2.296.
            Configuration newConfig = new Configuration(base);
            newConfig.densityDpi = targetDpi;
            DisplayMetrics metrics = new DisplayMetrics();
            metrics.setTo(activity.getResources().getDisplayMetrics());
            metrics.densityDpi = targetDpi;
            metrics.density = targetDpi / 160f;
            metrics.scaledDensity = metrics.density * base.fontScale;
            // Changes the activity's Resources in place, so later inflation and dimension lookups
            // use the lowered density.
            activity.getResources().updateConfiguration(newConfig, metrics);
        } catch (Throwable t) {
        }
    }

    /**
     * Makes every later layout of the window re-run adjustCalculatorLayout; the map check stops
     * each onResume from stacking another listener on the same root.
     */
    private static void ensureLayoutListener(View root) {
        synchronized (sHookedRoots) {
            if (sHookedRoots.containsKey(root)) {
                return;
            }
            sHookedRoots.put(root, Boolean.TRUE);
        }

        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                adjustCalculatorLayout(v);
            }
        });
    }

    /**
     * setLayoutParams requests a new layout, which fires the layout listener again, so the
     * needAdjust check below is what ends that cycle once the weights are in place.
     */
    private static void adjustCalculatorLayout(View root) {
        if (root == null) {
            return;
        }
        Context context = root.getContext();
        if (context == null || !isOuterDisplay(context, root)) {
            return;
        }
        if (!XposedCompat.getBool("hide_outer_com.miui.calculator", false)) {
            return;
        }

        View numberPad = findNumberPad(root);
        if (numberPad == null) {
            return;
        }

        ViewParent parentParent = numberPad.getParent();
        ViewParent panelParent = parentParent instanceof View ? parentParent : null;

        // The pad's direct parent is used when it is a LinearLayout with a FrameLayout before the
        // pad. Otherwise the search moves up one level, treating the pad's parent as the pad and
        // the grandparent as the panel, but only if a FrameLayout comes before it there.
        if (!(panelParent instanceof LinearLayout)
                || !hasFrameSiblingAbove((LinearLayout) panelParent, numberPad)) {
            if (panelParent != null) {
                ViewParent candidateParent = panelParent.getParent();
                if (candidateParent instanceof LinearLayout) {
                    LinearLayout candidate = (LinearLayout) candidateParent;
                    if (hasFrameSiblingAbove(candidate, (View) panelParent)) {
                        panelParent = candidate;
                        numberPad = (View) numberPad.getParent();
                    }
                }
            }
        }

        if (!(panelParent instanceof LinearLayout)) {
            return;
        }

        LinearLayout mainRoot = (LinearLayout) panelParent;
        // A horizontal layout cannot share height by weight, and a height of 0 means no layout has
        // happened yet; the posted run and the listener retry later.
        if (mainRoot.getOrientation() != LinearLayout.VERTICAL || mainRoot.getHeight() <= 0) {
            return;
        }

        int padIndex = mainRoot.indexOfChild(numberPad);
        // Index 0 leaves no view above the pad to resize.
        if (padIndex <= 0) {
            return;
        }

        View expressionView = null;
        // The nearest visible FrameLayout above the pad is taken as the expression area; hidden
        // frames are skipped.
        for (int i = padIndex - 1; i >= 0; i--) {
            View child = mainRoot.getChildAt(i);
            if (child instanceof FrameLayout && child.getVisibility() == View.VISIBLE) {
                expressionView = child;
                break;
            }
        }
        // hasFrameSiblingAbove ignores visibility, so this is still null when every frame above
        // the pad is hidden.
        if (expressionView == null) {
            return;
        }

        // Weights only take effect through LinearLayout.LayoutParams.
        if (!(expressionView.getLayoutParams() instanceof LinearLayout.LayoutParams)
                || !(numberPad.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
            return;
        }

        final float historyWeight = 0.35f;
        final float padWeight = 0.65f;

        LinearLayout.LayoutParams exprLp = (LinearLayout.LayoutParams) expressionView.getLayoutParams();
        LinearLayout.LayoutParams padLp = (LinearLayout.LayoutParams) numberPad.getLayoutParams();

        // The 0.02 tolerance ignores float noise; once both heights are 0 and the weights are 0.35
        // and 0.65, nothing is written and no new layout is requested.
        boolean needAdjust = exprLp.height != 0 || padLp.height != 0
                || Math.abs(exprLp.weight - historyWeight) > 0.02f
                || Math.abs(padLp.weight - padWeight) > 0.02f;
        if (!needAdjust) {
            return;
        }

        // A height of 0 plus a weight lets the layout split its free height 35 to 65; the old
        // margins are cleared so that only a 4 dp gap under the pad comes off the height first.
        exprLp.height = 0;
        exprLp.weight = historyWeight;
        exprLp.topMargin = 0;
        exprLp.bottomMargin = 0;

        padLp.height = 0;
        padLp.weight = padWeight;
        padLp.topMargin = 0;
        padLp.bottomMargin = dp(context, 4);

        expressionView.setLayoutParams(exprLp);
        numberPad.setLayoutParams(padLp);

        if (!sLoggedOnce) {
            sLoggedOnce = true;
            XposedCompat.log(TAG + ": adjusted outer layout mainH=" + mainRoot.getHeight()
                    + " dpi=" + context.getResources().getConfiguration().densityDpi);
        }
    }

    /**
     * True when any FrameLayout, visible or not, comes before child in a vertical parent; a child
     * not in parent gives index -1 and so false.
     */
    private static boolean hasFrameSiblingAbove(LinearLayout parent, View child) {
        if (parent.getOrientation() != LinearLayout.VERTICAL) {
            return false;
        }
        int index = parent.indexOfChild(child);
        for (int i = index - 1; i >= 0; i--) {
            View sibling = parent.getChildAt(i);
            if (sibling instanceof FrameLayout) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search in child order by class-name suffix, so either pad class matches whatever
     * its package; the first match wins and null means none was found.
     */
    private static View findNumberPad(View view) {
        String className = view.getClass().getName();
        if (className.endsWith(".NumberPad") || className.endsWith(".NumberPadForLitePhone")) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View match = findNumberPad(group.getChildAt(i));
                if (match != null) {
                    return match;
                }
            }
        }
        return null;
    }

    /**
     * The display comes from the view, then from the context on API 30 and later, then from the
     * default display. A 1208x1392 mode in either orientation counts as outer and 1224x2912 as
     * not. Any other mode, or an exception, falls through to the aspect check, where 1080x1600
     * passes (1600 <= 1728) but 1080x2400 does not.
     */
    private static boolean isOuterDisplay(Context context, View root) {
        try {
            Display display = root != null ? root.getDisplay() : null;
            if (display == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                display = context.getDisplay();
            }
            if (display == null) {
                DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
                if (dm != null) {
                    display = dm.getDisplay(Display.DEFAULT_DISPLAY);
                }
            }
            if (display != null) {
                android.view.Display.Mode mode = display.getMode();
                int pw = mode.getPhysicalWidth();
                int ph = mode.getPhysicalHeight();
                if ((pw == 1208 && ph == 1392) || (pw == 1392 && ph == 1208)) {
                    return true;
                }
                if (pw == 1224 && ph == 2912) {
                    return false;
                }
            }
        } catch (Throwable ignored) {
        }

        // Fallback: the outer display is not a tall screen
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels <= dm.widthPixels * 1.6f;
    }

    /**
     * Uses the current density, which on the outer screen is already the lowered one; e.g. 4 dp at
     * density 2.0875 gives round(8.35) = 8 pixels.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
