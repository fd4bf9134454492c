/*
 * Receives the outcome of the capture-target picker and either approves recording of the chosen
 * target or cancels it. A done flag lets only the first result take effect, and the picking flag
 * is cleared on every path. A valid result becomes a Target holding a reflectively built launch
 * cookie, arms the guard, marks the selection approved and starts the owner's countdown. Any
 * failure along the way clears approval, cancels the selection and reports the error.
 */
package net.renvezo.galaxycapture

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import net.renvezo.galaxycapture.hook.Reflect

internal class SelectionResultReceiver(
    private val runtime: HookRuntime,
    private val owner: Any?,
    private val state: SamsungRecordingUi.State,
    handler: Handler,
) : ResultReceiver(handler) {
    var done = false

    override fun onReceiveResult(code: Int, data: Bundle?) {
        if (done) return
        done = true
        SamsungSelection.picking = false
        if (code != Activity.RESULT_OK || data == null || !runtime.options!!.enabled() || !runtime.guard.allowed()) {
            SamsungSelection.cancel(owner)
            runtime.report("Selected target unavailable; recording canceled")
            return
        }
        try {
            val token = data.getBinder("cookie")
            // A missing task id stays -1 and is accepted. Only a missing cookie token or a
            // negative uid rejects the result.
            val taskId = data.getInt("task_id", -1)
            val uid = data.getInt("uid", -1)
            check(token != null && uid >= 0) { "Invalid capture target" }
            val cookie = Reflect.newInstance(
                Reflect.findClass("android.app.ActivityOptions\$LaunchCookie", null),
                token,
            )
            SamsungSelection.target = SamsungSelection.Target(
                cookie = cookie,
                taskId = taskId,
                uid = uid,
                appAudio = state.audioOnly,
            )
            runtime.guard.arm()
            SamsungSelection.approved = true
            // Runs only after approved is set and the guard is armed.
            Reflect.callMethod(owner!!, "startCountDownTimer")
            runtime.report("Selected target; countdown started; app audio=${state.audioOnly}")
        } catch (error: Throwable) {
            SamsungSelection.approved = false
            SamsungSelection.cancel(owner)
            runtime.fail(error)
        }
    }
}
