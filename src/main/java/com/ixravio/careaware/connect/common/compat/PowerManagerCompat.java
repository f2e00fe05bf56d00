package com.ixravio.careaware.connect.common.compat;

import android.os.Build;
import android.os.PowerManager;

/**
 * {@link PowerManager} calls and constants for every API level the app runs on.
 */
public final class PowerManagerCompat {

    public static final int PROXIMITY_SCREEN_OFF_WAKE_LOCK = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
    public static final int RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY = PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY;

    private PowerManagerCompat() {
    }

    public static boolean isPowerSaveMode(PowerManager powerManager) {
        return powerManager.isPowerSaveMode();
    }

    /**
     * @return whether the device is in idle (Doze) mode; false below API 23, which has no such mode
     */
    public static boolean isDeviceIdleMode(PowerManager powerManager) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && powerManager.isDeviceIdleMode();
    }

    /**
     * @return whether the app is exempt from battery optimizations; true below API 23, which has
     *         none
     */
    public static boolean isIgnoringBatteryOptimizations(PowerManager powerManager, String packageName) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || powerManager.isIgnoringBatteryOptimizations(packageName);
    }

    public static boolean isWakeLockLevelSupported(PowerManager powerManager, int level) {
        return powerManager.isWakeLockLevelSupported(level);
    }
}
