package net.renvezo.galaxycapture;

import android.os.Build;

/** Which hook set fits the platform this runs on. */
public final class HookCompatibility {
    public enum Platform { OLDER, ANDROID_16, ANDROID_17 }

    /**
     * The Samsung AlertDialog builder and its create method, as profile names that DexSymbols maps to
     * the installed app.
     */
    public record SamsungDialog(String builderClass, String createMethod) {
    }

    private HookCompatibility() {
    }

    public static Platform platform(int sdk) {
        if (sdk >= 37) return Platform.ANDROID_17;
        return sdk == 36 ? Platform.ANDROID_16 : Platform.OLDER;
    }

    /** Below Android 16 only the screenshot options apply. */
    public static boolean usesScreenshotCompatibility() {
        return platform(Build.VERSION.SDK_INT) == Platform.OLDER;
    }

    /** Null where no profile describes the Samsung app's dialog builder. */
    public static SamsungDialog samsungDialog(int sdk) {
        return platform(sdk) == Platform.OLDER ? null : new SamsungDialog("androidx.recyclerview.widget.g2", "h");
    }
}
