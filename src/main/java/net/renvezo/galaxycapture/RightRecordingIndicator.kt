/*
 * Moves the system UI's native screen-recording cast chip from its own horizontal LinearLayout
 * into the status bar's end-side container, and puts it back whenever the conditions for the move
 * stop holding. The companion install picks a hook set by platform: one path binds once per
 * status-bar fragment after onViewCreated, the other binds once per cast controller after
 * setChipView hands it a chip that is attached to a window. Each binding becomes a State kept in
 * states; it listens to layout and pre-draw events on the bar and runs apply on the main Handler,
 * which either moves the chip to index 0 of the target or restores it. Any exception reaches fail,
 * which latches failed, restores every state and reports the chip as unavailable. close, canRetire
 * and stateForReload let a later instance take over chips that are already bound.
 */
package net.renvezo.galaxycapture

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap
import net.renvezo.galaxycapture.compat.compatibleDeclaredField
import net.renvezo.galaxycapture.compat.compatibleDeclaredMethod
import net.renvezo.galaxycapture.compat.compatibleName
import net.renvezo.galaxycapture.hook.HookCallback
import net.renvezo.galaxycapture.hook.Hooks
import net.renvezo.galaxycapture.hook.Reflect

/**
 * Instances are only built by the companion install, which runs install and then reconnect, and
 * routes any throw to fail.
 */
internal class RightRecordingIndicator private constructor(private val rt: HookRuntime) {

    /**
     * One binding of chip, source container, target container and controller, all held weakly so a
     * binding never keeps views alive; index and originalParams record where the chip sat so
     * restore can put it back.
     */
    internal inner class State(
        bar: View?,
        view: View,
        start: LinearLayout,
        end: LinearLayout?,
        controller: Any?
    ) {
        /**
         * Set by queue and cleared at the start of apply; beforeDraw only forces an apply while
         * this is true.
         */
        var pending = false
        var destroyed = false
        /**
         * True while this code itself removes or adds the chip, so apply, restore and the detach
         * listener ignore the callbacks that reparenting fires.
         */
        var moving = false
        var moved = false
        /**
         * Latched when the moved chip was found clipped; keeps the chip on the left until the bar
         * changes size or the options change.
         */
        var fitRejected = false
        /**
         * Bumped on every real reparent, so beforeDraw can tell whether its apply changed the
         * hierarchy.
         */
        var parentRevision = 0
        /**
         * Last reported value, compared in report to drop repeats.
         */
        var diagnostic = ""
        val root = WeakReference(bar)
        val chip = WeakReference(view)
        val original = WeakReference(start)
        val target = WeakReference(end)
        val owner = WeakReference(controller)
        val index = start.indexOfChild(view)
        val originalParams: ViewGroup.LayoutParams = view.layoutParams
        var attachment: View.OnAttachStateChangeListener? = null
        val apply = Runnable { apply() }
        /**
         * Only a change in width or height clears fitRejected. A bar that stays 1080x80 but shifts
         * by 10 px keeps it set, though every layout still queues an apply.
         */
        val layout = View.OnLayoutChangeListener { _, left, top, right, bottom,
                                                   oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                fitRejected = false
            }
            queue()
        }
        val beforeDraw = ViewTreeObserver.OnPreDrawListener { beforeDraw() }

        /**
         * Listeners go on the bar rather than the chip, so they stay in place when the chip
         * changes parent.
         */
        fun observe() {
            val view = root.get() ?: return
            view.addOnLayoutChangeListener(layout)
            view.viewTreeObserver.addOnPreDrawListener(beforeDraw)
        }

        /**
         * Removing before posting collapses many queue calls in one frame into a single apply; a
         * destroyed state clears its callback but posts nothing.
         */
        fun queue() {
            main.removeCallbacks(apply)
            if (destroyed) return
            pending = true
            main.post(apply)
        }

