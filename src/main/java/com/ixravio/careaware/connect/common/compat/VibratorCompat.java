package com.ixravio.careaware.connect.common.compat;

import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * {@link Vibrator} calls for every API level the app runs on.
 */
public final class VibratorCompat {

    private VibratorCompat() {
    }

    /**
     * Vibrates in a pattern.
     *
     * @param vibrator the vibrator
     * @param pattern  alternating off and on times in milliseconds, starting with off
     * @param repeat   the index to repeat the pattern from, or -1 to play it once
     */
    @SuppressWarnings("deprecation")
    public static void vibrate(Vibrator vibrator, long[] pattern, int repeat) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat));
        } else {
            vibrator.vibrate(pattern, repeat);
        }
    }
}
