package net.renvezo.galaxycapture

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
}
