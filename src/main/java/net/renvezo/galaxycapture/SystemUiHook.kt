/*
 * Before the hooked call runs with single-window recording enabled, this hook requires the target
 * bridge to be ready.
 */
package net.renvezo.galaxycapture

import java.io.IOException
import net.renvezo.galaxycapture.hook.HookCallback

internal class SystemUiHook(private val runtime: HookRuntime) : HookCallback() {
    override fun beforeHookedMethod(param: MethodHookParam) {
        if (!runtime.options!!.enabled() ||
            !runtime.options!!.singleWindow()
        ) {
            return
        }
        try {
            TargetBridge.requireReady(runtime)
        } catch (error: Throwable) {
            // Replaces the outcome of the hooked call with an IOException that wraps the readiness
            // error.
            param.setThrowable(IOException("Window recording unavailable", error))
        }
    }
}
