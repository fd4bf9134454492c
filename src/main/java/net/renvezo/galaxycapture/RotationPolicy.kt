package net.renvezo.galaxycapture

import net.renvezo.galaxycapture.hook.HookCallback
import net.renvezo.galaxycapture.hook.Hooks
import net.renvezo.galaxycapture.hook.Reflect

class RotationPolicy(
    initial: Int,
    private val fill: Boolean,
    private val ignoreHalfTurns: Boolean,
) {

    private val initial = initial and 3
    private var swappedTurn = 0

    fun update(rotation: Int): Int {
        // The masking wraps the difference into 0..3. For example, initial 1 and rotation 0 give
        // -1 and 3 = 3.
        val turn = (rotation - initial) and 3
        if (!fill) return 0
        if (!ignoreHalfTurns) return turn
        // Half turns, 0 or 2, never rotate the output in this mode.
        if (turn % 2 == 0) return 0
        // Keep the first quarter turn seen so later quarter turns map to the same orientation
        return if (swappedTurn == 0) {
            swappedTurn = turn
            turn
        } else {
            swappedTurn
        }
    }

    companion object {
        private const val POLICY = "galaxycapture.rotationPolicy"

        /**
         * Each ScreenRecorder gets its policy at its first setRotation, from the rotation the
         * recording starts in, and is then given the turn the policy returns for each rotation.
         */
        @JvmStatic
        fun install(rt: HookRuntime, loader: ClassLoader?) {
            Hooks.hookAllMethods(
                Reflect.findClass("com.samsung.android.app.smartcapture.screenrecorder.recorder.ScreenRecorder", loader),
                "setRotation",
                object : HookCallback() {
                    override fun beforeHookedMethod(p: HookCallback.MethodHookParam) {
                        if (!rt.options!!.enabled() || !rt.guard.allowed()) return
                        val rotation = p.args[0] as Int
                        val policy = Reflect.getAdditionalInstanceField(p.thisObject, POLICY) as RotationPolicy?
                            ?: rt.options!!.let { RotationPolicy(rotation, it.rotation(), it.ignoreHalfTurns()) }
                                .also { Reflect.setAdditionalInstanceField(p.thisObject, POLICY, it) }
                        p.args[0] = policy.update(rotation)
                    }
                },
            )
        }
    }
}
