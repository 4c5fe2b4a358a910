/*
 * Adjusts a full-screen PopupWindow that the code recognises as the recents card long-press menu,
 * and animates it together with its card. The showAtLocation hook filters on MATCH_PARENT size, a
 * FrameLayout content view and isRecentsActionMenu. It then clamps the icons' left margins with
 * clampToSafeRight before the window is shown, and starts the open animations. animateMenuOpen
 * records the scaled TaskView in sActiveTargets, keyed by the popup. The dismiss hook removes that
 * entry and passes it to animateCardRestore, so a card is restored only for a popup whose open
 * path stored one. Weak map keys and a weak card reference keep the map from holding popups or
 * views in memory.
 */
package com.valvidex.flipextra;

import android.content.Context;
import android.graphics.Insets;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 最近任务卡片长按菜单（全屏 PopupWindow，含“锁定/解锁”与“应用信息”两个图标）的外屏适配：
 *
 *   1. showAtLocation 时按 DisplayCutout/displayCutout insets 算出安全右边界，把图标钳位到其内。
 *   2. 菜单打开时缩小当前聚焦的 TaskView 卡片，并为图标播放淡入缩放动画。
 *   3. dismiss 时恢复卡片缩放。
 */
public final class OuterRecentsMenuFixHook {
    private static final String TAG = "FlipExtra/RecentsMenu";

    /**
     * Limits the clamp log line to the first time any icon is moved in this process.
     */
    private static volatile boolean sLoggedOnce = false;
    /**
     * Synchronized because both hooks touch it. Weak keys let an entry for a popup that is never
     * dismissed drop out once the popup is unreachable.
     */
    private static final Map<PopupWindow, TargetState> sActiveTargets =
            Collections.synchronizedMap(new WeakHashMap<PopupWindow, TargetState>());
    /** Cards whose restore animation is still running, with the state it restores them to. */
    private static final Map<View, TargetState> sRestoring =
            Collections.synchronizedMap(new WeakHashMap<View, TargetState>());

    private OuterRecentsMenuFixHook() {}

