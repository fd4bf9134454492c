package com.samsung.android.app.smartcapture.screenrecorder.recorder.core

/** Host stand-in: the mix runs the probe, which the test routes through the hook chain. */
class EnhancedMicAudioRecorder {
    fun mixShortArrToByteBuffer(probe: () -> Any?) = probe()
    fun checkCurrentAudioDevicePlugged() = false
}
