/*
 * Robolectric test of hot reload in the systemui process on Android 16. The module is loaded and
 * the hooked callApplicationOnCreate creates its runtime. A test hook and a tracked recording chip
 * are then set up. While the guard is armed, the reload is refused and the old hook stays. Once
 * the guard finishes, the new module takes over the runtime context and the chip state, and the
 * old hook is gone.
 */
package net.renvezo.galaxycapture

import android.app.Activity
import android.app.Application
import android.app.Instrumentation
import android.os.Build
import android.os.Looper.getMainLooper
import android.widget.LinearLayout
import com.android.systemui.statusbar.phone.TouchInterceptFrameLayout
import com.android.systemui.statusbar.phone.fragment.CollapsedStatusBarFragment
import com.android.systemui.statusbar.phone.ongoingcast.SamsungOngoingCastController
import io.github.libxposed.api.StandInFramework
import io.github.libxposed.api.XposedModuleInterface
import net.renvezo.galaxycapture.hook.HookCallback
import net.renvezo.galaxycapture.hook.Hooks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HotReloadTest {
    /**
     * answer returns 1; the test hook changes that to 2, so the return value shows whether the
     * hook is still active.
     */
    class Host {
        fun answer() = 1
    }

    /**
     * Restores the static state of Hooks and the SDK level for later tests.
     */
    @After
    fun untrack() {
        // Hooks is process-wide and retiring is permanent: later tests get it as before tracking.
        ReflectionHelpers.setStaticField(Hooks::class.java, "managed", false)
        ReflectionHelpers.setStaticField(Hooks::class.java, "retired", false)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }

    @Test
    fun refusesWhileArmedThenHandsTheChipStateToTheNewEntry() {
        // Android 16, where the indicator rebinds each handed status-bar fragment.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 36)
        val app = RuntimeEnvironment.getApplication()
        val framework = StandInFramework()
        // Attaches the framework with an empty callback.
        val module = GalaxyModule().apply { attachFramework(framework) {} }
        // A systemui process that is not the system server.
        val process = object : XposedModuleInterface.ModuleLoadedParam {
            override fun isSystemServer() = false
            override fun getProcessName() = "com.android.systemui"
        }
        module.onModuleLoaded(process)
        module.onPackageReady(object : XposedModuleInterface.PackageReadyParam {
            override fun getPackageName() = "com.android.systemui"
            override fun getClassLoader() = javaClass.classLoader!!
        })
        val onCreate = Instrumentation::class.java.getDeclaredMethod("callApplicationOnCreate", Application::class.java)
        // Invoking callApplicationOnCreate through the framework runs the module's hook on it,
        // after which module.runtime is set.
        framework.invoke(onCreate, Instrumentation(), app)
        val rt = module.runtime!!.also { shadowOf(it.worker.looper).idle() }
        val answer = Host::class.java.getMethod("answer")
        Hooks.hook(answer, object : HookCallback() {
            override fun afterHookedMethod(param: MethodHookParam) = param.setResult(2)
        })
        // A chip attached in the status bar, as the indicator tracks it for its fragment.
        val activity = Robolectric.setupActivity(Activity::class.java)
        // The chip sits in the start group of a bar that also holds an end group, as the
        // indicator's State expects.
        val chip = TouchInterceptFrameLayout(activity)
        val start = LinearLayout(activity).apply { addView(chip) }
        val end = LinearLayout(activity)
        val bar = LinearLayout(activity).apply { addView(start); addView(end) }
        activity.setContentView(bar)
        shadowOf(getMainLooper()).idle()
        val owner = CollapsedStatusBarFragment(SamsungOngoingCastController(), bar, chip)
        val indicator = module.indicator!!
        // Registers the chip state under its fragment, as the indicator would on binding.
        indicator.states[owner] = indicator.State(bar, chip, start, end, owner)

        rt.guard.arm()
        // While armed, hotReload returns null and the old hook still turns 1 into 2.
        assertNull(framework.hotReload(module, process))
        assertEquals(2, framework.invoke(answer, Host()))

        rt.guard.finish()
        // After finish the reload returns a new GalaxyModule, and the old hook no longer applies.
        val next = framework.hotReload(module, process) as GalaxyModule
        assertEquals(1, framework.invoke(answer, Host()))
        shadowOf(getMainLooper()).idle()
        // The new runtime keeps the same application context.
        assertSame(app, next.runtime!!.context)
        // The new indicator read the handed fragment's controller and chip; this stand-in's chip has no host id to bind.
        assertTrue(framework.logs.any { "Recording chip binding changed" in it })
    }
}
