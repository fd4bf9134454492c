package net.renvezo.galaxycapture

import kotlin.jvm.JvmStatic

/**
 * Holds one owner per thread. enter returns the previous owner, which must be passed to restore so
 * nested scopes unwind in order.
 */
object SpeakerMixContext {
    private val mixer = ThreadLocal<Any?>()
    @JvmStatic
    fun enter(owner: Any?): Any? = mixer.get().also { mixer.set(owner) }
    @JvmStatic
    fun restore(previous: Any?) {
        if (previous == null) mixer.remove() else mixer.set(previous)
    }
    @JvmStatic
    fun includePlayback(owner: Any?): Boolean = owner != null && owner === mixer.get()
}
