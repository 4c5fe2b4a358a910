/*
 * Hooks the control-center plugin inside SystemUI so that it behaves correctly when the compact
 * panel style is active. Only the plugin-factory hook is armed at install. When SystemUI creates
 * the context for one of the two plugin components, that context's class loader is used to hook
 * the plugin's own classes, once. The set_style hook records compact mode in sIsCompact, and most
 * later hooks read it, so regular mode passes through untouched. Several hooks work in pairs: the
 * before callback sets a thread-local marker or swaps a field or map entry, and the after callback
 * clears or restores it.
 */
package com.valvidex.flipextra;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Hooks the control center plugin code running in com.android.systemui to support
 * the compact panel style.
 */
public final class ControlCenterOuterHook {

    /**
     * Prefix for every log line written by this class.
     */
    private static final String TAG = "FlipExtra/CtrlCenter";
    /**
     * Package a plugin component must belong to before its class loader is used.
     */
    private static final String PLUGIN_PKG = "miui.systemui.plugin";
    /**
     * One of the two plugin component class names that trigger hookPlugin.
     */
    private static final String CTRL_CENTER_CLS = "miui.systemui.controlcenter.MiuiControlCenter";
    /**
     * The other accepted component; its context's class loader is used just like the control
     * center's.
     */
    private static final String QS_TILE_PLUGIN_CLS = "miui.systemui.quicksettings.LocalMiuiQSTilePlugin";
    /**
     * Factory class loaded from the SystemUI class loader given to install; its
     * createPluginContext result provides the plugin class loader.
     */
    private static final String PLUGIN_FACTORY_CLS = "com.android.systemui.shared.plugins.PluginInstance$PluginFactory";

    /**
     * Set true only at the end of a hookPlugin pass whose outer try did not throw. It is volatile
     * so the cheap check in the factory callback sees it from any thread, and hookPlugin checks it
     * again under its lock.
     */
    private static volatile boolean sPluginHooked = false;
    /**
     * Written by the set_style hook and read by nearly every other hook. It starts false, so
     * nothing is altered until set_style is seen with COMPACT.
     */
    private static volatile boolean sIsCompact = false;
    /**
     * Per-thread marker that is TRUE only while one of the bracketed methods runs on that thread;
     * the getStyle hook reads it to decide whether to report VERTICAL.
     */
    private static final ThreadLocal<Boolean> sInAvailable = new ThreadLocal<>();

    /**
     * Static holder only; never instantiated.
     */
    private ControlCenterOuterHook() {
    }

    /**
     * Arms the factory hook only. The plugin classes are reached through the class loader of the
     * context the factory returns, not through cl.
     */
    public static void install(final ClassLoader cl) {
        try {
            // If the factory class cannot be loaded, the catch logs the reason and nothing is
            // hooked.
            XposedCompat.hookAllMethods(cl.loadClass(PLUGIN_FACTORY_CLS),
                    "createPluginContext", new XposedCompat.SimpleCallback() {
                @Override
                public void after(XposedCompat.HookParam param) {
                    // Once the plugin hooks are in place, every later plugin context creation
                    // returns here without further work.
                    if (sPluginHooked) {
                        return;
                    }
                    // The setting is read on every creation, with a default of false, so enabling
                    // it later still takes effect at the next plugin context that is built.
                    if (!XposedCompat.getBool("sysui_control_center", false)) {
                        return;
                    }
                    // Null when neither known field holds a ComponentName, and such factories are
                    // ignored.
                    ComponentName comp = readComponentName(param.thisObject);
                    if (comp == null || !PLUGIN_PKG.equals(comp.getPackageName())) {
                        return;
                    }
                    String cls = comp.getClassName();
                    // ctrlcenter OR QS-tile plugin: use the plugin context's classloader
                    if (!CTRL_CENTER_CLS.equals(cls) && !QS_TILE_PLUGIN_CLS.equals(cls)) {
                        return;
                    }
                    // Read in the after callback, so this is the context the original method
                    // already built.
                    Object result = param.getResult();
                    if (!(result instanceof ContextWrapper)) {
                        return;
                    }
                    // A null loader leaves nothing to hook, so the flag stays false and a later
                    // creation can try again.
                    ClassLoader pluginCl = ((ContextWrapper) result).getClassLoader();
                    if (pluginCl != null) {
                        // hookPlugin is synchronized and rechecks the flag, so two threads passing
                        // the early check cannot both install the hooks.
                        hookPlugin(pluginCl);
                    }
                }
            });
            XposedCompat.log(TAG + ": armed PluginFactory.createPluginContext hook");
        } catch (Throwable t) {
            XposedCompat.log(TAG + ": install skipped: " + t);
        }
    }

