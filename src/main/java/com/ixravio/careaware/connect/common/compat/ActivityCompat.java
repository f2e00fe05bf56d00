package com.ixravio.careaware.connect.common.compat;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * {@link Activity} lock screen calls for every API level the app runs on.
 */
public final class ActivityCompat {

    private ActivityCompat() {
    }

    /**
     * Whether the activity shows on top of the lock screen.
     */
    public static void setShowWhenLocked(Activity activity, boolean showWhenLocked) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(showWhenLocked);
        } else {
            setWindowFlag(activity, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, showWhenLocked);
        }
    }

    /**
     * Whether the screen turns on when the activity is shown.
     */
    public static void setTurnScreenOn(Activity activity, boolean turnScreenOn) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setTurnScreenOn(turnScreenOn);
        } else {
            setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, turnScreenOn);
        }
    }

    @SuppressWarnings("deprecation")
    private static void setWindowFlag(Activity activity, int flag, boolean on) {
        if (on) {
            activity.getWindow().addFlags(flag);
        } else {
            activity.getWindow().clearFlags(flag);
        }
    }
}
