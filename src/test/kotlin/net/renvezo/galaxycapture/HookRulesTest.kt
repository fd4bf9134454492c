/*
 * Tests the rules Hooks enforces around a hooked call, run through StandInFramework. A failing
 * before callback is ignored but keeps its argument changes. A result set in before skips the
 * original, and a failing after callback leaves the call's own result. Unhooking restores the
 * original, a throwable from the original beats a result set in after, and a framework reporting
 * an API below 102 is refused.
 */
package net.renvezo.galaxycapture

import io.github.libxposed.api.StandInFramework
import io.github.libxposed.api.XposedInterface
import net.renvezo.galaxycapture.hook.HookCallback
import net.renvezo.galaxycapture.hook.Hooks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HookRulesTest {
    /**
     * calls counts runs of the original int overload; the long overload gives hookAllMethods a
     * second method of the same name.
     */
    class Host {
        var calls = 0

        fun twice(value: Int): Int {
            calls++
            return value * 2
        }

        fun twice(value: Long) = value * 2

        fun fail(): Int = throw IllegalStateException("host")
    }

    private val framework = StandInFramework()
    private val host = Host()
    private val twice = Host::class.java.getDeclaredMethod("twice", Int::class.javaPrimitiveType)

    /**
     * Attaches before each test so every hook goes through the same framework.
     */
    @Before
    fun attach() = Hooks.attach(framework)

    /**
     * Hooks only the int overload of twice, with lambdas for the before and after steps.
     */
    private fun hook(before: (HookCallback.MethodHookParam) -> Unit = {}, after: (HookCallback.MethodHookParam) -> Unit = {}) =
        Hooks.hook(twice, object : HookCallback() {
            override fun beforeHookedMethod(param: MethodHookParam) = before(param)
            override fun afterHookedMethod(param: MethodHookParam) = after(param)
        })

    @Test
    fun failingBeforeHookKeepsArgumentsAndRunsOriginal() {
        hook(before = { it.args[0] = 5; it.setResult(0); error("before") })
        // 10 is 5 * 2: the argument changed before the throw is kept, the result set before it is
        // dropped, and the original runs once.
        assertEquals(10, framework.invoke(twice, host, 3))
        assertEquals(1, host.calls)
    }

    @Test
    fun resultFromBeforeHookSkipsOriginal() {
        hook(before = { it.setResult(7) })
        // Here the result is set with no throw, so the original never runs and calls stays 0.
        assertEquals(7, framework.invoke(twice, host, 3))
        assertEquals(0, host.calls)
    }

    @Test
    fun failingAfterHookLeavesTheCallsOwnResult() {
        hook(after = { it.setResult(99); error("after") })
        // 6 is 3 * 2: the result of 99 set before the throw is dropped.
        assertEquals(6, framework.invoke(twice, host, 3))
    }

    @Test
    fun unhookRestoresOriginal() {
        hook(before = { it.setResult(7) }).unhook()
        assertEquals(6, framework.invoke(twice, host, 3))
    }

    @Test
    fun originalThrowableReachesCallerOverResult() {
        val fail = Host::class.java.getDeclaredMethod("fail")
        Hooks.hook(fail, object : HookCallback() {
            override fun afterHookedMethod(param: MethodHookParam) {
                param.result = 1
            }
        })
        // The IllegalStateException thrown by the original reaches the caller even though after
        // sets a result of 1.
        assertThrows(IllegalStateException::class.java) { framework.invoke(fail, host) }
    }

    @Test
    fun hookAllMethodsTakesEveryOverloadByName() {
        assertEquals(2, Hooks.hookAllMethods(Host::class.java, "twice", object : HookCallback() {}).size)
        // A name with no methods gives an empty list rather than an error.
        assertEquals(0, Hooks.hookAllMethods(Host::class.java, "missing", object : HookCallback() {}).size)
    }

    @Test
    fun olderApiIsRefused() {
        // Delegates everything to a working framework except the API version, which is reported as
        // 101.
        val old = object : XposedInterface by StandInFramework() {
            override fun getApiVersion() = 101
        }
        assertThrows(IllegalStateException::class.java) { Hooks.attach(old) }
    }
}
