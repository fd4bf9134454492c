package net.renvezo.galaxycapture

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Restores the hosts' settings after boot when the start-on-boot switch is on. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) Startup.restore(context)
    }
}
