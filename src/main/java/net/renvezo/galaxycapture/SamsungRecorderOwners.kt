/*
 * Tracks which Samsung screen-recorder service instances are currently alive, by hooking their
 * onCreate and onDestroy methods. start resolves the known service declarations, refuses unless
 * every one found runs in the recorder process, and loads their classes from the given loader.
 * install hooks the resolved lifecycle methods once each, adding a service to the running set
 * before onCreate and removing it once the call ends as the code comment describes. idle reports
 * whether no instance is tracked.
 */
package net.renvezo.galaxycapture

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import java.lang.reflect.Method
import java.util.Collections
import java.util.IdentityHashMap
import net.renvezo.galaxycapture.hook.HookCallback
import net.renvezo.galaxycapture.hook.Hooks

class SamsungRecorderOwners private constructor() {
    /**
     * The set is keyed by identity, so two service objects that are equal but distinct are tracked
     * separately.
     */
    val running = Collections.newSetFromMap(IdentityHashMap<Service, Boolean>())!!

    fun idle(): Boolean {
        return running.isEmpty()
    }

    private fun install(types: Set<Class<out Service>>) {
        val unhooks = ArrayList<HookCallback.Unhook>()
        try {
            fun observe(methods: List<Method>, created: Boolean) {
                // getMethod can return the same inherited Method for both types, so the list is
                // deduplicated to avoid hooking one method twice.
                for (method in methods.distinct()) {
                    unhooks.add(Hooks.hook(method, object : HookCallback() {
                        override fun beforeHookedMethod(param: MethodHookParam) {
                            val service = param.thisObject as? Service ?: return
                            if (!created) return
                            // Adds the service before onCreate runs; the after-hook removes it
                            // again if onCreate throws.
                            if (types.any { it.isInstance(service) }) running.add(service)
                        }

                        override fun afterHookedMethod(param: MethodHookParam) {
                            val service = param.thisObject as? Service ?: return
                            // A failed onCreate or a completed onDestroy drops the service.
                            if (created != param.hasThrowable()) return
                            running.remove(service)
                        }
                    }))
                }
            }
            observe(types.map { it.getMethod("onCreate") }, true)
            observe(types.map { it.getMethod("onDestroy") }, false)
        } catch (error: Throwable) {
            unhooks.forEach { it.unhook() }
            throw error
        }
    }

    companion object {
        const val PACKAGE = "com.samsung.android.app.smartcapture"
        const val PROCESS = "$PACKAGE:screenrecorder"
        private val serviceNames = listOf(
            "$PACKAGE.screenrecorder.ScreenRecorderService",
            "com.samsung.android.app.screenrecorder.ScreenRecorderService",
        )

        fun installedServices(context: Context): List<ServiceInfo> {
            return serviceNames.mapNotNull {
                try {
                    context.packageManager.getServiceInfo(
                        ComponentName(PACKAGE, it),
                        PackageManager.ComponentInfoFlags.of(0),
                    )
                } catch (_: PackageManager.NameNotFoundException) {
                    null
                }
            }
        }

        fun start(context: Context, loader: ClassLoader): SamsungRecorderOwners? {
            val services = installedServices(context)
            // Returns null when neither service is declared, or when any declared one runs outside
            // the recorder process.
            if (services.isEmpty() || services.any { it.processName != PROCESS }) return null
            val types = services.map {
                Class.forName(it.name, false, loader).asSubclass(Service::class.java)
            }.toSet()
            return SamsungRecorderOwners().also { it.install(types) }
        }
    }
}
