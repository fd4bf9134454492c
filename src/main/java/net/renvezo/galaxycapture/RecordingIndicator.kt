/*
 * Installs a before-hook on every method named access$updateIconVisibility in the cast icon
 * controller, then installs RightRecordingIndicator and returns it. The hook hides the cast icon
 * only when every casting device is a media projection from one of two packages, and lets the
 * hooked method run in all other cases. Errors inside the hook go to rt.fail.
 */
package net.renvezo.galaxycapture

import android.os.Handler
import net.renvezo.galaxycapture.compat.compatibleName
import net.renvezo.galaxycapture.hook.HookCallback
import net.renvezo.galaxycapture.hook.Hooks
import net.renvezo.galaxycapture.hook.Reflect

object RecordingIndicator {
    internal fun install(rt: HookRuntime, loader: ClassLoader?, previous: Any?): RightRecordingIndicator {
        val hooks = Hooks.hookAllMethods(
            Reflect.findClass(
                "com.android.systemui.statusbar.phone.SamsungCastIconController",
                loader,
            ),
            "access\$updateIconVisibility",
            object : HookCallback() {
                override fun beforeHookedMethod(p: HookCallback.MethodHookParam) {
                    // Reads as: disabled, or neither hideDuplicateIndicator nor recordingIconRight
                    // set, or guard not allowed, because && binds tighter than ||.
                    if (!rt.options!!.enabled || !rt.options!!.hideDuplicateIndicator && !rt.options!!.recordingIconRight || !rt.guard.allowed()) return
                    try {
                        val controller = p.args[0]!!
                        val cast = Reflect.getObjectField(controller, "castController")!!
                        var casting = false
                        var onlySmartCapture = true
                        for (device in Reflect.callMethod(cast, "getCastDevices") as List<*>) {
                            if (!Reflect.getBooleanField(device!!, "isCasting")) continue
                            val info = Reflect.getObjectField(device, "tag")
                            // A single casting device outside the expected type or packages
                            // returns early, leaving the icon logic untouched.
                            if (info == null || info.javaClass.compatibleName() != "android.media.projection.MediaProjectionInfo") return
                            val pkg = Reflect.callMethod(info, "getPackageName") as String?
                            if (pkg != "com.samsung.android.app.smartcapture" && pkg != "com.android.systemui") return
                            onlySmartCapture = onlySmartCapture and (pkg == "com.samsung.android.app.smartcapture")
                            casting = true
                        }
                        if (!casting) return
                        // With only recordingIconRight set, the icon is hidden only when every
                        // casting device is from the first package.
                        if (!rt.options!!.hideDuplicateIndicator && !onlySmartCapture) return
                        val handler = Reflect.getObjectField(controller, "mainHandler") as Handler
                        val removeRunnable = Reflect.getObjectField(controller, "removeRunnable") as Runnable
                        // Cancels the pending removal before hiding the slot, and setResult(null)
                        // then skips the hooked method.
                        handler.removeCallbacks(removeRunnable)
                        val iconController = Reflect
                            .getObjectField(controller, "iconController")
                        Reflect.callMethod(iconController!!, "setIconVisibility",
                            Reflect.getObjectField(controller, "slotName") as String?, false)
                        p.setResult(null)
                    } catch (t: Throwable) { rt.fail(t) }
                }
            },
        )
        // No matching method means nothing was hooked, so installation fails with
        // IllegalStateException.
        if (hooks.isEmpty()) error("Cast indicator callback unavailable")
        return RightRecordingIndicator.install(rt, loader, previous)
    }
}
