package com.ixravio.ion.security;

import android.app.Activity;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.util.PermissionUtils;

import java.util.List;

/**
 * Asks for the application's permissions that are not granted yet, on behalf of its screens.
 */
public final class PermissionActivity {
    private static final String TAG = PermissionActivity.class.getSimpleName();

    private PermissionActivity() {
        // Do not instantiate this class
    }

    /**
     * Requests from the given activity every permission the application still lacks; does nothing
     * when all are granted.
     */
    public static void checkPermissions(Activity activity) {
        List<String> missingPermissions = PermissionUtils.checkForPermissions(activity);
        if (!missingPermissions.isEmpty()) {
            Logger.d(TAG, "Requesting permissions " + missingPermissions);
            PermissionUtils.requestPermissions(activity, missingPermissions.toArray(new String[0]));
        }
    }
}
