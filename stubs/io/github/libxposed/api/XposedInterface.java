/*
 * Stand-in for the hook framework's XposedInterface (io.github.libxposed API), which no registry
 * here serves: only the types this module calls. XposedModule records the hookers and runs them.
 */
package io.github.libxposed.api;

import java.util.List;

public interface XposedInterface {

    /** Called in place of a hooked method; proceed on the chain runs the next hooker or the original. */
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface Chain {
        List<Object> getArgs();

        Object getThisObject();

        Object proceed(Object[] args) throws Throwable;
    }

    /** Returned by XposedModule.hook; intercept adds the hooker to that method. */
    interface HookBuilder {
        void intercept(Hooker hooker);
    }
}
