package net.renvezo.galaxycapture

import android.content.Context

/**
 * The about tab's start-on-boot switch, kept apart from "config" so that hosts never read it.
 */
object BootSettings {
    private const val KEY = "start_on_boot"

    fun enabled(context: Context): Boolean =
        context.getSharedPreferences("boot", Context.MODE_PRIVATE).getBoolean(KEY, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences("boot", Context.MODE_PRIVATE).edit().putBoolean(KEY, enabled).apply()
    }
}
