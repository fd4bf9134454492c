/*
 * Holds fixed lookup data: the packages this module targets and hosts, the class names to resolve
 * in each target, and the version codes known per target. Every value is a literal or built from
 * literals, so it can be read at any time with no setup or call order.
 */
package net.renvezo.galaxycapture.compat

object DexKitConfig {
    /**
     * The const values are inlined into callers at compile time, so changing them needs those
     * callers rebuilt.
     */
    const val MODULE_ID = "net.example_dev.galaxycapture"
    const val SCHEMA = 2
    const val PROFILE_HASH = "16bf56e3065758877698cbe078a09e9bec54a80b5a1a513b5adec43cef484199"
    /**
     * Unlike the consts, this is a getter that returns 61 on each read, so it is not inlined.
     */
    val MODULE_VERSION: Int get() = 61
    /**
     * Only a package named here makes the receiver call the content provider when it is installed
     * or replaced.
     */
    val TARGETS = setOf("com.android.systemui", "com.samsung.android.app.smartcapture")
    /**
     * Holds the same two names as the targets, but it is a separate set, so editing one leaves the
     * other unchanged.
     */
    val HOSTS = setOf("com.android.systemui", "com.samsung.android.app.smartcapture")
    /**
     * Empty, so any membership check against it is false and any loop over it does nothing.
     */
    val FEATURE_PREFIXES = emptySet<String>()
    /**
     * Keyed by target package. Nested classes use binary names with an escaped dollar sign, each
     * list is in code-point order, and a package missing from the map gives null on lookup.
     */
    val CLASSES_BY_TARGET = mapOf("com.android.systemui" to listOf("androidx.preference.Preference", "androidx.preference.Preference\$OnPreferenceChangeListener", "androidx.preference.Preference\$OnPreferenceClickListener", "com.android.systemui.mediaprojection.MediaProjectionCaptureTarget", "com.android.systemui.screenrecord.ScreenInternalAudioRecorder", "com.android.systemui.screenrecord.ScreenMediaRecorder", "com.android.systemui.screenrecord.ScreenRecordPermissionContentManager", "com.android.systemui.statusbar.phone.PhoneStatusBarView", "com.android.systemui.statusbar.phone.SamsungCastIconController", "com.android.systemui.statusbar.phone.SamsungCastIconController\$removeRunnable\$1", "com.android.systemui.statusbar.phone.TouchInterceptFrameLayout", "com.android.systemui.statusbar.phone.fragment.CollapsedStatusBarFragment", "com.android.systemui.statusbar.phone.ongoingcast.SamsungOngoingCastController", "com.android.systemui.statusbar.phone.ui.StatusBarIconController", "com.android.systemui.statusbar.policy.CastController"), "com.samsung.android.app.smartcapture" to listOf("F3.c", "M4.c", "androidx.appcompat.widget.SeslSwitchBar\$OnSwitchChangeListener", "androidx.preference.Preference", "androidx.preference.Preference\$OnPreferenceChangeListener", "androidx.preference.Preference\$OnPreferenceClickListener", "androidx.recyclerview.widget.g2", "b6.a", "b6.c", "com.samsung.android.app.settings.FolderPickerPreference", "com.samsung.android.app.settings.SettingsActivity", "com.samsung.android.app.settings.SettingsFragment", "com.samsung.android.app.smartcapture.baseutil.reflections.MultiWindowManagerReflection", "com.samsung.android.app.smartcapture.baseutil.sep.SepWrapper\$MediaProjectionManager", "com.samsung.android.app.smartcapture.baseutil.view.CaptureUtils", "com.samsung.android.app.smartcapture.screenrecorder.ScreenRecorderController", "com.samsung.android.app.smartcapture.screenrecorder.ScreenRecorderController\$RecordingStopReason", "com.samsung.android.app.smartcapture.screenrecorder.ScreenRecorderService", "com.samsung.android.app.smartcapture.screenrecorder.recorder.ScreenRecorder", "com.samsung.android.app.smartcapture.screenrecorder.recorder.ScreenRecorderContext", "com.samsung.android.app.smartcapture.screenrecorder.recorder.ScreenRecorderListener", "com.samsung.android.app.smartcapture.screenrecorder.recorder.core.AudioBuffer", "com.samsung.android.app.smartcapture.screenrecorder.recorder.core.BaseAudioRecorder", "com.samsung.android.app.smartcapture.screenrecorder.recorder.core.EnhancedMicAudioRecorder", "com.samsung.android.app.smartcapture.screenrecorder.recorder.core.MP4Recorder", "com.samsung.android.app.smartcapture.screenrecorder.recorder.core.ScreenRecorderCircularBuffer", "com.samsung.android.app.smartcapture.screenrecorder.util.AudioUtil", "com.samsung.android.app.smartcapture.screenrecorder.view.EnhancedRadioButton", "j3.i", "j3.j", "l3.B", "m8.c", "q7.i", "q7.j", "s7.d0", "z.p"))
    /**
     * Version codes are Long, which matches the platform's long version code type.
     */
    val KNOWN_VERSIONS = mapOf("com.android.systemui" to setOf(36L, 37L), "com.samsung.android.app.smartcapture" to setOf(617609000L, 624429000L))
    /**
     * Keys are Int while the codes above are Long, so a code such as 36L must become 36 before it
     * can be looked up here.
     */
    val PROFILE_PACKAGES = mapOf(36 to setOf("com.android.systemui", "com.samsung.android.app.smartcapture"), 37 to setOf("com.android.systemui", "com.samsung.android.app.smartcapture"))
}
