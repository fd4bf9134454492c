/*
 * Counts crash restarts in a persisted session record and sets "blocked" once three follow each
 * other within 120 s of the stored time; afterwards the record is marked inactive under the
 * current pid.
 */
package net.renvezo.galaxycapture

import java.util.Properties
import kotlin.jvm.JvmStatic

object RestartLedger {

    @JvmStatic
    fun observe(state: Properties, now: Long, pid: Int) {
        // A previous process left the session active: count it as a crash restart
        if (state.getProperty("active", "false").toBoolean() && state.getProperty("pid", "") != pid.toString()) {
            val previous = state.getProperty("time", "0").toLong()
            // A clock earlier than the stored time resets the count to 1.
            val count = if (now >= previous && now - previous < 120_000L) {
                state.getProperty("count", "0").toInt() + 1
            } else 1
            state.setProperty("count", count.toString())
            if (count >= 3) state.setProperty("blocked", "true")
        }
        state.setProperty("active", "false")
        state.setProperty("pid", pid.toString())
    }
}
