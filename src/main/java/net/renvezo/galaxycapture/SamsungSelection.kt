package net.renvezo.galaxycapture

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

    /** Drops the choice, so the held start does not go through. */
    fun cancel(owner: Any?) {
        picking = false
        approved = false
        target = null
    }
}
