/*
 * Adds app and window choices to the screen recorder's recording-area selector, and lets the user
 * pick the target from a list fetched through TargetBridge. install hooks the recorder's
 * controller. When it builds its radio buttons, the root view is parked in pendingRoots until
 * attach can rebuild the native card into a grid and store a State for that controller. Choosing
 * index 2 or 3 opens a picker dialog over the native sound-setting popup. load fetches the
 * entries, render filters and lists them, and tapping a row records the selection and calls
 * refresh. updateStart keeps the popup's android.R.id.button1 disabled while an added mode has no
 * selection.
 */
package net.renvezo.galaxycapture

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.BaseAdapter
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView

import java.lang.ref.WeakReference
import java.text.Collator
import java.util.Comparator
import java.util.WeakHashMap

import kotlin.math.roundToInt

import net.renvezo.galaxycapture.hook.HookCallback
import net.renvezo.galaxycapture.hook.Hooks
import net.renvezo.galaxycapture.hook.Reflect

object SamsungRecordingUi {
    /**
     * Per-controller UI state, created once by attach and mutated only from view callbacks and
     * posted handlers on the main looper. The picker fields (rows, section, other, message) are
     * replaced each time a picker is built.
     */
    class State(
        val controller: Any,
        val sourceRoot: View,
        val context: Context,
        val targetBox: LinearLayout,
        val summary: TextView,
        val modes: List<View>,
        val strings: Context,
    ) {
        /**
         * Index into modes. 0 and 1 are the native full and partial buttons, 2 is the added app
         * choice and 3 the window choice. Only values of 2 or more show targetBox and require a
         * selection.
         */
        var mode = 0
        /**
         * Mirrors the two cloned sound buttons: true while the first (audio_target_only) button is
         * selected.
         */
        var audioOnly = false
        var selected: String? = null
        var selectedLabel: String? = null
        /**
         * Compared against each entry's "key" to decide which picker row shows as checked.
         */
        var selectedKey: String? = null
        var picker: Dialog? = null
        /**
         * Mode the open picker was opened for. It becomes mode only when a row is tapped.
         */
        var pickerMode = 0
        /**
         * Incremented by each load and by each picker dismissal. Results and timeouts carrying an
         * older number are ignored.
         */
        var generation = 0
        var allApps = false
        var query = ""
        val entries = mutableListOf<Bundle>()
        var rows: ListView? = null
        var section: TextView? = null
        var other: TextView? = null
        var message: TextView? = null
    }

    /**
     * Values are WeakReferences because State holds its controller strongly, and a strong value
     * would keep the weak key from ever being collected. The State stays reachable through the
     * click listeners set on the views it inserted.
     */
    private val states = WeakHashMap<Any?, WeakReference<State>>()
    /**
     * Roots seen by the layout hook that have not yet been turned into a State, keyed weakly by
     * controller.
     */
    private val pendingRoots = WeakHashMap<Any, WeakReference<View>>()
    /**
     * Every post, including the load timeout, goes through this handler, so retire can drop all of
     * them at once.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Entries whose reference has been collected count as not attached. A pending root, an
     * attached state root or a showing picker each make this true.
     */
    fun hasAttachedPopup(): Boolean {
        return pendingRoots.values.any { it?.get()?.isAttachedToWindow == true } ||
            states.values.any {
                val state = it?.get()
                state?.sourceRoot?.isAttachedToWindow == true ||
                    state?.picker?.isShowing == true
            }
    }

    /**
     * Only forgets tracking and pending posts. Views already inserted into the recorder UI are
     * left where they are.
     */
    fun retire() {
        main.removeCallbacksAndMessages(null)
        pendingRoots.clear()
        states.clear()
    }

    @JvmStatic
    fun state(controller: Any?): State? = states[controller]?.get()

