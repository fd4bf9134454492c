package net.renvezo.galaxycapture

import android.app.Activity
import android.app.BroadcastOptions
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic

object TargetBridge {
    const val ACTION = "net.renvezo.galaxycapture.TARGETS"

    @JvmStatic
    fun request(rt: HookRuntime, operation: String?, data: Bundle?, receiver: ResultReceiver?) {
        // Sent only to the "android" package.
        val intent = Intent(ACTION).setPackage("android")
            .putExtra("operation", operation)
            .putExtra("receiver", receiver)
        data?.let { intent.putExtra("data", it) }
        rt.context.sendBroadcast(
            intent,
            null,
            BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle(),
        )
    }

    @JvmStatic
    fun requireReady(rt: HookRuntime) {
        // Blocks the caller for up to 1500 ms. The result is delivered on the worker, so calling
        // this from the worker thread always times out.
        val latch = CountDownLatch(1)
        val ready = booleanArrayOf(false)
        val receiver = object : ResultReceiver(rt.worker) {
            override fun onReceiveResult(code: Int, result: Bundle?) {
                ready[0] = code == Activity.RESULT_OK
                latch.countDown()
            }
        }
        request(rt, "health", null, receiver)
        // A timeout or any code other than RESULT_OK throws IllegalStateException.
        if (!latch.await(1500, TimeUnit.MILLISECONDS) || !ready[0]) {
            error("System framework unavailable")
        }
    }
}
