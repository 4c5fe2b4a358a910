/*
 * Adds a frosted-glass background to outer-screen notification rows by calling the system's own
 * glass effect after each holder refreshes its resources. install resolves the effect singleton
 * and its apply(Context, View) method once into static fields. Only after that succeeds does it
 * register the two hooks that share them. The media hook applies the effect to the media
 * background view when the holder's blur flag is set. The custom-view hook applies it to the whole
 * item view unless the notification's extras mark it as carrying its own background.
 */
package com.valvidex.flipextra;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 外屏媒体通知 + Focus App 通知毛玻璃效果
 *
 * 将 FlipRowGlassEffect.apply() 应用到以下两类框体的 updateResources:
 *  1. FlipMediaRowHolder  — 媒体通知（仅在 mBlurOpen 为 true 时）
 *  2. CustomViewFlipRowHolder — Focus App 通知（带自定义背景的通知除外）
 */
public final class OuterMediaFocusGlassHook {

    private static final String TAG = "FlipExtra/MediaFocusGlass";

    private static final String GLASS_EFFECT_CLS =
            "com.android.systemui.statusbar.notification.style.vieweffect.FlipRowGlassEffect";
    private static final String MEDIA_HOLDER_CLS =
            "com.android.notification.tinypanel.FlipMediaRowHolder";
    private static final String CUSTOM_HOLDER_CLS =
            "com.android.notification.tinypanel.CustomViewFlipRowHolder";

    /**
     * Set only by install, and before either hook is registered, so the callbacks invoke them
     * without a null check. The effect object is read from the class's static INSTANCE field.
     */
    private static Object  sGlassEffectInstance;
    private static Method  sGlassApplyMethod;

    private OuterMediaFocusGlassHook() {}

    public static void install(ClassLoader cl) {
        // With a null loader there is nothing to load the target classes from, so nothing is
        // hooked.
        if (cl == null) return;
        try {
            Class<?> clsGlass = cl.loadClass(GLASS_EFFECT_CLS);
            sGlassEffectInstance = clsGlass.getField("INSTANCE").get(null);
            sGlassApplyMethod    = clsGlass.getMethod("apply", Context.class, View.class);
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": FlipRowGlassEffect not found: " + t);
            return;
        }

        hookMediaHolder(cl);
        hookCustomFocusHolder(cl);
    }

    // ------------------------------------------------------------------ //
    //  Hook 1 — FlipMediaRowHolder.updateResources$1
    //  只在 blurOpen=true 时应用毛玻璃
    // ------------------------------------------------------------------ //

    private static void hookMediaHolder(ClassLoader cl) {
        try {
            // Field handles are resolved and made accessible once here and captured by the
            // callback, so each refresh only reads values. A missing field makes the whole hook
            // fail and be logged instead.
            Class<?> cls = cl.loadClass(MEDIA_HOLDER_CLS);
            final Field fMediaBg  = cls.getDeclaredField("mMediaBg");
            final Field fItemView = cls.getDeclaredField("mItemView");
            final Field fBlurOpen = cls.getDeclaredField("mBlurOpen");
            fMediaBg.setAccessible(true);
            fItemView.setAccessible(true);
            fBlurOpen.setAccessible(true);

            XposedCompat.hookAllMethods(cls, "updateResources$1", new XposedCompat.SimpleCallback() {
                @Override
                public void after(XposedCompat.HookParam p) {
                    if (p.thisObject == null) return;
                    try {
                        if (!fBlurOpen.getBoolean(p.thisObject)) return;   // 非模糊态：不应用毛玻璃
                        Object mediaBg  = fMediaBg.get(p.thisObject);
                        Object itemView = fItemView.get(p.thisObject);
                        // Either field may be unset or hold something other than a view, in which
                        // case the row is left untouched.
                        if (!(mediaBg instanceof View) || !(itemView instanceof View)) return;
                        Context ctx = ((View) itemView).getContext();   // context 取自 itemView
                        if (ctx == null) return;
                        // The glass goes onto the media background view, not onto the item view
                        // whose context is borrowed.
                        sGlassApplyMethod.invoke(sGlassEffectInstance, ctx, mediaBg);
                    } catch (Throwable t) {
                        XposedCompat.log(TAG + ": FlipMediaRowHolder glass failed: " + t);
                    }
                }
            });
            XposedCompat.log(TAG + ": hooked FlipMediaRowHolder.updateResources$1");
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": hookMediaHolder failed: " + t);
        }
    }

    // ------------------------------------------------------------------ //
    //  Hook 2 — CustomViewFlipRowHolder.updateResources$1
    //  通知带自定义背景（hasCustomBg=true）时跳过，其余应用毛玻璃
    // ------------------------------------------------------------------ //

    private static void hookCustomFocusHolder(ClassLoader cl) {
        try {
            Class<?> cls = cl.loadClass(CUSTOM_HOLDER_CLS);
            // itemView is found with getField, which also sees public fields inherited from a
            // superclass. mContext and mEntry must be declared on this class itself.
            final Field fItemView = cls.getField("itemView");
            final Field fContext  = cls.getDeclaredField("mContext");
            final Field fEntry    = cls.getDeclaredField("mEntry");
            fContext.setAccessible(true);
            fEntry.setAccessible(true);

            XposedCompat.hookAllMethods(cls, "updateResources$1", new XposedCompat.SimpleCallback() {
                @Override
                public void after(XposedCompat.HookParam p) {
                    if (p.thisObject == null) return;
                    try {
                        Object itemView = fItemView.get(p.thisObject);
                        Object ctxObj   = fContext.get(p.thisObject);
                        // Unlike the media hook, the context comes from the holder's own field
                        // rather than from the view, and the glass is applied to the entire item
                        // view.
                        if (!(itemView instanceof View) || !(ctxObj instanceof Context)) return;

                        // 有自定义背景的通知保留原背景，不应用毛玻璃
                        if (hasFocusCustomBg(fEntry.get(p.thisObject))) return;

                        sGlassApplyMethod.invoke(sGlassEffectInstance, ctxObj, itemView);
                    } catch (Throwable t) {
                        XposedCompat.log(TAG + ": CustomViewFlipRowHolder glass failed: " + t);
                    }
                }
            });
            XposedCompat.log(TAG + ": hooked CustomViewFlipRowHolder.updateResources$1");
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": hookCustomFocusHolder failed: " + t);
        }
    }

    /**
     * Walks entry.mSbn, its mIsFocusNotification flag, getNotification() and the extras Bundle to
     * read the boolean custom-background key. A null at any step, a false focus flag, non-Bundle
     * extras or any reflection failure all answer false. A notification whose shape cannot be read
     * therefore still gets the glass effect.
     */
    private static boolean hasFocusCustomBg(Object entry) {
        if (entry == null) return false;
        try {
            Object sbn = entry.getClass().getField("mSbn").get(entry);
            if (sbn == null) return false;
            if (!sbn.getClass().getField("mIsFocusNotification").getBoolean(sbn)) return false;
            Object n = sbn.getClass().getMethod("getNotification").invoke(sbn);
            if (n == null) return false;
            Object extras = n.getClass().getField("extras").get(n);
            if (extras instanceof Bundle) {
                return ((Bundle) extras).getBoolean("miui.focus.hasCustomBg", false);
            }
        } catch (Throwable ignored) {}
        return false;
    }
}
