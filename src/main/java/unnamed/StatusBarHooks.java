/*
 * Installs the system UI hooks that hide the outer status bar on the flip screen. It reads the
 * module's remote preferences and finds a static flip-screen check taking a Context. With both, it
 * hooks the window manager add and update calls, the status bar window controller, inset
 * computation and window attachment. A thread-local shared by the setInsetsSize hook and the
 * controller hooks passes data between them. A preference listener posts to the main looper so
 * that changes can take effect.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.invoke.VarHandle;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class StatusBarHooks {

    /**
     * The set is backed by a WeakHashMap, so entries do not keep their windows reachable.
     */
    public static final Set hookedWindows = Collections.newSetFromMap(new WeakHashMap<>());

    public static final WeakHashMap flipState = new WeakHashMap<>();

    /**
     * Maps each insets provider to its last non-NONE size so that the size can be restored after
     * hiding.
     */
    public static final WeakHashMap savedInsets = new WeakHashMap<>();

    public static void hookSystemUi(XposedModuleInterface.PackageReadyParam param) {
        try {
            XposedModule module = ModuleHolder.module;
            module.getClass();
            // The chain.getClass() style calls here force a NullPointerException when the receiver
            // is null.
            SharedPreferences prefs = module.getRemotePreferences("mixflipmod");

            Handler mainHandler = new Handler(Looper.getMainLooper());

            ClassLoader cl = param.getClassLoader();
            Class cfg = cl.loadClass("com.miui.utils.configs.MiuiConfigs");
            cfg.getClass();
            Method isFlipScreen = ReflectionHelper.findMethod(cfg, "isFlipTinyScreen", Context.class);

            ClassLoader wl = param.getClassLoader();
            Class wm = wl.loadClass("android.view.WindowManagerGlobal");

            Method[] methods = wm.getDeclaredMethods();
            methods.getClass();
            ArrayList filtered = new ArrayList();
            for (Object o : methods) {
                Method m = (Method) o;
                // Keeps addView and updateViewLayout overloads whose first two parameters are
                // exactly View and ViewGroup.LayoutParams.
                if (SwitchComposable.setOf(new String[]{"addView", "updateViewLayout"}).contains(m.getName())
                        && m.getParameterTypes().length >= 2
                        && EqualityUtil.areEqual(m.getParameterTypes()[0], View.class)
                        && EqualityUtil.areEqual(m.getParameterTypes()[1], ViewGroup.LayoutParams.class)) {
                    filtered.add(m);
                }
            }
            Iterator iter = filtered.iterator();
            while (iter.hasNext()) {
                Method m = (Method) iter.next();
                m.getClass();
                // Each matching method gets its own hooker with the same preferences and flip
                // check.
                PrefsMethodHooker holder = new PrefsMethodHooker(2);
                holder.prefs = prefs;
                holder.flipCheck = isFlipScreen;
                VarHandle.storeStoreFence();
                ReflectionHelper.hook(m, holder);
            }

            ClassLoader sl = param.getClassLoader();
            Class swic = sl.loadClass("com.android.systemui.statusbar.window.StatusBarWindowControllerImpl");

            ClassLoader sl2 = param.getClassLoader();
            Class stateClass = sl2.loadClass("com.android.systemui.statusbar.window.StatusBarWindowControllerImpl$State");

            // One shared thread-local links the setInsetsSize hook with the apply and
            // layout-params hooks, so the same instance is passed to both.
            ThreadLocal insetRect = new ThreadLocal();

            ClassLoader il = param.getClassLoader();
            Class insetsFrameProvider = il.loadClass("android.view.InsetsFrameProvider");
            insetsFrameProvider.getClass();
            Method setInsetsSize = ReflectionHelper.findMethod(insetsFrameProvider, "setInsetsSize", Insets.class);

            InsetsSizeHooker sizeHook = new InsetsSizeHooker(0);
            sizeHook.threadLocal = insetRect;
            VarHandle.storeStoreFence();
            ReflectionHelper.hook(setInsetsSize, sizeHook);

            swic.getClass();
            stateClass.getClass();
            Method apply = ReflectionHelper.findMethod(swic, "apply", stateClass);
            Method getLayoutParams = ReflectionHelper.findMethod(swic, "getBarLayoutParamsForRotation", Integer.TYPE);

            List hookTargets = ComposeFactory.asList(new Method[]{apply, getLayoutParams});
            Iterator it2 = hookTargets.iterator();
            while (it2.hasNext()) {
                Method target = (Method) it2.next();
                BarParamsHooker applyHook = new BarParamsHooker(1);
                applyHook.threadLocal = insetRect;
                applyHook.prefs = prefs;
                applyHook.flipCheck = isFlipScreen;
                VarHandle.storeStoreFence();
                ReflectionHelper.hook(target, applyHook);
            }

            ClassLoader svl = param.getClassLoader();
            Class swv = svl.loadClass("com.android.systemui.statusbar.window.StatusBarWindowView");
            ClassLoader vtol = param.getClassLoader();
            Class vto = vtol.loadClass("android.view.ViewTreeObserver");
            ClassLoader compute = param.getClassLoader();
            Class oic = compute.loadClass("android.view.ViewTreeObserver$OnComputeInternalInsetsListener");
            ClassLoader iis = param.getClassLoader();
            Class nts = iis.loadClass("android.view.ViewTreeObserver$InternalInsetsInfo");

            swv.getClass();
            Method onAttached = ReflectionHelper.findMethod(swv, "onAttachedToWindow", new Class[0]);
            // Attachment hook captures the listener interface class, presumably for building a
            // listener reflectively.
            MultiLambda attachHook = new MultiLambda(16);
            attachHook.captured = oic;
            VarHandle.storeStoreFence();
            ReflectionHelper.hook(onAttached, ReflectionHelper.toHooker(attachHook));

            vto.getClass();
            nts.getClass();
            Method dispatchCompute = ReflectionHelper.findMethod(vto, "dispatchOnComputeInternalInsets", nts);
            ActionLambda computeHook = new ActionLambda(17);
            computeHook.first = prefs;
            computeHook.second = isFlipScreen;
            VarHandle.storeStoreFence();
            ReflectionHelper.hook(dispatchCompute, ReflectionHelper.toHooker(computeHook));

            // Registered last, after every hook is in place.
            PrefsChangeListener listener = new PrefsChangeListener(1);
            listener.handler = mainHandler;
            VarHandle.storeStoreFence();
            prefs.registerOnSharedPreferenceChangeListener(listener);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static final boolean shouldHideOuterBar(SharedPreferences prefs, Method isFlipScreen, View root) throws IllegalAccessException, InvocationTargetException {
        // Reading the preference first, with a default of false, skips the reflective call when
        // the feature is off.
        if (!prefs.getBoolean("sysui_hide_outer_status_bar", false)) {
            return false;
        }
        Context ctx = root.getContext();
        // Static invoke with the root's context; only an exact Boolean.TRUE result counts, so null
        // or false return false.
        Object val = isFlipScreen.invoke(null, ctx);
        return EqualityUtil.areEqual(val, Boolean.TRUE);
    }

    public static final void applyInsetsSize(WindowManager.LayoutParams wmlp, boolean hide) {
        // Reads providedInsets reflectively; anything other than an object array, including null,
        // leaves the params untouched.
        Object raw = ReflectionHelper.getField(wmlp, "providedInsets");

        Object[] arr = null;
        if (raw instanceof Object[]) {
            arr = (Object[]) raw;
        }

        if (arr == null) {
            return;
        }

        ArrayList nonNull = new ArrayList();
        int i = 0;
        int len = arr.length;
        while (i < len) {
            Object cur = arr[i];
            if (cur != null) {
                nonNull.add(cur);
            }
            i++;
        }

        Iterator it = nonNull.iterator();
        while (it.hasNext()) {
            Object entry = it.next();
            Object typeObj = ReflectionHelper.callMethod(entry, "getType");
            // Only providers whose getType result equals the integer 1 are changed.
            if (!EqualityUtil.areEqual(typeObj, 1)) {
                continue;
            }

            Object raw2 = ReflectionHelper.callMethod(entry, "getInsetsSize");
            Insets insets = null;
            if (raw2 instanceof Insets) {
                insets = (Insets) raw2;
            }

            // Keep the original size so it can be restored once the bar is shown again
            if (!savedInsets.containsKey(entry) || !EqualityUtil.areEqual(insets, Insets.NONE)) {
                // Example: the first call sees a top of 80, saves it, and hide sets NONE. A later
                // show call sees NONE on a known key, skips saving, and restores 80.
                savedInsets.put(entry, insets);
            }

            Insets target;
            if (hide) {
                target = Insets.NONE;
            } else {
                Object saved = savedInsets.get(entry);
                target = (Insets) saved;
            }

            // The same provider objects are changed in place, so the layout params carry the new
            // size without being reassigned.
            ReflectionHelper.callMethod(entry, "setInsetsSize", target);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
