/*
 * Turns a Bundle snapshot into a fixed record of host options. Each boolean is looked up by key,
 * with its default taken from CaptureSettings, and the two volume percentages default to 100 and
 * are clamped to 0–100 by AudioLevels.clamp.
 */
package net.renvezo.galaxycapture;

import android.os.Bundle;

/**
 * The options a host process works with, read from ConfigProvider's "config" snapshot. OFF is used
 * until settings load, before unlock and after a failure.
 */
public record Options(
    boolean enabled,
    boolean rotation,
    boolean ignoreHalfTurns,
    boolean singleWindow,
    boolean appAudioOnly,
    boolean speakerMedia,
    boolean recordingVolume,
    int mediaVolume,
    int micVolume,
    boolean samsungApp,
    boolean hideDuplicateIndicator,
    boolean recordingIconRight,
    boolean hideRecordingControls,
    boolean hideGameScreenshotToolbar,
    boolean samsungCaptureStandby,
    boolean systemScreenshotStandby,
    boolean excludeCaptureControls
) {
    /**
     * Built from an empty Bundle, so every field holds its default: enabled is false, which keeps
     * AudioLevels and CaptureUiPolicy inactive, while rotation is true and both volumes are 100.
     */
    public static final Options OFF = from(Bundle.EMPTY);

    /** Missing keys take the CaptureSettings defaults; volumes default to 100 and are clamped. */
    public static Options from(Bundle snapshot) {
        // Arguments must follow the record's component order; most are booleans, so swapping two
        // still compiles. A stored media_volume of 150 becomes 100, and -5 becomes 0.
        return new Options(
            get(snapshot, "enabled"),
            get(snapshot, "rotation"),
            get(snapshot, "ignore_half_turns"),
            get(snapshot, "single_window"),
            get(snapshot, "app_audio_only"),
            get(snapshot, "speaker_media"),
            get(snapshot, "recording_volume"),
            AudioLevels.clamp(snapshot.getInt("media_volume", 100)),
            AudioLevels.clamp(snapshot.getInt("mic_volume", 100)),
            get(snapshot, "samsung_app"),
            get(snapshot, "hide_duplicate_indicator"),
            get(snapshot, "recording_icon_right"),
            get(snapshot, "hide_recording_controls"),
            get(snapshot, CaptureSettings.HIDE_GAME_SCREENSHOT_TOOLBAR.key()),
            get(snapshot, CaptureSettings.SAMSUNG_CAPTURE_STANDBY.key()),
            get(snapshot, CaptureSettings.SYSTEM_SCREENSHOT_STANDBY.key()),
            get(snapshot, "exclude_capture_controls"));
    }

    /**
     * An unknown key throws IllegalArgumentException; during OFF's static initialisation this
     * surfaces as ExceptionInInitializerError.
     */
    private static boolean get(Bundle snapshot, String key) {
        for (CaptureSettings setting : CaptureSettings.all()) {
            if (setting.key().equals(key)) return snapshot.getBoolean(key, setting.defaultValue());
        }
        throw new IllegalArgumentException(key);
    }
}
