package net.renvezo.galaxycapture

import android.app.Activity
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.LinearLayout
import io.github.libxposed.api.StandInFramework
import net.renvezo.galaxycapture.hook.HookCallback
import net.renvezo.galaxycapture.hook.Hooks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HotReloadTest {
    class Host {
        fun answer() = 1
    }

    @After
    fun untrack() {
        // Hooks is process-wide and retiring is permanent: later tests get it as before tracking.
        ReflectionHelpers.setStaticField(Hooks::class.java, "managed", false)
        ReflectionHelpers.setStaticField(Hooks::class.java, "retired", false)
    }

    @Test
    fun retiresOnceIdleThenPassesThroughAndHandsOverTheChip() {
        val framework = StandInFramework()
        val module = GalaxyModule().apply { attachFramework(framework) }
        module.onModuleLoaded { "com.android.systemui" }
        Hooks.trackForHotReload()
        val answer = Host::class.java.getMethod("answer")
        Hooks.hook(answer, object : HookCallback() {
            override fun afterHookedMethod(param: MethodHookParam) = param.setResult(2)
        })
        val rt = HookRuntime(RuntimeEnvironment.getApplication(), "systemui", false)
        shadowOf(rt.worker.looper).idle()
        module.runtime = rt
        // A chip attached in the status bar, as the indicator tracks it.
        val activity = Robolectric.setupActivity(Activity::class.java)
        val chip = View(activity)
        val start = LinearLayout(activity).apply { addView(chip) }
        val end = LinearLayout(activity)
        val bar = LinearLayout(activity).apply { addView(start); addView(end) }
        activity.setContentView(bar)
        shadowOf(getMainLooper()).idle()
        val indicator = RightRecordingIndicator.install(rt, null, null)
        val owner = Any()
        indicator.states[owner] = indicator.State(bar, chip, start, end, owner)
        module.indicator = indicator

        rt.guard.arm()
        assertNull(module.tryRetire())
        assertEquals(2, framework.invoke(answer, Host()))

        rt.guard.finish()
        val previous = module.tryRetire()!!
        assertEquals(1, framework.invoke(answer, Host()))
        assertSame(owner, previous.single()[0].get())
        assertSame(chip, previous.single()[1].get())
    }
}