    public static void install(final ClassLoader classLoader) {
        if (classLoader == null) return;
        try {
            XposedCompat.hookMethod(PopupWindow.class, "showAtLocation",
                    new Class[]{View.class, int.class, int.class, int.class },
                    new XposedCompat.SimpleCallback() {
                        @Override public void before(XposedCompat.HookParam param) {
                            if (!(param.thisObject instanceof PopupWindow)) return;
                            if (param.args == null || param.args.length < 1) return;
                            if (!(param.args[0] instanceof View)) return;
                            PopupWindow pw = (PopupWindow) param.thisObject;
                            // Only full-screen popups qualify; all other popups return here before
                            // any view inspection.
                            if (pw.getWidth() != ViewGroup.LayoutParams.MATCH_PARENT
                                    || pw.getHeight() != ViewGroup.LayoutParams.MATCH_PARENT) return;
                            View contentView = pw.getContentView();
                            if (!(contentView instanceof FrameLayout)) return;
                            FrameLayout root = (FrameLayout) contentView;
                            if (!isRecentsActionMenu(root)) return;
                            View anchor = (View) param.args[0];
                            // Clamping runs before the original showAtLocation, so the popup is
                            // shown with the adjusted margins already in its layout params.
                            clampToSafeRight(anchor, root);
                            animateMenuOpen(pw, (View) param.args[0], root);
                        }
                    });

            XposedCompat.hookMethod(PopupWindow.class, "dismiss",
                    new Class[0],
                    new XposedCompat.SimpleCallback() {
                        @Override public void before(XposedCompat.HookParam param) {
                            if (!(param.thisObject instanceof PopupWindow)) return;
                            PopupWindow pw = (PopupWindow) param.thisObject;
                            // remove both looks up and clears the entry. A popup with no recorded
                            // card, or one dismissed a second time, gets null and is ignored.
                            TargetState state = sActiveTargets.remove(pw);
                            if (state == null) return;
                            animateCardRestore(state);
                        }
                    });
            XposedCompat.log(TAG + ": hooked PopupWindow.showAtLocation & dismiss");
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": install failed: " + t);
        }
    }

    /**
     * Snapshot of the card's scale at menu open, so the restore returns to that value rather than
     * to 1.
     */
    private static final class TargetState {
        final WeakReference<View> viewRef;
        final float origScaleX;
        final float origScaleY;

        /**
         * Built before the running animation is cancelled; a card still restoring from an earlier
         * menu reuses that menu's state instead, so its in-progress scale is not taken as the
         * original.
         */
        TargetState(View v) {
            viewRef = new WeakReference<View>(v);
            origScaleX = v.getScaleX();
            origScaleY = v.getScaleY();
        }
    }

    private static void animateMenuOpen(PopupWindow pw, View anchor, FrameLayout toolbar) {
        try {
            View focusedCard = findFocusedTaskView(anchor.getRootView());
            if (focusedCard != null) {
                TargetState restoring = sRestoring.remove(focusedCard);
                TargetState state = restoring != null ? restoring : new TargetState(focusedCard);
                sActiveTargets.put(pw, state);
                focusedCard.animate().cancel();
                // The shrink is relative to the captured scale: a card at 1.0 goes to 0.92, and
                // one at 0.95 goes to 0.874.
                float s = 0.92f;
                focusedCard.animate()
                        .scaleX(state.origScaleX * s)
                        .scaleY(state.origScaleY * s)
                        .setDuration(180L)
                        .setInterpolator(new DecelerateInterpolator(1.5f))
                        .start();
            }
            // Each child icon is reset to invisible at 0.75 scale and then animated to full size;
            // the overshoot interpolator briefly carries the scale past 1.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View icon = toolbar.getChildAt(i);
                icon.setAlpha(0f);
                icon.setScaleX(0.75f);
                icon.setScaleY(0.75f);
                icon.animate().cancel();
                icon.animate()
                        .alpha(1f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(190L)
                        .setInterpolator(new OvershootInterpolator(1.25f))
                        .start();
            }
        } catch (Throwable ignored) {}
    }

    private static void animateCardRestore(TargetState state) {
        try {
            View card = state.viewRef.get();
            // The card may already have been collected, because only a weak reference is held; in
            // that case there is nothing to restore.
            if (card == null) return;
            card.animate().cancel();
            // A card no longer attached to a window gets its original scale set directly instead
            // of through an animation.
            if (!card.isAttachedToWindow()) {
                card.setScaleX(state.origScaleX);
                card.setScaleY(state.origScaleY);
                return;
            }
            sRestoring.put(card, state);
            card.animate()
                    .scaleX(state.origScaleX)
                    .scaleY(state.origScaleY)
                    .setDuration(230L)
                    .setInterpolator(new OvershootInterpolator(1.35f))
                    .withEndAction(() -> sRestoring.remove(card))
                    .start();
        } catch (Throwable ignored) {}
    }

    /**
     * Pre-order depth-first search: the first visible ViewGroup whose class name ends in
     * ".TaskView" and whose translationZ is at least 9.5 wins. Children are searched only when
     * their parent does not match, and plain Views end the branch.
     */
    private static View findFocusedTaskView(View root) {
        if (!(root instanceof ViewGroup)) return null;
        ViewGroup vg = (ViewGroup) root;
        if (vg.getClass().getName().endsWith(".TaskView")
                && vg.getVisibility() == View.VISIBLE
                && vg.getTranslationZ() >= 9.5f) {
            return vg;
        }
        for (int i = 0; i < vg.getChildCount(); i++) {
            View hit = findFocusedTaskView(vg.getChildAt(i));
            if (hit != null) return hit;
        }
        return null;
    }

    /**
     * Matches only exactly two ImageView children with descriptions, one reading lock or unlock
     * and one reading app info. Two lock icons, for example, leave hasInfo false and the check
     * fails.
     */
    private static boolean isRecentsActionMenu(FrameLayout root) {
        int n = root.getChildCount();
        if (n != 2) return false;
        boolean hasLock = false;
        boolean hasInfo = false;
        for (int i = 0; i < n; i++) {
            View child = root.getChildAt(i);
            if (!(child instanceof ImageView)) return false;
            CharSequence d = child.getContentDescription();
            if (d == null) return false;
            String s = d.toString();
            if ("锁定".equals(s) || "解锁".equals(s)) hasLock = true;
            else if ("应用信息".equals(s)) hasInfo = true;
        }
        return hasLock && hasInfo;
    }

    private static void clampToSafeRight(View anchor, FrameLayout root) {
        Context ctx = root.getContext();
        if (ctx == null) return;
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        if (dm == null) return;
        int width = dm.widthPixels;
        // Starts at the full display width; the cutout safe inset and the displayCutout insets can
        // each lower it, and the smaller result wins.
        int safeRight = width;
        try {
            WindowInsets wi = anchor.getRootWindowInsets();
            if (wi != null) {
                DisplayCutout cutout = wi.getDisplayCutout();
                if (cutout != null && cutout.getSafeInsetRight() > 0) {
                    // With a positive inset this is simply width minus the inset; the min only
                    // guards the arithmetic.
                    safeRight = Math.min(width, width - cutout.getSafeInsetRight());
                }
                // Any Throwable from these calls keeps whatever safeRight had reached before it.
                Insets ins = wi.getInsetsIgnoringVisibility(WindowInsets.Type.displayCutout());
                if (ins != null && ins.right > 0) {
                    safeRight = Math.min(safeRight, width - ins.right);
                }
            }
        } catch (Throwable ignored) {}
        // 外屏 1208×1392 且未得到 cutout 信息时使用固定安全右边界
        if (safeRight == width && width == 1208 && dm.heightPixels == 1392) {
            safeRight = 810;
        }
        // An 8 dp margin; at density 2.75 it is round(22.0) = 22 px.
        int margin = Math.round(dm.density * 8f);
        int moved = 0;
        for (int i = 0; i < root.getChildCount(); i++) {
            View icon = root.getChildAt(i);
            if (!(icon.getLayoutParams() instanceof FrameLayout.LayoutParams)) continue;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) icon.getLayoutParams();
            // Non-positive widths such as MATCH_PARENT or WRAP_CONTENT fall back to 56 dp. With
            // safeRight 810 at density 2.75 that gives 154 px, so rightEdge = 810 − 154 − 22 =
            // 634.
            int widthPx = lp.width > 0 ? lp.width : Math.round(dm.density * 56f);
            int rightEdge = safeRight - widthPx - margin;
            // Floors the limit at the margin so a very narrow safe area cannot push the icon left
            // of it.
            rightEdge = Math.max(margin, rightEdge);
            // Icons are only ever moved left: a leftMargin of 700 becomes 634, while one of 500 is
            // left alone.
            if (lp.leftMargin > rightEdge) {
                lp.leftMargin = rightEdge;
                icon.setLayoutParams(lp);
                moved++;
            }
        }
        if (moved > 0 && !sLoggedOnce) {
            sLoggedOnce = true;
            XposedCompat.log(TAG + ": clamped recents long-press menu to safeRight=" + safeRight);
        }
    }
}