        /**
         * updateAll may run off the main thread; views are only touched directly on the main
         * looper, and other threads just queue.
         */
        fun nativeUpdated() {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                apply()
            } else {
                queue()
            }
        }

        // Applies a pending move before drawing; skips the frame if the move requested a new layout.
        fun beforeDraw(): Boolean {
            if (destroyed || !pending) return true
            val revision = parentRevision
            main.removeCallbacks(apply)
            apply()
            // Returning false cancels this frame. If apply moved the chip, parentRevision goes
            // from 3 to 4 and the bar has requested layout, so drawing waits for the new layout.
            return revision == parentRevision || root.get()?.isLayoutRequested != true
        }

        /**
         * Checks run in order: indicator failure, disabled options or guard, display and recording
         * conditions, native click wiring, then either a fit check of an existing move or the move
         * itself; every refusal restores first.
         */
        fun apply() {
            pending = false
            if (moving || destroyed) return
            runCatching {
                val bar = root.get()
                val cast = chip.get()
                val source = original.get()
                val destination = target.get()
                val controller = owner.get()
                // failed is the indicator-wide latch set by fail, so every state gives up after
                // one error.
                if (failed) {
                    restore()
                    report(if (fitRejected) "left-space-limited" else "left")
                    return
                }
                if (!rt.options!!.enabled() || !rt.guard.allowed()) {
                    restore()
                    report(if (fitRejected) "left-space-limited" else "left")
                    return
                }
                // The chip moves only on the default display, in portrait, when chip and target
                // share a root view and samsungRecording holds; rotating to landscape makes the
                // next apply restore.
                if (!rt.options!!.recordingIconRight() ||
                    fitRejected ||
                    bar == null ||
                    cast == null ||
                    source == null ||
                    destination == null ||
                    controller == null ||
                    !bar.isAttachedToWindow ||
                    bar.display?.displayId != Display.DEFAULT_DISPLAY ||
                    bar.resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT ||
                    cast.rootView != destination.rootView ||
                    !samsungRecording(controller)
                ) {
                    restore()
                    report(if (fitRejected) "left-space-limited" else "left")
                    return
                }
                // Until the controller's chipView is this view and the chip's customClickListener
                // is set, the chip stays where it started.
                if (Reflect.getObjectField(controller, "chipView") != cast ||
                    Reflect.getObjectField(cast, "customClickListener") == null
                ) {
                    restore()
                    report("waiting-native-click")
                    return
                }
                // Once moved, only the fit is checked. A chip 120 px wide whose global visible
                // rect is 80 px wide sets fitRejected, restores, and reports left-space-limited.
                if (moved) {
                    if (
                        cast.parent == destination &&
                        cast.visibility == View.VISIBLE &&
                        cast.width > 0
                    ) {
                        val visible = Rect()
                        // getGlobalVisibleRect returns false when no part of the view is visible,
                        // which counts as not fitting.
                        if (cast.isShown &&
                            (!cast.getGlobalVisibleRect(visible) ||
                                visible.width() < cast.width ||
                                visible.height() < cast.height)
                        ) {
                            fitRejected = true
                            restore()
                            report("left-space-limited")
                        }
                    }
                    return
                }
                // The move needs the chip still inside its original container and LinearLayout
                // params to copy; otherwise the error goes to fail.
                if (cast.parent != source || originalParams !is LinearLayout.LayoutParams) {
                    error("Chip parent changed")
                }
                // The copy keeps margins, gravity and height but forces wrap-content width and
                // zero weight, so the chip is not stretched in the target.
                val wrapped = LinearLayout.LayoutParams(originalParams).apply {
                    width = ViewGroup.LayoutParams.WRAP_CONTENT
                    weight = 0f
                }
                // Held across both the remove and the add, so the detach caused by removeView does
                // not destroy the state.
                moving = true
                source.removeView(cast)
                try {
                    destination.addView(cast, 0, wrapped)
                    moved = true
                    parentRevision++
                } catch (error: Throwable) {
                    try {
                        source.addView(cast, index.coerceAtMost(source.childCount), originalParams)
                        throw error
                    } finally {
                        moving = false
                    }
                }
                moving = false
                // A second pass is queued so the fit check runs against the chip's new position.
                queue()
                report("right; nativeView=true; nativeClick=true")
            }.onFailure {
                fail(it)
            }
        }

        /**
         * Only a value that differs from the last one reaches rt.report and the log.
         */
        fun report(value: String) {
            if (value == diagnostic) return
            diagnostic = value
            rt.report("Ready; recordingChip=$value")
            Hooks.log("GalaxyCapture: recordingChip=$value")
        }

        /**
         * Does nothing unless a move is recorded and no reparent is running; moved is cleared even
         * when the chip already has another parent.
         */
        fun restore() {
            val cast = chip.get()
            val source = original.get()
            val destination = target.get()
            if (!moved || moving || cast == null || source == null) return
            moving = true
            try {
                if (cast.parent == destination) {
                    destination!!.removeView(cast)
                    source.addView(cast, index.coerceAtMost(source.childCount), originalParams)
                    parentRevision++
                }
                moved = false
            } catch (error: Throwable) {
                runCatching {
                    if (cast.parent == null && destination != null) destination.addView(cast)
                }
                Hooks.log("GalaxyCapture: native chip restoration failed: $error")
            } finally {
                moving = false
            }
        }

        /**
         * destroyed is set first so no later queue posts again; restore runs last, after the
         * listeners are removed.
         */
        fun destroy() {
            destroyed = true
            main.removeCallbacks(apply)
            root.get()?.let {
                it.removeOnLayoutChangeListener(layout)
                val observer = it.viewTreeObserver
                // A ViewTreeObserver that is no longer alive throws IllegalStateException on
                // removal, so it is only touched while alive.
                if (observer.isAlive) observer.removeOnPreDrawListener(beforeDraw)
            }
            chip.get()?.let { cast ->
                attachment?.let { cast.removeOnAttachStateChangeListener(it) }
            }
            restore()
        }
    }

    private val main = Handler(Looper.getMainLooper())
    // updateAll may read it off the main thread while the main thread binds or destroys a state.
    internal val states: MutableMap<Any, State> = Collections.synchronizedMap(WeakHashMap())
    /**
     * Chips bound on first attach, with their listener, so a new setChipView or close can
     * unregister it.
     */
    private val pendingAttachments =
        WeakHashMap<View, View.OnAttachStateChangeListener>()
    /**
     * Never cleared once set; every hook and bind checks it and does nothing afterwards.
     */
    private var failed = false
    private var retired = false
    private var nativeChip: Class<*>? = null
    private var android16Controller: Class<*>? = null

    private fun install(loader: ClassLoader?) {
        if (HookCompatibility.platform(Build.VERSION.SDK_INT) ==
            HookCompatibility.Platform.ANDROID_17
        ) {
            installAndroid17(loader)
        } else {
            installAndroid16(loader)
        }
    }

    /**
     * The check throws before any hook is installed if the chip class is no longer a ViewGroup
     * with the expected field types.
     */
    private fun installAndroid16(loader: ClassLoader?) {
        val fragment =
            Reflect.findClass(
                "com.android.systemui.statusbar.phone.fragment.CollapsedStatusBarFragment",
                loader
            )
        val controller =
            Reflect.findClass(
                "com.android.systemui.statusbar.phone.ongoingcast.SamsungOngoingCastController",
                loader
            )
        nativeChip =
            Reflect.findClass("com.android.systemui.statusbar.phone.TouchInterceptFrameLayout", loader)
        check(
            ViewGroup::class.java.isAssignableFrom(nativeChip!!) &&
                nativeChip!!.compatibleDeclaredField("customClickListener").type ==
                    View.OnClickListener::class.java &&
                nativeChip!!.compatibleDeclaredField("touchForwardView").type ==
                    View::class.java
        ) { "Native interactive chip contract changed" }
        fragment.compatibleDeclaredMethod("onViewCreated", View::class.java, Bundle::class.java)
        fragment.compatibleDeclaredMethod("onDestroyView")
        controller.compatibleDeclaredMethod("updateAll", String::class.java)
        android16Controller = controller

        Hooks.hookAllMethods(fragment, "onViewCreated", object : HookCallback() {
            override fun afterHookedMethod(param: MethodHookParam) {
                if (failed || param.hasThrowable()) return
                val self = param.thisObject ?: return
                bindAndroid16(self)
            }
        })
        // Runs before the fragment tears down its view, so the chip is restored while both
        // containers still exist.
        Hooks.hookAllMethods(fragment, "onDestroyView", object : HookCallback() {
            override fun beforeHookedMethod(param: MethodHookParam) {
                states.remove(param.thisObject)?.destroy()
            }
        })
        Hooks.hookAllMethods(controller, "updateAll", object : HookCallback() {
            override fun afterHookedMethod(param: MethodHookParam) {
                if (failed || param.hasThrowable()) return
                // Iterates a copy so the loop does not walk the live map while the main thread
                // binds or destroys states.
                val snapshot = ArrayList(states.values)
                for (state in snapshot) {
                    if (state.owner.get() == param.thisObject) state.nativeUpdated()
                }
            }
        })
        // An options change gives every state a fresh fit attempt on the main thread; retired
        // stops the loop after close.
        rt.onOptionsChanged {
            main.post {
                for (state in ArrayList(states.values)) {
                    if (retired) break
                    state.fitRejected = false
                    state.queue()
                }
            }
        }
        Hooks.log("GalaxyCapture: native Samsung recording chip relocation ready")
    }

    /**
     * Reads the fragment's controller, bar and chip, verifies their classes and resource name, and
     * finds the end-side container by id; getIdentifier returns 0 when the id is unknown.
     */
    private fun bindAndroid16(fragment: Any) {
        runCatching {
            val controller = Reflect.getObjectField(fragment, "mOngoingCastController")
            val bar = Reflect.getObjectField(fragment, "mStatusBar") as View
            val view = Reflect.getObjectField(fragment, "mOngoingCastChip") as View
            check(
                android16Controller!!.isInstance(controller) &&
                    nativeChip!!.isInstance(view) &&
                    name(view) == "samsung_ongoing_cast_chip"
            ) { "Recording chip binding changed" }
            val id = bar.resources.getIdentifier(
                "status_bar_end_side_content", "id", "com.android.systemui"
            )
            val target = if (id == 0) null else bar.findViewById<View>(id)
            check(
                target is LinearLayout &&
                    target.orientation == LinearLayout.HORIZONTAL &&
                    view.parent is LinearLayout
            ) { "Status-bar chip containers changed" }

            // Any earlier state for the same fragment is destroyed first, which restores its chip
            // before the new state records the chip's position.
            states.remove(fragment)?.destroy()
            val state = State(bar, view, view.parent as LinearLayout, target as LinearLayout, controller)
            states[fragment] = state
            state.observe()
            state.queue()
        }.onFailure(::fail)
    }

    private fun installAndroid17(loader: ClassLoader?) {
        val controller =
            Reflect.findClass(
                "com.android.systemui.statusbar.phone.ongoingcast.SamsungOngoingCastController",
                loader
            )
        nativeChip =
            Reflect.findClass("com.android.systemui.statusbar.phone.TouchInterceptFrameLayout", loader)
        controller.compatibleDeclaredMethod("setChipView", View::class.java)
        controller.compatibleDeclaredMethod("updateAll", String::class.java)
        check(
            ViewGroup::class.java.isAssignableFrom(nativeChip!!) &&
                nativeChip!!.compatibleDeclaredField("customClickListener").type ==
                    View.OnClickListener::class.java &&
                nativeChip!!.compatibleDeclaredField("touchForwardView").type ==
                    View::class.java
        ) { "Android 17 native interactive chip contract changed" }
        // Each new chip view for a controller replaces that controller's state; an argument that
        // is not a View leaves the controller unbound.
        Hooks.hookAllMethods(controller, "setChipView", object : HookCallback() {
            override fun afterHookedMethod(param: MethodHookParam) {
                if (failed || param.hasThrowable()) return
                states.remove(param.thisObject)?.destroy()
                val chip = param.args[0] as? View ?: return
                observeAndroid17(param.thisObject, chip)
            }
        })
        Hooks.hookAllMethods(controller, "updateAll", object : HookCallback() {
            override fun afterHookedMethod(param: MethodHookParam) {
                val state = states[param.thisObject] ?: return
                if (failed || param.hasThrowable()) return
                state.nativeUpdated()
            }
        })
        rt.onOptionsChanged {
            main.post {
                for (state in ArrayList(states.values)) {
                    if (retired) break
                    state.fitRejected = false
                    state.queue()
                }
            }
        }
        Hooks.log(
            "GalaxyCapture: Android 17 controller chip binding registered; visual test pending"
        )
    }

    /**
     * Removes any earlier pending listener so a chip has at most one, then binds at once if
     * attached, or on its first attach and unregisters itself.
     */
    private fun observeAndroid17(owner: Any?, chip: View) {
        if (retired) return
        pendingAttachments.remove(chip)?.let(chip::removeOnAttachStateChangeListener)
        if (chip.isAttachedToWindow) {
            bindAndroid17(owner, chip)
            return
        }
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                pendingAttachments.remove(view)
                view.removeOnAttachStateChangeListener(this)
                bindAndroid17(owner, view)
            }
            override fun onViewDetachedFromWindow(view: View) = Unit
        }
        pendingAttachments[chip] = listener
        chip.addOnAttachStateChangeListener(listener)
    }

    /**
     * Exports one [owner, chip] pair of weak references per state whose chip is attached, in the
     * shape reconnect reads.
     */
    internal fun stateForReload(): Array<Array<WeakReference<*>>> =
        states.entries.mapNotNull { (owner, state) ->
            val chip = state?.chip?.get()
            if (owner == null || chip?.isAttachedToWindow != true) {
                null
            } else {
                arrayOf<WeakReference<*>>(WeakReference(owner), WeakReference(chip))
            }
        }.toTypedArray()

    /**
     * Skips any entry that is not an array whose first two slots hold live weak references, the
     * second to a View, or whose chip is detached.
     */
    private fun reconnect(previous: Any?) {
        val states = (previous as? Array<*>) ?: emptyArray<Any>()
        for (item in states) {
            val tuple = item as? Array<*> ?: continue
            val owner = (tuple.getOrNull(0) as? WeakReference<*>)?.get() ?: continue
            val chip = (tuple.getOrNull(1) as? WeakReference<*>)?.get() as? View
                ?: continue
            if (!chip.isAttachedToWindow) continue
            // android16Controller is only set by installAndroid16, and there the owner is the
            // fragment.
            if (android16Controller != null) {
                bindAndroid16(owner)
            } else {
                observeAndroid17(owner, chip)
            }
        }
    }

    private fun bindAndroid17(owner: Any?, chip: View) {
        if (failed || retired || !chip.isAttachedToWindow) return
        runCatching {
            // A chip the controller no longer holds as chipView is ignored.
            if (Reflect.getObjectField(owner!!, "chipView") != chip) return
            // If the same chip is already bound, only a new apply is queued.
            states[owner]?.takeIf { it.chip.get() === chip }?.let {
                it.queue()
                return
            }
            states.remove(owner)?.destroy()
            // The chip's root view stands in for the status bar, and it is also where the end-side
            // container is looked up.
            val bar = chip.rootView
            check(
                nativeChip!!.isInstance(chip) &&
                    name(chip) == "samsung_ongoing_cast_chip"
            ) { "Android 17 cast chip view changed" }
            val id = bar.resources.getIdentifier(
                "status_bar_end_side_content", "id", "com.android.systemui"
            )
            val target = if (id == 0) null else bar.findViewById<View>(id)
            check(
                target is LinearLayout &&
                    target.orientation == LinearLayout.HORIZONTAL &&
                    chip.parent is LinearLayout
            ) { "Android 17 chip containers require further validation" }

            val state = State(bar, chip, chip.parent as LinearLayout, target as LinearLayout, owner)
            states[owner] = state
            state.observe()
            // A detach not caused by this code's own reparenting ends the state; the map entry is
            // removed only while it still points to this state, so a newer binding for the same
            // owner survives.
            state.attachment = object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) = Unit
                override fun onViewDetachedFromWindow(view: View) {
                    if (state.moving) return
                    val currentOwner = state.owner.get()
                    state.destroy()
                    if (currentOwner != null && states[currentOwner] === state) {
                        states.remove(currentOwner)
                    }
                }
            }
            chip.addOnAttachStateChangeListener(state.attachment!!)
            state.queue()
        }.onFailure(::fail)
    }

    // True only when every active cast is a Smart Capture media projection.
    private fun samsungRecording(controller: Any): Boolean {
        // A controller linked to windowing never counts; with no casting device the result is
        // false.
        if (Reflect.getBooleanField(controller, "isLinkToWindowing")) return false
        val cast = Reflect.getObjectField(controller, "castController")
        val devices = Reflect.callMethod(cast, "getCastDevices") as? MutableList<Any>
            ?: error("Cast device list changed")
        var recording = false
        for (device in devices) {
            if (!Reflect.getBooleanField(device, "isCasting")) continue
            val tag = Reflect.getObjectField(device, "tag")
            // One casting device whose tag is not a MediaProjectionInfo for the checked package
            // makes the whole result false, even when another device matches.
            if (tag == null ||
                tag.javaClass.compatibleName() !=
                    "android.media.projection.MediaProjectionInfo" ||
                Reflect.callMethod(tag, "getPackageName") !=
                    "com.samsung.android.app.smartcapture"
            ) return false
            recording = true
        }
        return recording
    }

    /**
     * Puts every chip back and blocks any further binding for the life of this instance.
     */
    private fun fail(error: Throwable) {
        failed = true
        ArrayList(states.values).forEach(State::restore)
        rt.report("Ready; recordingChip=unavailable: ${error.javaClass.simpleName}")
        Hooks.log("GalaxyCapture: chip relocation disabled; native controls retained: $error")
    }

    /**
     * True only when no chip is waiting for attachment and no state is in the middle of a
     * reparent.
     */
    internal fun canRetire(): Boolean =
        pendingAttachments.isEmpty() && states.values.none { it?.moving == true }

    /**
     * Pending callbacks and attach listeners are cleared before the states are destroyed, so
     * nothing rebinds while chips are restored.
     */
    internal fun close() {
        retired = true
        main.removeCallbacksAndMessages(null)
        pendingAttachments.toList().forEach { (view, listener) ->
            view.removeOnAttachStateChangeListener(listener)
        }
        pendingAttachments.clear()
        states.values.toList().forEach { it?.destroy() }
        states.clear()
    }

    companion object {
        /**
         * reconnect runs after install so classes and hooks exist; a failure in either marks the
         * instance failed, but it is still returned.
         */
        internal fun install(
            rt: HookRuntime,
            loader: ClassLoader?,
            previous: Any?
        ): RightRecordingIndicator =
            RightRecordingIndicator(rt).also { indicator ->
                runCatching {
                    indicator.install(loader)
                    indicator.reconnect(previous)
                }.onFailure(indicator::fail)
            }

        @JvmStatic
        private fun name(view: View): String = try {
            view.resources.getResourceEntryName(view.id)
        } catch (_: Resources.NotFoundException) {
            ""
        }
    }
}
