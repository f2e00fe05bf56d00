package com.ixravio.careaware.dialer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixravio.careaware.dialer.utils.CLog;

/** Receives the intent for restarting the app after a crash or the app closing from recents. */
public class RestartReceiver extends BroadcastReceiver {
    private static final String TAG = RestartReceiver.class.getSimpleName();

    /**
     * Only writes a log line. Nothing is read from the intent and no component is started here, so
     * receiving it changes no app state.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        CLog.i(
                TAG,
                "Received restart intent. This means that the "
                        + "service is restarting the app because it was either removed from recents or it crashed.");
    }
}
