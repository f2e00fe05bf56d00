package com.ixravio.ion.reporting;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

/**
 * Tells which of the app's processes the code runs in.
 */
public final class ProcessUtil {

    private ProcessUtil() {
    }

    /**
     * @param context any context of the app
     * @return the name of the current process, e.g. the package name for the main process, or ""
     *         if it cannot be found
     */
    public static String getProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null && activityManager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
                if (processInfo.pid == Process.myPid()) {
                    return processInfo.processName;
                }
            }
        }
        return "";
    }

    /**
     * @param context any context of the app
     * @return true if the code runs in a process other than the app's main one
     */
    public static boolean isRemote(Context context) {
        return !getProcessName(context).equals(context.getPackageName());
    }
}
