/*
 * Adds custom capture settings to the host's Samsung settings screen by hooking its
 * SettingsFragment, SettingsActivity and Preference binding. install resolves every host method
 * first, then places lifecycle hooks. The onCreate hook builds one State per fragment, stores it
 * on the fragment under STATE and inserts an entry row. Opening that entry swaps the fragment's
 * preference screen for pages that are built lazily, and puts the same State on the activity under
 * ACTIVITY_STATE so the home button and back gesture reach it. Values are read from and written to
 * ConfigProvider through ContentResolver.call and are refreshed on resume and on each config
 * broadcast, until close or destroy restore the host's own screen.
 */
package net.renvezo.galaxycapture

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.window.OnBackInvokedCallback

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.WeakHashMap

import net.renvezo.galaxycapture.hook.HookCallback
import net.renvezo.galaxycapture.hook.Hooks
import net.renvezo.galaxycapture.hook.Reflect

object SamsungSettingsUi {
    private const val KEY = "galaxycapture."
    private const val STATE = "${KEY}settings"
    private val ACTIVITY_STATE = "$STATE.activity"
    /**
     * Weak keys let a fragment that is never destroyed through the hook still be collected.
     * Entries are added only when install received a non-null allowedSettings.
     */
    private val liveFragments = WeakHashMap<Any, Unit>()

    /**
     * True when no tracked fragment is alive. An install without allowedSettings never tracks any
     * fragment, so it always reports true.
     */
    internal fun idleForHotReload(): Boolean = liveFragments.isEmpty()

