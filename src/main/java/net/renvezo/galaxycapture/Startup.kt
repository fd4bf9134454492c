/*
 * Pushes the stored configuration out to the hooked processes by syncing the screenshot analysis
 * quota, then broadcasting CONFIG_CHANGED to each host package. restore() is the guarded entry
 * point: it does nothing while the user is locked, and when called from boot it runs only if boot
 * restore is enabled.
 */
package net.renvezo.galaxycapture

import android.content.Context
import android.content.Intent
import android.os.UserManager

import kotlin.jvm.JvmStatic

object Startup {
    @JvmStatic
    fun restore(context: Context, fromBoot: Boolean = true) {
        // Preferences in credential-protected storage cannot be opened before the user unlocks, so
        // a locked or unknown state returns early.
        if (context.getSystemService(UserManager::class.java)?.isUserUnlocked != true) return
        if (fromBoot && !BootSettings.enabled(context)) return
        context.getSharedPreferences("config", Context.MODE_PRIVATE)
        notifyHosts(context)
    }
    @JvmStatic
    fun notifyHosts(context: Context) {
        ScreenshotAnalysisQuota.syncEnabled(context)
        val packages = arrayOf(
            "android", "com.android.systemui", "com.samsung.android.app.smartcapture")
        // setPackage limits each broadcast to a single package, so one send is made per host.
        for (packageName in packages) {
            context.sendBroadcast(
                Intent(HookRuntime.CONFIG_CHANGED).setPackage(packageName),
            )
        }
    }
}
