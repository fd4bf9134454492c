package net.renvezo.galaxycapture

import android.os.Bundle
import android.view.WindowManager
import com.samsung.android.app.smartcapture.screenrecorder.recorder.core.AudioBuffer
import com.samsung.android.app.smartcapture.screenrecorder.recorder.core.EnhancedMicAudioRecorder
import com.samsung.android.app.smartcapture.screenrecorder.recorder.core.MP4Recorder
import com.samsung.android.app.smartcapture.screenrecorder.recorder.core.SystemAudioRecorder
import io.github.libxposed.api.StandInFramework
import net.renvezo.galaxycapture.hook.Hooks
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OptionRulesTest {
    /**
     * The Bundle holds only the given keys. Int values become int extras and every other value is
     * cast to Boolean, so any other type throws ClassCastException.
     */
    private fun options(vararg values: Pair<String, Any>) = Options.from(Bundle().apply {
        values.forEach { (key, value) -> if (value is Int) putInt(key, value) else putBoolean(key, value as Boolean) }
    })

    @Test
    fun missingKeysTakeDefaultsAndVolumesAreClamped() {
        // Out-of-range volumes are clamped: 250 becomes 100 and -4 becomes 0.
        val options = options("media_volume" to 250, "mic_volume" to -4)
        assertFalse(options.enabled)
        // Keys missing from the Bundle fall back to their defaults: rotation and exclude capture
        // controls on, recording volume and enabled off.
        assertTrue(options.rotation() && options.excludeCaptureControls() && !options.recordingVolume())
        assertEquals(100, options.mediaVolume())
        assertEquals(0, options.micVolume())
        assertFalse(Options.OFF.enabled())
    }

    @Test
    fun levelsApplyOnlyWithRecordingVolumeAndSaturate() {
        // Enabled alone does not turn the levels on; recording_volume must also be true.
        assertFalse(AudioLevels.from(options("enabled" to true)).enabled())
        assertTrue(AudioLevels.from(options("enabled" to true, "recording_volume" to true)).enabled())
        val samples = shortArrayOf(30_000, -30_000, 100)
        // Only the first 2 samples are scaled, by 50 percent: 30000 becomes 15000 and -30000
        // becomes -15000, while the third sample keeps 100.
        AudioLevels.scale(samples, 2, 50)
        assertArrayEquals(shortArrayOf(15_000, -15_000, 100), samples)
    }

    @Test
    fun capturePolicyFollowsGuardAndRecordingScope() {
        val on = options("enabled" to true, "hide_recording_controls" to true)
        // With the same options, the arguments (true, false) give a policy with both fields false,
        // and (false, true) gives (true, false). Only (true, true), used below, hides the
        // controls.
        assertEquals(CaptureUiPolicy(false, false), CaptureUiPolicy.from(on, true, false))
        assertEquals(CaptureUiPolicy(true, false), CaptureUiPolicy.from(on, false, true))
        val hidden = CaptureUiPolicy.from(on, true, true)
        // The hidden policy maps any alpha to 0, adds FLAG_NOT_TOUCHABLE to the flags, and sets
        // the private flag value asserted next, starting from 0.
        assertEquals(0f, hidden.alpha(1f))
        assertTrue(hidden.flags(0) and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
        assertEquals(0x00100000, hidden.privateFlags(0))
    }

    @Test
    fun recordingVolumeScalesEachRecorderWithItsLevel() {
        val framework = StandInFramework().also(Hooks::attach)
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("config", 0).edit().putBoolean("enabled", true)
            .putBoolean("recording_volume", true).putInt("media_volume", 50).putInt("mic_volume", 25).commit()
        // Idling the worker lets the runtime finish reading the committed config before the hooks
        // consult it.
        val rt = HookRuntime(app, "samsung", false).also { shadowOf(it.worker.looper).idle() }
        RecordingVolume.install(rt, javaClass.classLoader)

        val system = SystemAudioRecorder()
        // createAudioRecord runs before the buffer write, as it would in a recording. A single
        // 1000 sample then comes out at 500, which is media at 50 percent.
        framework.invoke(SystemAudioRecorder::class.java.getDeclaredMethod("createAudioRecord"), system)
        val single = AudioBuffer(arrayOf(shortArrayOf(1000)), intArrayOf(1))
        framework.invoke(system.javaClass.superclass.getDeclaredMethod("putShortArrToByteBuffer", AudioBuffer::class.java), system, single)
        assertEquals(500, single.shortDataArr[0][0].toInt())

        val mp4 = MP4Recorder()
        val mic = EnhancedMicAudioRecorder(mp4)
        // In the mic recorder's mix, channel 0 is scaled by mic 25 (1000 becomes 250) and channel
        // 1 by media 50 (1000 becomes 500). MP4Recorder.getAudioScale then answers 0.5.
        framework.invoke(EnhancedMicAudioRecorder::class.java.getDeclaredMethod("createAudioRecord"), mic)
        val mixed = AudioBuffer(arrayOf(shortArrayOf(1000), shortArrayOf(1000)), intArrayOf(1, 1))
        framework.invoke(EnhancedMicAudioRecorder::class.java.getDeclaredMethod("mixShortArrToByteBuffer", AudioBuffer::class.java), mic, mixed)
        assertEquals(250, mixed.shortDataArr[0][0].toInt())
        assertEquals(500, mixed.shortDataArr[1][0].toInt())
        assertEquals(0.5f, framework.invoke(MP4Recorder::class.java.getDeclaredMethod("getAudioScale"), mp4))
    }
}
