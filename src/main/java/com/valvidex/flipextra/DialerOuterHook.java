/*
 * Installs two hooks on the dialer's DialPadDigitsKeyContainer that act only while the view is
 * judged to be on the outer screen and the dialer_outer_fit switch is on. The onMeasure hook runs
 * after the container's own measure. It gives every key one exact size, shrinks each key's digit,
 * letter and icon, and cuts the container's measured height through a reflected
 * setMeasuredDimension. The onLayout hook then places the first twelve keys as a centred 3-by-4
 * grid from those measured sizes. Alongside, a pre-draw listener attached once per container hides
 * the action bar container while dialer_pad is shown and restores it otherwise.
 */
package com.valvidex.flipextra;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * 外屏拨号盘适配：仅在外屏上重新测量和排布 DialPadDigitsKeyContainer 的按键，
 * 非外屏不改排版。
 */
public final class DialerOuterHook {
    private static final String TAG = "FlipExtra/Dialer";

    /** 外屏 Dialpad 整体高度比 */
    private static final float OUTER_HEIGHT_SCALE = 0.72f;
    /**
     * Despite its name, this factor scales the digit (dialer_number) text, e.g. 60px becomes 48px.
     */
    private static final float INNER_TEXT_SCALE = 0.80f;
    /**
     * Taken off each side of the measured width before it is split into three key columns.
     */
    private static final int OUTER_SIDE_PADDING_PX = 48;

    /**
     * View tag keys: the first holds a text view's unscaled text size, the second marks a
     * container whose pre-draw listener has already been attached.
     */
    private static final int TAG_ORIG_TEXT_SIZE = 265355266;
    private static final int TAG_SYNC_ATTACHED = 265355267;

    /** 外屏物理规格（窄侧 1208，长侧 1392）；兜底判定时长侧允许到 1450 */
    private static final int OUTER_NARROW_PX = 1208;
    private static final int OUTER_LONG_PX = 1392;
    /**
     * Used only by the displayMetrics fallback, which allows a long side above OUTER_LONG_PX.
     */
    private static final int OUTER_LONG_MAX_PX = 1450;

    /**
     * Static, so the grid size is logged once per process rather than on every measure pass.
     */
    private static boolean sLoggedScaled = false;

    private static Method sSetMeasuredDim;
    static {
        try {
            // setMeasuredDimension is protected on View, so it is fetched reflectively; if that
            // fails the field stays null and the onMeasure hook stops before resizing anything.
            sSetMeasuredDim = View.class.getDeclaredMethod("setMeasuredDimension", int.class, int.class);
            sSetMeasuredDim.setAccessible(true);
        } catch (Throwable ignored) {}
    }

