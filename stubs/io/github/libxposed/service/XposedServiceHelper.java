// Stand-in for the libxposed service library: keeps the registered listeners. On a device the
// framework hands its service binder to the module app; here bind() and died() play that part.
package io.github.libxposed.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedServiceHelper {
    private static final List<OnServiceListener> listeners = new CopyOnWriteArrayList<>();

    private XposedServiceHelper() {
    }

    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    public static void registerListener(OnServiceListener listener) {
        listeners.add(listener);
    }

    public static void bind(XposedService service) {
        listeners.forEach(listener -> listener.onServiceBind(service));
    }

    public static void died(XposedService service) {
        listeners.forEach(listener -> listener.onServiceDied(service));
    }
}
