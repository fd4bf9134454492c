/*
 * Keeps SystemUI's separate screenshot process running and marked important while the standby
 * option is on. In the SystemUI main process, refresh() runs on the worker at start and on option
 * changes. It finds the screenshot process and marks it through the hidden
 * IActivityManager.setProcessImportant; if the process is not running, it first starts it by
 * binding its service briefly. When the option goes off, or the runtime tears the standby down,
 * any binding is dropped and the importance is cleared. In the screenshot process itself on a
 * Samsung SDK 37 build, the code instead asks HardwareRenderer to preload once the option is on.
 */
package net.renvezo.galaxycapture

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.HardwareRenderer
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Process

import java.util.concurrent.Executor

import net.renvezo.galaxycapture.hook.Hooks
import net.renvezo.galaxycapture.hook.Reflect

class SystemScreenshotStandby private constructor(
    private val runtime: HookRuntime,
) {
    private val context: Context = runtime.context
    private val activityManager = context.getSystemService(ActivityManager::class.java)
    /**
     * Bind callbacks run on the same worker as the timeout and the first refresh, so warming and
     * importantPid are changed from that thread.
     */
    private val callbacks = Executor { command -> runtime.worker.post(command) }
    /**
     * The same Binder token is passed on every setProcessImportant call, both when marking and
     * when clearing.
     */
    private val importanceToken = Binder()
    private var warming: ServiceConnection? = null
    /**
     * Ends a warm-up that never reports back; finishWarmup clears warming, so a later refresh can
     * try again.
     */
    private val warmTimeout = Runnable {
        warming?.let(::finishWarmup)
    }
    /**
     * The pid last marked important, or null when none is marked.
     */
    private var importantPid: Int? = null
    /**
     * Resolved on first use: the method signature and void return are checked, and the service
     * must be an IActivityManager. Any mismatch throws inside the caller's try block and is
     * logged.
     */
    private val activityService by lazy {
        val type = Reflect.findClass("android.app.IActivityManager", null)
        val setProcessImportant = type.getMethod(
            "setProcessImportant",
            IBinder::class.java,
            Int::class.javaPrimitiveType,
            Boolean::class.javaPrimitiveType,
            String::class.java,
        )
        check(setProcessImportant.returnType == Void.TYPE)
        val service = checkNotNull(
            Reflect.callStaticMethod(ActivityManager::class.java, "getService"),
        )
        check(type.isInstance(service))
        setProcessImportant to service
    }

    private fun refresh() {
        val options = runtime.options
        // If the option is off or options are not loaded yet, any warm-up and importance are
        // undone.
        if (options == null || !options.enabled() || !options.systemScreenshotStandby()) {
            warming?.let(::finishWarmup)
            releaseImportance()
            return
        }
        // A warm-up already in flight will mark the process itself. Without the SET_PROCESS_LIMIT
        // grant nothing is attempted.
        if (warming != null ||
            context.checkSelfPermission(SET_PROCESS_LIMIT) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val serviceInfo: ServiceInfo = try {
            context.packageManager.getServiceInfo(
                SCREENSHOT_SERVICE,
                PackageManager.ComponentInfoFlags.of(0L),
            )
        } catch (_: PackageManager.NameNotFoundException) {
            return
        }
        // Acts only if the service is enabled, runs in the screenshot process and has this uid,
        // which the uid filter in screenshotPid also needs.
        if (!serviceInfo.enabled ||
            serviceInfo.processName != SCREENSHOT_PROCESS ||
            serviceInfo.applicationInfo.uid != Process.myUid()
        ) return
        try {
            // Touching the lazy value first makes a missing or mismatched method fail before any
            // pid is recorded.
            activityService
            val pid = screenshotPid()
            val current = importantPid
            // The same pid already marked means nothing to do. A different pid replaces the
            // record; no running process starts a warm-up.
            if (current != null && current == pid) return
            importantPid = null
            if (pid != null) {
                setImportance(pid, true)
                importantPid = pid
            } else warmProcess()
        } catch (error: Exception) {
            reportUnavailable(error)
        }
    }

    // Binds the screenshot service only to start its process, then drops the binding
    private fun warmProcess() {
        // lateinit lets the callbacks compare warming with this very connection, so callbacks from
        // a binding already finished or replaced do nothing.
        lateinit var connection: ServiceConnection
        connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                if (warming !== connection) return
                try {
                    // If the process is now up it is marked; either way the binding is released in
                    // finally, since only the process start was wanted.
                    screenshotPid()?.let { pid ->
                        setImportance(pid, true)
                        importantPid = pid
                    }
                } catch (error: Exception) {
                    reportUnavailable(error)
                } finally {
                    finishWarmup(connection)
                }
            }

            override fun onBindingDied(name: ComponentName) {
                if (warming === connection) finishWarmup(connection)
            }

            override fun onNullBinding(name: ComponentName) {
                if (warming === connection) finishWarmup(connection)
            }

            override fun onServiceDisconnected(name: ComponentName) {}
        }
        warming = connection
        try {
            // These flags limit how far the binding itself raises the target process's priority;
            // importance comes from setProcessImportant instead.
            val flags = Context.BIND_AUTO_CREATE or
                Context.BIND_NOT_FOREGROUND or
                Context.BIND_NOT_PERCEPTIBLE
            // A false return means no binding was made; finishWarmup still unbinds, and it
            // swallows the IllegalArgumentException for an unknown connection.
            if (!context.bindService(
                    Intent().setComponent(SCREENSHOT_SERVICE),
                    flags,
                    callbacks,
                    connection,
                )) {
                finishWarmup(connection)
                return
            }
            // After 5000 ms without a callback, warmTimeout ends whatever warm-up is current.
            runtime.worker.postDelayed(warmTimeout, WARMUP_TIMEOUT_MS)
        } catch (error: RuntimeException) {
            finishWarmup(connection)
            throw error
        }
    }
    /**
     * Matches this uid and the screenshot process name but excludes the calling process, so it
     * only finds the screenshot process from another process of the same uid. Returns null when it
     * is not running or ActivityManager is unavailable.
     */
    private fun screenshotPid() = activityManager?.runningAppProcesses
        ?.firstOrNull {
            it.uid == Process.myUid() &&
            it.processName == SCREENSHOT_PROCESS &&
            it.pid != Process.myPid()
        }?.pid
    private fun setImportance(pid: Int, keep: Boolean) {
        val (method, service) = activityService
        method.invoke(
            service, importanceToken, pid, keep, "Galaxy Capture Tools screenshot standby",
        )
    }
    private fun releaseImportance() {
        val pid = importantPid ?: return
        try {
            // Clears the mark only while the same pid is still running; if the call throws,
            // importantPid stays set for a later attempt.
            if (screenshotPid() == pid) setImportance(pid, false)
            importantPid = null
        } catch (error: Exception) {
            reportUnavailable(error)
        }
    }
    private fun finishWarmup(connection: ServiceConnection) {
        warming = null
        // Cancels the pending timeout so it cannot end a later warm-up.
        runtime.worker.removeCallbacks(warmTimeout)
        try {
            context.unbindService(connection)
        } catch (_: IllegalArgumentException) {
        }
    }
    private fun reportUnavailable(error: Exception) {
        Hooks.log("GalaxyCapture SystemUI screenshot standby unavailable: ${error.javaClass.simpleName}")
    }

    companion object {
        /**
         * True only in the screenshot process of a Samsung device at SDK level 37.
         */
        fun isDedicatedScreenshotProcess() =
            Build.VERSION.SDK_INT == 37 &&
            Build.MANUFACTURER.equals("samsung", ignoreCase = true) &&
            Application.getProcessName() == SCREENSHOT_PROCESS

        private const val SYSTEM_UI = "com.android.systemui"
        private const val SCREENSHOT_PROCESS = "com.android.systemui:screenshot"
        private const val SET_PROCESS_LIMIT = "android.permission.SET_PROCESS_LIMIT"
        private const val WARMUP_TIMEOUT_MS = 5_000L
        private val SCREENSHOT_SERVICE = ComponentName(
            SYSTEM_UI,
            "com.android.systemui.screenshot.TakeScreenshotService",
        )

        fun install(runtime: HookRuntime) {
            // SystemUI's main process runs the importance logic, the screenshot process preloads
            // the renderer, and any other process installs nothing.
            when (Application.getProcessName()) {
                SYSTEM_UI -> {
                    val standby = SystemScreenshotStandby(runtime)
                    // Given to the runtime as the standby teardown: it ends any warm-up and clears
                    // importance.
                    runtime.ownStandby {
                        standby.warming?.let(standby::finishWarmup)
                        standby.releaseImportance()
                    }
                    // One Runnable is registered for option changes and also posted now, so the
                    // current options take effect at start.
                    val refresh: Runnable = Runnable(standby::refresh)
                    runtime.onOptionsChanged(refresh)
                    runtime.worker.post(refresh)
                }
                SCREENSHOT_PROCESS -> if (isDedicatedScreenshotProcess()) warmRendererWhenRequested(runtime)
            }
        }
        private fun warmRendererWhenRequested(runtime: HookRuntime) {
            // Set before the attempt, so a preload is requested at most once per process, even if
            // it fails.
            var preloaded = false
            val preload: Runnable = Runnable {
                val options = runtime.options
                if (!preloaded && options != null && options.enabled() &&
                    options.systemScreenshotStandby()
                ) {
                    preloaded = true
                    try {
                        // Called by reflection, so a missing method becomes a logged exception;
                        // LinkageError is caught separately because it is not an Exception.
                        HardwareRenderer::class.java.getMethod("preload").invoke(null)
                        Hooks.log("GalaxyCapture screenshot renderer preload requested")
                    } catch (error: Exception) {
                        Hooks.log("GalaxyCapture screenshot renderer preload unavailable: ${error.javaClass.simpleName}")
                    } catch (error: LinkageError) {
                        Hooks.log("GalaxyCapture screenshot renderer preload unavailable: ${error.javaClass.simpleName}")
                    }
                }
            }
            runtime.onOptionsChanged(preload)
            runtime.worker.post(preload)
        }
    }
}
