/*
 * Drives HookRuntime for the "samsung" host through Robolectric. Options are read from the config
 * provider on the runtime's worker looper, and the status it reports lands in the "status"
 * preferences. Options stay off before the user unlocks, and while the guard is blocked. Failed
 * config reads are retried with a doubling delay. HostGuard keeps its block across instances until
 * a new reset token arrives, and RestartLedger blocks on the third quick restart by a new process.
 */
package net.renvezo.galaxycapture

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.UserManager
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.Properties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HookRuntimeTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Registered in place of the config provider, it counts each "config" call and then fails
     * every call.
     */
    class Unavailable : ContentProvider() {
        override fun onCreate() = true
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
            if (method == "config") attempts++
            throw IllegalStateException("settings")
        }
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

        companion object {
            var attempts = 0
        }
    }

    // The provider takes status only from a host's uid.
    @Before
    fun callAsSamsung() = shadowOf(app.packageManager).setPackagesForUid(Binder.getCallingUid(), SamsungRecorderOwners.PACKAGE)

    /**
     * Idling the worker right after construction runs the runtime's first config read.
     */
    private fun runtime() = HookRuntime(app, "samsung", false).also { shadowOf(it.worker.looper).idle() }

    private fun status() = app.getSharedPreferences("status", 0).getString("samsung", null)

    @Test
    fun readsSettingsAndReportsStatus() {
        app.getSharedPreferences("config", 0).edit().putBoolean("enabled", true).commit()
        val rt = runtime()
        assertTrue(rt.options.enabled)
        shadowOf(rt.worker.looper).idle()
        // After the worker idles again, the status begins with "Ready" followed by the enabled
        // options.
        assertTrue(status()!!.startsWith("Ready; Options[enabled=true"))
    }

    @Test
    fun staysOffBeforeUnlock() {
        app.getSharedPreferences("config", 0).edit().putBoolean("enabled", true).commit()
        // The user is locked, so options stay Options.OFF even though "enabled" is stored as true.
        shadowOf(app.getSystemService(UserManager::class.java)).setUserUnlocked(false)
        assertEquals(Options.OFF, runtime().options)
    }

    @Test
    fun retriesWithDoublingBackoff() {
        Robolectric.setupContentProvider(Unavailable::class.java, ConfigProvider.URI.authority)
        Unavailable.attempts = 0
        val looper = shadowOf(runtime().worker.looper)
        // The first read happens at start; the second comes 1 s later and the third 2 s after
        // that, so the delay doubles.
        assertEquals(1, Unavailable.attempts)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(2, Unavailable.attempts)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(2, Unavailable.attempts)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(3, Unavailable.attempts)
    }

    @Test
    fun blockedGuardKeepsOptionsOff() {
        app.getSharedPreferences("config", 0).edit().putBoolean("enabled", true).commit()
        // A failure recorded by a separate guard instance is seen by the new runtime, which keeps
        // options off and reports the crash-protection status.
        HostGuard(app, "samsung").fail()
        val rt = runtime()
        assertEquals(Options.OFF, rt.options)
        shadowOf(rt.worker.looper).idle()
        assertEquals("Stopped by crash protection", status())
    }

    @Test
    fun guardBlocksUntilANewResetToken() {
        val guard = HostGuard(app, "samsung")
        guard.beginCapture()
        // While a capture has begun the guard cannot retire; after fail, arm throws IOException.
        assertFalse(guard.canRetire())
        guard.fail()
        assertThrows(IOException::class.java) { guard.arm() }
        // A fresh guard reads the persisted state and is still blocked.
        val reloaded = HostGuard(app, "samsung")
        assertFalse(reloaded.allowed())
        // A reset with a token unblocks once; after another failure, the same token no longer
        // unblocks.
        reloaded.reset("token")
        assertTrue(reloaded.allowed())
        reloaded.fail()
        reloaded.reset("token")
        assertFalse(reloaded.allowed())
        // The guard's state is kept in a properties file in device-protected storage.
        assertTrue(File(app.createDeviceProtectedStorageContext().filesDir, "galaxycapture-guard.properties").exists())
    }

    @Test
    fun thirdQuickCrashRestartBlocks() {
        val state = Properties()
        // Each restart sees an active entry stamped 1 s earlier and a new pid (100, 101, 102), and
        // the third restart, at 110 s, sets "blocked".
        for ((index, now) in listOf(0L, 60_000L, 110_000L).withIndex()) {
            state.setProperty("active", "true")
            state.setProperty("time", (now - 1_000).toString())
            RestartLedger.observe(state, now, 100 + index)
        }
        assertEquals("true", state.getProperty("blocked"))
        val slow = Properties().apply { setProperty("active", "true"); setProperty("count", "2") }
        // At 500 s, with a stored count of 2, the count drops back to 1.
        RestartLedger.observe(slow, 500_000L, 1)
        assertEquals("1", slow.getProperty("count"))
        val same = Properties().apply { setProperty("active", "true"); setProperty("pid", "7") }
        // A restart reporting the same pid 7 sets no count.
        RestartLedger.observe(same, 0L, 7)
        assertEquals(null, same.getProperty("count"))
    }
}
