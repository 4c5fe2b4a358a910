/*
 * Turns a host app's widget backgrounds into blurred, white-tinted glass by hooking its background
 * helper through reflection, and offers the same look for other card views. install resolves the
 * host's static blur methods into shared fields, forces the pure-blur query to return 1, and
 * rewrites the blend colors of the default background state. It also reapplies blur to views after
 * the helper sets them up. Whether a widget needs a stronger color-filling tint is decided when
 * the default state is built, then kept per helper and as a last-seen value for the later view
 * hooks.
 */
package com.valvidex.flipextra;

import android.graphics.Outline;
import android.graphics.Point;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class WidgetGlassHook {
    private static final String TAG = "FlipExtra/WidgetGlass";
    private static final String HELPER_CLS = "com.miui.fliphome.widget.WidgetBgHelper";
    private static final String BLUR_UTIL_CLS = "com.miui.fliphome.utils.BlurColorUtil";

    /**
     * Stored in the y of each blend Point, next to the color in x, and handed as is to the host's
     * blend call.
     */
    private static final int BLEND_MODE_SRC_OVER = 3;
    /**
     * Floor, in percent, for the tint alpha when a widget needs color fill, so a 15% setting
     * becomes 70%.
     */
    private static final int COLOR_FILL_MIN_ALPHA_PCT = 70;

    /**
     * Resolved once by install and shared by every hook and by applyNativeGlassToCard.
     */
    private static Method sIsViewWithoutColor;
    private static Method sSetViewBlurMode;
    private static Method sSetBgBlendColors;

    /**
     * Color-fill decision per helper instance; weak keys let a helper be collected, and the
     * wrapper locks each call.
     */
    private static final Map<Object, Boolean> sNeedsColorFillByHelper =
            Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());
    /**
     * Most recent decision from any helper, read by setBgOfState and by translateBackground when
     * the map has no entry.
     */
    private static volatile boolean sLastNeedsColorFill;

    private WidgetGlassHook() {}

    /**
     * Applies the glass to one of this helper's views with the helper's own color-fill decision.
     * A helper never seen by setDefaultBlurState has no entry, so the last decision from any
     * helper is used instead. Nothing is applied while both glass and color fill are off.
     */
    private static void applyGlassForHelper(Object helper, View view) {
        Boolean mapped = sNeedsColorFillByHelper.get(helper);
        boolean needsColor = mapped != null ? mapped : sLastNeedsColorFill;
        boolean enableGlass = XposedCompat.getBool("fliphome_widget_glass", true);
        if (!enableGlass && !needsColor) {
            return;
        }
        applyFrostedGlass(view, needsColor);
    }

    /**
     * A missing helper class, blur class or any of the three static methods throws before the
     * first hook, so nothing is hooked and the failure is only logged. The three flag fields may
     * be null, in which case computeNeedsColorFill yields false.
     */
    public static void install(@NonNull ClassLoader cl) {
        try {
            Class<?> helperCls = cl.loadClass(HELPER_CLS);
            Class<?> blurCls = cl.loadClass(BLUR_UTIL_CLS);

            sIsViewWithoutColor = helperCls.getDeclaredMethod("isViewWithoutColor", View.class);
            sIsViewWithoutColor.setAccessible(true);
            sSetViewBlurMode = blurCls.getMethod("setViewBlurMode", View.class, int.class);
            sSetBgBlendColors = blurCls.getMethod("setBackgroundBlendColors", View.class, ArrayList.class);

            final Field fIsDesk = getDeclaredFieldSafe(helperCls, "isDesk");
            final Field fIsFullScreen = getDeclaredFieldSafe(helperCls, "isFullScreen");
            final Field fAppColor = getDeclaredFieldSafe(helperCls, "appColor");

            // Setting a result in before makes XposedCompat.hook return 1 without calling the host
            // method, whenever the glass preference is on (default true).
            XposedCompat.hookAllMethods(helperCls, "getDeskTopPureBlur", new XposedCompat.SimpleCallback() {
                @Override
                public void before(@NonNull XposedCompat.HookParam param) {
                    if (XposedCompat.getBool("fliphome_widget_glass", true)) {
                        param.setResult(1);
                    }
                }
            });

            // Own try: if the nested state class or any of its four fields is missing, only this
            // hook is skipped and the later hooks still install.
            try {
                Class<?> stateCls = cl.loadClass(HELPER_CLS + "$BackgroundState");
                final Field fMamlTextColor = stateCls.getDeclaredField("mamlTextColor");
                final Field fBlendFirstColors = stateCls.getDeclaredField("blendFirstColors");
                final Field fBlendSecondColors = stateCls.getDeclaredField("blendSecondColors");
                final Field fBlendSecondColor = stateCls.getDeclaredField("blendSecondColor");
                fBlendFirstColors.setAccessible(true);
                fBlendSecondColors.setAccessible(true);
                fBlendSecondColor.setAccessible(true);
                fMamlTextColor.setAccessible(true);

                XposedCompat.hookAllMethods(helperCls, "setDefaultBlurState", new XposedCompat.SimpleCallback() {
                    @Override
                    public void after(@NonNull XposedCompat.HookParam param) {
                        if (param.args == null || param.args.length < 1 || param.args[0] == null) {
                            return;
                        }

                        // Computed after the original has filled the state, and stored even when
                        // glass is off so the later view hooks can still see it.
                        boolean needsColor = computeNeedsColorFill(param.thisObject, fIsDesk, fIsFullScreen, fAppColor);
                        sNeedsColorFillByHelper.put(param.thisObject, needsColor);
                        sLastNeedsColorFill = needsColor;

                        boolean enableGlass = XposedCompat.getBool("fliphome_widget_glass", true);
                        // Color fill alone is enough to continue, so a widget that needs it is
                        // tinted even with glass turned off.
                        if (!enableGlass && !needsColor) {
                            return;
                        }

                        try {
                            Object bgState = param.args[0];
                            if (needsColor) {
                                fMamlTextColor.setInt(bgState, 1);
                            }
                            int tintColor = resolveTintColor(needsColor);
                            // Two separate lists, so the first and second blend fields never share
                            // one instance.
                            ArrayList<Point> colors = createGlassBlendList(tintColor);
                            fBlendFirstColors.set(bgState, colors);
                            fBlendSecondColors.set(bgState, createGlassBlendList(tintColor));
                            fBlendSecondColor.setInt(bgState, tintColor);
                        } catch (Throwable ignored) {
                        }
                    }
                });
            } catch (Throwable ignored) {
            }

            XposedCompat.hookAllMethods(helperCls, "setBlurStateOfHome", new XposedCompat.SimpleCallback() {
                @Override
                public void after(@NonNull XposedCompat.HookParam param) {
                    // The home blur state never needs color fill, so both the per-helper entry and
                    // the global value are reset.
                    sNeedsColorFillByHelper.put(param.thisObject, Boolean.FALSE);
                    sLastNeedsColorFill = false;
                }
            });

            XposedCompat.hookAllMethods(helperCls, "setBgOfState", new XposedCompat.SimpleCallback() {
                @Override
                public void after(@NonNull XposedCompat.HookParam param) {
                    // The target view is the third argument; calls with fewer arguments or a
                    // non-View there are ignored.
                    if (param.args == null || param.args.length < 3 || !(param.args[2] instanceof View)) {
                        return;
                    }
                    applyGlassForHelper(param.thisObject, (View) param.args[2]);
                }
            });

            XposedCompat.hookAllMethods(helperCls, "translateBackground", new XposedCompat.SimpleCallback() {
                @Override
                public void after(@NonNull XposedCompat.HookParam param) {
                    if (param.args == null || param.args.length < 1 || !(param.args[0] instanceof View)) {
                        return;
                    }
                    applyGlassForHelper(param.thisObject, (View) param.args[0]);
                }
            });

            XposedCompat.log(TAG + ": hooked WidgetBgHelper frosted glass + alpha + color fill");
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": install skipped: " + t);
        }
    }

    @Nullable
    private static Field getDeclaredFieldSafe(@NonNull Class<?> cls, @NonNull String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * True only when the color-fill preference is on (default true), all three fields were found,
     * the helper is neither desk nor full screen, and its app color is 0 or opaque white
     * (0xFFFFFFFF, which is -1 as an int). Any read failure counts as false.
     */
    private static boolean computeNeedsColorFill(@Nullable Object helper,
                                                  @Nullable Field fIsDesk,
                                                  @Nullable Field fIsFullScreen,
                                                  @Nullable Field fAppColor) {
        if (!XposedCompat.getBool("fliphome_widget_color_fill", true)) {
            return false;
        }
        if (helper == null || fIsDesk == null || fIsFullScreen == null || fAppColor == null) {
            return false;
        }
        try {
            boolean isDesk = fIsDesk.getBoolean(helper);
            boolean isFullScreen = fIsFullScreen.getBoolean(helper);
            int appColor = fAppColor.getInt(helper);
            return !isDesk && !isFullScreen && (appColor == 0 || appColor == 0xFFFFFFFF);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Clamps the alpha preference to 0..100, raises it to at least 70 for color fill, then scales
     * it to 0..255 by integer division over white. Example: the default 15 gives 15*255/100 = 38
     * (0x26), so 0x26FFFFFF; with color fill, 70 gives 178, so 0xB2FFFFFF.
     */
    private static int resolveTintColor(boolean needsColorFill) {
        int alpha = XposedCompat.getInt("fliphome_widget_glass_alpha", 15);
        if (alpha < 0) {
            alpha = 0;
        }
        if (alpha > 100) {
            alpha = 100;
        }
        if (needsColorFill) {
            alpha = Math.max(alpha, COLOR_FILL_MIN_ALPHA_PCT);
        }
        int a = (alpha * 255) / 100;
        return (a << 24) | 0xFFFFFF;
    }

    @NonNull
    private static ArrayList<Point> createGlassBlendList(int color) {
        ArrayList<Point> colors = new ArrayList<>(1);
        colors.add(new Point(color, BLEND_MODE_SRC_OVER));
        return colors;
    }

    /**
     * Views the helper reports as without color are left untouched. Otherwise the existing
     * background drawable is removed before blur mode 1 and the tint are applied, and any
     * exception is only logged.
     */
    private static void applyFrostedGlass(@Nullable View view, boolean colorFill) {
        if (view == null) {
            return;
        }
        try {
            Object withoutColor = sIsViewWithoutColor.invoke(null, view);
            if (Boolean.TRUE.equals(withoutColor)) {
                return;
            }
            view.setBackground(null);
            sSetViewBlurMode.invoke(null, view, 1);
            int tintColor = resolveTintColor(colorFill);
            sSetBgBlendColors.invoke(null, view, createGlassBlendList(tintColor));
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": applyFrostedGlass failed: " + t);
        }
    }

    /**
     * Rounded clipping is set first and stays even when the method returns false because the blur
     * methods were never resolved. Alpha is the preference plus 10, clamped to 18..80: the default
     * 15 gives 25, then 25*255/100 = 63 (0x3F), so the dark tint is 0x3FF6F8FC. A value of 90 is
     * capped at 80 and -100 is lifted to 18.
     */
    public static boolean applyNativeGlassToCard(@Nullable View view, boolean dark, float radiusPx) {
        if (view == null) {
            return false;
        }
        try {
            view.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(@NonNull View v, @NonNull Outline outline) {
                    // Reads the view's size each time the outline is requested, so the rounded
                    // rect follows later layout changes.
                    outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radiusPx);
                }
            });
            view.setClipToOutline(true);

            if (sSetViewBlurMode == null || sSetBgBlendColors == null) {
                return false;
            }

            view.setBackground(null);
            sSetViewBlurMode.invoke(null, view, 1);

            int alphaPct = XposedCompat.getInt("fliphome_widget_glass_alpha", 15);
            alphaPct = Math.max(18, Math.min(80, alphaPct + 10));
            int a = (alphaPct * 255) / 100;
            int tint = dark
                    ? (a << 24) | 0xF6F8FC
                    : (a << 24) | 0xFFFFFF;
            sSetBgBlendColors.invoke(null, view, createGlassBlendList(tint));
            return true;
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": applyNativeGlassToCard failed: " + t);
            return false;
        }
    }
}
