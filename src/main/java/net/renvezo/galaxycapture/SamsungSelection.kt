package net.renvezo.galaxycapture

import android.media.AudioPlaybackCaptureConfiguration
import android.media.projection.MediaProjection
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import net.renvezo.galaxycapture.hook.HookCallback
import net.renvezo.galaxycapture.hook.Hooks
import net.renvezo.galaxycapture.hook.Reflect

/**
 * The app or window chosen for the next recording in the Samsung app, and where its approval
 * stands. Written on the main thread by the picker and SelectionResultReceiver.
 */
object SamsungSelection {
    class Target(val cookie: Any?, val taskId: Int, val uid: Int, val appAudio: Boolean)

    @Volatile
    var picking = false

    @Volatile
    var approved = false

    @Volatile
    var target: Target? = null

    // The picker's mode and choice that the pending or given approval is for.
    @Volatile
    private var requested: Pair<Int, String?>? = null

    /** Drops the choice, so the held start does not go through. */
    fun cancel(owner: Any?) {
        picking = false
        approved = false
        target = null
        // The picker's choice goes too, so the start button waits for a new one.
        SamsungRecordingUi.state(owner)?.let {
            it.selected = null
            SamsungRecordingUi.updateStart(it)
        }
    }

    @JvmStatic
    fun install(rt: HookRuntime, loader: ClassLoader?) {
        val main = Handler(Looper.getMainLooper())
        // A start in app or window mode is held until the system has taken the chosen target;
        // SelectionResultReceiver then starts it again, approved.
        Hooks.hookAllMethods(
            Reflect.findClass("com.samsung.android.app.smartcapture.screenrecorder.ScreenRecorderController", loader),
            "startCountDownTimer",
            object : HookCallback() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    val state = SamsungRecordingUi.state(param.thisObject)
                    // An approval holds only for the choice and the mode it was given for.
                    if (approved && state?.let { it.mode to it.selected } != requested) {
                        approved = false
                        target = null
                        rt.guard.finish()
                    }
                    if (approved || state == null || state.mode < 2) return
                    param.setResult(null)
                    if (picking) return
                    picking = true
                    requested = state.mode to state.selected
                    TargetBridge.request(
                        rt, "select", Bundle().apply { putString("id", state.selected) },
                        SelectionResultReceiver(rt, param.thisObject, state, main),
                    )
                }
            },
        )
        // The recording captures the chosen task through its launch cookie.
        Hooks.hookAllMethods(MediaProjection::class.java, "createVirtualDisplay", object : HookCallback() {
            override fun beforeHookedMethod(param: MethodHookParam) {
                val chosen = target?.takeIf { approved } ?: return
                try {
                    val projection = Reflect.getObjectField(param.thisObject, "mImpl")
                    Reflect.callMethod(projection, "setLaunchCookie", chosen.cookie)
                    Reflect.callMethod(projection, "setTaskId", chosen.taskId)
                } catch (error: Throwable) {
                    rt.fail(error)
                }
            }
        })
        // App audio keeps only the chosen app's sound.
        Hooks.hookAllMethods(AudioPlaybackCaptureConfiguration.Builder::class.java, "build", object : HookCallback() {
            override fun beforeHookedMethod(param: MethodHookParam) {
                val chosen = target?.takeIf { approved && it.appAudio } ?: return
                (param.thisObject as AudioPlaybackCaptureConfiguration.Builder).addMatchingUid(chosen.uid)
            }
        })
        // The recording ends with its projection.
        Hooks.hookAllMethods(MediaProjection::class.java, "stop", object : HookCallback() {
            override fun afterHookedMethod(param: MethodHookParam) {
                main.post { cancel(null) }
                rt.guard.finish()
            }
        })
    }
}
