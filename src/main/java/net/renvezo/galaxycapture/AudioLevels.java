package net.renvezo.galaxycapture;

/** Recording volumes in percent, applied to PCM samples while enabled. */
public record AudioLevels(boolean enabled, int media, int mic) {
    public static int clamp(int percent) {
        return Math.max(0, Math.min(100, percent));
    }

    /** Levels take effect only while the module and recording_volume are both on. */
    public static AudioLevels from(Options options) {
        return new AudioLevels(
            options.enabled() && options.recordingVolume(), options.mediaVolume(), options.micVolume());
    }

    /** Scales the first count samples in place, saturating at the 16-bit range. */
    public static void scale(short[] samples, int count, int percent) {
        if (percent == 100) return;
        for (int i = 0; i < Math.min(count, samples.length); i++) {
            int value = samples[i] * percent / 100;
            samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
        }
    }
}