    /**
     * 判定当前是否外屏：
     * 1. 非主屏（displayId != 0）→ true
     * 2. getMode().physical 匹配 1208×1392
     * 3. getRealSize 匹配 1208×1392
     * 4. View 的 displayMetrics 兜底：窄侧 1208 且长侧不超过 1450
     */
    private static boolean isOuterScreen(View v) {
        Display display = v.getDisplay();
        // A view not yet attached has no display, so the window manager's default display is
        // checked instead.
        if (display == null) {
            try {
                WindowManager wm = (WindowManager) v.getContext().getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) display = wm.getDefaultDisplay();
            } catch (Throwable ignored) {}
        }
        if (display != null) {
            // Any display other than the default one counts as the outer screen without a size
            // check.
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                return true;
            }
            try {
                Display.Mode mode = display.getMode();
                if (mode != null) {
                    // Taking min and max makes the match independent of orientation: 1392x1208
                    // passes the same as 1208x1392.
                    int min = Math.min(mode.getPhysicalWidth(), mode.getPhysicalHeight());
                    int max = Math.max(mode.getPhysicalWidth(), mode.getPhysicalHeight());
                    if (min == OUTER_NARROW_PX && max == OUTER_LONG_PX) {
                        return true;
                    }
                }
            } catch (Throwable ignored) {}
            Point real = new Point();
            display.getRealSize(real);
            int min = Math.min(real.x, real.y);
            int max = Math.max(real.x, real.y);
            if (min == OUTER_NARROW_PX && max == OUTER_LONG_PX) {
                return true;
            }
        }
        // Reached whenever no display check returned true, including when no display was found.
        // Examples: 1208x1440 is outer, 1208x1460 and 1080x2400 are not.
        DisplayMetrics dm = v.getResources().getDisplayMetrics();
        int min = Math.min(dm.widthPixels, dm.heightPixels);
        int max = Math.max(dm.widthPixels, dm.heightPixels);
        if (min != OUTER_NARROW_PX || max > OUTER_LONG_MAX_PX) return false;
        return true;
    }

    /** 缩小按键内的数字、字母与图标，并微调垂直位置 */
    private static void adjustKeyChildren(View child) {
        // Only ViewGroup keys have inner views to look up.
        if (!(child instanceof ViewGroup)) return;
        Context ctx = child.getContext();
        String pkg = ctx.getPackageName();
        // IDs are resolved by name in the host package on every call; 0 means the id does not
        // exist and that part is skipped.
        int idNum = ctx.getResources().getIdentifier("dialer_number", "id", pkg);
        int idLet = ctx.getResources().getIdentifier("dialer_letter", "id", pkg);
        int idImg = ctx.getResources().getIdentifier("dialer_letter_img", "id", pkg);

        View numView = idNum != 0 ? child.findViewById(idNum) : null;
        if (numView instanceof TextView) {
            TextView tv = (TextView) numView;
            // The unscaled size is tagged on the first pass and reused, so repeated measure passes
            // scale from the original instead of compounding: a 60px digit stays at 48px rather
            // than shrinking to 38.4px and further.
            Object tagged = tv.getTag(TAG_ORIG_TEXT_SIZE);
            float orig = (tagged instanceof Float) ? (Float) tagged : tv.getTextSize();
            if (!(tagged instanceof Float) && orig > 0f) {
                tv.setTag(TAG_ORIG_TEXT_SIZE, orig);
            }
            float target = orig * INNER_TEXT_SCALE;
            // The 0.5px tolerance skips setTextSize once the text is at its target, since setting
            // a text size requests another layout from inside a measure pass.
            if (target > 0f && Math.abs(tv.getTextSize() - target) > 0.5f) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, target);
            }
            // The digit is raised 10px while the letters and icon are lowered 10px; translation
            // moves drawing without changing measured size.
            tv.setTranslationY(-10f);
        }
        View letView = idLet != 0 ? child.findViewById(idLet) : null;
        if (letView instanceof TextView) {
            TextView tv = (TextView) letView;
            Object tagged = tv.getTag(TAG_ORIG_TEXT_SIZE);
            float orig = (tagged instanceof Float) ? (Float) tagged : tv.getTextSize();
            if (!(tagged instanceof Float) && orig > 0f) {
                tv.setTag(TAG_ORIG_TEXT_SIZE, orig);
            }
            // Letters are scaled to 90%, e.g. 30px becomes 27px.
            float target = orig * 0.90f;
            if (target > 0f && Math.abs(tv.getTextSize() - target) > 0.5f) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, target);
            }
            tv.setTranslationY(10f);
        }
        View imgView = idImg != 0 ? child.findViewById(idImg) : null;
        if (imgView != null) {
            imgView.setScaleX(0.85f);
            imgView.setScaleY(0.85f);
            imgView.setTranslationY(10f);
        }
    }

    /** 恢复 Dialer 的 ActionBar 容器为可见且可点击 */
    private static void restoreActionBar(View keyContainer) {
        if (keyContainer == null) return;
        // Searching from the root view finds the bar anywhere in the window's hierarchy, not only
        // under the keypad.
        View root = keyContainer.getRootView();
        if (root == null) return;
        Context ctx = keyContainer.getContext();
        String pkg = ctx.getPackageName();
        int barId = ctx.getResources().getIdentifier("action_bar_container", "id", pkg);
        if (barId == 0) return;
        View bar = root.findViewById(barId);
        if (bar == null) return;
        if (bar.getVisibility() != View.VISIBLE) bar.setVisibility(View.VISIBLE);
        if (!bar.isClickable()) bar.setClickable(true);
    }

    /**
     * 外屏：dialer_pad 显示时隐藏 action bar 并禁止点击，否则恢复显示与点击。
     * 功能关闭时直接恢复 action bar。
     */
    private static void syncActionBarVisibility(View keyContainer) {
        if (keyContainer == null) return;
        // Off the outer screen the bar is left as it is, neither hidden nor restored.
        if (!isOuterScreen(keyContainer)) return;
        if (!XposedCompat.getBool("dialer_outer_fit", true)) {
            restoreActionBar(keyContainer);
            return;
        }
        View root = keyContainer.getRootView();
        if (root == null) return;
        Context ctx = keyContainer.getContext();
        String pkg = ctx.getPackageName();
        int barId = ctx.getResources().getIdentifier("action_bar_container", "id", pkg);
        int phoneId = ctx.getResources().getIdentifier("dialer_pad", "id", pkg);
        if (barId == 0 || phoneId == 0) return;
        View bar = root.findViewById(barId);
        View phone = root.findViewById(phoneId);
        if (bar == null || phone == null) return;
        // isShown also requires every ancestor to be visible, so a dialer_pad inside a hidden
        // parent counts as not typing.
        boolean typing = phone.getVisibility() == View.VISIBLE && phone.isShown();
        if (typing) {
            // INVISIBLE keeps the bar's space in the layout, unlike GONE, and clearing clickable
            // keeps the hidden bar from taking taps.
            if (bar.getVisibility() != View.INVISIBLE) bar.setVisibility(View.INVISIBLE);
            if (bar.isClickable()) bar.setClickable(false);
        } else {
            if (bar.getVisibility() != View.VISIBLE) bar.setVisibility(View.VISIBLE);
            if (!bar.isClickable()) bar.setClickable(true);
        }
    }

    private static void ensureActionBarSync(final View keyContainer) {
        // The marker is set before the observer check, so each container gets one attempt and a
        // dead observer is not retried.
        if (keyContainer.getTag(TAG_SYNC_ATTACHED) != null) return;
        keyContainer.setTag(TAG_SYNC_ATTACHED, Boolean.TRUE);
        ViewTreeObserver vto = keyContainer.getViewTreeObserver();
        if (vto == null || !vto.isAlive()) return;
        // Runs before every frame, keeping the action bar in step with dialer_pad even when no new
        // measure pass happens; returning true lets the frame draw.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                try {
                    syncActionBarVisibility(keyContainer);
                } catch (Throwable ignored) {
                }
                return true;
            }
        });
    }

    public static void install(ClassLoader cl) {
        try {
            // Loaded through the host's class loader; any failure is logged and leaves the dialer
            // unhooked, and if only the onLayout hook fails the onMeasure hook stays installed.
            Class<?> keyCont = cl.loadClass(
                    "com.android.contacts.dialer.view.DialPadDigitsKeyContainer");

            XposedCompat.hookMethod(keyCont, "onMeasure", new Class[] {int.class, int.class},
                    new XposedCompat.SimpleCallback() {
                        @Override public void after(XposedCompat.HookParam param) {
                            ViewGroup vg = (ViewGroup) param.thisObject;
                            // With the switch off, each measure pass restores the action bar,
                            // undoing an earlier hide, and keeps the host's own measurement.
                            if (!XposedCompat.getBool("dialer_outer_fit", true)) {
                                restoreActionBar(vg);
                                return;
                            }
                            if (!isOuterScreen(vg)) return;
                            // The bar is synced before the size checks, so it is handled even when
                            // the resize below bails out.
                            ensureActionBarSync(vg);
                            syncActionBarVisibility(vg);
                            int n = vg.getChildCount();
                            int mw = vg.getMeasuredWidth();
                            int mh = vg.getMeasuredHeight();
                            if (n <= 0 || mw <= 0 || mh <= 0 || sSetMeasuredDim == null) return;
                            // The first child's height is the sample for every key, so all keys
                            // end up the same size.
                            int sampleH = vg.getChildAt(0).getMeasuredHeight();
                            if (sampleH <= 0) return;

                            // Example: mw 1208 gives (1208 - 96) / 3 = 370 per key, the integer
                            // division dropping the remainder; max keeps the width at least 1 when
                            // the padding exceeds the width.
                            int keyW = Math.max(1, (mw - OUTER_SIDE_PADDING_PX * 2) / 3);
                            // Example: a 200px key becomes Math.round(144.0) = 144px tall.
                            int keyH = Math.round(sampleH * OUTER_HEIGHT_SCALE);
                            int wSp = View.MeasureSpec.makeMeasureSpec(keyW, View.MeasureSpec.EXACTLY);
                            int hSp = View.MeasureSpec.makeMeasureSpec(keyH, View.MeasureSpec.EXACTLY);
                            for (int i = 0; i < n; i++) {
                                View child = vg.getChildAt(i);
                                adjustKeyChildren(child);
                                // Each child is measured with these exact specs whatever its own
                                // layout params ask for.
                                child.measure(wSp, hSp);
                            }

                            // The container height shrinks by the same factor as the keys, e.g.
                            // 1000px becomes 720px, while the width is kept.
                            int totalH = Math.round(mh * OUTER_HEIGHT_SCALE);
                            try {
                                sSetMeasuredDim.invoke(vg, mw, totalH);
                                if (!sLoggedScaled) {
                                    sLoggedScaled = true;
                                    XposedCompat.log(TAG + ": outer dialer grid "
                                            + mw + "x" + totalH + " key=" + keyW + "x" + keyH);
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                    });

            XposedCompat.hookMethod(keyCont, "onLayout",
                    new Class[] {boolean.class, int.class, int.class, int.class, int.class},
                    new XposedCompat.SimpleCallback() {
                        @Override public void before(XposedCompat.HookParam param) {
                            ViewGroup vg = (ViewGroup) param.thisObject;
                            // Returning without a result leaves the container's own onLayout to
                            // run.
                            if (!XposedCompat.getBool("dialer_outer_fit", true)) return;
                            if (!isOuterScreen(vg)) return;
                            // With fewer than twelve keys the grid is not applied.
                            if (vg.getChildCount() < 12) return;
                            // Only the horizontal span of the layout bounds is used; rows start at
                            // 0 in the container's own coordinates.
                            int l = (Integer) param.args[1];
                            int r = (Integer) param.args[3];
                            int w = r - l;
                            int cw = vg.getChildAt(0).getMeasuredWidth();
                            int ch = vg.getChildAt(0).getMeasuredHeight();
                            if (w <= 0 || cw <= 0 || ch <= 0) return;
                            // 3 列按键水平居中
                            int xStart = Math.max(0, (w - cw * 3) / 2);
                            for (int row = 0; row < 4; row++) {
                                int top = row * ch;
                                for (int col = 0; col < 3; col++) {
                                    int x0 = col * cw + xStart;
                                    // Children are taken in row-major order, so children 0 to 2
                                    // form the top row and only the first twelve are placed.
                                    View child = vg.getChildAt(row * 3 + col);
                                    child.layout(x0, top, x0 + cw, top + ch);
                                }
                            }
                            // Setting a null result in the before callback is the Xposed-style way
                            // to skip the container's own onLayout, so this grid is the final
                            // placement.
                            param.setResult(null);
                        }
                    });

            XposedCompat.log(TAG + ": hooked DialPadDigitsKeyContainer.onMeasure/onLayout");
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": install failed: " + t);
        }
    }
}
