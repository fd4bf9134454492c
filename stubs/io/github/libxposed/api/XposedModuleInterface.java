// Stand-in for the libxposed API (API 102): the lifecycle callbacks the module entry overrides.
package io.github.libxposed.api;

import java.util.List;

public interface XposedModuleInterface {
    interface ModuleLoadedParam {
        boolean isSystemServer();

        String getProcessName();
    }

    interface SystemServerStartingParam {
        ClassLoader getClassLoader();
    }

    interface PackageReadyParam {
        String getPackageName();

        ClassLoader getClassLoader();
    }

    interface HotReloadingParam {
        void setSavedInstanceState(Object state);
    }

    interface HotReloadedParam extends ModuleLoadedParam {
        Object getSavedInstanceState();

        List<XposedInterface.HookHandle> getOldHookHandles();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {
    }

    default void onSystemServerStarting(SystemServerStartingParam param) {
    }

    default void onPackageReady(PackageReadyParam param) {
    }

    /** Runs in the old code; true retires it and lets the reload go on, false rejects the reload. */
    default boolean onHotReloading(HotReloadingParam param) {
        return false;
    }

    /** Runs in the new code; package callbacks are not replayed. */
    default void onHotReloaded(HotReloadedParam param) {
        param.getOldHookHandles().forEach(XposedInterface.HookHandle::unhook);
    }
}
