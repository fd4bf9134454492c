// Minimal stand-ins for the Samsung recorder classes that the recording hooks change, for their tests.
package com.samsung.android.app.smartcapture.screenrecorder.recorder.core

class AudioBuffer(@JvmField val shortDataArr: Array<ShortArray>, @JvmField val readSize: IntArray)

open class BaseAudioRecorder {
    open fun createAudioRecord() = Unit

    fun putShortArrToByteBuffer(data: AudioBuffer) = Unit
}

class SystemAudioRecorder : BaseAudioRecorder() {
    override fun createAudioRecord() = Unit
}

class MicAudioRecorder : BaseAudioRecorder() {
    override fun createAudioRecord() = Unit
}

class EnhancedMicAudioRecorder(@JvmField val pRecorder: Any?) : BaseAudioRecorder() {
    /** Runs inside the mix, so a test can see what the hooks report there. */
    var duringMix: () -> Unit = {}

    override fun createAudioRecord() = Unit

    fun mixShortArrToByteBuffer(data: AudioBuffer) = duringMix()

    fun checkCurrentAudioDevicePlugged() = false
}

class MP4Recorder {
    fun getAudioScale() = 0.5f
}
