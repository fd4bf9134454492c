// Stand-in for the libxposed API (API 102): the base class of a module entry. The framework creates
// the entry with its no-argument constructor, attaches itself, then calls the lifecycle callbacks.
package io.github.libxposed.api;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private XposedInterface base;

    /** Framework-internal: the framework attaches itself; modules must not call it. The stand-in has nothing to detach. */
    public final void attachFramework(XposedInterface base, Runnable detachImpl) {
        this.base = base;
    }

    @Override
    public int getApiVersion() {
        return base.getApiVersion();
    }

    @Override
    public HookBuilder hook(Executable origin) {
        return base.hook(origin);
    }

    @Override
    public boolean deoptimize(Executable executable) {
        return base.deoptimize(executable);
    }

    @Override
    public void log(int priority, String tag, String message) {
        base.log(priority, tag, message);
    }

    @Override
    public void log(int priority, String tag, String message, Throwable throwable) {
        base.log(priority, tag, message, throwable);
    }
}
