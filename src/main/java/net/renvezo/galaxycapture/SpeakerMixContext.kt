/*
 * Tracks, per thread, which recorder object is currently inside its mixing call, and uses that to
 * make the recorder's device check report plugged only during that call. enter() and restore()
 * work as a pair: enter returns the previous owner so that nested or re-entered calls can put it
 * back afterwards. includePlayback compares by identity against the current thread's owner.
 * install() wires these into two hooks on the recorder class.
 */
package net.renvezo.galaxycapture

import kotlin.jvm.JvmStatic
import net.renvezo.galaxycapture.hook.HookCallback
import net.renvezo.galaxycapture.hook.Hooks
import net.renvezo.galaxycapture.hook.Reflect

object SpeakerMixContext {
    /**
     * A ThreadLocal keeps a mix running on one thread from changing device checks made on other
     * threads.
     */
    private val mixer = ThreadLocal<Any?>()
    @JvmStatic
    fun enter(owner: Any?): Any? = mixer.get().also { mixer.set(owner) }
    @JvmStatic
    fun restore(previous: Any?) {
        // With no previous owner the thread's entry is removed rather than set to null.
        if (previous == null) mixer.remove() else mixer.set(previous)
    }
    @JvmStatic
    fun includePlayback(owner: Any?): Boolean = owner != null && owner === mixer.get()

    /**
     * While speaker_media is on, EnhancedMicAudioRecorder's mixShortArrToByteBuffer is the scope
     * with the recorder as owner, and inside it the owner's checkCurrentAudioDevicePlugged reports
     * plugged, so media playback goes into the mix as it does with headphones.
     */
    @JvmStatic
    fun install(rt: HookRuntime, loader: ClassLoader?) {
        val recorder = Reflect.findClass(
            "com.samsung.android.app.smartcapture.screenrecorder.recorder.core.EnhancedMicAudioRecorder",
            loader,
        )
        Hooks.hookAllMethods(recorder, "mixShortArrToByteBuffer", object : HookCallback() {
            override fun beforeHookedMethod(p: HookCallback.MethodHookParam) {
                val options = rt.options!!
                if (!options.enabled() || !options.speakerMedia() || !rt.guard.allowed()) return
                p.setObjectExtra("previousMixer", enter(p.thisObject))
                // The flag records that this call entered the scope, so afterHookedMethod restores
                // only then; a call skipped by the options or guard check leaves the ThreadLocal
                // untouched.
                p.setObjectExtra("mixEntered", true)
            }

            override fun afterHookedMethod(p: HookCallback.MethodHookParam) {
                if (p.getObjectExtra("mixEntered") == true) restore(p.getObjectExtra("previousMixer"))
            }
        })
        Hooks.hookAllMethods(recorder, "checkCurrentAudioDevicePlugged", object : HookCallback() {
            override fun afterHookedMethod(p: HookCallback.MethodHookParam) {
                // Overrides the result only after the real method has run, and only for the
                // recorder that is mixing on this thread.
                if (includePlayback(p.thisObject)) p.setResult(true)
            }
        })
    }
}