    @JvmStatic
    fun install(rt: HookRuntime, loader: ClassLoader?) {
        // Retry roots that were captured before the options allowed attaching.
        rt.onOptionsChanged {
            // Posted to the main looper so the retry touches views on the UI thread.
            main.post {
                // Iterates over a copy of the keys because attachPending and the branch below
                // remove entries from the map.
                pendingRoots.keys.toList().forEach { owner ->
                    val root = pendingRoots[owner]?.get()
                    if (root == null) {
                        pendingRoots.remove(owner)
                    } else if (root.isAttachedToWindow) {
                        attachPending(rt, owner)
                    }
                }
            }
        }
        val cls = Reflect.findClass(
            "com.samsung.android.app.smartcapture.screenrecorder.ScreenRecorderController",
            loader,
        )
        Hooks.hookAllMethods(
            cls,
            "initializeRadioButtonsForNewLayout",
            object : HookCallback() {
                override fun afterHookedMethod(p: MethodHookParam) {
                    // The hooked method's first argument is taken as the layout root holding the
                    // native radio buttons.
                    val root = p.args[0] as View?
                    pendingRoots[p.thisObject!!] = WeakReference<View>(root)
                    attachPending(rt, p.thisObject!!)
                }
            },
        )
        Hooks.hookAllMethods(
            cls,
            "showSoundSettingSuggestionPopup",
            object : HookCallback() {
                override fun afterHookedMethod(p: MethodHookParam) {
                    // The popup may appear after the options changed, so this is a second chance
                    // to attach, followed by syncing the start button.
                    attachPending(rt, p.thisObject!!)
                    state(p.thisObject)?.let { updateStart(it) }
                }
            },
        )
    }

    private fun attachPending(rt: HookRuntime, owner: Any) {
        // While the feature is off, the root stays pending so a later options change or popup show
        // can retry.
        if (!rt.options!!.enabled() || !rt.options!!.samsungApp()) return
        val root = pendingRoots[owner]?.get() ?: return
        runCatching {
            // Skips rebuilding when this exact root already has a State. A new root for the same
            // controller is attached again.
            if (state(owner)?.sourceRoot !== root) {
                attach(rt, owner, root)
            }
            // attach can return early without creating a State, for example when the two native
            // buttons are missing. The root then stays pending.
            if (state(owner)?.sourceRoot === root) {
                pendingRoots.remove(owner)
            }
        }.onFailure {
            // A failed attach is not retried for this root. It is dropped and the error goes to
            // rt.fail.
            pendingRoots.remove(owner)
            rt.fail(it)
        }
    }

