/*
 * Routes system broadcasts by their action. Boot completion, low battery and charger connect or
 * disconnect are recorded through ConnectCheckpointHelper and logged. A package-replaced broadcast
 * is only logged. A null intent is ignored, and any other action is logged as a warning.
 */
package com.ixravio.careaware.dialer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.ConnectCheckpointHelper;

/** Listens for system events and logs some of them to the checkpoint events. */
public class SystemReceiver extends BroadcastReceiver {
    private static final String TAG = SystemReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // A null action is replaced before the switch because switching on a null String
            // throws NullPointerException; such an intent then falls to the default branch.
            String action = intent.getAction() != null ? intent.getAction() : "";
            switch (action) {
                case Intent.ACTION_BOOT_COMPLETED:
                    CLog.i(TAG, "System intent received: " + action);
                    ConnectCheckpointHelper.logBootCompleteCheckpoint();
                    break;
                case Intent.ACTION_MY_PACKAGE_REPLACED:
                    CLog.i(
                            TAG,
                            "System intent received: "
                                    + action
                                    + " new version: 3.25.0");
                    break;
                case Intent.ACTION_BATTERY_LOW:
                    ConnectCheckpointHelper.logLowBatteryCheckpoint();
                    CLog.d(TAG, "Battery low.");
                    break;
                // Both charger actions share one branch. The boolean passed on is true for a
                // connect and false for a disconnect, and the same test picks the log wording.
                case Intent.ACTION_POWER_CONNECTED: // fall through
                case Intent.ACTION_POWER_DISCONNECTED:
                    ConnectCheckpointHelper.logBatteryStateChangeCheckpoint(
                            Intent.ACTION_POWER_CONNECTED.equals(action));
                    CLog.d(
                            TAG,
                            "Phone "
                                    + (Intent.ACTION_POWER_CONNECTED.equals(action)
                                            ? "connected to"
                                            : "disconnected from")
                                    + " charger.");
                    break;
                default:
                    // This reads intent.getAction() again rather than using the substituted value,
                    // so an intent without an action logs here as null.
                    CLog.w(TAG, "Unknown action string " + intent.getAction());
            }
        }
    }
}
