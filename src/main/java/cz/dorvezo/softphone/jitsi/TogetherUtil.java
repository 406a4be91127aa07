package cz.dorvezo.softphone.jitsi;

import android.app.ActivityManager;
import android.content.Context;

import cz.dorvezo.ali.AndroidUtil;

public final class TogetherUtil {
    private TogetherUtil() {
    }

    /**
     * How much the conference page may ask of this device: "low", "medium" or "high", from the app's
     * memory class (heap limit in MB).
     */
    public static String getPerformanceProfile() {
        final ActivityManager manager = (ActivityManager) AndroidUtil.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        final int memoryClass = manager.getMemoryClass();
        // e.g. memory class 96 gives low, 192 medium, 256 or more high; a low-RAM device is low
        // whatever its class.
        if (manager.isLowRamDevice() || memoryClass < 128) {
            return "low";
        }
        return memoryClass < 256 ? "medium" : "high";
    }
}
