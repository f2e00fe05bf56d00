package com.ixravio.careaware.connect.common.compat;

import android.os.PowerManager;

/**
 * {@link PowerManager.WakeLock} calls for every API level the app runs on (API 21 and up, where
 * all of them are public).
 */
public final class WakeLockCompat {

    private WakeLockCompat() {
    }

    /**
     * Releases the wake lock.
     *
     * @param wakeLock the wake lock
     * @param flags    release flags, e.g. {@link PowerManagerCompat#RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY}
     */
    public static void release(PowerManager.WakeLock wakeLock, int flags) {
        wakeLock.release(flags);
    }
}
