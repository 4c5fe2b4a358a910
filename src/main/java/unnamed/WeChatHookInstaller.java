/*
 * Installs Xposed method hooks in a target app, with the behavior chosen by mode, and reads remote
 * preferences from the module. Mode 0 gathers the system status-bar height dimension IDs, finds
 * the current Application or captures it when it attaches, and hooks the three Resources dimension
 * getters. Any other mode resolves toolbar and background methods in the target app's UI classes
 * and hooks them with shared guards. Every checked exception is rethrown unchecked.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class WeChatHookInstaller implements ComposeLambda {
    /**
     * 0 selects the resource-dimension hooks and any other value selects the toolbar hooks.
     */
    public final int mode;
    /**
     * Must be set before invoke, because both branches read its class loader and package name.
     */
    public XposedModuleInterface.PackageReadyParam packageReadyParam;

    public WeChatHookInstaller(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.mode) {
                case 0: {
                    XposedModuleInterface.PackageReadyParam packageReadyParam = this.packageReadyParam;
                    XposedModule module = ModuleGlobals.module;
                    module.getClass();
                    // The module must already be stored in ModuleGlobals.module, and the
                    // preferences come from a fixed group name.
                    SharedPreferences prefs = module.getRemotePreferences("mixflipmod");
                    prefs.getClass();

                    Iterable names = (Iterable) SwitchComposable.toList(new String[]{
                            "status_bar_height",
                            "status_bar_height_portrait",
                            "status_bar_height_landscape",
                            "status_bar_height_default"
                    });

                    // getIdentifier returns 0 for a name the system does not define, so every name
                    // gets an entry here and the missing ones are dropped below.
                    Collection ids = new ArrayList(CollectionUtils.sizeOrDefault(names));
                    for (Object name : names) {
                        String nameStr = (String) name;
                        Resources resources = Resources.getSystem();
                        int id = resources.getIdentifier(nameStr, "dimen", "android");
                        ids.add(id);
                    }

                    Collection nonZeroIds = new ArrayList();
                    for (Object idObj : (Iterable) ids) {
                        int id = ((Number) idObj).intValue();
                        if (id != 0) {
                            nonZeroIds.add(idObj);
                        }
                    }

                    // Size picks the set type: an empty list gives the shared empty set, one ID
                    // gives a singleton and more give an insertion-ordered set. For example, [a,
                    // b, a] becomes {a, b}.
                    Set idSet;
                    int size = nonZeroIds.size();
                    if (size != 0) {
                        if (size != 1) {
                            LinkedHashSet temp = new LinkedHashSet(ViewUtil.mapCapacity(nonZeroIds.size()));
                            idSet = temp;
                            Helpers.addAllTo((Iterable) nonZeroIds, temp);
                        } else {
                            Object id = ((List) nonZeroIds).get(0);
                            idSet = Collections.singleton(id);
                            idSet.getClass();
                        }
                    } else {
                        idSet = EmptySetImpl.INSTANCE;
                    }

                    // This holder is shared by the attach hook and every dimension hook. It starts
                    // with whatever application context can be found now.
                    ValueRef appHolder = new ValueRef(0);
                    Object app;
                    // Any failure while reflecting on ActivityThread becomes a failure marker, and
                    // a result that is not a Context becomes null, so the holder holds either a
                    // Context or null.
                    try {
                        ClassLoader cl = packageReadyParam.getClassLoader();
                        Object clazz = cl.loadClass("android.app.ActivityThread");
                        clazz.getClass();
                        Class cls = (Class) clazz;
                        Method method = ReflectionHelper.findMethod(cls, "currentApplication", new Class[0]);
                        Object provider = method.invoke(null, new Object[0]);

                        app = provider;
                        if (!(provider instanceof Context)) {
                            app = null;
                        }
                    } catch (Throwable error) {
                        app = ReflectionHelper.failureOf(error);
                    }
                    appHolder.value = app instanceof FailureResult ? null : app;

                    // Application.attach is hooked with the same holder, so an app that was not
                    // running yet can still fill it later.
                    Method attachMethod = ReflectionHelper.findMethod(Application.class, "attach", Context.class);
                    ContextCaptureHook attachHook = new ContextCaptureHook(1);
                    attachHook.appRef = appHolder;
                    ReflectionHelper.hook(attachMethod, attachHook);

                    // These three objects are created once and shared by all three dimension
                    // hooks: the thread-safe key set, the per-thread guard and the ID set.
                    ConcurrentHashMap.KeySetView hookedMethods = ConcurrentHashMap.newKeySet();
                    ThreadLocal insideLookup = new ThreadLocal();

                    List methodNames = (List) ComposeFactory.asList(new String[]{
                            "getDimension",
                            "getDimensionPixelSize",
                            "getDimensionPixelOffset"
                    });

                    // Each getter is looked up as Resources.<name>(int) and hooked with its own
                    // DimensionHook that knows the method name.
                    java.util.Iterator iterator = methodNames.iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        String methodName = (String) iterator.next();
                        Class intClass = Integer.TYPE;
                        Class[] paramTypes = new Class[]{intClass};
                        Method resMethod = ReflectionHelper.findMethod(Resources.class, methodName, paramTypes);

                        DimensionHook resHook = new DimensionHook();
                        resHook.dimenIds = idSet;
                        resHook.reentryGuard = insideLookup;
                        resHook.loggedKeys = hookedMethods;
                        resHook.packageParam = packageReadyParam;
                        resHook.methodName = methodName;
                        resHook.prefs = prefs;
                        resHook.appRef = appHolder;
                        ReflectionHelper.hook(resMethod, resHook);
                    }

                    // The log line is written only after every getter is hooked.
                    StringBuilder sb = new StringBuilder("OuterApp status resource hook installed package=");
                    sb.append(packageReadyParam.getPackageName());
                    ReflectionHelper.log(sb.toString(), null);

                    return Unit.INSTANCE;
                }
                default: {
                    XposedModuleInterface.PackageReadyParam packageReadyParam = this.packageReadyParam;
                    XposedModule module = ModuleGlobals.module;
                    module.getClass();
                    SharedPreferences prefs = module.getRemotePreferences("mixflipmod");
                    prefs.getClass();

                    ValueRef appHolder = new ValueRef(0);

                    ClassLoader cl = packageReadyParam.getClassLoader();
                    // loadClass throws when a class is missing, and it runs before any hook in
                    // this branch is installed.
                    Class clazz = cl.loadClass("com.tencent.mm.ui.ol");
                    clazz.getClass();
                    Class uiClass = (Class) clazz;

                    // Both UI helper methods are taken from the same class: one takes a Context
                    // and the other takes a Context and an int.
                    Method bgMethod = ReflectionHelper.findMethod(uiClass, "h", Context.class);
                    Class intClass = Integer.TYPE;
                    Method colorMethod = ReflectionHelper.findMethod(uiClass, "i", Context.class, intClass);

                    Class fragmentClass = packageReadyParam.getClassLoader().loadClass("androidx.fragment.app.Fragment");
                    fragmentClass.getClass();
                    // getView is resolved once here and handed to every toolbar hook.
                    Method getViewMethod = ReflectionHelper.findMethod((Class) fragmentClass, "getView", new Class[0]);

                    // Each pair is a class name and the name of a no-argument method in it to be
                    // guarded.
                    Iterable bgTargets = ComposeFactory.asList(new NamePair[]{
                            new NamePair("com.tencent.mm.ui.FindMoreFriendsUI", "N1"),
                            new NamePair("com.tencent.mm.ui.contact.address.BaseAddressUIFragment", "M0"),
                            new NamePair("com.tencent.mm.ui.v4", "run"),
                            new NamePair("dp5.h", "run")
                    });

                    // All background methods are resolved before hooking starts, so a missing one
                    // stops the branch before any hook exists.
                    Collection bgMethods = new ArrayList<Method>(CollectionUtils.sizeOrDefault(bgTargets));
                    for (Object targetObj : bgTargets) {
                        NamePair target = (NamePair) targetObj;
                        Object className = target.first;
                        Object methodName = target.second;
                        ClassLoader bgCl = packageReadyParam.getClassLoader();
                        Object bgClazz = bgCl.loadClass((String) className);
                        bgClazz.getClass();
                        Class bgClass = (Class) bgClazz;

                        Method m = ReflectionHelper.findMethod(bgClass, (String) methodName, new Class[0]);
                        bgMethods.add(m);
                    }

                    // The toolbar color methods are also no-argument methods, resolved the same
                    // way.
                    Iterable colorTargets = ComposeFactory.asList(new NamePair[]{
                            new NamePair("com.tencent.mm.ui.FindMoreFriendsUI", "a1"),
                            new NamePair("com.tencent.mm.ui.contact.address.BaseAddressUIFragment", "I0")
                    });

                    Collection colorMethods = new ArrayList<Method>(CollectionUtils.sizeOrDefault(colorTargets));
                    for (Object targetObj : colorTargets) {
                        NamePair target = (NamePair) targetObj;
                        Object className = target.first;
                        Object methodName = target.second;
                        ClassLoader colorCl = packageReadyParam.getClassLoader();
                        Object colorClazz = colorCl.loadClass((String) className);
                        colorClazz.getClass();
                        Class colorClass = (Class) colorClazz;

                        Method m = ReflectionHelper.findMethod(colorClass, (String) methodName, new Class[0]);
                        colorMethods.add(m);
                    }

                    // This per-thread guard is shared by the color hook and every background guard
                    // hook, so they can see one another's state on the same thread.
                    ThreadLocal insideLookup = new ThreadLocal();

                    // Only the color hook gets this toggle.
                    ToggleRef updatingMethod = new ToggleRef();

                    // Hooks are installed in a fixed order: the background helper, then the color
                    // helper, then the guards, then the toolbar updates. A failure partway leaves
                    // the earlier hooks in place.
                    PrefsHook hookBg = new PrefsHook(2);
                    hookBg.prefs = prefs;
                    hookBg.packageParam = packageReadyParam;
                    hookBg.appRef = appHolder;
                    ReflectionHelper.hook(bgMethod, hookBg);

                    ColorHook hookColor = new ColorHook();
                    hookColor.toggle = updatingMethod;
                    hookColor.reentryGuard = insideLookup;
                    hookColor.prefs = prefs;
                    hookColor.packageParam = packageReadyParam;
                    hookColor.appRef = appHolder;
                    ReflectionHelper.hook(colorMethod, hookColor);

                    for (Object target : (Iterable) bgMethods) {
                        Method m = (Method) target;
                        GuardHook hook = new GuardHook(1);
                        hook.guard = insideLookup;
                        ReflectionHelper.hook(m, hook);
                    }

                    // One set of logged classes is shared by all toolbar hooks.
                    LinkedHashSet loggedClasses = new LinkedHashSet();

                    for (Object target : (Iterable) colorMethods) {
                        Method m = (Method) target;
                        ToolbarColorHook hookColorUpdate = new ToolbarColorHook();
                        // Each toolbar hook also receives the method it is attached to as
                        // targetMethod.
                        hookColorUpdate.getterMethod = getViewMethod;
                        hookColorUpdate.packageParam = packageReadyParam;
                        hookColorUpdate.loggedClasses = loggedClasses;
                        hookColorUpdate.targetMethod = m;
                        hookColorUpdate.prefs = prefs;
                        hookColorUpdate.config = appHolder;
                        ReflectionHelper.hook(m, hookColorUpdate);
                    }

                    ReflectionHelper.log("WeChat 8.0.79 cover toolbar hooks installed", null);
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable undeclared) {
            // The throw is written on the result only to satisfy the compiler, because sneakyThrow
            // throws and never returns.
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows checked reflection exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
