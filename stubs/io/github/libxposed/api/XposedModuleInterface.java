// Stand-in for the libxposed API (API 102): the lifecycle callbacks the module entry overrides.
package io.github.libxposed.api;

public interface XposedModuleInterface {
    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface SystemServerLoadedParam {
        ClassLoader getClassLoader();
    }

    interface PackageReadyParam {
        String getPackageName();

        ClassLoader getClassLoader();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {
    }

    default void onSystemServerLoaded(SystemServerLoadedParam param) {
    }

    default void onPackageReady(PackageReadyParam param) {
    }
}
