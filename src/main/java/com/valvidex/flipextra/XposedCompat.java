/*
 * Adapts the libxposed module API to a before/after callback style and adds reflection and
 * preference helpers around one shared module reference. init must run first: until sModule is
 * set, preference reads return their defaults, log falls back to android.util.Log, and hook does
 * nothing. hook wraps each intercepted call in a HookParam and runs before. It then either
 * short-circuits with a result set there, or proceeds and runs after, which may replace the
 * result. Every preference read fetches the same remote preference group anew.
 */
package com.valvidex.flipextra;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public final class XposedCompat {
    /**
     * Volatile, so a module set by init on one thread is visible to hooks running on others.
     */
    private static volatile XposedModule sModule;

    public interface Callback {
        void before(@NonNull HookParam param) throws Throwable;
        void after(@NonNull HookParam param) throws Throwable;
    }

    /**
     * Lets a hook override only the phase it needs; the other stays a no-op.
     */
    public static abstract class SimpleCallback implements Callback {
        @Override public void before(@NonNull HookParam param) throws Throwable {}
        @Override public void after(@NonNull HookParam param) throws Throwable {}
    }

    public static final class HookParam {
        @Nullable public final Object thisObject;
        /**
         * Copy of the chain's arguments; changing its elements in before changes what proceed
         * receives.
         */
        @NonNull public final Object[] args;
        /**
         * Kept apart from result so that setResult(null) still counts as a result and skips the
         * original call.
         */
        private boolean hasResult;
        private Object result;

        HookParam(@Nullable Object thisObject, @NonNull Object[] args) {
            this.thisObject = thisObject;
            this.args = args;
        }

        /**
         * Null during before; after proceed it holds the original return value even while
         * hasResult is false.
         */
        public Object getResult() { return result; }

        public void setResult(Object result) {
            this.result = result;
            this.hasResult = true;
        }

        public boolean hasResult() { return hasResult; }
    }

    public static void init(@NonNull XposedModule module) {
        sModule = module;
    }

    @Nullable
    public static SharedPreferences getRemotePrefs() {
        XposedModule module = sModule;
        if (module == null) {
            return null;
        }
        try {
            return module.getRemotePreferences("mixflipmod");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns defaultValue when there is no module, no preferences or any exception, so callers
     * never see a failure; getInt and getString follow the same pattern.
     */
    public static boolean getBool(@NonNull String key, boolean defaultValue) {
        XposedModule module = sModule;
        if (module == null) {
            return defaultValue;
        }
        try {
            SharedPreferences prefs = module.getRemotePreferences("mixflipmod");
            return prefs != null ? prefs.getBoolean(key, defaultValue) : defaultValue;
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    public static int getInt(@NonNull String key, int defaultValue) {
        XposedModule module = sModule;
        if (module == null) {
            return defaultValue;
        }
        try {
            SharedPreferences prefs = module.getRemotePreferences("mixflipmod");
            return prefs != null ? prefs.getInt(key, defaultValue) : defaultValue;
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    public static String getString(@NonNull String key, @Nullable String defaultValue) {
        XposedModule module = sModule;
        if (module == null) {
            return defaultValue;
        }
        try {
            SharedPreferences prefs = module.getRemotePreferences("mixflipmod");
            return prefs != null ? prefs.getString(key, defaultValue) : defaultValue;
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    /**
     * Goes through the module's log at INFO under the "FlipExtra" tag when a module is set,
     * otherwise to the system log with that tag.
     */
    public static void log(@NonNull String msg) {
        XposedModule module = sModule;
        if (module != null) {
            module.log(Log.INFO, "FlipExtra", msg, null);
        } else {
            Log.i("FlipExtra", msg);
        }
    }

    /**
     * Does nothing without a module, so hooks requested before init are lost. Exceptions from the
     * callbacks or the original call are not caught here.
     */
    public static void hook(@NonNull Executable executable, @NonNull Callback callback) {
        XposedModule module = sModule;
        if (module == null || executable == null) {
            return;
        }
        module.hook(executable).intercept(new XposedInterface.Hooker() {
            @Override
            public Object intercept(@NonNull XposedInterface.Chain chain) throws Throwable {
                List<?> chainArgs = chain.getArgs();
                Object[] args = chainArgs != null ? chainArgs.toArray(new Object[0]) : new Object[0];
                HookParam param = new HookParam(chain.getThisObject(), args);

                callback.before(param);

                // A result set in before is returned without calling the original, which is how
                // WidgetGlassHook forces the pure-blur query's value.
                if (param.hasResult()) {
                    return param.getResult();
                }

                Object result = chain.proceed(args);
                // Assigned directly, not through setResult, so after can read the original value
                // without it counting as an override.
                param.result = result;

                callback.after(param);

                return param.hasResult() ? param.getResult() : result;
            }
        });
    }

    public static void hookMethod(@NonNull Class<?> cls,
                                   @NonNull String methodName,
                                   @NonNull Class<?>[] paramTypes,
                                   @NonNull Callback callback) throws NoSuchMethodException {
        // Only methods declared on cls itself are found; a missing one throws
        // NoSuchMethodException to the caller.
        Method method = cls.getDeclaredMethod(methodName, paramTypes);
        method.setAccessible(true);
        hook(method, callback);
    }

    /**
     * Hooks every overload with that name declared directly on cls; inherited methods are not
     * searched, and no match installs nothing and raises no error.
     */
    public static void hookAllMethods(@NonNull Class<?> cls,
                                       @NonNull String methodName,
                                       @NonNull Callback callback) {
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(methodName)) {
                method.setAccessible(true);
                hook(method, callback);
            }
        }
    }

    @Nullable
    public static Object getField(@Nullable Object obj, @NonNull String fieldName) {
        if (obj == null) {
            return null;
        }
        Class<?> cls = obj.getClass();
        while (cls != null && cls != Object.class) {
            try {
                Field field = cls.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(obj);
            } catch (NoSuchFieldException ignored) {
                cls = cls.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    public static boolean getBoolField(@Nullable Object obj, @NonNull String fieldName, boolean defaultValue) {
        Object value = getField(obj, fieldName);
        // A missing field, a null value or a value of another type all give the default;
        // getIntField behaves the same way.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public static int getIntField(@Nullable Object obj, @NonNull String fieldName, int defaultValue) {
        Object value = getField(obj, fieldName);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    @Nullable
    public static Object callMethod(@Nullable Object obj,
                                    @NonNull String methodName,
                                    Object... args) {
        if (obj == null) {
            return null;
        }
        Class<?> cls = obj.getClass();
        while (cls != null && cls != Object.class) {
            for (Method method : cls.getDeclaredMethods()) {
                if (method.getName().equals(methodName)) {
                    Class<?>[] paramTypes = method.getParameterTypes();
                    if (paramTypes.length == args.length) {
                        try {
                            method.setAccessible(true);
                            return method.invoke(obj, args);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            cls = cls.getSuperclass();
        }
        return null;
    }
}
