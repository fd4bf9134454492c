/*
 * Limits the CPU use of a system screenshot-analysis worker by feeding a bundled shell script to a
 * root shell, with the worker's pid and uid as arguments. A hook placed on the worker's
 * startRemoteWork calls the ConfigProvider with REQUEST before the method runs. applyToCaller
 * checks a caller's uid, user and the settings, then starts the script and keeps its process in
 * workers while it stays alive. Hook calls share hookCalls as readers, so tryRetireHook runs its
 * save only when no call is in flight, and after that the hook does nothing. A flag file in
 * filesDir mirrors the settings for the script, and a one-time recovery run handles readers left
 * by earlier versions.
 */
package net.renvezo.galaxycapture

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.UserHandle
import android.util.Log

import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock

import kotlin.concurrent.withLock

import net.renvezo.galaxycapture.hook.HookCallback
import net.renvezo.galaxycapture.hook.Hooks
import net.renvezo.galaxycapture.hook.Reflect

/** Holds the quota acquired through root until its worker process exits. */
object ScreenshotAnalysisQuota {
    private const val TAG = "CaptureAnalysisQuota"
    private const val CAPTURE = "com.samsung.android.app.smartcapture"
    private const val FLAG_NAME = "screenshot-analysis-quota-enabled"
    private const val RECOVERY_MARKER = "screenshot-analysis-quota-recovery-v1"

    /** Provider call that asks for the quota on the calling worker. */
    const val REQUEST = "apply_screenshot_analysis_quota"

    const val WORKER_PROCESS = "com.samsung.android.app.smartcapture:ondemandscreenshotworker"
    private const val SCRIPT = "screenshot-analysis-quota.sh"

    /**
     * Maps a worker pid to the root shell holding its quota; it is read and pruned only inside the
     * synchronized applyToCaller.
     */
    private val workers = LinkedHashMap<Int, Process>()

    /** Hook calls hold the read lock; retirement takes the write lock. */
    val hookCalls = ReentrantReadWriteLock()

    /** Set only after a save ran under the write lock. */
    @Volatile var retired = false

    /** Runs [save] and retires the hook, unless a hook call currently holds the lock. */
    fun tryRetireHook(save: () -> Unit): Boolean {
        val lock = hookCalls.writeLock()
        // tryLock does not wait, so a hook call in progress makes this return false and the caller
        // must try again later.
        if (!lock.tryLock()) return false
        try {
            save()
            // Set only after save returns; if save throws, retired stays false and the exception
            // passes on after the unlock.
            retired = true
        } finally {
            lock.unlock()
        }
        return true
    }

