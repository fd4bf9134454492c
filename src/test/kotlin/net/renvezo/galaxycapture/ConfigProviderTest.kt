/*
 * Checks what ConfigProvider answers, and which callers it answers, by setting the binder calling
 * uid and the package that uid maps to.
 */
package net.renvezo.galaxycapture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class ConfigProviderTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The provider sees the call as coming from this uid, which maps to the package given here.
     */
    private fun caller(uid: Int, pkg: String) {
        shadowOf(app.packageManager).setPackagesForUid(uid, pkg)
        ShadowBinder.setCallingUid(uid)
    }

    @Test
    fun configAnswersAndStatusComesFromTrustedCallersOnly() {
        // A stored mic_volume of 250 comes back as 100, and "rotation" comes back true even though
        // it was never stored.
        app.getSharedPreferences("config", 0).edit().putBoolean("enabled", true).putInt("mic_volume", 250).commit()
        val answer = app.contentResolver.call(ConfigProvider.URI, "config", null, null)!!
        assertTrue(answer.getBoolean("enabled") && answer.getBoolean("rotation"))
        assertEquals(100, answer.getInt("mic_volume"))
        // A status from the systemui package is stored under the key "systemui".
        caller(10050, "com.android.systemui")
        app.contentResolver.call(ConfigProvider.URI, "status", "Ready", null)
        assertEquals("Ready", app.getSharedPreferences("status", 0).getString("systemui", null))
        caller(10051, "com.example.other")
        // Any other package is refused with SecurityException, both for "status" and for
        // "glass_export".
        assertThrows(SecurityException::class.java) { app.contentResolver.call(ConfigProvider.URI, "status", "Hijacked", null) }
    }

    @Test
    fun glassExportRefusesAnotherApp() {
        caller(10052, "com.example.other")
        assertThrows(SecurityException::class.java) { app.contentResolver.call(ConfigProvider.URI, "glass_export", null, null) }
    }
}
