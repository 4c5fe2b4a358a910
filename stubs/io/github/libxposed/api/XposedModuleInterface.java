/*
 * Stand-in for the hook framework's XposedModuleInterface (io.github.libxposed API): the three
 * callbacks and their parameters, as this module calls them. xposedhost.ModuleHost supplies the
 * parameters.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {

    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface PackageReadyParam {
        boolean isFirstPackage();

        String getPackageName();

        ClassLoader getClassLoader();
    }

    interface SystemServerStartingParam {
        ClassLoader getClassLoader();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {}

    default void onPackageReady(PackageReadyParam param) {}

    default void onSystemServerStarting(SystemServerStartingParam param) {}
}
