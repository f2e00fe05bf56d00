/*
 * On every broadcast it receives, this logs an info line and then asks ConnectCheckpointHelper to
 * record the current battery status; the intent's action and extras are never read.
 */
package com.ixravio.careaware.dialer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.ConnectCheckpointHelper;

public class BatteryStatusAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = BatteryStatusAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        CLog.i(TAG, "Battery status alarm intent received, Logging battery status");

        ConnectCheckpointHelper.logCurrentBatteryStatus();
    }
}
