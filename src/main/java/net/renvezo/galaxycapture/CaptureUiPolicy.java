package net.renvezo.galaxycapture;

import android.view.WindowManager;

/** How Samsung's capture control windows are changed: kept out of captures, or hidden while recording. */
public record CaptureUiPolicy(boolean exclude, boolean hide) {
    /** WindowManager.LayoutParams.PRIVATE_FLAG_IS_ROUNDED_CORNERS_OVERLAY: the window skips screenshots and recordings. */
    private static final int SKIP_CAPTURE = 0x00100000;

    /** Nothing changes while the module is off or the guard refuses; hiding applies to recording controls only. */
    public static CaptureUiPolicy from(Options options, boolean recording, boolean allowed) {
        boolean active = allowed && options.enabled();
        return new CaptureUiPolicy(
            active && options.excludeCaptureControls(), active && recording && options.hideRecordingControls());
    }

    public int privateFlags(int privateFlags) {
        return exclude ? privateFlags | SKIP_CAPTURE : privateFlags;
    }

    public int flags(int flags) {
        return hide
            ? flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            : flags;
    }

    public float alpha(float alpha) {
        return hide ? 0f : alpha;
    }
}
