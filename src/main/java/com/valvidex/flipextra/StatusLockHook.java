/*
 * Puts the device to sleep when the user double-taps the status bar on the outer screen. install
 * caches the config class's isFlipTinyScreen(Context) method if present, then hooks
 * dispatchTouchEvent on the first status bar view class that loads. handleTouch keeps the last
 * press and tap in static fields and treats a short, nearly still press as a tap. Two nearby taps
 * within the timeout count as a double tap and call goToSleep. A cooldown after each lock keeps
 * further quick taps from locking again.
 */
package com.valvidex.flipextra;

import android.content.Context;
import android.graphics.Point;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.reflect.Method;

public final class StatusLockHook {

    private static final String TAG = "FlipExtra/StatusLock";
    /**
     * Largest allowed gap between the first tap's release and the second's, checked at the second
     * release.
     */
    private static final long DOUBLE_TAP_TIMEOUT_MS = 350L;
    /**
     * For this long after a lock, taps are still recorded but cannot trigger another lock.
     */
    private static final long LOCK_COOLDOWN_MS = 600L;

    private static Method sIsFlipTinyScreenMethod;

    private static long sLastTapUpTime = 0L;
    private static float sLastTapX = 0F;
    private static float sLastTapY = 0F;
    private static long sDownTime = 0L;
    private static float sDownX = 0F;
    private static float sDownY = 0F;
    private static long sLastLockTime = 0L;
    private static boolean sTriedTinyScreenMethod = false;
    private static boolean sLoggedFirstTouch = false;

    public static void install(ClassLoader classLoader) {
        try {
            Class<?> miuiCfgCls = classLoader.loadClass("com.miui.utils.configs.MiuiConfigs");
            // A failed lookup is ignored; isOuterScreen then falls back to display checks.
            sIsFlipTinyScreenMethod = miuiCfgCls.getMethod("isFlipTinyScreen", Context.class);
            sIsFlipTinyScreenMethod.setAccessible(true);
        } catch (Throwable ignored) {
        }
        sTriedTinyScreenMethod = true;

        String[] candidate = new String[]{
            "com.android.systemui.statusbar.phone.PhoneStatusBarView",
            "com.android.systemui.statusbar.window.StatusBarWindowView"
        };

        boolean installed = false;
        // The loop stops at the first class that loads and hooks, so at most one view class
        // carries the hook.
        for (String cls : candidate) {
            try {
                Class<?> target = classLoader.loadClass(cls);
                XposedCompat.hookMethod(target, "dispatchTouchEvent", new Class[]{MotionEvent.class}, new XposedCompat.SimpleCallback() {
                    @Override
                    public void before(XposedCompat.HookParam param) {
                        // Runs before the view handles the event and never sets a result, so
                        // normal touch dispatch continues unchanged.
                        handleTouch((View) param.thisObject, (MotionEvent) param.args[0]);
                    }
                });
                installed = true;
                XposedCompat.log(TAG + ": hooked " + cls + ".dispatchTouchEvent");
                break;
            } catch (Throwable ignore) {
            }
        }

        if (!installed) {
            XposedCompat.log(TAG + ": no status bar view found");
        }
    }

    /**
     * Prefers the reflected config answer when it returns a Boolean. Otherwise a view with no
     * display is not outer, and any non-default display is outer. On the default display, the
     * physical mode size and then the real size are compared against fixed 1208 by 1392
     * dimensions. Sides are ordered first, so a 1392x1208 real size also matches.
     */
    private static boolean isOuterScreen(View view) {
        if (sIsFlipTinyScreenMethod != null) {
            try {
                Object result = sIsFlipTinyScreenMethod.invoke(null, view.getContext());
                if (result instanceof Boolean) {
                    return (Boolean) result;
                }
            } catch (Throwable ignored) {
                // fall back to display size detection below
            }
        }

        Display display = view.getDisplay();
        if (display == null) {
            return false;
        }

        if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
            return true;
        }

