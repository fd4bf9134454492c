// Stand-in for the hook framework that LSPosed provides on a device (not rebuilt here). hook()
// records each hooker per method or constructor; invoke() runs a call through that chain, newest
// hooker first, and the innermost proceed runs the real method by reflection. hotReload() plays the
// framework's hot reload, with a new entry of the same class standing for the new APK's.
package io.github.libxposed.api;

import android.util.Log;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInFramework implements XposedInterface {
    private final Map<Executable, List<Hooker>> hooks = new ConcurrentHashMap<>();
    private final List<HookHandle> handles = new CopyOnWriteArrayList<>();
    public final List<String> logs = new CopyOnWriteArrayList<>();

    @Override
    public int getApiVersion() {
        return 102;
    }

    @Override
    public HookBuilder hook(Executable origin) {
        return new HookBuilder() {
            @Override
            public HookBuilder setExceptionMode(ExceptionMode mode) {
                return this;
            }

            @Override
            public HookBuilder setId(String id) {
                return this;
            }

            @Override
            public HookHandle intercept(Hooker hooker) {
                hooks.computeIfAbsent(origin, key -> new CopyOnWriteArrayList<>()).add(hooker);
                HookHandle handle = () -> hooks.get(origin).remove(hooker);
                handles.add(handle);
                return handle;
            }
        };
    }

    @Override
    public boolean deoptimize(Executable executable) {
        return true;
    }

    @Override
    public void log(int priority, String tag, String message) {
        logs.add(message);
        Log.println(priority, tag, message);
    }

    @Override
    public void log(int priority, String tag, String message, Throwable throwable) {
        log(priority, tag, message + "\n" + Log.getStackTraceString(throwable));
    }

    /**
     * Asks old whether it retires; only then creates and attaches the new entry and hands it the
     * saved state and the old hook handles. Returns the new entry, or null when old refused.
     */
    public XposedModule hotReload(XposedModule old, XposedModuleInterface.ModuleLoadedParam process)
            throws ReflectiveOperationException {
        Object[] saved = new Object[1];
        if (!old.onHotReloading(state -> saved[0] = state)) return null;
        List<HookHandle> oldHandles = new ArrayList<>(handles);
        handles.clear();
        XposedModule next = old.getClass().getDeclaredConstructor().newInstance();
        next.attachFramework(this, () -> { });
        next.onHotReloaded(new XposedModuleInterface.HotReloadedParam() {
            @Override
            public boolean isSystemServer() {
                return process.isSystemServer();
            }

            @Override
            public String getProcessName() {
                return process.getProcessName();
            }

            @Override
            public Object getSavedInstanceState() {
                return saved[0];
            }

            @Override
            public List<HookHandle> getOldHookHandles() {
                return oldHandles;
            }
        });
        return next;
    }

    /** Calls executable as the running app would, through every hooker recorded for it. */
    public Object invoke(Executable executable, Object thisObject, Object... args) throws Throwable {
        List<Hooker> chain = new ArrayList<>(hooks.getOrDefault(executable, List.of()));
        return new Link(executable, thisObject, args, chain, chain.size() - 1).proceed();
    }

    private static final class Link implements Chain {
        private final Executable executable;
        private final Object thisObject;
        private final Object[] args;
        private final List<Hooker> hookers;
        private final int index;

        Link(Executable executable, Object thisObject, Object[] args, List<Hooker> hookers, int index) {
            this.executable = executable;
            this.thisObject = thisObject;
            this.args = args;
            this.hookers = hookers;
            this.index = index;
        }

        @Override
        public Executable getExecutable() {
            return executable;
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public List<Object> getArgs() {
            return Arrays.asList(args);
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] with) throws Throwable {
            if (index >= 0) {
                return hookers.get(index).intercept(new Link(executable, thisObject, with, hookers, index - 1));
            }
            executable.setAccessible(true);
            try {
                if (executable instanceof Method) return ((Method) executable).invoke(thisObject, with);
                return ((Constructor<?>) executable).newInstance(with);
            } catch (InvocationTargetException error) {
                throw error.getCause();
            }
        }
    }
}
