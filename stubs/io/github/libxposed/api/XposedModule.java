/*
 * Stand-in for the hook framework's XposedModule (io.github.libxposed API), which no registry here
 * serves. It records each hook by method; call() runs a hooked method through its hookers, the
 * last chain step reaching the original by reflection. getRemotePreferences gives the
 * application's own SharedPreferences of that name, and log writes to the system log.
 */
package io.github.libxposed.api;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class XposedModule implements XposedModuleInterface {

    private final Map<Executable, List<XposedInterface.Hooker>> hooks = new LinkedHashMap<>();

    public XposedInterface.HookBuilder hook(Executable origin) {
        return hooker -> {
            synchronized (hooks) {
                hooks.computeIfAbsent(origin, k -> new ArrayList<>()).add(hooker);
            }
        };
    }

    /** The hooked methods, in the order they were first hooked. */
    public List<Executable> getHookedMethods() {
        synchronized (hooks) {
            return new ArrayList<>(hooks.keySet());
        }
    }

    /** Calls method as the framework would: through its hookers in order, then the original. */
    public Object call(Method method, Object thisObject, Object... args) throws Throwable {
        List<XposedInterface.Hooker> chain;
        synchronized (hooks) {
            chain = new ArrayList<>(hooks.getOrDefault(method, List.of()));
        }
        return new Step(method, thisObject, chain, 0, args).run();
    }

    public SharedPreferences getRemotePreferences(String group) {
        return ActivityThread.currentApplication().getSharedPreferences(group, Context.MODE_PRIVATE);
    }

    public void log(int priority, String tag, String msg, Throwable tr) {
        Log.println(priority, tag, tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr));
    }

    private static final class Step implements XposedInterface.Chain {
        private final Method method;
        private final Object thisObject;
        private final List<XposedInterface.Hooker> hookers;
        private final int index;
        private final Object[] args;

        Step(Method method, Object thisObject, List<XposedInterface.Hooker> hookers, int index, Object[] args) {
            this.method = method;
            this.thisObject = thisObject;
            this.hookers = hookers;
            this.index = index;
            this.args = args;
        }

        Object run() throws Throwable {
            if (index < hookers.size()) return hookers.get(index).intercept(this);
            method.setAccessible(true);
            try {
                return method.invoke(thisObject, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        @Override public List<Object> getArgs() { return Arrays.asList(args); }

        @Override public Object getThisObject() { return thisObject; }

        @Override
        public Object proceed(Object[] newArgs) throws Throwable {
            return new Step(method, thisObject, hookers, index + 1, newArgs).run();
        }
    }
}
