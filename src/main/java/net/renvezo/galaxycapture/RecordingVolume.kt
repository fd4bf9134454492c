/*
 * Scales captured audio samples in the host screen recorder by microphone and media levels. Each
 * recorder instance gets an AudioLevels snapshot when it first creates its audio record. The
 * buffer hooks then read that snapshot and scale the raw short samples before the host packs them
 * into byte buffers. The enhanced recorder mixes both sources in one call, so during that call a
 * thread-local holds its pRecorder, and getAudioScale on that object returns 1 while the mix runs
 * on the same thread. All scaling is skipped when the levels are disabled or the runtime guard
 * refuses.
 */
package net.renvezo.galaxycapture

import kotlin.jvm.JvmStatic
import net.renvezo.galaxycapture.hook.HookCallback
import net.renvezo.galaxycapture.hook.Hooks
import net.renvezo.galaxycapture.hook.Reflect

object RecordingVolume {

    private const val LEVELS = "galaxycapture.audioLevels"
    /**
     * Holds the object whose getAudioScale is forced to 1; because it is thread-local, only calls
     * made on the mixing thread during the mix are affected.
     */
    private val mixedOwner = ThreadLocal<Any?>()

    @JvmStatic
    fun install(rt: HookRuntime, loader: ClassLoader?) {
        val recorders = arrayOf(
            "SystemAudioRecorder",
            "MicAudioRecorder",
            "EnhancedMicAudioRecorder",
        )
        for (simple in recorders) {
            Hooks.hookAllMethods(
                Reflect.findClass("com.samsung.android.app.smartcapture.screenrecorder.recorder.core.$simple", loader),
                "createAudioRecord",
                object : HookCallback() {
                    override fun beforeHookedMethod(p: HookCallback.MethodHookParam) {
                        // Only the first createAudioRecord attaches levels, so option changes made
                        // later do not reach a recorder that already has them.
                        if (Reflect.getAdditionalInstanceField(p.thisObject, LEVELS) == null) {
                            Reflect.setAdditionalInstanceField(
                                p.thisObject,
                                LEVELS,
                                AudioLevels.from(rt.options!!),
                            )
                        }
                    }
                },
            )
        }
        Hooks.hookAllMethods(
            Reflect.findClass("com.samsung.android.app.smartcapture.screenrecorder.recorder.core.EnhancedMicAudioRecorder", loader),
            "mixShortArrToByteBuffer",
            object : HookCallback() {
                override fun beforeHookedMethod(p: HookCallback.MethodHookParam) {
                    val levels = levels(rt, p.thisObject) ?: return
                    try {
                        val data = p.args[0]!!
                        @Suppress("UNCHECKED_CAST")
                        val channels = Reflect.getObjectField(data, "shortDataArr") as Array<ShortArray>
                        val size = Reflect.getObjectField(data, "readSize") as IntArray
                        AudioLevels.scale(channels[0], size[0], levels.mic())
                        AudioLevels.scale(channels[1], size[1], levels.media())

                        // Remember which recorder is mixing so getAudioScale can be neutralised for it
                        p.setObjectExtra("previousVolumeOwner", mixedOwner.get())
                        // This is set only after the previous owner is saved, so the after hook
                        // restores state only for calls that got this far; an early return or an
                        // exception leaves the thread-local untouched.
                        p.setObjectExtra("volumeEntered", true)
                        mixedOwner.set(Reflect.getObjectField(p.thisObject!!, "pRecorder"))
                    } catch (error: Throwable) {
                        rt.fail(error)
                    }
                }

                override fun afterHookedMethod(p: HookCallback.MethodHookParam) {
                    if (p.getObjectExtra("volumeEntered") != true) return
                    val previous = p.getObjectExtra("previousVolumeOwner")
                    // Removing rather than storing null leaves no entry on the thread once the
                    // outermost mix ends; a saved non-null owner means this mix ran inside another
                    // one, and that owner is put back.
                    if (previous == null) {
                        mixedOwner.remove()
                    } else {
                        mixedOwner.set(previous)
                    }
                }
            },
        )
        Hooks.hookAllMethods(
            Reflect.findClass("com.samsung.android.app.smartcapture.screenrecorder.recorder.core.MP4Recorder", loader),
            "getAudioScale",
            object : HookCallback() {
                override fun afterHookedMethod(p: HookCallback.MethodHookParam) {
                    // This is an identity comparison against the pRecorder saved by the mix hook;
                    // every other recorder and thread keeps the original result.
                    if (p.thisObject === mixedOwner.get() && rt.guard.allowed()) {
                        p.setResult(1f)
                    }
                }
            },
        )
        Hooks.hookAllMethods(
            Reflect.findClass("com.samsung.android.app.smartcapture.screenrecorder.recorder.core.BaseAudioRecorder", loader),
            "putShortArrToByteBuffer",
            object : HookCallback() {
                override fun beforeHookedMethod(p: HookCallback.MethodHookParam) {
                    val levels = levels(rt, p.thisObject) ?: return
                    val recorder = p.thisObject!!.javaClass.simpleName
                    // Classes are matched by exact name, so the enhanced recorder, whose samples
                    // are already scaled in the mix hook, and any other subclass pass through
                    // unchanged.
                    if (recorder != "SystemAudioRecorder" && recorder != "MicAudioRecorder") return
                    try {
                        val data = p.args[0]!!
                        @Suppress("UNCHECKED_CAST")
                        val channels = Reflect.getObjectField(data, "shortDataArr") as Array<ShortArray>
                        val size = Reflect.getObjectField(data, "readSize") as IntArray
                        // Only channel 0 is scaled here: the system recorder uses the media level
                        // and the mic recorder uses the mic level.
                        AudioLevels.scale(channels[0], size[0], if (recorder == "SystemAudioRecorder") levels.media() else levels.mic())
                    } catch (error: Throwable) {
                        rt.fail(error)
                    }
                }
            },
        )
    }

    private fun levels(rt: HookRuntime, recorder: Any?): AudioLevels? {
        // Returns null when createAudioRecord never attached levels to this object, when the
        // levels are disabled, or when the guard refuses.
        val levels = Reflect.getAdditionalInstanceField(recorder, LEVELS) as AudioLevels? ?: return null
        return levels.takeIf { it.enabled() && rt.guard.allowed() }
    }
}
