/*
 * Installs Xposed hooks in SystemUI so the phone status bar view can have alpha 0 while the remote
 * preference sysui_hide_outer_status_bar is on and MiuiConfigs.isFlipTinyScreen returns true for
 * the view's context. Otherwise it gets back the alpha it had when first seen. installHooks
 * resolves the classes and methods and builds invokers for isFlipTinyScreen and View.setAlpha. It
 * hands these and the preferences to three consumers: a SetAlphaHooker on View.setAlpha,
 * IndexedAction hooks on the view's onAttachedToWindow and onConfigurationChanged, and a
 * preference listener that also holds a main-looper Handler. applyAlpha and
 * shouldHideOuterStatusBar take these same invokers and preferences as arguments.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.invoke.VarHandle;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

public abstract class OuterStatusBarHider {

    /**
     * Weak keys let discarded views be collected; each value is the alpha a view had when
     * applyAlpha first saw it, used as the restore value.
     */
    public static final WeakHashMap viewAlphaCache = new WeakHashMap();

    public static void installHooks(XposedModuleInterface.PackageReadyParam packageReadyParam) {
        try {
            Class statusBarViewClass = packageReadyParam.getClassLoader().loadClass("com.android.systemui.statusbar.phone.PhoneStatusBarView");
            Class miuiConfigsClass = packageReadyParam.getClassLoader().loadClass("com.miui.utils.configs.MiuiConfigs");
            Method isFlipTinyScreen = ReflectionHelper.findMethod(miuiConfigsClass, "isFlipTinyScreen", Context.class);
            XposedModule module = ModuleHolder.module;
            XposedInterface.Invoker.Type originType = XposedInterface.Invoker.Type.ORIGIN;
            // ORIGIN invokers call the original method past any hooks, so calling setAlpha through
            // its invoker does not re-enter the setAlpha hook installed below.
            final XposedInterface.Invoker tinyScreenInvoker = ((XposedInterface.Invoker) ((XposedInterface.Invoker) module.getInvoker(isFlipTinyScreen)).setType(originType));
            Method setAlpha = ReflectionHelper.findMethod(View.class, "setAlpha", Float.TYPE);
            XposedModule alphaModule = ModuleHolder.module;
            final XposedInterface.Invoker setAlphaInvoker = ((XposedInterface.Invoker) ((XposedInterface.Invoker) alphaModule.getInvoker(setAlpha)).setType(originType));
            XposedModule prefsModule = ModuleHolder.module;
            final SharedPreferences remotePreferences = prefsModule.getRemotePreferences("mixflipmod");
            final Handler handler = new Handler(Looper.getMainLooper());
            SetAlphaHooker alphaHooker = new SetAlphaHooker(0);
            alphaHooker.statusBarViewClass = statusBarViewClass;
            alphaHooker.preferences = remotePreferences;
            alphaHooker.tinyScreenInvoker = tinyScreenInvoker;
            // Makes the hooker's field writes visible before the hook publishes it to other
            // threads; the later fences do the same for their objects.
            VarHandle.storeStoreFence();
            ReflectionHelper.hook(setAlpha, alphaHooker);
            // Each of the two lifecycle methods gets its own IndexedAction that shares the same
            // invokers and preferences.
            for (Object hookTarget : ComposeFactory.asList(new Method[]{ReflectionHelper.findMethod(statusBarViewClass, "onAttachedToWindow"), ReflectionHelper.findMethod(statusBarViewClass, "onConfigurationChanged", Configuration.class)})) {
                IndexedAction viewHook = new IndexedAction(5);
                viewHook.setAlphaInvoker = setAlphaInvoker;
                viewHook.preferences = remotePreferences;
                viewHook.tinyScreenInvoker = tinyScreenInvoker;
                VarHandle.storeStoreFence();
                ReflectionHelper.hook((Method) hookTarget, ReflectionHelper.toHooker(viewHook));
            }
            HideStatusBarPrefListener listener = new HideStatusBarPrefListener();
            listener.handler = handler;
            listener.setAlphaInvoker = setAlphaInvoker;
            listener.preferences = remotePreferences;
            listener.tinyScreenInvoker = tinyScreenInvoker;
            VarHandle.storeStoreFence();
            remotePreferences.registerOnSharedPreferenceChangeListener(listener);
        } catch (Throwable thrown) {
            // Reflection and hooking failures reach the caller unchecked.
            throw sneakyThrow(thrown);
        }
    }

    public static final void applyAlpha(XposedInterface.Invoker alphaInvoker, SharedPreferences sharedPreferences, XposedInterface.Invoker tinyScreenInvoker, View view) {
        WeakHashMap weakHashMap = viewAlphaCache;
        Object obj = weakHashMap.get(view);
        // Only the first-seen alpha is stored, so later alpha changes, including 0 applied while
        // hiding, never replace it.
        if (obj == null) {
            Float valueOf = Float.valueOf(view.getAlpha());
            weakHashMap.put(view, valueOf);
            obj = valueOf;
        }
        try {
            // For example, a view first seen at alpha 0.8 gets 0.0 while hiding applies and 0.8
            // again once either condition is false.
            alphaInvoker.invoke(view, shouldHideOuterStatusBar(sharedPreferences, tinyScreenInvoker, view) ? Float.valueOf(0.0f) : obj);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final boolean shouldHideOuterStatusBar(SharedPreferences sharedPreferences, XposedInterface.Invoker invoker, View view) {
        try {
            // The preference is read first, with default false, so isFlipTinyScreen runs only when
            // it is on. It is invoked with a null receiver as a static method, and any result
            // other than Boolean.TRUE counts as false.
            return sharedPreferences.getBoolean("sysui_hide_outer_status_bar", false) && EqualityUtil.areEqual(invoker.invoke(null, view.getContext()), Boolean.TRUE);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type lets callers write throw sneakyThrow(...) for flow
        // analysis; the cast to T is erased, so checked throwables pass through as they are.
        throw (T) thrown;
    }
}