    /**
     * With the overload, Java callers can use install(loader), where a null allowedSettings shows
     * every setting.
     */
    @JvmStatic
    @JvmOverloads
    fun install(loader: ClassLoader, allowedSettings: Set<String>? = null) {
        // Every class and method is looked up before the first Hooks.hook call, so a signature
        // mismatch thrown by instanceMethod aborts install before any hook is placed.
        val fragmentClass =
            Reflect.findClass("com.samsung.android.app.settings.SettingsFragment", loader)
        val preferenceClass =
            Reflect.findClass("androidx.preference.Preference", loader)
        val groupClass =
            Reflect.findClass("androidx.preference.PreferenceGroup", loader)
        // Minified PreferenceGroup.addPreference of the host
        val addPreference =
            groupClass.instanceMethod("f", Void.TYPE, preferenceClass)
        val holderClass =
            Reflect.findClass("androidx.preference.PreferenceViewHolder", loader)
        val activityClass =
            Reflect.findClass("com.samsung.android.app.settings.SettingsActivity", loader)
        val preferenceBinder =
            preferenceClass.instanceMethod("onBindViewHolder", Void.TYPE, holderClass)
        val homeSelector =
            activityClass.instanceMethod(
                "onOptionsItemSelected",
                java.lang.Boolean.TYPE,
                MenuItem::class.java,
            )
        val createFragment =
            fragmentClass.instanceMethod("onCreate", Void.TYPE, Bundle::class.java)
        val configureFragment =
            fragmentClass.instanceMethod(
                "onConfigurationChanged",
                Void.TYPE,
                Configuration::class.java,
            )
        val resumeFragment = fragmentClass.instanceMethod("onResume", Void.TYPE)
        val pauseFragment = fragmentClass.instanceMethod("onPause", Void.TYPE)
        val destroyFragment = fragmentClass.instanceMethod("onDestroy", Void.TYPE)

        Hooks.hook(preferenceBinder, object : HookCallback() {
            override fun afterHookedMethod(p: HookCallback.MethodHookParam) {
                val state = Reflect.getAdditionalInstanceField(p.thisObject, STATE) as State?
                if (state?.active == true) state.bindMaster(p.args[0])
            }
        })

        // While pages are shown, the toolbar home arrow steps back one page instead of reaching
        // the activity's own handling. Setting the result to true reports the item as handled.
        Hooks.hook(homeSelector, object : HookCallback() {
            override fun beforeHookedMethod(p: HookCallback.MethodHookParam) {
                val state = Reflect.getAdditionalInstanceField(p.thisObject, ACTIVITY_STATE) as State?
                if (state?.active == true) {
                    val item = p.args[0] as MenuItem
                    if (item.itemId == android.R.id.home) {
                        state.back()
                        p.setResult(true)
                    }
                }
            }
        })

        Hooks.hook(createFragment, object : HookCallback() {
            override fun afterHookedMethod(p: HookCallback.MethodHookParam) {
                // The lookup may have fallen back to an inherited method, which other classes also
                // run, so only real SettingsFragment instances are set up, and only when the
                // original onCreate completed.
                if (p.hasThrowable() || !fragmentClass.isInstance(p.thisObject)) return
                // A failure here, such as a missing listener setter or an unavailable resource
                // package, is only logged, and the fragment keeps working without the entry.
                runCatching {
                    val fragment = requireNotNull(p.thisObject)
                    val state = State(
                        loader,
                        fragment,
                        allowedSettings,
                        addPreference,
                    )
                    if (allowedSettings != null) liveFragments[fragment] = Unit
                    Reflect.setAdditionalInstanceField(p.thisObject, STATE, state)
                    state.addEntry()
                }.onFailure {
                    Hooks.log("GalaxyCapture settings unavailable: $it")
                }
            }
        })

        Hooks.hook(configureFragment, object : HookCallback() {
            override fun afterHookedMethod(p: HookCallback.MethodHookParam) {
                val state = Reflect.getAdditionalInstanceField(p.thisObject, STATE) as State?
                if (state?.active == true) {
                    state.switchBar = null
                    state.switchRow = null
                    val adapter = Reflect.callMethod(state.list!!, "getAdapter")
                    if (adapter != null) Reflect.callMethod(adapter, "notifyDataSetChanged")
                }
            }
        })

        // After resume, the broadcast receiver is registered and the values are re-read.
        Hooks.hook(resumeFragment, object : HookCallback() {
            override fun afterHookedMethod(p: HookCallback.MethodHookParam) {
                val state = Reflect.getAdditionalInstanceField(p.thisObject, STATE) as State?
                state?.resume()
            }
        })

        // The receiver is unregistered before the host's own pause runs.
        Hooks.hook(pauseFragment, object : HookCallback() {
            override fun beforeHookedMethod(p: HookCallback.MethodHookParam) {
                val state = Reflect.getAdditionalInstanceField(p.thisObject, STATE) as State?
                state?.pause()
            }
        })

        // Before destroy, the receiver and the back callback are released, and the fragment stops
        // counting as live.
        Hooks.hook(destroyFragment, object : HookCallback() {
            override fun beforeHookedMethod(p: HookCallback.MethodHookParam) {
                val state = Reflect.getAdditionalInstanceField(p.thisObject, STATE) as State?
                state?.apply {
                    pause()
                    destroy()
                }
                liveFragments.remove(p.thisObject)
            }
        })
    }

    /**
     * getDeclaredMethod finds non-public members declared on the class itself, and getMethod falls
     * back to public inherited ones; if neither exists, NoSuchMethodException propagates. The
     * check rejects a static method or a different return type with an IllegalStateException
     * naming the class and the method.
     */
    private fun Class<*>.instanceMethod(
        name: String,
        returnType: Class<*>,
        vararg parameters: Class<*>,
    ): Method {
        val method =
            try {
                getDeclaredMethod(name, *parameters)
            } catch (_: NoSuchMethodException) {
                getMethod(name, *parameters)
            }
        check(!Modifier.isStatic(method.modifiers) && method.returnType == returnType) {
            "Unsupported Samsung settings method: ${this.name}.$name"
        }
        return method
    }