    // True when the view, or any of its descendants, is a checked compound button.
    private fun checked(v: View?): Boolean {
        // A compound button answers for itself, and its own children are not searched.
        if (v is CompoundButton) return v.isChecked
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                if (checked(v.getChildAt(i))) return true
            }
        }
        return false
    }

    private fun attach(rt: HookRuntime, controller: Any, root: View) {
        val sys = root.context
        // Strings come from this module's own package; the views and ids come from the recorder's
        // context.
        val module = sys.createPackageContext("net.renvezo.galaxycapture", 0)
        fun id(name: String) = sys.resources.getIdentifier(name, "id", "com.samsung.android.app.smartcapture")
        val full = root.findViewById<View>(id("radio_button_full_screen"))
        val partial = root.findViewById<View>(id("radio_button_partial_screen"))
        // The native buttons must share one card, because that card is hidden and its parent
        // receives the new layout.
        if (full == null || partial == null || full.parent !== partial.parent) return
        val nativeCard = full.parent as ViewGroup
        val nativeRow = nativeCard.parent as ViewGroup
        val nativeIndex = nativeRow.indexOfChild(nativeCard)
        // If anything below fails, the native card and its buttons are put back as they were.
        val nativeButtons = listOf(full, partial).map { Triple(it, nativeCard.indexOfChild(it), it.layoutParams) }
        val cardVisibility = nativeCard.visibility
        val wrapper = LinearLayout(sys).apply { orientation = LinearLayout.VERTICAL }
        try {
            // The wrapper goes directly after the native card, which is hidden rather than
            // removed.
            nativeRow.addView(wrapper, nativeIndex + 1,
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(sys.dp(16), sys.dp(8), sys.dp(16), sys.dp(4)) })
            nativeCard.visibility = View.GONE
            // The native buttons move into a two-column grid together with the added areas.
            val modes = mutableListOf<View>()
            // The native listeners must be read before the buttons are reused, since select later
            // calls them to keep the recorder's own state in step.
            val fullClick = full.listener()
            val partialClick = partial.listener()
            nativeCard.removeView(full)
            nativeCard.removeView(partial)
            modes += full
            modes += partial
            // The app choice always becomes index 2. The window choice is index 3 and exists only
            // when singleWindow() is set, so modes holds 3 or 4 views.
            modes += sys.graphicalChoice(module.getString(R.string.area_app), full, false)
            if (rt.options!!.singleWindow()) modes += sys.graphicalChoice(module.getString(R.string.area_window), full, true)
            var index = 0
            // Lays modes out two per row. With 3 modes the rows are [0,1] and [2, spacer]; with 4
            // they are [0,1] and [2,3].
            while (index < modes.size) {
                val row = LinearLayout(sys).apply { gravity = Gravity.TOP }
                wrapper.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                for (column in index until minOf(index + 2, modes.size)) {
                    val child = modes[column]
                    // The native buttons keep their ids so findViewById on the root still finds
                    // them. The added choices get fresh ids.
                    child.id = if (column < 2) child.id else View.generateViewId()
                    row.addView(child, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                }
                // A weighted blank view keeps a lone last item at half width instead of stretching
                // it across the row.
                if (index + 1 == modes.size) row.addView(View(sys), LinearLayout.LayoutParams(0, 1, 1f))
                index += 2
            }
            val targetBox = LinearLayout(sys).apply { orientation = LinearLayout.VERTICAL }
            wrapper.addView(targetBox, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            val summary = sys.nativeText(full).apply {
                setPadding(0, sys.dp(12), 0, sys.dp(12))
                minimumHeight = sys.dp(48)
                selectable()
            }
            targetBox.addView(summary)
            val audioHeader = sys.nativeText(full).apply {
                text = module.getString(R.string.audio_scope)
                setPadding(0, sys.dp(16), 0, sys.dp(8))
            }
            targetBox.addView(audioHeader)
            // Throwing here sends control to the catch block, which undoes every change made so
            // far.
            val nativeSound = root.findViewById<View>(id("radio_button_sound_media"))
                ?: throw IllegalStateException("Native sound control missing")
            val soundRow = LinearLayout(sys)
            targetBox.addView(soundRow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            val soundModes = mutableListOf<View>()
            // Builds two sound buttons of the native class. Index 0 is labelled audio_target_only
            // and index 1 audio_every_app.
            intArrayOf(R.string.audio_target_only, R.string.audio_every_app).forEachIndexed { index, text ->
                val item = Reflect.newInstance(nativeSound.javaClass, sys) as View
                val sourceIcon = Reflect.getObjectField(nativeSound, "imageView") as ImageView
                val targetIcon = Reflect.getObjectField(item, "imageView") as ImageView
                targetIcon.layoutParams = targetIcon.layoutParams.apply {
                    width = sourceIcon.layoutParams.width
                    height = sourceIcon.layoutParams.height
                }
                // The icon is copied through its constant state and mutated, so later changes to
                // the copy do not alter the native icon's shared drawable state.
                targetIcon.setImageDrawable(sourceIcon.drawable.constantState!!.newDrawable(sys.resources).mutate())
                val label = Reflect.getObjectField(item, "textView") as TextView
                label.text = module.getString(text)
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Reflect.getObjectField(nativeSound, "textView") as TextView).textSize)
                soundRow.addView(item, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                soundModes += item
            }
            val os = State(controller, root, sys, targetBox, summary, modes, module)
            states[controller] = WeakReference(os)
            os.audioOnly = rt.options!!.appAudioOnly()
            // Exactly one of the two buttons is selected, and clicking either re-selects both to
            // match os.audioOnly.
            soundModes.forEachIndexed { index, item ->
                val audioOnly = index == 0
                Reflect.callMethod(item, "setSoundButtonSelectedState", os.audioOnly == audioOnly)
                item.setOnClickListener {
                    os.audioOnly = audioOnly
                    soundModes.forEachIndexed { itemIndex, mode ->
                        Reflect.callMethod(mode, "setSoundButtonSelectedState", (itemIndex == 0) == os.audioOnly)
                    }
                }
            }
            // On attach the mode can only be 0 or 1, taken from the native partial button, so
            // targetBox starts hidden.
            os.mode = if (checked(partial)) 1 else 0
            targetBox.visibility = if (os.mode < 2) View.GONE else View.VISIBLE

            fun select(mode: Int) {
                // An added mode only opens the picker. mode and the selection change later, when a
                // row is tapped.
                if (mode >= 2) {
                    openPicker(rt, os, mode) { fullClick.onClick(full) }
                    return
                }
                // Invokes the native listener so the recorder itself switches area, then clears
                // any app or window selection.
                if (mode == 1) partialClick.onClick(partial) else fullClick.onClick(full)
                os.mode = mode
                os.selected = null
                os.selectedLabel = null
                refresh(os)
            }
            // The summary reopens the picker for the current mode. It is only visible while mode
            // is 2 or more.
            os.summary.setOnClickListener { openPicker(rt, os, os.mode) { fullClick.onClick(full) } }
            modes.forEachIndexed { index, item ->
                Reflect.callMethod(item, "setScreenButtonSelectedState", index == os.mode)
                item.setOnClickListener { select(index) }
            }
        } catch (error: Throwable) {
            // Rollback: drops the State and wrapper, then reinserts the buttons in ascending
            // original index so each index is valid when used, and finally rethrows so
            // attachPending can report the error.
            states.remove(controller)
            nativeRow.removeView(wrapper)
            nativeButtons.sortedBy { it.second }.forEach { (button, at, params) ->
                (button.parent as ViewGroup?)?.removeView(button)
                nativeCard.addView(button, at, params)
            }
            nativeCard.visibility = cardVisibility
            throw error
        }
    }

    private fun refresh(os: State) {
        os.modes.forEachIndexed { index, mode ->
            Reflect.callMethod(mode, "setScreenButtonSelectedState", index == os.mode)
        }
        os.targetBox.visibility = if (os.mode < 2) View.GONE else View.VISIBLE
        // Shows the chosen label with a trailing arrow; the content description names the same
        // label for accessibility.
        os.summary.text = "${os.strings.getString(R.string.selected_target, os.selectedLabel)}  ›"
        os.summary.contentDescription = os.strings.getString(R.string.change_target, os.selectedLabel)
        updateStart(os)
    }

    /**
     * Applies the theme's selectableItemBackground when the theme resolves it; otherwise the
     * background is left unchanged.
     */
    private fun View.selectable() {
        val value = TypedValue()
        if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
            setBackgroundResource(value.resourceId)
        }
    }

    /**
     * Creates another instance of the native full-screen button's class so the added choice looks
     * and behaves like it. It copies the text size and icon size, then swaps the icon for a
     * RecordingAreaGraphic.
     */
    private fun Context.graphicalChoice(label: String, nativeFull: View, wholeScreen: Boolean): View {
        val button = Reflect.newInstance(nativeFull.javaClass, this) as View
        val sourceIcon = Reflect.getObjectField(nativeFull, "imageView") as ImageView
        val targetIcon = Reflect.getObjectField(button, "imageView") as ImageView
        val targetText = Reflect.getObjectField(button, "textView") as TextView
        targetText.text = label
        val nativeText = Reflect.getObjectField(nativeFull, "textView") as TextView
        targetText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nativeText.textSize)
        targetIcon.layoutParams = targetIcon.layoutParams.apply {
            width = sourceIcon.layoutParams.width
            height = sourceIcon.layoutParams.height
        }
        targetIcon.setPadding(0, 0, 0, 0)
        targetIcon.setImageDrawable(RecordingAreaGraphic(wholeScreen))
        button.contentDescription = label
        button.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        return button
    }

    private fun openPicker(rt: HookRuntime, os: State, mode: Int, selectFull: Runnable) {
        // Only one picker can be open per State, and none opens while the feature is off or the
        // guard refuses.
        if (os.picker != null || !rt.options!!.enabled() || !rt.guard.allowed()) return
        runCatching {
            // Because runCatching is inline, these returns leave openPicker entirely. The native
            // popup must be showing, since it becomes the picker's parent and is hidden while the
            // picker is open.
            val parent = Reflect.getObjectField(os.controller, "mSoundSettingSuggestionPopup") as Dialog? ?: return
            if (!parent.isShowing) return
            val styleId = os.context.resources.getIdentifier(
                "RecorderDialogAlertTheme", "style", "com.samsung.android.app.smartcapture",
            )
            val dialogContext = requireNotNull(HookCompatibility.samsungDialog(Build.VERSION.SDK_INT))
            val builder = SamsungPickerBuilder.bind(
                dialogContext, requireNotNull(os.controller.javaClass.classLoader), parent, os.context, styleId,
            )
            val context = builder.context
            val content = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(context.dp(24), 0, context.dp(24), 0)
            }
            // Each picker starts from an empty query, recent apps only, and no entries until load
            // answers.
            os.pickerMode = mode
            os.query = ""
            os.allApps = false
            os.entries.clear()
            val search = EditText(context).apply {
                hint = os.strings.getString(R.string.search_apps)
                setSingleLine(true)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                typeface = os.summary.typeface
                imeOptions = EditorInfo.IME_ACTION_SEARCH
            }
            content.addView(search, LinearLayout.LayoutParams(MATCH_PARENT, context.dp(56)))
            val heading = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
            os.section = context.nativeText(os.modes[0]).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                gravity = Gravity.CENTER_VERTICAL
            }
            heading.addView(os.section, LinearLayout.LayoutParams(0, context.dp(48), 1f))
            os.other = context.nativeText(os.modes[0]).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                gravity = Gravity.CENTER
                setPadding(context.dp(12), 0, 0, 0)
                setTextColor(Reflect.getIntField(os.modes[0], "selectedColor"))
                selectable()
            }
            heading.addView(os.other, LinearLayout.LayoutParams(WRAP_CONTENT, context.dp(48)))
            content.addView(heading)
            val listHost = FrameLayout(context).apply {
                os.rows = ListView(context).apply {
                    divider = null
                    clipToPadding = false
                    setPadding(0, 0, 0, context.dp(8))
                }
                addView(os.rows, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                os.message = context.nativeText(os.modes[0]).apply {
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    gravity = Gravity.CENTER
                    setPadding(context.dp(8), context.dp(16), context.dp(8), context.dp(16))
                }
                addView(os.message, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                // The message view is shown whenever the adapter is null or empty, which covers
                // loading, errors and no matches.
                os.rows!!.emptyView = os.message
            }
            content.addView(listHost, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            val screenHeight = context.resources.displayMetrics.heightPixels
            // Example at density 3 on a 2400 px tall screen: 2400 × 0.82 = 1968, minus 420 gives
            // 1548. That is below the 1560 cap and above the 540 floor, so the list area is 1548
            // px tall.
            val pickerHeight = maxOf(
                context.dp(180),
                minOf(context.dp(520), (screenHeight * 0.82f).toInt() - context.dp(140)),
            )
            val pickerContent = FrameLayout(context).apply {
                addView(content, FrameLayout.LayoutParams(MATCH_PARENT, pickerHeight))
            }
            val title = os.strings.getString(
                if (mode == 3) R.string.choose_window else R.string.choose_app,
            )
            val hint = os.strings.getString(R.string.back_to_recording)
            val dialog = builder.create(title, hint, pickerContent).also { os.picker = it }
            dialog.window!!.apply {
                // Uses the parent popup's window type so the picker is layered the same way as the
                // native popup.
                setType(parent.window!!.attributes.type)
                setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                )
            }
            dialog.setCanceledOnTouchOutside(false)
            // The picker closes when the native popup's window goes away.
            val host = parent.window!!.decorView
            // Becomes false when the host window detaches, so the dismiss listener does not
            // re-show a popup that is gone.
            var attached = true
            val attachListener = object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}
                override fun onViewDetachedFromWindow(v: View) {
                    attached = false
                    dialog.dismiss()
                }
            }
            host.addOnAttachStateChangeListener(attachListener)
            dialog.setOnDismissListener {
                host.removeOnAttachStateChangeListener(attachListener)
                // Runs cleanup only for the dialog still registered in State. Bumping generation
                // makes any in-flight load result or timeout ignore itself.
                if (os.picker === dialog) {
                    os.picker = null
                    os.generation++
                    if (attached && host.isAttachedToWindow) parent.show()
                }
            }
            // Switches between recent apps and all apps without reloading; render works on the
            // entries already received.
            os.other!!.setOnClickListener {
                os.allApps = !os.allApps
                render(os, os.query, selectFull)
            }
            search.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                // Every keystroke re-filters the cached entries locally.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    render(os, s.toString(), selectFull)
                }
                override fun afterTextChanged(s: Editable?) {}
            })
            dialog.window!!.decorView.tag = "net.renvezo.galaxyglass.capture_target"
            dialog.show()
            // The native popup is hidden only after the picker is shown. Dismissing the picker
            // shows it again.
            parent.hide()
            load(rt, os, selectFull)
        }.onFailure {
            // Dismissing a partly built picker also runs its dismiss listener if one was already
            // set.
            os.picker?.dismiss()
            rt.fail(it)
        }
    }

    private fun load(rt: HookRuntime, os: State, selectFull: Runnable) {
        // Captures this request's generation; a later load or a dismissal makes it stale.
        val generation = ++os.generation
        os.message!!.text = os.strings.getString(R.string.loading_targets)
        os.rows!!.adapter = null
        updateHeading(os)
        val request = Bundle().apply { putBoolean("windows", os.pickerMode == 3) }
        var completed = false
        // If no answer has arrived after 5 seconds and this load is still current with the picker
        // open, the loading text is replaced by the unavailable message.
        main.postDelayed({
            if (!completed && generation == os.generation && os.picker != null) {
                os.message!!.text = os.strings.getString(R.string.target_unavailable)
            }
        }, 5000L)
        // The receiver is bound to the main handler, so results are handled on the UI thread.
        TargetBridge.request(rt, "list", request, object : ResultReceiver(main) {
            override fun onReceiveResult(code: Int, result: Bundle?) {
                if (generation != os.generation || os.picker == null) return
                completed = true
                if (code != Activity.RESULT_OK || result == null) {
                    os.message!!.text = os.strings.getString(R.string.target_unavailable)
                    return
                }
                os.entries.clear()
                // A missing list is treated as empty, which leaves the message view showing.
                os.entries += result.getParcelableArrayList("entries", Bundle::class.java).orEmpty()
                render(os, os.query, selectFull)
            }
        })
    }

    private fun updateHeading(os: State) {
        val blankQuery = TextCompatibility.isBlank(os.query)
        // Heading priority: window mode first, then a non-blank search, then all apps, and
        // otherwise recent apps.
        os.section!!.text = os.strings.getString(
            when {
                os.pickerMode == 3 -> R.string.area_window
                !blankQuery -> R.string.search_results
                os.allApps -> R.string.all_apps
                else -> R.string.recent_apps
            },
        )
        // The toggle is offered only when browsing apps with a blank query, and its text names the
        // list the user would switch to.
        os.other!!.visibility = if (os.pickerMode != 3 && blankQuery) View.VISIBLE else View.GONE
        os.other!!.text = os.strings.getString(
            if (os.allApps) R.string.recent_apps else R.string.other_apps,
        )
    }

    fun render(os: State, query: String, selectFull: Runnable) {
        os.query = query
        updateHeading(os)
        // An empty needle matches every entry, because every string contains the empty string.
        val needle = TextCompatibility.strip(query).lowercase()
        val emptySearch = needle.isEmpty()
        val seenPackages = HashSet<String>()
        // In app mode, the package is marked seen before the recent-order test runs, so only the
        // first entry per package is ever considered. Without a query or all-apps, app mode keeps
        // only entries with recent_order of 0 or more.
        val visible = os.entries.filter {
            (os.pickerMode != 2 || seenPackages.add(it.getString("package", ""))) &&
                (os.pickerMode == 3 || os.allApps || !emptySearch || it.getInt("recent_order", -1) >= 0)
        }.filter {
            // Matching covers the label, the detail and the package name together, in lower case.
            val haystack = "${it.getString("label", "")} ${it.getString("detail", "")} ${it.getString("package", "")}"
                .lowercase()
            haystack.contains(needle)
        }.let {
            // With all apps or a search, rows are sorted by label using the locale Collator.
            // Otherwise the order received from the bridge is kept.
            if (os.allApps || !emptySearch) it.sortedWith(
                Comparator.comparing({ item -> item.getString("label", "") }, Collator.getInstance()),
            ) else it
        }
        os.message!!.text = os.strings.getString(
            when {
                !emptySearch -> R.string.no_search_results
                os.pickerMode == 3 -> R.string.no_targets
                os.allApps -> R.string.no_search_results
                else -> R.string.no_recent_apps
            },
        )
        // A new adapter is built on every render, and getView builds each row fresh without
        // reusing recycled views.
        os.rows!!.adapter = object : BaseAdapter() {
            override fun getCount() = visible.size
            override fun getItem(position: Int) = visible[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, recycled: View?, parent: ViewGroup): View {
                val item = visible[position]
                val context = parent.context
                val row = LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = context.dp(64)
                    setPadding(context.dp(4), context.dp(8), context.dp(4), context.dp(8))
                    selectable()
                }
                // If the package's icon cannot be loaded, the icon view is simply left empty.
                row.addView(ImageView(context).also { icon ->
                    try {
                        icon.setImageDrawable(
                            context.packageManager.getApplicationIcon(item.getString("package", "")),
                        )
                    } catch (e: Exception) {
                    }
                }, LinearLayout.LayoutParams(context.dp(36), context.dp(36)))
                row.addView(context.nativeText(os.modes[0]).apply {
                    // The detail, when non-empty, goes on a second line, and the text is capped at
                    // two lines.
                    text = item.getString("label", "") + item.getString("detail", "")
                        .takeIf(String::isNotEmpty)
                        ?.let { "\n$it" }.orEmpty()
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(context.dp(16), 0, context.dp(8), 0)
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                row.addView(
                    RadioButton(context).apply {
                        buttonTintList =
                            (Reflect.getObjectField(os.modes[0], "radioButton") as RadioButton)
                                .buttonTintList
                        // Checked only when this picker's mode is the active mode and the entry's
                        // key matches the stored selection.
                        isChecked = os.mode == os.pickerMode && os.selectedKey == item.getString("key")
                        // The radio is display-only; clicks and accessibility go to the whole row.
                        isClickable = false
                        isFocusable = false
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    },
                    LinearLayout.LayoutParams(WRAP_CONTENT, context.dp(48)),
                )
                row.setOnClickListener {
                    // Switches the native recorder to full screen first, then records the target.
                    // Dismissing the picker then re-shows the native popup.
                    selectFull.run()
                    os.mode = os.pickerMode
                    os.selected = item.getString("id")
                    os.selectedLabel = item.getString("label", "")
                    os.selectedKey = item.getString("key")
                    refresh(os)
                    os.picker?.dismiss()
                }
                return row
            }
        }
    }

    // Reads the click listener the native app set on the view.
    private fun View.listener(): View.OnClickListener {
        // Uses View's getListenerInfo through reflection. A missing click listener is an error,
        // which stops attach and triggers its rollback.
        val info = Reflect.callMethod(this, "getListenerInfo")!!
        return Reflect.getObjectField(info, "mOnClickListener") as View.OnClickListener?
            ?: throw IllegalStateException("Native recording-area listener missing")
    }

    /**
     * Builds a plain TextView matching a native button's label typeface and size, colored with its
     * unselected color.
     */
    private fun Context.nativeText(model: View): TextView {
        val modelLabel = Reflect.getObjectField(model, "textView") as TextView
        return TextView(this).apply {
            typeface = modelLabel.typeface
            setTextColor(Reflect.getIntField(model, "unselectedColor"))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, modelLabel.textSize)
        }
    }

    /**
     * Rounds to the nearest pixel; for example, 16 dp at density 2.75 gives 44 px.
     */
    private fun Context.dp(value: Int) =
        (value * resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun updateStart(s: State) {
        // Failures here are swallowed: the result of runCatching is discarded and nothing is
        // reported.
        runCatching {
            // The native button1 stays enabled for modes 0 and 1, but for the added modes only
            // once a target id has been chosen.
            val popup = Reflect.getObjectField(s.controller, "mSoundSettingSuggestionPopup") as Dialog?
            popup?.findViewById<View>(android.R.id.button1)
                ?.isEnabled = s.mode < 2 || s.selected != null
        }
    }
}
