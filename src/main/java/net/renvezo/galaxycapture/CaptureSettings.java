/*
 * Describes every boolean option stored in the "config" preferences as a record of its key, the
 * string resources for its title and detail, and the value used when the key is absent. The five
 * screenshot options are named constants, so OLDER_SCREENSHOT_TOGGLES and ALL hold the same
 * instances, and Options reads three of them through their constants. Options.get finds each
 * default by scanning all() for a key, so every key Options reads must appear in ALL.
 */
package net.renvezo.galaxycapture;

import androidx.annotation.StringRes;
import java.util.List;

/** A boolean option of the "config" preferences, with its labels and default. */
public record CaptureSettings(String key, @StringRes int title, @StringRes int detail, boolean defaultValue) {
    /**
     * Read by Options through its key and offered on older platforms; like the other four
     * screenshot constants it defaults to off.
     */
    public static final CaptureSettings HIDE_GAME_SCREENSHOT_TOOLBAR = new CaptureSettings(
        "hide_game_screenshot_toolbar", R.string.hide_game_screenshot_toolbar,
        R.string.hide_game_screenshot_toolbar_detail, false);
    public static final CaptureSettings SAMSUNG_CAPTURE_STANDBY = new CaptureSettings(
        "samsung_capture_standby", R.string.samsung_capture_standby, R.string.samsung_capture_standby_detail, false);
    public static final CaptureSettings SYSTEM_SCREENSHOT_STANDBY = new CaptureSettings(
        "system_screenshot_standby", R.string.system_screenshot_standby,
        R.string.system_screenshot_standby_detail, false);
    /**
     * Unlike the three constants above, this one and the next have no field in Options, though
     * both are listed among the older toggles and in ALL.
     */
    public static final CaptureSettings SKIP_SCREENSHOT_TOOLBAR_ANALYSIS = new CaptureSettings(
        "skip_screenshot_toolbar_analysis", R.string.skip_screenshot_toolbar_analysis,
        R.string.skip_screenshot_toolbar_analysis_detail, false);
    public static final CaptureSettings SCREENSHOT_ANALYSIS_CPU_LIMIT = new CaptureSettings(
        "screenshot_analysis_cpu_limit", R.string.screenshot_analysis_cpu_limit,
        R.string.screenshot_analysis_cpu_limit_detail, false);

    /** The settings that older screenshot compatibility still offers. */
    public static final List<CaptureSettings> OLDER_SCREENSHOT_TOGGLES = List.of(
        HIDE_GAME_SCREENSHOT_TOOLBAR, SAMSUNG_CAPTURE_STANDBY, SYSTEM_SCREENSHOT_STANDBY,
        SKIP_SCREENSHOT_TOOLBAR_ANALYSIS, SCREENSHOT_ANALYSIS_CPU_LIMIT);

    /**
     * Every option, in one fixed order. List.of makes the list immutable and rejects null entries.
     * Keys must stay unique, since Options.get returns the default of the first matching key. The
     * volumes are absent because they are ints, read with their own default of 100.
     */
    private static final List<CaptureSettings> ALL = List.of(
        new CaptureSettings("enabled", R.string.enabled, R.string.enabled_detail, false),
        new CaptureSettings("rotation", R.string.rotation, R.string.rotation_detail, true),
        new CaptureSettings("ignore_half_turns", R.string.ignore_half_turns, R.string.ignore_half_turns_detail, false),
        new CaptureSettings("single_window", R.string.single_window, R.string.single_window_detail, false),
        new CaptureSettings("secure_recording", R.string.secure_recording, R.string.secure_recording_detail, false),
        new CaptureSettings("app_audio_only", R.string.app_audio_only, R.string.app_audio_only_detail, true),
        new CaptureSettings("include_call_audio", R.string.include_call_audio, R.string.include_call_audio_detail, false),
        new CaptureSettings("speaker_media", R.string.speaker_media, R.string.speaker_media_detail, true),
        new CaptureSettings("recording_volume", R.string.recording_volume, R.string.recording_volume_detail, false),
        new CaptureSettings("samsung_app", R.string.samsung_app, R.string.samsung_app_detail, true),
        new CaptureSettings("countdown", R.string.countdown, R.string.countdown_detail, true),
        new CaptureSettings(
            "hide_duplicate_indicator", R.string.hide_duplicate_indicator, R.string.hide_duplicate_indicator_detail, true),
        new CaptureSettings(
            "recording_icon_right", R.string.recording_icon_right, R.string.recording_icon_right_detail, false),
        new CaptureSettings(
            "hide_recording_controls", R.string.hide_recording_controls, R.string.hide_recording_controls_detail, false),
        HIDE_GAME_SCREENSHOT_TOOLBAR,
        SAMSUNG_CAPTURE_STANDBY,
        SYSTEM_SCREENSHOT_STANDBY,
        SKIP_SCREENSHOT_TOOLBAR_ANALYSIS,
        SCREENSHOT_ANALYSIS_CPU_LIMIT,
        new CaptureSettings("secure_screenshot", R.string.secure_screenshot, R.string.secure_screenshot_detail, false),
        new CaptureSettings(
            "exclude_capture_controls", R.string.exclude_capture_controls, R.string.exclude_capture_controls_detail, true));

    /**
     * Returns the same immutable list on every call, so a caller that tries to add or remove
     * entries gets UnsupportedOperationException.
     */
    public static List<CaptureSettings> all() {
        return ALL;
    }
}