        try {
            Display.Mode mode = display.getMode();
            if (mode != null) {
                int w = mode.getPhysicalWidth();
                int h = mode.getPhysicalHeight();
                int shortSide = Math.min(w, h);
                int longSide = Math.max(w, h);
                if (shortSide == 1208 && longSide == 1392) {
                    return true;
                }
            }
        } catch (Throwable ignore) {
        }

        Point point = new Point();
        display.getRealSize(point);
        int shortSide = Math.min(point.x, point.y);
        int longSide = Math.max(point.x, point.y);
        return shortSide == 1208 && longSide == 1392;
    }

    private static void handleTouch(View view, MotionEvent ev) {
        if (view == null || ev == null) {
            return;
        }

        if (!XposedCompat.getBool("sysui_outer_double_tap_lock", true)) {
            return;
        }

        if (!isOuterScreen(view)) {
            return;
        }

        // Logs only the first qualifying ACTION_DOWN, showing that outer-screen events reach this
        // hook.
        if (!sLoggedFirstTouch && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            sLoggedFirstTouch = true;
            Display d = view.getDisplay();
            XposedCompat.log(TAG + ": outer touch received view=" + view.getClass().getSimpleName() + " displayId=" + (d == null ? -1 : d.getDisplayId()));
        }

        int action = ev.getActionMasked();
        int touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        long now = SystemClock.uptimeMillis();

        // A press only records its start here; whether it was a tap is judged at release against
        // these values.
        if (action == MotionEvent.ACTION_DOWN) {
            sDownTime = now;
            sDownX = ev.getRawX();
            sDownY = ev.getRawY();
            return;
        }

        // Moves and cancels are ignored, so a cancelled press simply stays stored until the next
        // down overwrites it.
        if (action != MotionEvent.ACTION_UP) {
            return;
        }

        // A press held over 250 ms is not a tap. For example, down at 1000 and up at 1300 is
        // dropped without changing the stored tap.
        if (now - sDownTime > 250) {
            return;
        }

        float dx = ev.getRawX() - sDownX;
        float dy = ev.getRawY() - sDownY;
        // Movement limit is twice the touch slop. With an 8 px slop the squared distance may reach
        // 256, that is 16 px.
        if (dx * dx + dy * dy > touchSlop * touchSlop * 4f) {
            return;
        }

        float curX = ev.getRawX();
        float curY = ev.getRawY();
        // Example: first tap released at 2000 and second at 2200. The 200 ms gap is within 350, so
        // the pair goes on to the cooldown and distance checks.
        if (now - sLastTapUpTime <= DOUBLE_TAP_TIMEOUT_MS) {
            // Inside the cooldown, the tap becomes the new first tap but no lock fires.
            if (now - sLastLockTime <= LOCK_COOLDOWN_MS) {
                sLastTapUpTime = now;
                sLastTapX = curX;
                sLastTapY = curY;
                return;
            }

            float tapDx = curX - sLastTapX;
            float tapDy = curY - sLastTapY;
            float thr = touchSlop * 3f;
            // The second tap must land within three touch slops of the first, 24 px for an 8 px
            // slop. A farther tap falls through and becomes the new first tap.
            if (tapDx * tapDx + tapDy * tapDy <= thr * thr) {
                // Clearing the last tap time makes the next tap start a fresh pair instead of
                // pairing with this one.
                sLastTapUpTime = 0L;
                sLastLockTime = now;
                goToSleep(view.getContext());
                return;
            }
        }

        // Any tap that did not lock becomes the first tap of a possible pair.
        sLastTapUpTime = now;
        sLastTapX = curX;
        sLastTapY = curY;
    }

    /**
     * PowerManager.goToSleep(long) is looked up by reflection and passed the current uptime as the
     * event time. Any failure is logged rather than thrown into touch dispatch.
     */
    private static void goToSleep(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                Method m = PowerManager.class.getMethod("goToSleep", long.class);
                m.invoke(pm, SystemClock.uptimeMillis());
                XposedCompat.log(TAG + ": goToSleep triggered");
            }
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": goToSleep failed: " + t);
        }
    }
}
