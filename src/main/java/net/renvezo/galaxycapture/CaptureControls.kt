/*
 * Installs hooks so that windows the capture app adds while certain of its UI methods run get
 * their layout params rewritten by a CaptureUiPolicy. Each scope hook calls enter before the
 * hooked method, which puts a policy on a thread-local, and calls leave afterwards, which restores
 * the policy that was there before. The addView hook reads that thread-local, applies the policy
 * and records view→policy. The updateViewLayout hook reapplies the recorded policy, so later
 * layout changes keep it. Errors go to rt.fail instead of propagating into the hooked host code.
 */
package net.renvezo.galaxycapture

import android.view.View
import android.view.WindowManager
import java.util.Collections
import java.util.WeakHashMap
import net.renvezo.galaxycapture.compat.compatibleName
import net.renvezo.galaxycapture.hook.HookCallback
import net.renvezo.galaxycapture.hook.Hooks
import net.renvezo.galaxycapture.hook.Reflect

object CaptureControls {
  private const val PREFIX = "com.samsung.android.app.smartcapture."
  private const val POLICY = "galaxycapture.controlsPolicy"
  /**
   * Set only between enter and leave on the same thread; while it is null, addView leaves params
   * untouched.
   */
  private val creating = ThreadLocal<CaptureUiPolicy>()
  /**
   * Weak keys drop entries once a view is no longer referenced, with no explicit removal; the
   * synchronized wrapper guards concurrent access.
   */
  private val windows = Collections.synchronizedMap(WeakHashMap<View, CaptureUiPolicy>())

  @JvmStatic
  fun install(rt: HookRuntime, loader: ClassLoader) {
    val floating = Reflect.findClass("${PREFIX}screenrecorder.view.FloatingButtonView", loader)
    // Both FloatingButtonView hooks pass recording = true, and the policy is cached per instance,
    // so they share one policy object.
    Hooks.hookAllMethods(floating, "initView", scoped(rt, recording = true))
    Hooks.hookAllMethods(floating, "showPointerGuidePopup", scoped(rt, recording = true))
    Hooks.hookAllMethods(
      Reflect.findClass("${PREFIX}screenshot.fragment.ServiceFragment", loader),
      "registerUi",
      object : HookCallback() {
        override fun beforeHookedMethod(p: HookCallback.MethodHookParam) {
          val fragment = p.thisObject!!
          // Other ServiceFragment classes return before enter, so leave finds no controlsEntered
          // marker and does nothing.
          if (fragment.javaClass.compatibleName() != "com.samsung.android.app.smartcapture.screenshot.ServiceFragmentForStandAlone") return
          // Built fresh on every call with recording false, unlike scoped, which caches its policy
          // per instance.
          enter(rt, p, CaptureUiPolicy.from(rt.options!!, false, rt.guard.allowed()))
        }

        override fun afterHookedMethod(p: HookCallback.MethodHookParam) = leave(p)
      },
    )

    val windowManager = Reflect.findClass("android.view.WindowManagerGlobal", null)
    Hooks.hookAllMethods(
      windowManager,
      "addView",
      object : HookCallback() {
      override fun beforeHookedMethod(p: HookCallback.MethodHookParam) {
        // With no active scope on this thread, the window is not affected by any policy.
        val policy = creating.get() ?: return
        val args = p.args
        if (args.size < 2 || args[0] !is View || args[1] !is WindowManager.LayoutParams) return
        val view = args[0] as View
        val params = args[1] as WindowManager.LayoutParams
        try {
          apply(params, policy)
          // Recorded only after apply succeeds, so a window whose params failed is not patched
          // again on update.
          windows[view] = policy
        } catch (t: Throwable) {
          rt.fail(t)
        }
      }
    })
    Hooks.hookAllMethods(
      windowManager,
      "updateViewLayout",
      object : HookCallback() {
        override fun beforeHookedMethod(p: HookCallback.MethodHookParam) {
          val args = p.args
          if (args.size < 2 || args[0] !is View || args[1] !is WindowManager.LayoutParams) return
          val view = args[0] as View
          val params = args[1] as WindowManager.LayoutParams
          // Only views first added inside a scope are touched, but they are re-patched on every
          // update, even outside any scope.
          val policy = windows[view] ?: return
          try {
            apply(params, policy)
          } catch (t: Throwable) {
            rt.fail(t)
          }
        }
      },
    )
  }

  private fun scoped(rt: HookRuntime, recording: Boolean) =
    object : HookCallback() {
      override fun beforeHookedMethod(p: HookCallback.MethodHookParam) {
        try {
          val owner = p.thisObject
          val policy =
            Reflect.getAdditionalInstanceField(owner, POLICY) as CaptureUiPolicy? ?: CaptureUiPolicy.from(
              rt.options!!,
              recording,
              rt.guard.allowed(),
            ).also { Reflect.setAdditionalInstanceField(owner, POLICY, it) }
          // If building the policy throws, enter is skipped, and leave sees no marker.
          enter(rt, p, policy)
        } catch (t: Throwable) {
          rt.fail(t)
        }
      }

      override fun afterHookedMethod(p: HookCallback.MethodHookParam) = leave(p)
    }

  /**
   * Stores the previous thread-local policy in the param extras, so that a hooked call made inside
   * another restores the outer policy when it leaves.
   */
  private fun enter(rt: HookRuntime, p: HookCallback.MethodHookParam, policy: CaptureUiPolicy) {
    // Counted as a capture while the guard allows, so a crash inside it counts on restart.
    if (rt.guard.allowed()) {
      rt.guard.beginCapture()
      // Stored only when beginCapture ran, so leave ends exactly the captures it began.
      p.setObjectExtra("controlsGuard", rt.guard)
    }
    p.setObjectExtra("controlsPrevious", creating.get())
    p.setObjectExtra("controlsEntered", true)
    creating.set(policy)
  }

  private fun leave(p: HookCallback.MethodHookParam) {
    // Covers before hooks that returned early or threw before enter set the marker.
    if (true != p.getObjectExtra("controlsEntered")) return
    (p.getObjectExtra("controlsGuard") as HostGuard?)?.endCapture()
    val previous = p.getObjectExtra("controlsPrevious") as CaptureUiPolicy?
    if (previous == null) creating.remove() else creating.set(previous)
  }

  /**
   * privateFlags is read and written by reflection, and only when the policy excludes; flags and
   * alpha are always passed through the policy.
   */
  private fun apply(params: WindowManager.LayoutParams, policy: CaptureUiPolicy) {
    if (policy.exclude()) {
      val privateFlags = Reflect.getIntField(params, "privateFlags")
      Reflect.setIntField(params, "privateFlags", policy.privateFlags(privateFlags))
    }
    params.flags = policy.flags(params.flags)
    params.alpha = policy.alpha(params.alpha)
  }
}
