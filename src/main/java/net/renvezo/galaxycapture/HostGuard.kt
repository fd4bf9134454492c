/*
 * Persists a small crash-protection record and decides whether capture work may run in this host.
 * The blocked flag is computed once at construction, after RestartLedger.observe has seen the
 * loaded properties, and any read, observe or save error there leaves it true. arm/finish bracket
 * a recording and beginCapture/endCapture count capture operations; each start writes "active" and
 * "time" to disk before changing memory. fail and reset flip the persisted "blocked" key, and any
 * failed write after construction blocks the host.
 */
package net.renvezo.galaxycapture

import android.content.Context
import android.os.Process
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Properties

class HostGuard(context: Context, host: String) {
    /**
     * The framework host writes under a fixed system directory; other hosts use device-protected
     * storage, which is readable before the user first unlocks.
     */
    private val file = AtomicFile(
        if (host == "framework") File("/data/system/galaxycapture/guard.properties")
        else File(context.createDeviceProtectedStorageContext().filesDir, "galaxycapture-guard.properties"),
    )
    private val state = Properties()
    private var captureOperations = 0
    private var recordingActive = false

    /** Any failure to read, observe or persist the guard state leaves the host blocked. */
    private var blocked =
        try {
            // Declared after file and state because this initializer uses both; a missing file has
            // length 0, so only an existing base or .bak file over 8192 bytes forces a block.
            if (file.baseFile.exists() || File("${file.baseFile}.bak").exists()) {
                if (file.baseFile.length() > 8192L ||
                    File("${file.baseFile}.bak").length() > 8192L) throw IOException()
                file.openRead().use(state::load)
            }
            RestartLedger.observe(state, System.currentTimeMillis(), Process.myPid())
            state.getProperty("blocked", "false").toBoolean().also { save() }
        } catch (_: Throwable) {
            true
        }

    @Synchronized fun allowed() = !blocked
    @Synchronized fun canRetire() = !recordingActive && captureOperations == 0

    @Synchronized fun reset(token: String) {
        // An empty token, or a repeat of the last applied token, is ignored, so each token resets
        // the guard once.
        if (token.isEmpty() || token == state.getProperty("reset", "")) return
        state.setProperty("reset", token)
        state["blocked"] = "false"
        state["count"] = "0"
        state["active"] = "false"
        blocked = false
        runCatching(::save).onFailure { blocked = true }
    }

    @Synchronized
    @Throws(IOException::class)
    fun arm() {
        if (blocked) throw IOException("Guard blocked")
        state["active"] = "true"
        state["time"] = System.currentTimeMillis().toString()
        save()
        // Set only after save succeeds, so a failed arm leaves canRetire unaffected.
        recordingActive = true
    }

    @Synchronized fun finish() {
        recordingActive = false
        // The record stays active while capture operations remain, e.g. finish with one open
        // capture writes true.
        state["active"] = (captureOperations > 0).toString()
        runCatching(::save).onFailure { blocked = true }
    }

    @Synchronized
    @Throws(IOException::class)
    fun beginCapture() {
        if (blocked) throw IOException("Guard blocked")
        state["active"] = "true"
        state["time"] = System.currentTimeMillis().toString()
        save()
        // Counted only once saved: a failed begin is never ended by its caller.
        captureOperations += 1
    }

    @Synchronized fun endCapture() {
        // Clamped so an unmatched end leaves the count at 0.
        captureOperations = maxOf(0, captureOperations - 1)
        state["active"] = (recordingActive || captureOperations > 0).toString()
        runCatching(::save).onFailure { blocked = true }
    }

    @Synchronized fun fail() {
        blocked = true
        state["blocked"] = "true"
        state["active"] = "false"
        runCatching(::save)
    }

    @Throws(IOException::class)
    private fun save() {
        val directory = file.baseFile.parentFile
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Guard directory")
        // Clearing every permission and then granting owner-only ones leaves the directory at mode
        // 0700.
        directory.setReadable(false, false)
        directory.setWritable(false, false)
        directory.setExecutable(false, false)
        directory.setReadable(true, true)
        directory.setWritable(true, true)
        directory.setExecutable(true, true)
        var output: FileOutputStream? = null
        try {
            output = file.startWrite()
            state.store(output, "Galaxy Capture crash protection")
            file.finishWrite(output)
        } catch (error: Throwable) {
            // failWrite discards the partial write so the previous file stays; the error is
            // rethrown as IOException so callers can block.
            output?.let(file::failWrite)
            throw IOException("Guard persistence", error)
        }
    }
}
