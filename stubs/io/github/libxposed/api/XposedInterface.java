// Stand-in for the libxposed API (io.github.libxposed:api, API 102), which no registry serves here.
// Only the members this project calls; the hooking itself is done by StandInFramework.
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {
    int getApiVersion();

    HookBuilder hook(Executable origin);

    boolean deoptimize(Executable executable);

    void log(int priority, String tag, String message);

    void log(int priority, String tag, String message, Throwable throwable);

    enum ExceptionMode { DEFAULT, PROTECTIVE, PASSTHROUGH }

    interface HookBuilder {
        HookBuilder setExceptionMode(ExceptionMode mode);

        HookBuilder setId(String id);

        HookHandle intercept(Hooker hooker);
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookHandle {
        void unhook();
    }

    interface Chain {
        Executable getExecutable();

        Object getThisObject();

        List<Object> getArgs();

        Object proceed() throws Throwable;

        Object proceed(Object[] args) throws Throwable;
    }
}
