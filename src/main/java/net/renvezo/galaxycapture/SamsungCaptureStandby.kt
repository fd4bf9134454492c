/*
 * Keeps a standing bind to the Samsung screenshot service from inside the SystemUI process, but
 * only while the options enable both the module and this standby. install registers a teardown and
 * a listener for option changes, and posts the first refresh to the worker. Each refresh either
 * drops the current binding, keeps it, or checks the target service's declaration and permission
 * before binding again. The single connection field is shared by refresh, release and the
 * connection callbacks, and only the client stored there may act on its own binding.
 */
package net.renvezo.galaxycapture

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.IBinder
import java.util.concurrent.Executor
import net.renvezo.galaxycapture.hook.Hooks

internal class SamsungCaptureStandby private constructor(private val runtime: HookRuntime) {
    private val context = runtime.context
    /**
     * Binder callbacks for the connection run by being posted to runtime.worker, the same handler
     * that the first refresh runs on.
     */
    private val callbacks = Executor(runtime.worker::post)
    /**
     * Non-null while a bind is outstanding. refresh uses it to avoid binding twice, and callbacks
     * compare against it to ignore clients that have been replaced.
     */
    private var connection: ServiceConnection? = null

    private fun refresh() {
        if (runtime.options?.enabled() != true || runtime.options?.samsungCaptureStandby() != true) {
            connection?.let(::release)
            return
        }
        if (connection != null) return
        val client = object : ServiceConnection {
            override fun onBindingDied(name: ComponentName) {
                // A callback from an old client does nothing. The current one releases its binding
                // and tries to bind again at once.
                if (connection !== this) return
                release(this)
                refresh()
            }

            // A service that returns a null binder is not bound again here; the next refresh will
            // bind it again.
            override fun onNullBinding(name: ComponentName) {
                if (connection === this) release(this)
            }

            override fun onServiceConnected(name: ComponentName, service: IBinder) = Unit
            override fun onServiceDisconnected(name: ComponentName) = Unit
        }
        // If the package or service is missing, nothing happens and nothing is retried until the
        // next refresh.
        val service = try {
            context.packageManager.getServiceInfo(SCREENSHOT_SERVICE, PackageManager.ComponentInfoFlags.of(0))
        } catch (_: PackageManager.NameNotFoundException) {
            return
        }
        // Binds only when the service is enabled, exported, runs in the capture process, is
        // guarded by the expected permission, and this process holds that permission.
        if (!service.enabled ||
            !service.exported ||
            service.processName != SAMSUNG_CAPTURE ||
            service.permission != SCREENSHOT_PERMISSION ||
            context.checkSelfPermission(SCREENSHOT_PERMISSION) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        try {
            // Stored before binding so that release, on a false result or an exception, clears the
            // same client.
            connection = client
            val bound = context.bindService(
                Intent().setComponent(SCREENSHOT_SERVICE),
                Context.BIND_AUTO_CREATE or Context.BIND_NOT_FOREGROUND or Context.BIND_NOT_PERCEPTIBLE,
                callbacks,
                client,
            )
            if (!bound) release(client)
        } catch (error: RuntimeException) {
            release(client)
            Hooks.log("GalaxyCapture Samsung screenshot standby unavailable: ${error.javaClass.simpleName}")
        }
    }

    /**
     * Clears the field before unbinding, so the state resets even when the connection was never
     * bound and unbindService throws IllegalArgumentException.
     */
    private fun release(current: ServiceConnection) {
        connection = null
        try {
            context.unbindService(current)
        } catch (_: IllegalArgumentException) {
        }
    }

    companion object {
        private const val SYSTEM_UI = "com.android.systemui"
        private const val SAMSUNG_CAPTURE = "com.samsung.android.app.smartcapture"
        private const val SCREENSHOT_PERMISSION = "com.samsung.android.app.scrollcapture.permission.ACCESS_REMOTE_SVC"
        private val SCREENSHOT_SERVICE = ComponentName(
            SAMSUNG_CAPTURE,
            "$SAMSUNG_CAPTURE.screenshot.core.ScreenshotRemoteService",
        )

        fun install(runtime: HookRuntime) {
            // Nothing is installed outside SystemUI, so other processes register neither a
            // teardown nor an options listener.
            if (Application.getProcessName() != SYSTEM_UI) return
            val standby = SamsungCaptureStandby(runtime)
            runtime.ownStandby {
                standby.connection?.let(standby::release)
            }
            val refresh = Runnable { standby.refresh() }
            runtime.onOptionsChanged(refresh)
            runtime.worker.post(refresh)
        }
    }
}
