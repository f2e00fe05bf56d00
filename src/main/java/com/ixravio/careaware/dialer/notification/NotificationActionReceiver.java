/*
 * Handles the broadcasts fired by notification action buttons and dispatches on the intent action.
 * Call actions end the primary active call through VoiceManager, or remove a stale call
 * notification when there is none. Missed-call actions clear the missed-call notification and may
 * open call history, and the login retry action starts a fresh login through ConnectionManager.
 * The primary active call is looked up on every broadcast, even for actions that don't use it.
 */
package com.ixravio.careaware.dialer.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixravio.careaware.dialer.activity.ConnectMainActivity;
import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.model.Call;
import com.ixravio.careaware.dialer.model.CallStatus;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.voice.VoiceManager;

/**
 * Pending intent receiver class used when notification action buttons are clicked.
 */
public class NotificationActionReceiver extends BroadcastReceiver {
    private static final String TAG = NotificationActionReceiver.class.getSimpleName();

    public static final String ACTION_END_CALL = "com.ixravio.careaware.dialer.END_CALL";
    public static final String ACTION_DECLINE_CALL = "com.ixravio.careaware.dialer.DECLINE_CALL";
    public static final String ACTION_MISSED_CALL_NOTIFICATION_HISTORY = "com.ixravio.careaware.dialer.ACTION_MISSED_CALL_HISTORY";
    public static final String ACTION_MISSED_CALL_NOTIFICATION_DELETE = "com.ixravio.careaware.dialer.MISSED_CALL_NOTIFICATION_DELETE";
    public static final String ACTION_LOGIN_RETRY = "com.ixravio.careaware.dialer.LOGIN_RETRY";

    @Override
    public void onReceive(Context context, Intent intent) {
        CLog.d(TAG, "Received action: " + intent.getAction());

        final VoiceManager voiceManager = ConnectApplication.getInstance().getVoiceManager();
        final Call call = voiceManager.getPrimaryActiveCall();

        // A switch on a null String would throw, so a missing action becomes the empty string and
        // falls through to the default log.
        switch (intent.getAction() != null ? intent.getAction() : "") {
            case ACTION_END_CALL:
                if (call != null) {
                    // Before the call is answered, ending it counts as a termination; afterwards
                    // it counts as a hang-up. For example, an outbound call still RINGING ends
                    // with TERMINATED_BY_SELF, while any other status ends with HANG_UP_BY_SELF.
                    switch (call.getCallStatus()) {
                        case UN_ESTABLISHED:
                        case RINGING:
                        case EARLY_MEDIA:
                            //outbound call, we need to terminate, local ringing states
                            voiceManager.endCall(call, CallStatus.TERMINATED_BY_SELF);
                            break;
                        default:
                            voiceManager.endCall(call, CallStatus.HANG_UP_BY_SELF);
                            break;
                    }
                } else {
                    CLog.e(TAG, "Attempted to end a call when there is no active call, removing notification.");
                    // With no active call there is nothing to end, so only the call notification
                    // is removed.
                    CallNotificationManager.getInstance().removeCallNotification();
                }
                break;
            case ACTION_DECLINE_CALL:
                if (call != null) {
                    // Declining always records DECLINED, whatever the call's current status.
                    voiceManager.endCall(call, CallStatus.DECLINED);
                } else {
                    CLog.e(TAG, "Attempted to end a call when there is no active call, removing notification.");
                    CallNotificationManager.getInstance().removeCallNotification();
                }
                break;
            case ACTION_MISSED_CALL_NOTIFICATION_HISTORY:
                // The missed-call notification is removed before the history screen opens, so it
                // does not stay up after the user has acted on it.
                CallNotificationManager.getInstance().removeMissedCallNotification();
                context.startActivity(buildCallHistoryLaunchingIntent());
                break;
            case ACTION_MISSED_CALL_NOTIFICATION_DELETE:
                CallNotificationManager.getInstance().removeMissedCallNotification();
                break;
            case ACTION_LOGIN_RETRY:
                // Fired by the retry button on the login error notification.
                ConnectionManager.getInstance().resetAndLogin(true);
                break;
            default:
                CLog.e(TAG, "Received an unknown action string. Unable to process call notification action.");
        }
    }

    private Intent buildCallHistoryLaunchingIntent() {

        final Intent intent = new Intent(ConnectApplication.getInstance(), ConnectMainActivity.class);

        intent.putExtra("VIEW_PAGER_CALL_HISTORY", true);
        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
        // CLEAR_TOP and REORDER_TO_FRONT reuse an existing ConnectMainActivity instead of stacking
        // another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        return intent;
    }
}
