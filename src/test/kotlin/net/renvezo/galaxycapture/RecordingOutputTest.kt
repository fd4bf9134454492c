package net.renvezo.galaxycapture

import android.os.Bundle
import com.samsung.android.app.smartcapture.screenrecorder.recorder.ScreenRecorder
import com.samsung.android.app.smartcapture.screenrecorder.recorder.core.AudioBuffer
import com.samsung.android.app.smartcapture.screenrecorder.recorder.core.EnhancedMicAudioRecorder
import io.github.libxposed.api.StandInFramework
import net.renvezo.galaxycapture.hook.Hooks
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingOutputTest {
    /**
     * Hooks.attach installs hooks on this instance; invoke calls methods through those hooks.
     */
    private val framework = StandInFramework()
    private lateinit var rt: HookRuntime

    @Before
    fun setUp() {
        Hooks.attach(framework)
        rt = HookRuntime(RuntimeEnvironment.getApplication(), "samsung", false)
        // Lets the first settings read finish before the test sets the options.
        shadowOf(rt.worker.looper).idle()
    }

    /**
     * Builds enabled options; ignore_half_turns is false unless asked for.
     */
    private fun options(ignoreHalfTurns: Boolean = false) = Options.from(Bundle().apply {
        putBoolean("enabled", true)
        putBoolean("ignore_half_turns", ignoreHalfTurns)
    })

    @Test
    fun recordingTurnsByTheScreenTurnSinceItStarted() {
        RotationPolicy.install(rt, null)
        val set = ScreenRecorder::class.java.getMethod("setRotation", Int::class.java)
        fun turns(ignoreHalfTurns: Boolean): List<Int> {
            rt.options = options(ignoreHalfTurns)
            val recorder = ScreenRecorder()
            // Starts at 1, then a half turn, a quarter turn back and a half turn from there.
            return listOf(1, 3, 2, 0).map { framework.invoke(set, recorder, it); recorder.applied }
        }
        // Each applied value is the turn relative to the starting rotation 1: 1 gives 0, 3 gives
        // 2, 2 gives 1, and 0 gives (0 - 1 + 4) mod 4 = 3. With half turns ignored, a relative 2
        // counts as 0 and a relative 3 as 1.
        assertEquals(listOf(0, 2, 1, 3), turns(false))
        assertEquals(listOf(0, 0, 1, 1), turns(true))
    }

    @Test
    fun playbackIsIncludedOnlyForTheOwnerInsideTheMix() {
        // During the owner's mix, checkCurrentAudioDevicePlugged answers true only for the owner;
        // outside the mix it answers false for every recorder.
        SpeakerMixContext.install(rt, null)
        rt.options = options()
        val plugged = EnhancedMicAudioRecorder::class.java.getMethod("checkCurrentAudioDevicePlugged")
        val mix = EnhancedMicAudioRecorder::class.java.getMethod("mixShortArrToByteBuffer", AudioBuffer::class.java)
        val owner = EnhancedMicAudioRecorder(null)
        val other = EnhancedMicAudioRecorder(null)
        var seen = listOf<Any?>()
        // duringMix runs inside the invoked mix, capturing what both recorders answer at that
        // moment.
        owner.duringMix = { seen = listOf(owner, other).map { framework.invoke(plugged, it) } }
        framework.invoke(mix, owner, AudioBuffer(emptyArray(), IntArray(0)))
        assertEquals(listOf(true, false), seen)
        // Once the mix returns, even the owner reports false.
        assertEquals(false, framework.invoke(plugged, owner))
    }
}
