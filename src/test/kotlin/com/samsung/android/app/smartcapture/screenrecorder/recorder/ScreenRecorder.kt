package com.samsung.android.app.smartcapture.screenrecorder.recorder

/** Host stand-in: keeps the rotation it is given. */
class ScreenRecorder {
    var applied = -1
    fun setRotation(rotation: Int) { applied = rotation }
}