    /**
     * Reads the plugin's ComponentName from a PluginFactory instance via reflection.
     */
    private static ComponentName readComponentName(Object factory) {
        if (factory == null) {
            return null;
        }
        // Tries both field names in order, on the factory's own class only, because
        // getDeclaredField does not search superclasses. A missing field, an access failure or a
        // value of another type falls through to the next name.
        for (String name : new String[]{"componentName", "mComponentName"}) {
            try {
                Field f = factory.getClass().getDeclaredField(name);
                f.setAccessible(true);
                Object v = f.get(factory);
                if (v instanceof ComponentName) {
                    return (ComponentName) v;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Installs every plugin-side hook against cl. The flag is set only after the whole pass, so if
     * the Style enum or the style controller cannot be loaded, the outer catch logs the failure
     * and the next plugin context retries.
     */
    private static synchronized void hookPlugin(ClassLoader cl) {
        if (sPluginHooked) {
            return;
        }
        try {
            Class<?> styleEnum = cl.loadClass(
                    "miui.systemui.controlcenter.panel.main.MainPanelController$Style");
            // Enum constants are fetched once and later compared by reference, which holds for
            // constants of one enum class from one class loader.
            final Object styleCompact = styleEnum.getField("COMPACT").get(null);
            final Object styleVertical = styleEnum.getField("VERTICAL").get(null);

            Class<?> styleCtrlCls = cl.loadClass(
                    "miui.systemui.controlcenter.panel.main.MainPanelStyleController");
            // The first argument of set_style decides the flag by identity: COMPACT makes it true
            // and any other value makes it false. Calls without arguments leave it unchanged.
            XposedCompat.hookAllMethods(styleCtrlCls, "set_style", new XposedCompat.SimpleCallback() {
                @Override
                public void before(XposedCompat.HookParam param) {
                    if (param.args != null && param.args.length > 0) {
                        sIsCompact = (param.args[0] == styleCompact);
                    }
                }
            });
            // Setting a result in before stands in for the original return. When compact mode is
            // on and the thread is inside a bracketed method, getStyle reports VERTICAL. The same
            // call made anywhere else falls through to the original.
            XposedCompat.hookAllMethods(styleCtrlCls, "getStyle", new XposedCompat.SimpleCallback() {
                @Override
                public void before(XposedCompat.HookParam param) {
                    if (!sIsCompact) {
                        return;
                    }
                    if (Boolean.TRUE.equals(sInAvailable.get())) {
                        param.setResult(styleVertical);
                    }
                }
            });

            // While these available() calls run, getStyle() reports VERTICAL in compact mode
            for (String cls : new String[]{
                    "miui.systemui.controlcenter.panel.main.qs.EditButtonController",
                    "miui.systemui.controlcenter.panel.main.qs.QSListController",
                    "miui.systemui.controlcenter.panel.main.qs.CompactQSListController",
                    "miui.systemui.controlcenter.panel.main.devicecenter.entry.DeviceCenterEntryController",
                    "miui.systemui.controlcenter.panel.main.devicecontrol.DeviceControlsEntryController"
            }) {
                // Each class is hooked in its own try, so a class that cannot be found skips only
                // its own bracket.
                try {
                    // The before and after callbacks bracket available(), so getStyle calls made
                    // during it on this thread see the marker.
                    XposedCompat.hookAllMethods(cl.loadClass(cls), "available", new XposedCompat.Callback() {
                        @Override
                        public void before(XposedCompat.HookParam param) {
                            sInAvailable.set(Boolean.TRUE);
                        }

                        @Override
                        public void after(XposedCompat.HookParam param) {
                            // remove rather than setting FALSE, so the thread-local holds nothing
                            // outside the bracket.
                            sInAvailable.remove();
                        }
                    });
                } catch (Throwable ignored) {
                }
            }

            // QSTileItemView.onFinishInflate$lambda$2 also sees the VERTICAL style
            try {
                // Same marker bracket as available(), placed around this lambda so the getStyle
                // calls inside it get VERTICAL in compact mode.
                XposedCompat.hookAllMethods(
                        cl.loadClass("miui.systemui.controlcenter.qs.tileview.QSTileItemView"),
                        "onFinishInflate$lambda$2", new XposedCompat.Callback() {
                    @Override
                    public void before(XposedCompat.HookParam param) {
                        sInAvailable.set(Boolean.TRUE);
                    }

                    @Override
                    public void after(XposedCompat.HookParam param) {
                        sInAvailable.remove();
                    }
                });
            } catch (Throwable ignored) {
            }

            // Resources.getDimensionPixelSize: device item width -> 216 in compact mode,
            // matched by the exact resource id
            int deviceItemWidthId = 0;
            // deviceItemWidthId stays 0 if the lookup throws. The adapter callback below then
            // skips the width reset, and the Resources hook is not installed.
            try {
                // The id is read from the plugin's own R$dimen static field, so it matches the id
                // the plugin passes to Resources.
                deviceItemWidthId = cl.loadClass("miui.systemui.controlcenter.R$dimen")
                        .getField("device_center_device_item_width").getInt(null);
                // A final copy is needed so the anonymous callback can capture the id.
                final int itemWidthId = deviceItemWidthId;
                // The hook sits on the framework Resources class, not a plugin class, so the id
                // comparison is the only filter. Any caller asking for this id while compact mode
                // is on gets 216, and every other id or mode runs the original.
                XposedCompat.hookAllMethods(Resources.class, "getDimensionPixelSize",
                        new XposedCompat.SimpleCallback() {
                    @Override
                    public void before(XposedCompat.HookParam param) {
                        if (!sIsCompact) {
                            return;
                        }
                        Object[] a = param.args;
                        // Hook arguments arrive boxed, so the id is checked as an Integer before
                        // it is unboxed and compared.
                        if (a != null && a.length > 0
                                && a[0] instanceof Integer
                                && ((Integer) a[0]) == itemWidthId) {
                            param.setResult(216);
                        }
                    }
                });
            } catch (Throwable ignored) {
            }

            // DeviceCenterCardController._adapter$1.onCreateViewHolder/onBindViewHolder:
            //    flex-basis 0.33 + width 216 in compact mode, regular size otherwise
            try {
                Class<?> adapterCls = cl.loadClass(
                        "miui.systemui.controlcenter.panel.main.devicecenter.devices"
                        + ".DeviceCenterCardController$_adapter$1");
                // Either the real dimen id or 0 when the lookup failed; 0 disables the
                // regular-mode width reset.
                final int itemWidthId = deviceItemWidthId;
                // One callback serves both adapter methods. After onCreateViewHolder the returned
                // holder is used; onBindViewHolder returns nothing, so getResult is null and its
                // first argument, the holder, is used instead.
                XposedCompat.SimpleCallback deviceWidthCb = new XposedCompat.SimpleCallback() {
                    @Override
                    public void after(XposedCompat.HookParam param) {
                        Object holder = param.getResult();
                        if (holder == null) {
                            Object[] a = param.args;
                            if (a != null && a.length > 0) {
                                holder = a[0];
                            }
                        }
                        if (holder == null) {
                            return;
                        }
                        // The test is a substring match on the simple class name, so any holder
                        // class whose name contains either word is left alone.
                        String holderCls = holder.getClass().getSimpleName();
                        // Skip Empty/Other view holder types
                        if (holderCls.contains("Empty") || holderCls.contains("Other")) {
                            return;
                        }
                        // public field itemView
                        Object iv;
                        try {
                            // itemView is read through getField, which only finds public fields,
                            // including inherited ones.
                            iv = holder.getClass().getField("itemView").get(holder);
                        } catch (Throwable t) {
                            return;
                        }
                        if (!(iv instanceof View)) {
                            return;
                        }
                        View view = (View) iv;
                        ViewGroup.LayoutParams lp = view.getLayoutParams();
                        // A MATCH_PARENT width is left alone in both modes, as are views without
                        // layout params.
                        if (lp == null || lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                            return;
                        }
                        try {
                            if (sIsCompact) {
                                try {
                                    // Invoked reflectively, so it only takes effect when the
                                    // params class has setFlexBasisPercent(float). With other
                                    // params the call is skipped and the width is still set.
                                    lp.getClass().getMethod("setFlexBasisPercent", float.class)
                                            .invoke(lp, 0.33f);
                                } catch (Throwable ignored) {
                                }
                                lp.width = 216;
                                // Reassigning the params is what makes the view lay out again with
                                // the changed values.
                                view.setLayoutParams(lp);
                            } else {
                                // Regular mode: reset flex-basis to -1 and width from
                                // device_center_device_item_width after leaving compact mode.
                                boolean changed = false;
                                try {
                                    lp.getClass().getMethod("setFlexBasisPercent", float.class)
                                            .invoke(lp, -1.0f);
                                    changed = true;
                                } catch (Throwable ignored) {
                                }
                                if (itemWidthId != 0) {
                                    try {
                                        // This goes through the hooked Resources method, but
                                        // sIsCompact is false here, so the real dimen value comes
                                        // back rather than 216.
                                        int regularPx = view.getResources().getDimensionPixelSize(itemWidthId);
                                        if (regularPx > 0 && lp.width != regularPx) {
                                            lp.width = regularPx;
                                            changed = true;
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                }
                                if (changed) {
                                    view.setLayoutParams(lp);
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                };
                XposedCompat.hookAllMethods(adapterCls, "onCreateViewHolder", deviceWidthCb);
                XposedCompat.hookAllMethods(adapterCls, "onBindViewHolder", deviceWidthCb);
            } catch (Throwable ignored) {
            }

            // DeviceCenterCardController: getMode by device count -> COLLAPSED/1_ROW/2_ROWS,
            //        justifyContent START -> END
            try {
                Class<?> modeEnum = cl.loadClass(
                        "miui.systemui.controlcenter.panel.main.devicecenter.entry"
                        + ".DeviceCenterEntryViewHolder$Mode");
                // Mode constants resolved once and returned as-is from the getMode hook.
                final Object MODE_COLLAPSED = modeEnum.getField("MODE_COLLAPSED").get(null);
                final Object MODE_1_ROW = modeEnum.getField("MODE_1_ROW").get(null);
                final Object MODE_2_ROWS = modeEnum.getField("MODE_2_ROWS").get(null);

                Class<?> dcCardCls = cl.loadClass(
                        "miui.systemui.controlcenter.panel.main.devicecenter.devices"
                        + ".DeviceCenterCardController");
                // at most 1 device -> collapsed, up to 3 -> one row, more -> two rows
                XposedCompat.hookAllMethods(dcCardCls, "getMode", new XposedCompat.SimpleCallback() {
                    @Override
                    public void before(XposedCompat.HookParam param) {
                        // Outside compact mode the original getMode decides.
                        if (!sIsCompact || param.thisObject == null) {
                            return;
                        }
                        try {
                            // deviceItems is looked up on the controller's own declared fields. If
                            // it is missing or not a List, no result is set and the original
                            // getMode runs.
                            Field deviceItemsField =
                                    param.thisObject.getClass().getDeclaredField("deviceItems");
                            deviceItemsField.setAccessible(true);
                            Object list = deviceItemsField.get(param.thisObject);
                            if (list instanceof List) {
                                int count = ((List<?>) list).size();
                                if (count <= 1) {
                                    param.setResult(MODE_COLLAPSED);
                                } else if (count <= 3) {
                                    param.setResult(MODE_1_ROW);
                                } else {
                                    param.setResult(MODE_2_ROWS);
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                });
                // justifyContent START (0) -> END (5) on both the card controller and
                // FlexboxLayoutManager.
                XposedCompat.SimpleCallback justifyEndCb = new XposedCompat.SimpleCallback() {
                    @Override
                    public void before(XposedCompat.HookParam param) {
                        if (!sIsCompact) {
                            return;
                        }
                        // The argument array is changed in place, so the original method receives
                        // 5 in place of 0. Other values, and every call outside compact mode, pass
                        // through unchanged.
                        Object[] a = param.args;
                        if (a != null && a.length > 0
                                && a[0] instanceof Integer && ((Integer) a[0]) == 0) {
                            a[0] = 5;
                        }
                    }
                };
                // The same callback is attached to both classes so the two stay consistent.
                XposedCompat.hookAllMethods(dcCardCls, "setJustifyContent", justifyEndCb);
                // FlexboxLayoutManager is loaded through the plugin class loader. If that fails,
                // the getMode and card-controller hooks above are already installed and stay
                // active.
                XposedCompat.hookAllMethods(cl.loadClass(
                        "com.google.android.flexbox.FlexboxLayoutManager"),
                        "setJustifyContent", justifyEndCb);
            } catch (Throwable ignored) {
            }

            // DeviceCenterController.handleDeviceListUpdate: trim > 5 devices
            try {
                Class<?> dcCtrlCls = cl.loadClass(
                        "miui.systemui.devicecenter.DeviceCenterController");
                // Per-thread stash of the full list, carried from before to after of the same
                // call.
                final ThreadLocal<Object> savedDeviceList = new ThreadLocal<>();
                XposedCompat.hookAllMethods(dcCtrlCls, "handleDeviceListUpdate", new XposedCompat.Callback() {
                    @Override
                    public void before(XposedCompat.HookParam param) {
                        if (!sIsCompact || param.thisObject == null) {
                            return;
                        }
                        try {
                            Field deviceListField =
                                    param.thisObject.getClass().getDeclaredField("deviceList");
                            deviceListField.setAccessible(true);
                            Object listObj = deviceListField.get(param.thisObject);
                            if (listObj instanceof List) {
                                List<?> list = (List<?>) listObj;
                                // Example: with 8 devices, the field holds a new list of the first
                                // 5 while the original runs, and the untouched 8-item list is put
                                // back afterwards. A copy is made because subList is only a view
                                // of the original list.
                                if (list.size() > 5) {
                                    savedDeviceList.set(listObj);
                                    deviceListField.set(param.thisObject,
                                            new ArrayList<>(list.subList(0, 5)));
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }

                    @Override
                    public void after(XposedCompat.HookParam param) {
                        // Nothing is stashed when compact mode is off, there are 5 or fewer
                        // devices, or the swap failed, and then after does nothing. The stash is
                        // removed before restoring so it cannot carry over to a later call even if
                        // restoring throws.
                        Object saved = savedDeviceList.get();
                        if (saved != null) {
                            savedDeviceList.remove();
                            try {
                                Field deviceListField =
                                        param.thisObject.getClass().getDeclaredField("deviceList");
                                deviceListField.setAccessible(true);
                                deviceListField.set(param.thisObject, saved);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                });
            } catch (Throwable ignored) {
            }

            // MainPanelAnimController.onShown: fully show the panel view and mainPanelContainer
            try {
                Class<?> animControllerCls = cl.loadClass(
                        "miui.systemui.controlcenter.panel.main.MainPanelAnimController");
                // Both fields are resolved when the hook is installed. A missing field skips the
                // whole onShown hook.
                final Field mainContainerField =
                        animControllerCls.getDeclaredField("mainPanelContainer");
                final Field blurUtilsExtField =
                        animControllerCls.getDeclaredField("blurUtilsExt");
                mainContainerField.setAccessible(true);
                blurUtilsExtField.setAccessible(true);
                XposedCompat.hookAllMethods(animControllerCls, "onShown",
                        new XposedCompat.SimpleCallback() {
                    @Override
                    public void after(XposedCompat.HookParam param) {
                        // Runs after the original onShown, so these values overwrite whatever it
                        // left behind.
                        if (!sIsCompact || param.thisObject == null) {
                            return;
                        }
                        try {
                            // getMethod finds public methods, inherited ones included.
                            Method getViewMethod =
                                    param.thisObject.getClass().getMethod("getView");
                            Object selfView = getViewMethod.invoke(param.thisObject);
                            if (selfView instanceof View) {
                                View sv = (View) selfView;
                                // Full opacity and unit scale on both axes.
                                sv.setAlpha(1f);
                                sv.setScaleX(1f);
                                sv.setScaleY(1f);
                            }
                            Object mainContainer = mainContainerField.get(param.thisObject);
                            Object blurUtilsExt = blurUtilsExtField.get(param.thisObject);
                            if (mainContainer instanceof View) {
                                View container = (View) mainContainer;
                                container.setVisibility(View.VISIBLE);
                                container.setAlpha(1f);
                                // resync the container blur with the restored alpha
                                if (blurUtilsExt != null) {
                                    // Looked up on each call on blurUtilsExt's runtime class; a
                                    // missing method ends the callback through the catch.
                                    Method applyAlphaScale =
                                            blurUtilsExt.getClass().getMethod(
                                                    "applyAlphaScale", View.class, float.class);
                                    applyAlphaScale.invoke(blurUtilsExt, container, 1f);
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                });
            } catch (Throwable ignored) {
            }

            // DetailPanelTilesDelegate.prepareShow: in compact mode, temporarily replace a
            // QSCardItemView entry of the views map with a QSTileItemIconView for the same
            // spec; the original entry is put back afterwards.
            try {
                // Any class, method, field or constructor that cannot be found below sends the
                // group to the catch, which logs it and installs nothing from it.
                Class<?> tilesDelegateCls = cl.loadClass(
                        "miui.systemui.controlcenter.panel.secondary.detail.DetailPanelTilesDelegate");
                Class<?> qsCardItemViewCls = cl.loadClass(
                        "miui.systemui.controlcenter.qs.tileview.QSCardItemView");
                Class<?> iconViewCls = cl.loadClass(
                        "miui.systemui.controlcenter.qs.tileview.QSTileItemIconView");
                Class<?> secondaryParamsCls = cl.loadClass(
                        "miui.systemui.controlcenter.panel.secondary.SecondaryParamsKt");
                Class<?> detailAdapterCls = cl.loadClass(
                        "com.android.systemui.plugins.qs.DetailAdapter");
                Class<?> qsTileCls = cl.loadClass(
                        "com.android.systemui.plugins.qs.QSTile");

                // Resolved once at install. Declared members need setAccessible before they are
                // invoked.
                final Method getViewsMethod =
                        tilesDelegateCls.getDeclaredMethod("getViews");
                final Method getTilesMethod =
                        tilesDelegateCls.getDeclaredMethod("getTiles");
                final Method updateViewBlurMethod =
                        tilesDelegateCls.getDeclaredMethod("updateViewBlur", qsTileCls, View.class);
                final Method fromMethod =
                        secondaryParamsCls.getDeclaredMethod("from", detailAdapterCls);
                final Field sysUiContextField =
                        tilesDelegateCls.getDeclaredField("sysUIContext");
                final Constructor<?> iconViewCtor =
                        iconViewCls.getConstructor(Context.class, Context.class, boolean.class, boolean.class);
                getViewsMethod.setAccessible(true);
                getTilesMethod.setAccessible(true);
                updateViewBlurMethod.setAccessible(true);
                fromMethod.setAccessible(true);
                sysUiContextField.setAccessible(true);

                // Keyed by tile spec and never cleared, so each spec gets at most one fake view,
                // reused on later prepareShow calls.
                final Map<String, ViewGroup> compactFakeViews = new HashMap<>();
                // Holds {views map, spec, original view} so that after can restore exactly the
                // entry swapped in before on the same thread.
                final ThreadLocal<Object[]> savedFakeEntry = new ThreadLocal<>();

                XposedCompat.hookAllMethods(tilesDelegateCls, "prepareShow", new XposedCompat.Callback() {
                    @Override
                    public void before(XposedCompat.HookParam param) {
                        if (!sIsCompact || param.thisObject == null) {
                            return;
                        }
                        Object[] a = param.args;
                        // The first argument is required, since the spec is derived from it.
                        if (a == null || a.length == 0 || a[0] == null) {
                            return;
                        }
                        try {
                            // a[0] carries the DetailAdapter; from() maps it to the tile spec
                            Object detailObj = a[0];
                            // getAdapter is called through its public method on the argument's
                            // runtime class.
                            Object adapter = detailObj.getClass().getMethod("getAdapter").invoke(detailObj);
                            if (adapter == null) {
                                return;
                            }
                            // from is static, hence the null receiver; a non-String result would
                            // throw and end in the logging catch.
                            String spec = (String) fromMethod.invoke(null, adapter);
                            if (spec == null) {
                                return;
                            }
                            @SuppressWarnings("unchecked")
                            Map<String, ViewGroup> views =
                                    (Map<String, ViewGroup>) getViewsMethod.invoke(param.thisObject);
                            if (views == null) {
                                return;
                            }
                            ViewGroup origView = views.get(spec);
                            // Only entries that are QSCardItemView instances are swapped; any
                            // other view type is left in place.
                            if (origView == null || !qsCardItemViewCls.isInstance(origView)) {
                                return;
                            }
                            // Reuse a previously created fake view for this spec.
                            ViewGroup fakeView = compactFakeViews.get(spec);
                            if (fakeView == null) {
                                // The fake view is built from the delegate's own context and its
                                // sysUIContext field, with the fixed flags (true, false) passed to
                                // the constructor.
                                Context ctx = (Context) param.thisObject.getClass()
                                        .getMethod("getContext").invoke(param.thisObject);
                                Context sysUiCtx = (Context) sysUiContextField.get(param.thisObject);
                                fakeView = (ViewGroup) iconViewCtor.newInstance(ctx, sysUiCtx, true, false);
                                compactFakeViews.put(spec, fakeView);
                            }
                            // Apply the tile's blur to the fake view.
                            Map<?, ?> tilesMap = (Map<?, ?>) getTilesMethod.invoke(param.thisObject);
                            Object baseTile = (tilesMap != null) ? tilesMap.get(spec) : null;
                            if (baseTile != null) {
                                updateViewBlurMethod.invoke(param.thisObject, baseTile, fakeView);
                            }
                            // The swap happens before the original prepareShow runs, so the
                            // original sees the fake view under this spec. The saved triple is
                            // recorded only after the swap, so after restores only when a swap
                            // took place.
                            views.put(spec, fakeView);
                            savedFakeEntry.set(new Object[]{views, spec, origView});
                            XposedCompat.log(TAG + ": prepareShow swapped fakeView for spec=" + spec
                                    + " orig=" + origView.getClass().getSimpleName());
                        } catch (Throwable t) {
                            XposedCompat.log(TAG + ": compact fakeView swap failed: " + t);
                        }
                    }

                    @Override
                    public void after(XposedCompat.HookParam param) {
                        // Nothing is saved when before returned early or failed, and then the map
                        // is left as the original call left it.
                        Object[] saved = savedFakeEntry.get();
                        if (saved == null) {
                            return;
                        }
                        // Cleared before restoring so the triple cannot leak to a later call even
                        // if the put throws.
                        savedFakeEntry.remove();
                        try {
                            @SuppressWarnings("unchecked")
                            Map<String, ViewGroup> views = (Map<String, ViewGroup>) saved[0];
                            views.put((String) saved[1], (ViewGroup) saved[2]);
                        } catch (Throwable ignored) {
                        }
                    }
                });
            } catch (Throwable t) {
                XposedCompat.log(TAG + ": DetailPanelTilesDelegate hook skipped: " + t);
            }

            // CompactQSCardController.onCreate: capture the live instance so that
            // QSController.getTile can return the matching QSRecord by spec in compact mode.
            try {
                final Class<?> compactCardCls = cl.loadClass(
                        "miui.systemui.controlcenter.panel.main.qs.CompactQSCardController");
                final Class<?> qsControllerCls = cl.loadClass(
                        "miui.systemui.controlcenter.qs.QSController");
                final Class<?> qsRecordCls = cl.loadClass(
                        "miui.systemui.controlcenter.panel.main.qs.QSRecord");
                // qsRecords and getSpec are resolved at install; a missing member skips both hooks
                // of this group.
                final Field qsRecordsField =
                        compactCardCls.getDeclaredField("qsRecords");
                qsRecordsField.setAccessible(true);
                final Method qsRecordGetSpec = qsRecordCls.getMethod("getSpec");

                // Holds the most recent CompactQSCardController whose onCreate finished. Each
                // onCreate overwrites it and nothing clears it.
                final AtomicReference<Object> compactCtrlRef =
                        new AtomicReference<>();
                XposedCompat.hookAllMethods(compactCardCls, "onCreate",
                        new XposedCompat.SimpleCallback() {
                    @Override
                    public void after(XposedCompat.HookParam param) {
                        if (param.thisObject != null) {
                            compactCtrlRef.set(param.thisObject);
                        }
                    }
                });

                XposedCompat.hookAllMethods(qsControllerCls, "getTile",
                        new XposedCompat.SimpleCallback() {
                    @Override
                    public void before(XposedCompat.HookParam param) {
                        // Only String specs are served in compact mode; everything else goes to
                        // the original getTile.
                        if (!sIsCompact || param.args == null || param.args.length == 0 ||
                                !(param.args[0] instanceof String)) {
                            return;
                        }
                        final String spec = (String) param.args[0];
                        final Object compactCtrl = compactCtrlRef.get();
                        // Before any compact card controller has been created, the original
                        // getTile answers.
                        if (compactCtrl == null) {
                            return;
                        }
                        try {
                            Object records = qsRecordsField.get(compactCtrl);
                            if (!(records instanceof List)) {
                                return;
                            }
                            // Linear search in list order, where the first record whose spec
                            // matches becomes the result. If none match, or the field is not a
                            // List, the original getTile runs.
                            for (Object rec : (List<?>) records) {
                                // spec is known to be non-null, so equals also copes with a record
                                // whose getSpec returns null.
                                if (rec != null && spec.equals(qsRecordGetSpec.invoke(rec))) {
                                    param.setResult(rec);
                                    return;
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                });
            } catch (Throwable t) {
                XposedCompat.log(TAG + ": CompactQSCardController/QSController.getTile hook skipped: " + t);
            }

            // DetailPanelAnimator.expand: log the animation source and fake view in compact mode
            try {
                // Logging only: the fields are read after expand returns, and nothing is changed.
                Class<?> animatorCls = cl.loadClass(
                        "miui.systemui.controlcenter.panel.secondary.detail.DetailPanelAnimator");
                final Field fromViewField = animatorCls.getDeclaredField("fromView");
                final Field animValueField = animatorCls.getDeclaredField("animValue");
                final Method getFakeViewMethod = animatorCls.getDeclaredMethod("getFakeView");
                fromViewField.setAccessible(true);
                animValueField.setAccessible(true);
                getFakeViewMethod.setAccessible(true);
                XposedCompat.hookAllMethods(animatorCls, "expand", new XposedCompat.SimpleCallback() {
                    @Override
                    public void after(XposedCompat.HookParam param) {
                        if (!sIsCompact || param.thisObject == null) {
                            return;
                        }
                        try {
                            Object fromView = fromViewField.get(param.thisObject);
                            Object fakeView = getFakeViewMethod.invoke(param.thisObject);
                            Object animValue = animValueField.get(param.thisObject);
                            XposedCompat.log(TAG + ": expand fromView="
                                    + (fromView != null ? fromView.getClass().getSimpleName() : "null")
                                    + " fakeView="
                                    + (fakeView != null ? fakeView.getClass().getSimpleName() : "null")
                                    + " animValue=" + animValue);
                        } catch (Throwable ignored) {
                        }
                    }
                });
            } catch (Throwable ignored) {
            }

            // DetailPanelAnimator.checkAndUpdateFromView: in compact mode, accept the
            // source view while its item frame is still attached to a window
            try {
                // The animator class is loaded again in its own try, so a failure in the logging
                // group above cannot keep this hook from being installed.
                Class<?> animatorCls = cl.loadClass(
                        "miui.systemui.controlcenter.panel.secondary.detail.DetailPanelAnimator");
                final Field fromViewField = animatorCls.getDeclaredField("fromView");
                fromViewField.setAccessible(true);
                XposedCompat.hookAllMethods(animatorCls, "checkAndUpdateFromView",
                        new XposedCompat.SimpleCallback() {
                    @Override
                    public void after(XposedCompat.HookParam param) {
                        if (!sIsCompact || param.thisObject == null) {
                            return;
                        }
                        // A TRUE result from the original is kept; only other results are
                        // reconsidered.
                        if (Boolean.TRUE.equals(param.getResult())) {
                            return;
                        }
                        try {
                            Object fromView = fromViewField.get(param.thisObject);
                            if (fromView != null) {
                                // getItemFrame is called through its public method. The result
                                // becomes TRUE only when the frame is a View attached to a window;
                                // otherwise the original result stands.
                                Object itemFrame = fromView.getClass().getMethod("getItemFrame").invoke(fromView);
                                if (itemFrame instanceof View && ((View) itemFrame).isAttachedToWindow()) {
                                    param.setResult(Boolean.TRUE);
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                });
            } catch (Throwable ignored) {
            }

            // Reached once the outer try completes, even if some inner groups were skipped
            // silently, so the plugin hooks are installed only once per process.
            sPluginHooked = true;
            XposedCompat.log(TAG + ": miui.systemui.plugin control center hooks installed");
        } catch (Throwable t) {
            // The flag stays false here, so the next plugin context creation tries hookPlugin
            // again.
            XposedCompat.log(TAG + ": hookPlugin failed: " + t);
        }
    }
}