    /**
     * Per-fragment state: the built pages and preferences, the host views that were borrowed, and
     * what must be restored on close.
     */
    private class State(
        val loader: ClassLoader,
        val fragment: Any,
        private val allowedSettings: Set<String>?,
        private val addPreference: Method,
    ) {
        private val preferenceClass =
            Reflect.findClass("androidx.preference.Preference", loader)
        private val clickSetter =
            checkNotNull(HostCallbacks.findSetter(
                preferenceClass,
                "setOnPreferenceClickListener",
                java.lang.Boolean.TYPE,
                preferenceClass,
            ))
        private val changeSetter =
            checkNotNull(HostCallbacks.findSetter(
                preferenceClass,
                "setOnPreferenceChangeListener",
                java.lang.Boolean.TYPE,
                preferenceClass,
                Any::class.java,
            ))
        // Listener setter of the native Samsung switch bar, if this build has one
        private val nativeSwitchSetter =
            runCatching {
                // Any missing class or setter leaves nativeSwitchSetter null, and screen() then
                // falls back to a SwitchPreferenceCompat master.
                val switchBar =
                    Reflect.findClass("androidx.appcompat.widget.SeslSwitchBar", loader)
                val switchWidget =
                    Reflect.findClass("androidx.appcompat.widget.SwitchCompat", loader)
                HostCallbacks.findSetter(
                    switchBar,
                    "c",
                    Void.TYPE,
                    switchWidget,
                    java.lang.Boolean.TYPE,
                )
            }.getOrNull()
        /**
         * Set by buildPages. screen() needs it to attach each new PreferenceScreen before children
         * are added.
         */
        var manager: Any? = null
        val host = Reflect.callMethod(fragment, "getContext") as Context
        /**
         * Context of this app's own package, so R.string ids resolve against this module's
         * resources rather than the host's. It throws if that package cannot be found.
         */
        val strings =
            host.createPackageContext(BuildConfig.APPLICATION_ID, 0)
        /**
         * Holds only fallback switch masters, which refresh sets checked as a group; native
         * masters are driven through switchBar instead.
         */
        private val masterPreferences = mutableListOf<Any>()
        /**
         * Preferences keyed by bare setting key, such as "mic_volume"; refresh looks values up by
         * these keys.
         */
        val preferences = linkedMapOf<String, Any>()
        val screens = linkedMapOf<String, Any>()
        val backCallback = OnBackInvokedCallback { back() }
        /**
         * Decides whether back() closes the pages or returns to "home".
         */
        var currentPage = "home"
        var originalScreen: Any? = null
        var originalTitle: CharSequence? = null
        /**
         * Enabled state from the last successful refresh. It is false until then, which keeps
         * every page's entries disabled.
         */
        var master = false
        var active = false
        /**
         * Keeps resume from registering the receiver twice and pause from unregistering it when it
         * is not registered.
         */
        var registered = false
        val updates = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                refresh()
            }
        }
        var list: View? = null
        /**
         * Layout-manager state of the host list, captured in open and restored in close so the
         * host page returns to its scroll position.
         */
        var originalListState: Parcelable? = null
        /**
         * Borrowed views from bindMaster. Setting them to null forces bindMaster to inflate a
         * fresh bar.
         */
        var switchBar: View? = null
        var switchRow: View? = null

        /**
         * Uses the (Context, AttributeSet) constructor with null attributes. For example, type
         * "Preference" with key "entry" yields key "galaxycapture.entry". Non-persistent, so the
         * host's shared preferences are never written; values go through save() instead.
         */
        fun make(type: String, key: String, title: Int): Any =
            Reflect.newInstance(
                Reflect.findClass("androidx.preference.$type", loader),
                host,
                null,
            )!!.also {
                Reflect.callMethod(it, "setKey", "$KEY$key")
                Reflect.callMethod(it, "setTitle", strings.getText(title))
                Reflect.callMethod(it, "setPersistent", false)
            }

        /**
         * Builds a proxy for the setter's one listener parameter; single() throws if the setter
         * takes more than one parameter.
         */
        private fun callback(setter: Method, handler: InvocationHandler): Any =
            HostCallbacks.create(loader, setter.parameterTypes.single(), handler)

        /**
         * The listener always returns true, so the click counts as consumed.
         */
        fun click(pref: Any?, action: Runnable) {
            clickSetter.invoke(pref, callback(clickSetter) { _, _, _ ->
                action.run()
                true
            })
        }

        /**
         * Sends only the "enabled" key and returns save's result.
         */
        private fun saveEnabled(enabled: Boolean): Boolean =
            save(Bundle().apply { putBoolean("enabled", enabled) })

        // Builds a screen with its master switch and returns the group that holds the page's entries
        fun screen(name: String): Any {
            // For example, screen("audio") creates keys "galaxycapture.screen.audio" and
            // "galaxycapture.master.audio". Attaching to the fragment's manager lets preferences
            // be added under it.
            val pref = make("PreferenceScreen", "screen.$name", R.string.custom_settings_entry)
            Reflect.callMethod(pref, "onAttachedToHierarchy", manager)
            screens[name] = pref
            val native = nativeSwitchSetter != null
            val master =
                make(
                    if (native) "Preference" else "SwitchPreferenceCompat",
                    "master.$name",
                    R.string.enabled,
                )
            if (native) {
                Reflect.callMethod(
                    master,
                    "setLayoutResource",
                    resource("layout", "settings_navigation_height_empty_preference"),
                )
                Reflect.callMethod(master, "setSelectable", false)
                Reflect.setAdditionalInstanceField(master, STATE, this)
            } else {
                changeSetter.invoke(master, callback(changeSetter) { _, _, args ->
                    saveEnabled(args[1] as Boolean)
                })
                masterPreferences += master
            }
            addPreference.invoke(pref, master)
            // Category with an empty title, so the page's entries sit under the master without a
            // visible heading.
            val group =
                make("PreferenceCategory", "group.$name", R.string.custom_settings_entry)
                    .apply { Reflect.callMethod(this, "setTitle", "") }
            addPreference.invoke(pref, group)
            return group
        }

        /**
         * In each group, element 0 is the page name and the rest are setting keys. titles and
         * details are read by the same index, so all three arrays must stay the same length and
         * order. For example, allowedSettings {"countdown"} gives home a single "controls" row and
         * a controls page with one entry, while the other three pages are never built.
         */
        fun buildPages() {
            manager = Reflect.callMethod(fragment, "getPreferenceManager")
            masterPreferences.clear()
            val home = screen("home")
            val groups =
                arrayOf(
                    arrayOf(
                        "video",
                        "rotation",
                        "ignore_half_turns",
                        "single_window",
                        "secure_recording",
                    ),
                    arrayOf(
                        "audio",
                        "app_audio_only",
                        "include_call_audio",
                        "speaker_media",
                        "recording_volume",
                        "media_volume",
                        "mic_volume",
                    ),
                    arrayOf(
                        "controls",
                        "samsung_app",
                        "countdown",
                        "hide_duplicate_indicator",
                        "recording_icon_right",
                        "hide_recording_controls",
                    ),
                    arrayOf(
                        "screenshots",
                        CaptureSettings.HIDE_GAME_SCREENSHOT_TOOLBAR.key(),
                        CaptureSettings.SAMSUNG_CAPTURE_STANDBY.key(),
                        CaptureSettings.SYSTEM_SCREENSHOT_STANDBY.key(),
                        CaptureSettings.SKIP_SCREENSHOT_TOOLBAR_ANALYSIS.key(),
                        CaptureSettings.SCREENSHOT_ANALYSIS_CPU_LIMIT.key(),
                        "secure_screenshot",
                        "exclude_capture_controls",
                    ),
                )
            val titles =
                intArrayOf(
                    R.string.custom_video,
                    R.string.section_audio,
                    R.string.custom_controls,
                    R.string.section_screenshot,
                )
            val details =
                intArrayOf(
                    R.string.custom_video_detail,
                    R.string.custom_audio_detail,
                    R.string.custom_controls_detail,
                    R.string.custom_screenshot_detail,
                )
            // Boolean settings by key. Any allowed key without a toggle becomes a
            // SeekBarPreference, titled as media volume for "media_volume" and as mic volume for
            // every other key.
            val toggles =
                CaptureSettings.all().associateBy { it.key() }
            // One listener shared by every entry. Key "galaxycapture.mic_volume" becomes
            // "mic_volume". Booleans are saved as they are, and any other value is treated as an
            // Int and clamped. Returning save's result rejects the change when the save fails.
            val changed =
                callback(changeSetter) { _, _, args ->
                    val fullKey = Reflect.callMethod(args[0]!!, "getKey") as String
                    // Drop the prefix that make() puts in front of every key
                    val preferenceKey = fullKey.substring(KEY.length)
                    save(Bundle().apply {
                        val value = args[1]
                        if (value is Boolean) putBoolean(preferenceKey, value)
                        else putInt(preferenceKey, AudioLevels.clamp(value as Int))
                    })
                }
            groups.forEachIndexed { index, group ->
                val page = group[0]
                // A page with no allowed keys gets neither a home row nor a screen.
                val keys = group.drop(1).filter { allowedSettings == null || it in allowedSettings }
                if (keys.isEmpty()) return@forEachIndexed
                // Home-page row that leads to this page.
                val navigation =
                    make("Preference", "nav.$page", titles[index])
                Reflect.callMethod(navigation, "setSummary", strings.getText(details[index]))
                click(navigation, Runnable { showPage(page) })
                addPreference.invoke(home, navigation)
                val pageScreen = screen(page)
                keys.forEach { key ->
                    val toggle = toggles[key]
                    val pref =
                        toggle?.let { make("SwitchPreferenceCompat", key, it.title()) }
                            ?: make(
                                "SeekBarPreference",
                                key,
                                if (key == "media_volume") {
                                    R.string.media_recording_volume
                                } else {
                                    R.string.mic_recording_volume
                                },
                            )
                    // Only switches get a detail summary; refresh sets the volume summaries to
                    // their percentages.
                    toggle?.let { Reflect.callMethod(pref, "setSummary", strings.getText(it.detail())) }
                    changeSetter.invoke(pref, changed)
                    preferences[key] = pref
                    addPreference.invoke(pageScreen, pref)
                }
            }
        }

        /**
         * The findPreference check keeps the entry from being added twice. Without either anchor
         * field, the method returns and no entry appears. The category's order is the anchor's
         * plus one, so an anchor at order 12 puts it at 13, right after the anchor.
         */
        fun addEntry() {
            if (Reflect.callMethod(fragment, "findPreference", "${KEY}entry") != null) return
            val category =
                make("PreferenceCategory", "category", R.string.app_name)
            val anchor =
                Reflect.getObjectField(fragment, "mScreenRecorderFolderPickerPreference")
                    ?: Reflect.getObjectField(fragment, "mScreenRecorder")
                    ?: return
            Reflect.callMethod(
                category,
                "setOrder",
                (Reflect.callMethod(anchor, "getOrder") as Number).toInt() + 1,
            )
            val entry =
                make("Preference", "entry", R.string.custom_settings_entry)
            Reflect.callMethod(entry, "setSummary", strings.getText(R.string.custom_settings_summary))
            click(entry, Runnable { open() })
            addPreference.invoke(category, entry)
            addPreference.invoke(Reflect.callMethod(fragment, "getPreferenceScreen"), category)
        }

        /**
         * getIdentifier returns 0 when the host has no such resource, and the check then throws.
         */
        fun resource(type: String, name: String): Int {
            val resource =
                host.resources.getIdentifier(name, type, host.packageName)
            check(resource != 0) { "Samsung resource unavailable: $type/$name" }
            return resource
        }

        /**
         * The host screen, title and scroll state are saved before anything is swapped. active is
         * set before showPage because showPage ignores calls while inactive. On any failure,
         * close() undoes whatever was applied.
         */
        fun open() {
            if (active) return
            runCatching {
                if (screens.isEmpty()) buildPages()
                val activity = host as Activity
                originalScreen = Reflect.callMethod(fragment, "getPreferenceScreen")
                originalTitle = activity.title
                list = Reflect.callMethod(fragment, "getListView") as View
                originalListState =
                    Reflect.callMethod(
                        Reflect.callMethod(list!!, "getLayoutManager")!!,
                        "onSaveInstanceState",
                    ) as Parcelable?
                active = true
                Reflect.setAdditionalInstanceField(activity, ACTIVITY_STATE, this)
                // Priority 1 is above the default of 0, so this callback receives back before
                // default-priority callbacks.
                activity.onBackInvokedDispatcher
                    .registerOnBackInvokedCallback(
                        1,
                        backCallback,
                    )
                showPage("home")
            }.onFailure {
                Hooks.log("GalaxyCapture custom settings: $it")
                close()
            }
        }

        // Moves the host's native switch bar into the master preference row
        fun bindMaster(holder: Any?) {
            runCatching {
                if (switchRow == null) {
                    val activity = host as Activity
                    val bar = checkNotNull(
                        activity.layoutInflater.inflate(
                                resource(
                                    "layout",
                                    "settings_sub_layout",
                                ),
                                null,
                            )
                            .findViewById<View>(
                                resource("id", "switch_bar"),
                            ))
                    val textArea =
                        bar.parent as View
                    val switchSetter = checkNotNull(nativeSwitchSetter)
                    Reflect.callMethod(
                        bar,
                        "setSessionDescription",
                        strings.getString(R.string.enabled),
                    )
                    switchSetter.invoke(
                        bar,
                        callback(switchSetter) { _, _, args ->
                            if (!saveEnabled(args[1] as Boolean)) refresh()
                            null
                        },
                    )
                    val parent = textArea.parent as ViewGroup
                    parent.removeView(textArea)
                    switchBar = bar
                    switchRow = textArea
                }
                val item =
                    Reflect.getObjectField(holder!!, "itemView") as ViewGroup?
                if (switchRow!!.parent != item) {
                    (switchRow!!.parent as ViewGroup?)?.removeView(switchRow)
                    item!!.removeAllViews()
                    item.addView(switchRow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                }
                Reflect.callMethod(switchBar!!, "setCheckedInternal", master)
            }.onFailure { Hooks.log("GalaxyCapture switch bar: $it") }
        }

        /**
         * Pushes the title to the activity, its support action bar, the collapsing toolbar and the
         * toolbar, whichever of them exist, then expands the app bar. resource() throws if the
         * host lacks one of these ids.
         */
        fun title(title: CharSequence?) {
            val activity = host as Activity
            activity.title = title
            Reflect.callMethod(activity, "getSupportActionBar")
                ?.let { Reflect.callMethod(it, "p", title) }
            activity
                .findViewById<View>(
                    resource("id", "collapsing_toolbar"),
                )
                ?.let { Reflect.callMethod(it, "setTitle", title) }
            activity.findViewById<View>(resource("id", "toolbar"))
                ?.let { Reflect.callMethod(it, "setTitle", title) }
            activity.findViewById<View>(resource("id", "app_bar"))
                ?.let { Reflect.callMethod(it, "setExpanded", true) }
        }

        /**
         * The scroll is posted so it runs after the list takes the new screen. The inner list?.let
         * covers a close() that clears list before the post runs. refresh then brings the new
         * page's values up to date.
         */
        fun showPage(name: String) {
            if (!active) return
            currentPage = name
            val resId =
                when (name) {
                    "controls" -> R.string.custom_controls
                    "screenshots" -> R.string.section_screenshot
                    "audio" -> R.string.section_audio
                    "video" -> R.string.custom_video
                    else -> R.string.custom_settings_entry
                }
            title(strings.getText(resId))
            Reflect.callMethod(fragment, "setPreferenceScreen", screens[name])
            list!!.post { list?.let { Reflect.callMethod(it, "scrollToPosition", 0) } }
            refresh()
        }

        /**
         * Back from a page returns to home; back from home closes the custom pages.
         */
        fun back() {
            if (currentPage == "home") close() else showPage("home")
        }

        /**
         * Restoring the list state is posted so it applies after the host's screen is back in the
         * list. Views, masters and screens are cleared even when inactive, so a failed open leaves
         * nothing half-built.
         */
        fun close() {
            if (active) {
                active = false
                val activity = host as Activity
                activity.onBackInvokedDispatcher.unregisterOnBackInvokedCallback(backCallback)
                Reflect.setAdditionalInstanceField(activity, ACTIVITY_STATE, null)
                Reflect.callMethod(fragment, "setPreferenceScreen", originalScreen)
                title(originalTitle)
                activity.findViewById<View>(resource("id", "app_bar"))
                    ?.let { Reflect.callMethod(it, "setExpanded", false) }
                val listView = list!!
                val state = originalListState
                listView.post { Reflect.callMethod(Reflect.callMethod(listView, "getLayoutManager")!!,
                        "onRestoreInstanceState", state) }
            }
            switchBar = null
            switchRow = null
            masterPreferences.clear()
            // The pages go with their masters, so the next open() builds and tracks them again.
            screens.clear()
            list = null
        }

        /**
         * Does not restore the host screen, because the fragment is going away. It only releases
         * the back callback and the references to the activity's views.
         */
        fun destroy() {
            if (active) {
                (host as Activity).onBackInvokedDispatcher
                    .unregisterOnBackInvokedCallback(backCallback)
            }
            active = false
            Reflect.setAdditionalInstanceField(host, ACTIVITY_STATE, null)
            switchBar = null
            switchRow = null
            masterPreferences.clear()
            list = null
        }

        /**
         * Calls the provider's "native_settings" method with the update bundle. Any exception,
         * including a null URI, is logged and returns false.
         */
        fun save(update: Bundle): Boolean =
            runCatching {
                host.contentResolver.call(
                    ConfigProvider.URI!!,
                    "native_settings",
                    null,
                    update,
                )
                true
            }.getOrElse {
                Hooks.log("GalaxyCapture settings save: $it")
                false
            }

        /**
         * A null config bundle leaves the current UI unchanged. Each switch is enabled only while
         * master is on. The volume bars also need "recording_volume", and they default to 100
         * before clamping.
         */
        fun refresh() {
            runCatching {
                val configuration =
                    host.contentResolver.call(
                        ConfigProvider.URI!!,
                        "config",
                        null,
                        null,
                    ) ?: return@runCatching
                master = configuration.getBoolean("enabled", false)
                masterPreferences.forEach { Reflect.callMethod(it, "setChecked", master) }
                switchBar?.let { Reflect.callMethod(it, "setCheckedInternal", master) }
                CaptureSettings.all().forEach { toggle ->
                    preferences[toggle.key()]?.let {
                        val value = configuration.getBoolean(toggle.key(), toggle.defaultValue())
                        Reflect.callMethod(it, "setChecked", value)
                        Reflect.callMethod(it, "setEnabled", master)
                    }
                }
                listOf("media_volume", "mic_volume").forEach { key ->
                    preferences[key]?.let {
                        val value = AudioLevels.clamp(configuration.getInt(key, 100))
                        // Minified SeekBarPreference value setter
                        Reflect.callMethod(it, "g", value, true)
                        Reflect.callMethod(it, "setSummary", "$value%")
                        Reflect.callMethod(
                            it,
                            "setEnabled",
                            master && configuration.getBoolean("recording_volume", false),
                        )
                    }
                }
            }
                .onFailure { Hooks.log("GalaxyCapture settings refresh: $it") }
        }

        /**
         * Registers only for the config-changed broadcast under the custom permission, delivered
         * on the main thread. Every resume then re-reads the configuration.
         */
        fun resume() {
            if (!registered) {
                host.registerReceiver(
                    updates,
                    IntentFilter("net.example.galaxycapture.CONFIG_CHANGED"),
                    "net.example.galaxycapture.permission.CONFIG",
                    Handler(Looper.getMainLooper()),
                    Context.RECEIVER_EXPORTED,
                )
                registered = true
            }
            refresh()
        }

        /**
         * Resets the flag in either case, so the next resume registers again.
         */
        fun pause() {
            if (registered) host.unregisterReceiver(updates)
            registered = false
        }
    }
}