    fun installWorkerHook(context: Context, loader: ClassLoader): Boolean {
        return runCatching {
            val method = Reflect.findClass(
                "com.samsung.android.app.smartcapture.solution.scheduling.OnDemandScreenshotWorker",
                loader,
            ).getDeclaredMethod("startRemoteWork")
            // Any other return type leaves the method unhooked and reports false.
            if (method.returnType.name != "com.google.common.util.concurrent.ListenableFuture") {
                return@runCatching false
            }
            Hooks.hook(method, object : HookCallback() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    // Cheap check without the lock; it is repeated under the read lock because
                    // tryRetireHook may set retired between the two checks.
                    if (retired) return
                    hookCalls.readLock().withLock {
                        if (!retired) {
                            runCatching {
                                context.contentResolver.call(ConfigProvider.URI, REQUEST, null, null)
                            }.onFailure { Hooks.log("GalaxyCapture analysis quota: ${it.javaClass.simpleName}") }
                        }
                    }
                }
            })
            true
        }.getOrElse {
            Hooks.log("GalaxyCapture analysis quota unavailable: ${it.javaClass.simpleName}")
            false
        }
    }

    private fun enabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE)
        return prefs.getBoolean("enabled", false) &&
            prefs.getBoolean(CaptureSettings.SCREENSHOT_ANALYSIS_CPU_LIMIT.key(), false)
    }

    fun syncEnabled(context: Context) {
        runCatching {
            val file = File(context.filesDir, FLAG_NAME)
            // Both calls are idempotent: createNewFile leaves an existing flag alone and delete
            // ignores a missing one.
            if (enabled(context)) file.createNewFile() else file.delete()
        }.onFailure { Log.w(TAG, "Could not update the quota setting", it) }
    }

    /**
     * True once the CPU-limit key has been stored with either value and the recovery marker has
     * not been written yet.
     */
    fun needsLegacyRecovery(context: Context): Boolean =
        context.getSharedPreferences("config", Context.MODE_PRIVATE)
            .contains(CaptureSettings.SCREENSHOT_ANALYSIS_CPU_LIMIT.key()) &&
            !File(context.filesDir, RECOVERY_MARKER).exists()

    /**
     * Runs the quota script once in recovery mode for readers left behind by earlier
     * versions, and writes the recovery marker when it succeeds.
     */
    fun recoverLegacyReaders(context: Context) {
        var recovery: Process? = null
        try {
            val captureUid = context.packageManager.getApplicationInfo(
                CAPTURE,
                PackageManager.ApplicationInfoFlags.of(0),
            ).takeIf { it.flags and ApplicationInfo.FLAG_SYSTEM != 0 }?.uid ?: return
            val flag = File(context.filesDir, FLAG_NAME)
            val process = ProcessBuilder(
                "su", "-c",
                "timeout -s KILL 5 sh -s -- --recover-legacy $captureUid ${flag.quote()}",
            ).redirectErrorStream(true).start().also { recovery = it }
            context.assets.open(SCRIPT).use { script -> process.outputStream.use(script::copyTo) }
            val finished = process.waitFor(7, TimeUnit.SECONDS)
            if (!finished || process.exitValue() != 0) {
                Log.w(TAG, "Legacy screenshot analysis recovery did not finish")
                return
            }
            // stderr is merged into this stream, so only lines that parse as integers are counted,
            // e.g. "123", "456" and "error" count as 2.
            val recovered = process.inputStream.bufferedReader().useLines { lines -> lines.count { it.toIntOrNull() != null } }
            // The marker is written only after a zero exit, so a failed recovery is tried again on
            // the next call.
            File(context.filesDir, RECOVERY_MARKER).createNewFile()
            Log.i(TAG, "Recovered $recovered legacy screenshot analysis readers")
        } catch (error: Exception) {
            Log.w(TAG, "Could not recover legacy screenshot analysis readers", error)
        } finally {
            // Kills the root shell only if it outlived the wait or an exception interrupted the
            // steps above.
            recovery?.takeIf(Process::isAlive)?.destroy()
        }
    }

    /**
     * Single-quotes the path for the shell and turns each ' into '"'"', e.g. /a'b becomes
     * '/a'"'"'b'.
     */
    private fun File.quote(): String = "'${absolutePath.replace("'", "'\"'\"'")}'"

    /** Requests root asynchronously. */
    fun requestRoot() {
        Thread({
            try {
                val process = ProcessBuilder("su", "-c", "id -u").start()
                // On timeout the shell is destroyed; the outcome is only logged and never
                // returned.
                if (!process.waitFor(10, TimeUnit.SECONDS)) {
                    process.destroy()
                    return@Thread
                }
                val granted = process.exitValue() == 0 &&
                    process.inputStream.bufferedReader().use { it.readLine() == "0" }
                if (!granted) Log.i(TAG, "Root access is unavailable")
            } catch (_: Exception) {
                Log.i(TAG, "Root access is unavailable")
            }
        }, "CaptureQuotaRoot").start()
    }

    @Synchronized
    fun applyToCaller(context: Context, uid: Int, pid: Int): Boolean {
        // Rejects non-positive pids and callers that belong to a different user than this app.
        if (pid <= 0 || UserHandle.getUserHandleForUid(uid) != android.os.Process.myUserHandle()) return false
        val appInfo = try {
            context.packageManager.getApplicationInfo(
                CAPTURE,
                PackageManager.ApplicationInfoFlags.of(0),
            )
        } catch (_: PackageManager.NameNotFoundException) {
            return false
        }
        if (
            appInfo.uid != uid ||
            appInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0 ||
            !enabled(context)
        ) return false

        workers.entries.removeAll { !it.value.isAlive }
        // A pid that already has a live quota shell succeeds without starting a second script.
        if (workers.containsKey(pid)) return true

        val flag = File(context.filesDir, FLAG_NAME)
        var process: Process? = null
        return try {
            // The flag must exist before the script starts, because the script receives its path.
            flag.createNewFile()
            process = ProcessBuilder(
                "su",
                "-c",
                "sh -s -- $pid $uid ${flag.quote()}",
            ).redirectErrorStream(true).start()
            context.assets.open(SCRIPT).use { script -> process.outputStream.use(script::copyTo) }
            val reader = process.inputStream.bufferedReader()
            // The broker must become ready while the hooked method waits for it.
            val ready = FutureTask<Boolean> { reader.useLines { lines -> lines.any { it.startsWith("READY ") } } }
            Thread(ready, "CaptureQuotaReady").start()
            // Waits at most 900 ms; a timeout throws TimeoutException into the catch below, while
            // output ending without a READY line returns false.
            if (ready.get(900, TimeUnit.MILLISECONDS)) {
                // The shell keeps running after READY and is dropped from the map only once it is
                // no longer alive.
                workers[pid] = process
                Log.i(TAG, "Applied 10% CPU quota to the screenshot analysis worker")
                true
            } else {
                process.destroy()
                false
            }
        } catch (error: Exception) {
            Log.w(TAG, "Could not apply the screenshot analysis CPU quota", error)
            process?.destroy()
            false
        }
    }
}
