package com.samsung.android.app.smartcapture.screenrecorder

/** Host stand-in: counts the countdowns that start. */
class ScreenRecorderController {
    var started = 0
    fun startCountDownTimer() { started++ }
}
