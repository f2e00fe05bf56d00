package com.ixravio.ion.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixravio.ion.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds and requests the runtime permissions that the app's manifest asks for.
 */
public final class PermissionUtils {

    private static final String TAG = PermissionUtils.class.getSimpleName();

    private static final int PERMISSIONS_REQUEST_CODE = 1;

    private PermissionUtils() {
    }

    /**
     * @param context any context of the app
     * @return the dangerous permissions of the manifest that are not granted yet, in manifest
     *         order; the caller may change the list
     */
    public static List<String> checkForPermissions(Context context) {
        List<String> missingPermissions = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        String[] requestedPermissions;
        try {
            requestedPermissions = packageManager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "Could not read the permissions of the manifest.", e);
            return missingPermissions;
        }
        if (requestedPermissions == null) {
            return missingPermissions;
        }
        for (String permission : requestedPermissions) {
            try {
                PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
                if ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS
                        && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(permission);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A permission this platform does not define cannot be granted at run time.
                Logger.d(TAG, "Unknown permission: " + permission);
            }
        }
        return missingPermissions;
    }

    /**
     * Asks the user for the given permissions.
     *
     * @param activity    the activity that receives the result
     * @param permissions the permissions to ask for
     */
    public static void requestPermissions(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, PERMISSIONS_REQUEST_CODE);
    }
}
