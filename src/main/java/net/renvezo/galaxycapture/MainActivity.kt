/*
 * Builds the whole settings screen in code and keeps its switches and sliders bound to the
 * "config" SharedPreferences. onCreate assembles a toolbar, a master switch and tabbed pages from
 * SettingsTabs, then fills them through addScope, addHeading, addSwitch and addVolume, which group
 * rows into cards via section and appendRow. Every user change writes the preference and then
 * calls notifyConfig. The reverse path runs from the listener registered in onStart through
 * syncSettings, which raises the syncing flag so that refreshed widgets do not write their values
 * back. updateEnabled disables and dims the option groups held in individual whenever the master
 * switch is off.
 */
package net.renvezo.galaxycapture

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.divider.MaterialDivider
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
import com.google.android.material.textview.MaterialTextView

import java.util.HashMap
import java.util.IdentityHashMap
import java.util.UUID

import kotlin.math.roundToInt

class MainActivity : AppCompatActivity() {
    /**
     * Option containers governed by the master switch: updateEnabled disables every descendant of
     * each one and sets its alpha to .38 while "enabled" is false.
     */
    private val individual = mutableListOf<LinearLayout>()
    /**
     * Maps a page or container to the card content that new rows are appended to, keyed by
     * reference. addHeading removes the entry so that the next row opens a fresh card.
     */
    private val sections = IdentityHashMap<LinearLayout, LinearLayout>()
    /**
     * Switches by preference key, so syncSettings can push stored values back into them. The
     * master switch is stored here under "enabled".
     */
    private val toggles = HashMap<String, MaterialSwitch>()
    /**
     * Sliders by preference key, refreshed by syncSettings from the clamped stored integer.
     */
    private val levels = HashMap<String, Slider>()
    private var status: TextView? = null
    /**
     * Assigned only when the common scope card is built, so it stays null when older screenshot
     * compatibility is active. It is invalidated on every enable or sync pass so that it redraws.
     */
    private var preview: RecordingPreview? = null
    private var pages: SettingsTabs? = null
    /**
     * True while syncSettings is writing stored values into widgets. Listeners check it and skip
     * writing and notifying, which would otherwise feed straight back into changed.
     */
    private var syncing = false
    /**
     * Held in a field because SharedPreferences keeps its change listeners only weakly. Any key
     * change triggers a full resync of every widget.
     */
    private val changed = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> syncSettings() }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        FrameworkServiceConnection.register(this)
        // Recovery waits on su for up to seven seconds, so it runs off the main thread.
        if (ScreenshotAnalysisQuota.needsLegacyRecovery(this)) {
            Thread { ScreenshotAnalysisQuota.recoverLegacyReaders(applicationContext) }.start()
        }
        // Content is drawn behind the system bars. The insets listener of edgeToEdgeRoot pads root by
        // the bars and the display cutout so nothing sits under them.
        val root = edgeToEdgeRoot()
        val toolbar = MaterialToolbar(this).apply { setTitle(R.string.app_name) }
        // The toolbar spans the full width at a fixed 64dp height.
        root.addView(toolbar, LinearLayout.LayoutParams(MATCH_PARENT, dp(64)))
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), 0, dp(20), 0)
        }
        root.addView(content)
        addMasterSwitch(content)
        // The saved state is handed over here, but tabs.restore() is called only at the end of
        // onCreate, after every page has been filled.
        val tabs = SettingsTabs(this, root, state).also { pages = it }
        // When true, no common page is created, the scope cards and the boot switch are skipped,
        // and the galaxy page shows only OLDER_SCREENSHOT_TOGGLES.
        val olderScreenshots = HookCompatibility.usesScreenshotCompatibility()
        val common = if (olderScreenshots) null else tabs.page(R.string.tab_common)
        val galaxy = tabs.page(R.string.tab_galaxy)
        val statusTab = tabs.page(R.string.tab_status)
        val about = tabs.page(R.string.tab_about)
        if (!olderScreenshots) {
            about.addView(MaterialCardView(this).also { card ->
                card.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(16), dp(8), dp(16), dp(16))
                    // The boot switch reads and writes through BootSettings rather than "config",
                    // so syncSettings and notifyConfig never touch it.
                    addView(MaterialSwitch(this@MainActivity).apply {
                        setText(R.string.start_on_boot)
                        minHeight = (56 * resources.displayMetrics.density).toInt()
                        isChecked = BootSettings.enabled(this@MainActivity)
                        setOnCheckedChangeListener { _, checked -> BootSettings.setEnabled(this@MainActivity, checked) }
                    })
                    addView(MaterialTextView(this@MainActivity).also { it.setText(R.string.start_on_boot_detail) })
                })
            })
        }
        val options = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        if (!olderScreenshots) addScope(galaxy, R.string.scope_galaxy_title, R.string.scope_galaxy_detail)
        // Registering options in individual lets the master switch disable this page's rows.
        galaxy.addView(options); individual += options
        // With a common page, the full option set is built. Otherwise only one screenshot heading
        // and the older toggles are added to options.
        if (common != null) addFullCaptureOptions(common, options) else {
            addHeading(options, R.string.section_screenshot)
            CaptureSettings.OLDER_SCREENSHOT_TOGGLES.forEach {
                addSwitch(options, it.key(), it.title(), it.detail(), it.defaultValue())
            }
        }
        // Applies the enable state once while building. syncSettings in onStart repeats it with
        // current preferences.
        updateEnabled()
        status = MaterialTextView(this).apply {
            textSize = 14f
            setPadding(dp(16), dp(16), dp(16), dp(16))
        }
        val statusCard = MaterialCardView(this)
        // status was assigned just above, so the non-null assertion holds at this point.
        statusCard.addView(status!!); statusTab.addView(statusCard)
        statusTab.addView(MaterialButton(ContextThemeWrapper(this, R.style.TonalActionTheme)).also {
            it.setText(R.string.refresh)
            it.setOnClickListener { showStatus() }
        })
        statusTab.addView(MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).also { btn ->
            btn.setText(R.string.reset_guard)
            btn.setOnClickListener {
                // Confirming stores a fresh random UUID under "reset", so the value differs on
                // every confirmation and each reset is a real preference change. That change also
                // reaches changed and triggers syncSettings.
                MaterialAlertDialogBuilder(this).setTitle(R.string.reset_guard).setMessage(R.string.reset_detail)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        getSharedPreferences("config", MODE_PRIVATE).edit()
                            .putString("reset", UUID.randomUUID().toString()).apply()
                        // Hosts are notified first, and then the status card is refreshed from the
                        // "status" preferences.
                        notifyConfig(); showStatus()
                    }.show()
            }
        })
        about.addView(MaterialTextView(this).also {
            it.text = getString(R.string.app_version, BuildConfig.VERSION_NAME)
            it.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleMedium)
        })
        about.addView(MaterialTextView(this).also {
            it.setText(if (olderScreenshots) R.string.intro_older_screenshots else R.string.intro)
            it.textSize = 16f; it.setPadding(0, dp(16), 0, dp(24))
        })
        about.addView(MaterialButton(ContextThemeWrapper(this, R.style.TonalActionTheme)).also {
            it.setText(R.string.licenses)
            it.setOnClickListener { startActivity(Intent(this, LicensesActivity::class.java)) }
        })
        // Tabs are restored only after all pages exist. showStatus fills the card that was created
        // empty.
        tabs.restore(); showStatus()
    }

    /**
     * Creates the common scope card and a separate container of video and audio/display switches.
     * It then appends recording-start, audio, screenshot and capture-control rows to options.
     */
    private fun addFullCaptureOptions(common: LinearLayout, options: LinearLayout) {
        addScope(common, R.string.scope_common_title, R.string.scope_common_detail)
        with(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }) {
            // This container is also added to individual, so the master switch disables it along
            // with options.
            common.addView(this); individual += this
            addHeading(this, R.string.section_video)
            addSwitch(this, "rotation", R.string.rotation, R.string.rotation_detail, true)
            addSwitch(this, "ignore_half_turns", R.string.ignore_half_turns, R.string.ignore_half_turns_detail, false)
            addSwitch(this, "single_window", R.string.single_window, R.string.single_window_detail, false)
            addSwitch(this, "secure_recording", R.string.secure_recording, R.string.secure_recording_detail, false)
            addHeading(this, R.string.section_audio_display)
            addSwitch(this, "app_audio_only", R.string.app_audio_only, R.string.app_audio_only_detail, true)
            addSwitch(this, "include_call_audio", R.string.include_call_audio, R.string.include_call_audio_detail, false)
            addSwitch(this, "hide_duplicate_indicator", R.string.hide_duplicate_indicator, R.string.hide_duplicate_indicator_detail, true)
        }
        addSwitch(options, "recording_icon_right", R.string.recording_icon_right, R.string.recording_icon_right_detail, false)
        addHeading(options, R.string.section_recording_start)
        addSwitch(options, "samsung_app", R.string.samsung_app, R.string.samsung_app_detail, true)
        addSwitch(options, "countdown", R.string.countdown, R.string.countdown_detail, true)
        addHeading(options, R.string.section_audio)
        addSwitch(options, "speaker_media", R.string.speaker_media, R.string.speaker_media_detail, true)
        addSwitch(options, "recording_volume", R.string.recording_volume, R.string.recording_volume_detail, false)
        // Both volume rows are tagged "recording-volume", so they are enabled only while "enabled"
        // and "recording_volume" are both true.
        addVolume(options, "media_volume", R.string.media_recording_volume); addVolume(options, "mic_volume", R.string.mic_recording_volume)
        addHeading(options, R.string.section_screenshot)
        // These rows take their key, labels and default from CaptureSettings definitions instead
        // of string literals.
        listOf(
            CaptureSettings.HIDE_GAME_SCREENSHOT_TOOLBAR,
            CaptureSettings.SAMSUNG_CAPTURE_STANDBY,
            CaptureSettings.SYSTEM_SCREENSHOT_STANDBY,
            CaptureSettings.SKIP_SCREENSHOT_TOOLBAR_ANALYSIS,
            CaptureSettings.SCREENSHOT_ANALYSIS_CPU_LIMIT
        ).forEach { addSwitch(options, it.key(), it.title(), it.detail(), it.defaultValue()) }
        addSwitch(options, "secure_screenshot", R.string.secure_screenshot, R.string.secure_screenshot_detail, false)
        addHeading(options, R.string.section_capture_controls)
        addSwitch(options, "exclude_capture_controls", R.string.exclude_capture_controls, R.string.exclude_capture_controls_detail, true)
        addSwitch(options, "hide_recording_controls", R.string.hide_recording_controls, R.string.hide_recording_controls_detail, false)
    }

    /**
     * Adds a label, a tinted card holding the large master switch, and a detail text. This
     * container is not in individual, so the master switch itself is never disabled.
     */
    private fun addMasterSwitch(parent: LinearLayout) {
        parent.addView(MaterialTextView(this).also {
            it.setText(R.string.enabled)
            it.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleSmall)
            it.setTextColor(MaterialColors.getColor(it, androidx.appcompat.R.attr.colorPrimary))
            it.setPadding(dp(16), dp(8), dp(16), dp(8))
        })
        val card = MaterialCardView(this).apply {
            radius = dp(28).toFloat()
            strokeWidth = 0
            setCardBackgroundColor(MaterialColors.getColor(parent, com.google.android.material.R.attr.colorPrimaryContainer))
        }
        val toggle = MaterialSwitch(this).apply {
            contentDescription = getString(R.string.enabled)
            setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleLarge)
            minHeight = dp(72)
            setPadding(dp(24), dp(12), dp(24), dp(12))
        }
        // Registering the switch under "enabled" lets syncSettings refresh it like any other
        // toggle.
        toggles["enabled"] = toggle
        toggle.setOnCheckedChangeListener { _, checked ->
            updateMasterLabel(toggle, checked)
            if (syncing) return@setOnCheckedChangeListener
            // The value is written first, then hosts are notified, and finally the enable state of
            // individual is re-evaluated.
            getSharedPreferences("config", MODE_PRIVATE).edit().putBoolean("enabled", checked).apply()
            notifyConfig(); updateEnabled()
        }
        // The listener is already attached and syncing is false here. A stored true therefore
        // fires it, rewriting the same value and calling notifyConfig while individual is still
        // empty.
        toggle.isChecked = getSharedPreferences("config", MODE_PRIVATE).getBoolean("enabled", false)
        // This explicit call covers a stored false, where isChecked does not change and the
        // listener never runs.
        updateMasterLabel(toggle, toggle.isChecked)
        card.addView(toggle, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        parent.addView(card)
        parent.addView(MaterialTextView(this).also {
            it.setText(R.string.master_scope_detail)
            it.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodySmall)
            it.setTextColor(MaterialColors.getColor(it, com.google.android.material.R.attr.colorOnSurfaceVariant))
            it.setPadding(dp(16), dp(8), dp(16), dp(16))
        })
    }

    /**
     * When on, the switch shows master_on in colorPrimary. When off, it shows master_off in
     * colorOnSurface.
     */
    private fun updateMasterLabel(toggle: MaterialSwitch, active: Boolean) {
        toggle.setText(if (active) R.string.master_on else R.string.master_off)
        toggle.setTextColor(MaterialColors.getColor(
            toggle,
            if (active) androidx.appcompat.R.attr.colorPrimary
            else com.google.android.material.R.attr.colorOnSurface))
    }

    /**
     * Builds a rounded card with a title marked as an accessibility heading and a detail text. The
     * card for the common title also holds the 112dp RecordingPreview.
     */
    private fun addScope(parent: LinearLayout, title: Int, detail: Int) {
        val card = MaterialCardView(this).apply {
            radius = dp(28).toFloat()
            strokeWidth = 0
            setCardBackgroundColor(MaterialColors.getColor(
                parent, com.google.android.material.R.attr.colorSurfaceContainer))
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(20))
        }
        content.addView(MaterialTextView(this).also {
            it.setText(title)
            it.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleMedium)
            ViewCompat.setAccessibilityHeading(it, true)
        })
        content.addView(MaterialTextView(this).also {
            it.setText(detail)
            it.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyMedium)
            it.setTextColor(MaterialColors.getColor(it, com.google.android.material.R.attr.colorOnSurfaceVariant))
            it.setLineSpacing(dp(2).toFloat(), 1f)
            it.setPadding(0, dp(8), 0, 0)
        })
        // Because the preview hangs on this one title, preview stays null unless the common scope
        // card is built.
        if (title == R.string.scope_common_title) {
            preview = RecordingPreview(this)
            content.addView(preview, LinearLayout.LayoutParams(MATCH_PARENT, dp(112)))
        }
        card.addView(content)
        parent.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(20) })
    }

    /**
     * Returns the cached card content for parent, or creates, attaches and caches a new card. Rows
     * keep landing in that card until addHeading clears the cache.
     */
    private fun section(parent: LinearLayout): LinearLayout {
        sections[parent]?.let { return it }
        val card = MaterialCardView(this).apply {
            radius = dp(28).toFloat()
            strokeWidth = 0
            setCardBackgroundColor(MaterialColors.getColor(
                parent, com.google.android.material.R.attr.colorSurfaceContainerLow))
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(4), dp(8), dp(4), dp(8))
        }
        card.addView(content)
        parent.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(16) })
        sections[parent] = content
        return content
    }

    /**
     * Places a divider between consecutive rows. No divider goes before the first child of a card
     * or right below a heading.
     */
    private fun appendRow(parent: LinearLayout, row: LinearLayout) {
        val content = section(parent)
        // No divider directly below a section heading
        if (content.childCount > 0 && "section-heading" !=
            content.getChildAt(content.childCount - 1).tag) {
            // The divider is inset 16dp on each side, matching the row padding.
            content.addView(MaterialDivider(this), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(dp(16), 0, dp(16), 0)
            })
        }
        content.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * Dropping the cached entry forces section to open a new card, so every heading starts its own
     * card. For example, heading, switch, switch gives one card holding heading, switch, divider,
     * switch.
     */
    private fun addHeading(parent: LinearLayout, res: Int) {
        sections.remove(parent)
        section(parent).addView(MaterialTextView(this).apply {
            tag = "section-heading"
            setText(res)
            setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleSmall)
            setTextColor(MaterialColors.getColor(this, androidx.appcompat.R.attr.colorPrimary))
            setPadding(dp(16), dp(12), dp(16), dp(4))
            ViewCompat.setAccessibilityHeading(this, true)
        })
    }

    /**
     * Builds a row with a switch and a detail text. The switch starts from the stored value, or
     * def if none is stored, and writes back on every user change.
     */
    private fun addSwitch(parent: LinearLayout, key: String, label: Int, detail: Int, def: Boolean) {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(16))
        }
        val toggle = MaterialSwitch(this).apply {
            setText(label)
            setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleMedium)
            minHeight = dp(48)
            // The value is set before the listener is attached, so building the row neither writes
            // the preference nor notifies.
            isChecked = getSharedPreferences("config", MODE_PRIVATE).getBoolean(key, def)
        }
        toggles[key] = toggle
        toggle.setOnCheckedChangeListener { _, checked ->
            if (syncing) return@setOnCheckedChangeListener
            getSharedPreferences("config", MODE_PRIVATE).edit().putBoolean(key, checked).apply()
            // Switching the CPU limit on requests root right after saving. Switching it off does
            // not.
            if (key == CaptureSettings.SCREENSHOT_ANALYSIS_CPU_LIMIT.key() && checked) {
                ScreenshotAnalysisQuota.requestRoot()
            }
            notifyConfig()
            // Only these two keys affect which rows are enabled, so other toggles skip
            // updateEnabled.
            if (key == "enabled" || key == "recording_volume") updateEnabled()
        }
        row.addView(toggle)
        row.addView(MaterialTextView(this).also {
            it.setText(detail)
            it.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyMedium)
            it.setTextColor(MaterialColors.getColor(it, com.google.android.material.R.attr.colorOnSurfaceVariant))
            it.setLineSpacing(dp(2).toFloat(), 1f)
            // The 40dp right padding keeps the detail text narrower than the switch row.
            it.setPadding(0, dp(4), dp(40), 0)
        })
        appendRow(parent, row)
    }

    /**
     * Builds a titled slider for a whole-number percentage from 0 to 100, stored as an int under
     * key.
     */
    private fun addVolume(parent: LinearLayout, key: String, res: Int) {
        val row = LinearLayout(this).apply {
            tag = "recording-volume"
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
        }
        // The stored value defaults to 100 and is passed through AudioLevels.clamp, so the title
        // and the slider start from the same in-range number.
        val value = AudioLevels.clamp(getSharedPreferences("config", MODE_PRIVATE).getInt(key, 100))
        val title = MaterialTextView(this).apply {
            text = "${getString(res)}: $value%"
            setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleMedium)
        }
        row.addView(title)
        val slider = Slider(this).also {
            levels[key] = it
            it.contentDescription = getString(res)
        }
        // The range is set before the value, so the starting value is checked against 0..100
        // rather than the slider's default range.
        slider.valueFrom = 0f; slider.valueTo = 100f; slider.stepSize = 1f
        slider.value = value.toFloat()
        // Each slider gets its own handler and runnable, so debouncing one slider never cancels
        // another slider's pending notification.
        val handler = Handler(Looper.getMainLooper())
        val apply = Runnable { notifyConfig() }
        slider.addOnChangeListener { _, value, fromUser ->
            title.text = "${getString(res)}: ${value.roundToInt()}%"
            // Only drags by the user are written. Values set by syncSettings skip both the write
            // and the notification.
            if (fromUser && !syncing) {
                getSharedPreferences("config", MODE_PRIVATE).edit().putInt(key, value.roundToInt()).apply()
                // Debounce config notifications while the slider is being dragged
                handler.removeCallbacks(apply)
                // Each change still writes the preference at once; only notifyConfig waits. For
                // example, changes at 0, 120 and 250ms cancel the first two posts, and a single
                // notification runs at 450ms.
                handler.postDelayed(apply, 200)
            }
        }
        row.addView(slider)
        appendRow(parent, row)
    }

    /**
     * Reads "enabled" and applies it to every container in individual. The volume rows are then
     * narrowed further.
     */
    private fun updateEnabled() {
        preview?.invalidate()
        val on = getSharedPreferences("config", MODE_PRIVATE).getBoolean("enabled", false)
        individual.forEach {
            // Disables every descendant of the container and dims it to 38% opacity.
            setChildrenEnabled(it, on); it.alpha = if (on) 1f else .38f
            // This must run after setChildrenEnabled, which has just set the volume rows to the
            // master state. It then turns them off unless "recording_volume" is also true.
            updateVolumeEnabled(it, on && getSharedPreferences("config", MODE_PRIVATE).getBoolean("recording_volume", false))
        }
    }

    /**
     * Searches the tree for rows tagged "recording-volume" and sets their state. It stops
     * descending once it reaches a tagged row.
     */
    private fun updateVolumeEnabled(view: View, on: Boolean) {
        if ("recording-volume" == view.tag) {
            setChildrenEnabled(view, on); view.alpha = if (on) 1f else .38f
        } else if (view is ViewGroup) for (i in 0 until view.childCount) updateVolumeEnabled(view.getChildAt(i), on)
    }

    /**
     * Sets isEnabled on the view and, recursively, on every descendant.
     */
    private fun setChildrenEnabled(view: View, on: Boolean) {
        view.isEnabled = on
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) setChildrenEnabled(view.getChildAt(i), on)
        }
    }

    private fun notifyConfig() = Startup.notifyHosts(this)

    /**
     * Lists three fixed keys from the "status" preferences below the heading. A key that was never
     * written shows the not_loaded text.
     */
    private fun showStatus() {
        val prefs = getSharedPreferences("status", MODE_PRIVATE)
        status?.text = buildString {
            append(getString(R.string.status))
            for (key in arrayOf("framework", "systemui", "samsung")) {
                append("\n\n").append(key).append(": ").append(prefs.getString(key, getString(R.string.not_loaded)))
            }
        }
    }

    /**
     * pages is null only if onCreate has not yet assigned it, in which case no tab state is saved.
     */
    override fun onSaveInstanceState(out: Bundle) {
        pages?.save(out); super.onSaveInstanceState(out)
    }

    /**
     * Pushes the stored preferences into the switches and sliders. syncing is cleared in finally,
     * so an exception cannot leave every listener muted.
     */
    private fun syncSettings() {
        preview?.invalidate()
        syncing = true
        try {
            val prefs = getSharedPreferences("config", MODE_PRIVATE)
            CaptureSettings.all().forEach {
                // A key with no registered switch is skipped by the safe call. Missing preferences
                // fall back to the CaptureSettings default.
                toggles[it.key()]?.isChecked = prefs.getBoolean(it.key(), it.defaultValue())
            }
            levels.forEach { (key, slider) ->
                slider.value = AudioLevels.clamp(prefs.getInt(key, 100)).toFloat()
            }
            updateEnabled()
        } finally { syncing = false }
    }

    /**
     * The listener lives from onStart to onStop. Changes made while the screen is hidden are
     * picked up by the syncSettings call on the next start.
     */
    override fun onStart() {
        super.onStart()
        getSharedPreferences("config", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(changed)
        syncSettings()
    }

    override fun onStop() {
        getSharedPreferences("config", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(changed)
        super.onStop()
    }

    override fun onResume() {
        // The status text is re-read every time the activity returns to the foreground.
        super.onResume(); if (status != null) showStatus()
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, dp(20) is 55 and dp(28)
     * is 77.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()
}

/** Draws the activity edge to edge under a vertical root padded clear of the system bars and cutout. */
internal fun AppCompatActivity.edgeToEdgeRoot(): LinearLayout {
    WindowCompat.setDecorFitsSystemWindows(window, false)
    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    setContentView(root)
    ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        insets
    }
    // Asks for an insets pass so the padding is applied even if insets were dispatched before
    // the listener was attached.
    ViewCompat.requestApplyInsets(root)
    return root
}
