/*
 * Robolectric tests of app start. The boot receiver sends config-change broadcasts only while
 * BootSettings is on, and FrameworkServiceConnection logs the metadata of the framework service it
 * binds to.
 */
package net.renvezo.galaxycapture

import android.content.BroadcastReceiver
import android.content.Intent

import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun boot(): Int {
        // Clearing first makes the count cover this boot only.
        shadowOf(app).clearBroadcastIntents()
        // Robolectric delivers no broadcast to manifest receivers: run the one the manifest names.
        val intent = Intent(Intent.ACTION_BOOT_COMPLETED)
        // Each receiver declared for BOOT_COMPLETED is built by class name and called directly.
        app.packageManager.queryBroadcastReceivers(intent, 0).forEach {
            (Class.forName(it.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
        }
        return shadowOf(app).broadcastIntents.count { it.action == HookRuntime.CONFIG_CHANGED }
    }

    @Test
    fun bootNotifiesHostsOnlyWhenStartOnBootIsOn() {
        // With the setting off, no CONFIG_CHANGED broadcast goes out; once it is on, one boot
        // sends three.
        assertEquals(0, boot())
        BootSettings.setEnabled(app, true)
        assertEquals(3, boot())
    }

    @Test
    fun registerLogsTheBoundService() {
        FrameworkServiceConnection.register(app)
        // The api level 102, the name and the version 7000 show up in the expected log line.
        XposedServiceHelper.bind(XposedService(102, "LSPosed", 7000))
        // The metadata is logged on a background worker.
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 20 ms for up to 5 seconds.
        while (ShadowLog.getLogsForTag("OneUIModsBinder").isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(listOf("CONNECTED net.renvezo.galaxycapture api=102 framework=LSPosed version=7000"),
            ShadowLog.getLogsForTag("OneUIModsBinder").map { it.msg })
    }
}
