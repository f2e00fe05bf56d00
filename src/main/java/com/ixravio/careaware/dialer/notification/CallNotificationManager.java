package com.ixravio.careaware.dialer.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.VisibleForTesting;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ixravio.careaware.dialer.R;
import com.ixravio.careaware.dialer.activity.CallActivity;
import com.ixravio.careaware.dialer.activity.DialerActivity;
import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.model.Call;
import com.ixravio.careaware.dialer.model.CallAction;
import com.ixravio.careaware.dialer.model.CallDirection;
import com.ixravio.careaware.dialer.model.CallStatus;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.CommonUtils;
import com.ixravio.careaware.dialer.utils.PeripheralManager;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * CallNotificationManager is used to create and remove call notifications and handle the creation and stopping of device ringtone.
 */
public final class CallNotificationManager {
    private static final String TAG = CallNotificationManager.class.getSimpleName();
    // Pattern for ringtone vibration (vibration 1 second, and then a pause for 1/2 second)
    private static final long[] CALL_VIBRATION_PATTERN = new long[]{0, 1000, 500};
    /**
     * One ID serves the ringing, outgoing and ongoing call notifications. Each notify replaces the
     * last one, and a single cancel removes whichever is shown. It must differ from
     * MISSED_CALL_NOTIFICATION_ID.
     */
    private static final int CALL_NOTIFICATION_ID = 1296281454;
    // Unique ID to identify the missed call notification.
    private static final int MISSED_CALL_NOTIFICATION_ID = 1152487243;
    /**
     * Public so other classes can refer to the heads-up channel. The channel exists only on API 28
     * and later.
     */
    public static final String INCOMING_CALL_NOTIFICATION_CHANNEL_ID = "INCOMING_CALL_NOTIFICATION_CHANNEL_ID";
    private static final String CALL_NOTIFICATION_CHANNEL_ID = "CALL_NOTIFICATION_CHANNEL_ID";
    private static final String CALL_NOTIFICATION_CHANNEL_GROUPER = "CALL_NOTIFICATION_CHANNEL_GROUPER";
    private static CallNotificationManager instance;
    /**
     * Missed calls gathered since the last clear. Their count sets the title plural and decides
     * between one caller's name and a joined list of names. Synchronized, because the caller's
     * thread adds and clears while the notification thread reads.
     */
    private final List<Call> missedCalls;
    private final Handler notificationHandler;
    private final NotificationManager notificationManager;

    // Use a handler to process the notifications
    private final HandlerThread notificationThread;

    private final int requestCode;

    /**
     * Constructs a new CallNotificationManager.
     */
    private CallNotificationManager() {
        notificationThread = new HandlerThread("CallNotificationManager:: notificationThread");

        requestCode = 1;
        missedCalls = Collections.synchronizedList(new ArrayList<>());

        // The thread must be started before getLooper(), which returns null for a thread that is
        // not alive.
        notificationThread.start();
        notificationHandler = new Handler(notificationThread.getLooper());

        // Try to retrieve an instance of the notification manager
        notificationManager = (NotificationManager) ConnectApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // When the service is null, no channels are created and every later posted task logs an
        // error instead of notifying.
        if (notificationManager != null) {
            // Setup channel for call notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Low importance, so ongoing and missed call notifications make no sound and do
                // not pop up. Ringing is played separately by playCallRingAndVibrate.
                NotificationChannel notificationChannel = new NotificationChannel(CALL_NOTIFICATION_CHANNEL_ID,
                        ConnectApplication.getInstance().getString(R.string.call_notifications_channel_name),
                        NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // Setup channel for incoming call notification (heads up notification)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // High importance gives the heads-up. The sound is null so the notification does
                // not ring on top of the ringtone played through PeripheralManager. Below API 28,
                // incoming calls use the low-importance channel.
                NotificationChannel incomingCallNotificationChannel = new NotificationChannel(INCOMING_CALL_NOTIFICATION_CHANNEL_ID,
                        ConnectApplication.getInstance().getString(R.string.incoming_call_notifications_channel_name),
                        NotificationManager.IMPORTANCE_HIGH);
                incomingCallNotificationChannel.setShowBadge(false);
                incomingCallNotificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(incomingCallNotificationChannel);
            }
        } else {
            CLog.e(TAG, "Notification Manager System Service was null, unable to create call notification channel.");
        }
    }

    /**
     * Gets an instance of the CallNotificationManager to configure incoming call ringtone
     *
     * @return - an instance of the CallNotificationManager.
     */
    public synchronized static CallNotificationManager getInstance() {
        // Synchronized, so only one instance, and so one HandlerThread, is ever created.
        if (instance == null) {
            instance = new CallNotificationManager();
        }
        return instance;
    }

    /**
     * Starts the ringtone and call notification vibration pattern
     */
    public void playCallRingAndVibrate() {
        CLog.d(TAG, "Starting ringtone");

        // In communication mode a tone is played instead of the ring stream ringtone. The tone
        // arguments are passed on as they stand.
        if (PeripheralManager.getInstance().getAudioMode() == AudioManager.MODE_IN_COMMUNICATION) {
            PeripheralManager.getInstance().playTone(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME, ToneGenerator.TONE_CDMA_NETWORK_CALLWAITING,
                    true, 10000);
        } else {
            PeripheralManager.getInstance().playMedia(AudioManager.STREAM_RING, R.raw.ringtone_default, true, CALL_VIBRATION_PATTERN, 0,
                    AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
        }
    }

    /**
     * Stops the ringtone and call notification vibration
     */
    public void stopCallRingAndVibrate() {
        CLog.d(TAG, "Stopping ringtone");

        // Both are stopped because either branch of playCallRingAndVibrate may have started
        // playback.
        PeripheralManager.getInstance().stopTone(AudioManager.STREAM_VOICE_CALL);
        PeripheralManager.getInstance().stopMedia(AudioManager.STREAM_RING);
    }

    /**
     * Removes an existing incoming/ongoing call notification.
     */
    public void removeCallNotification() {
        // Posted rather than called directly, so the cancel runs after any create or update
        // already queued; otherwise a pending notify could bring the notification back.
        notificationHandler.post(() -> {
            if (notificationManager != null) {
                notificationManager.cancel(CALL_NOTIFICATION_ID);
            } else {
                CLog.e(TAG, "Notification Manager System Service was null, unable to remove call notification.");
            }
        });
    }

    /**
     * Removes the missed call notification upon viewing call history.
     */
    public void removeMissedCallNotification() {
        // Cleared at once on the caller's thread, while the cancel runs later on the notification
        // thread.
        missedCalls.clear();
        notificationHandler.post(() -> {
            CLog.d(TAG, "Clearing missed call notification");

            if (notificationManager != null) {
                notificationManager.cancel(MISSED_CALL_NOTIFICATION_ID);
            } else {
                CLog.e(TAG, "Notification Manager System Service was null, unable to remove missed call notification.");
            }
        });
    }

    /**
     * Creates an incoming or on-going call notification on the status bar based on on-going call and call ringing states.
     *
     * @param call The incoming or on-going Call object.
     */
    public void createOrUpdateCallNotification(final Call call) {
        // Checked on the caller's thread, so a null call fails at the call site instead of inside
        // the handler task.
        Preconditions.checkNotNull(call, "Call cannot be null");

        notificationHandler.post(() -> {

            Context context = ConnectApplication.getInstance();
            CallStatus callStatus = call.getCallStatus();
            NotificationCompat.Builder callBuilder = buildCallNotification(new NotificationCompat.Builder(ConnectApplication.getInstance(),
                    CALL_NOTIFICATION_CHANNEL_ID), call);
            // The call start time must not be null, or this throws on the notification thread. The
            // chronometer counts up from it.
            callBuilder.setWhen(call.getCallStartTime().getTime())
                    .setUsesChronometer(true)
                    .addAction(R.drawable.icon_nc_hangup, context.getString(R.string.notification_action_end_call), buildEndCallIntent());

            // A null status throws here. Statuses not listed below post nothing and leave any
            // shown notification unchanged.
            switch (callStatus) {
                // Setup the ringing call notification
                case RINGING: // fallthrough
                case EARLY_MEDIA: // fallthrough
                case UN_ESTABLISHED: //fallthrough
                    // Incoming ringing uses its own builder, so it has no chronometer and no End
                    // call action, only Decline and Answer.
                    if (call.getCallDirection() == CallDirection.INCOMING && notificationManager != null) {
                        NotificationCompat.Builder incomingCallNotificationBuilder;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            incomingCallNotificationBuilder = buildCallNotification(new NotificationCompat.Builder(ConnectApplication.getInstance(),
                                    INCOMING_CALL_NOTIFICATION_CHANNEL_ID), call);
                            // The full-screen intent opens the call activity directly while
                            // ringing; it is set only with the heads-up channel.
                            incomingCallNotificationBuilder.setFullScreenIntent(buildLaunchCallActivityIntent(), true);
                        } else {
                            incomingCallNotificationBuilder = buildCallNotification(new NotificationCompat.Builder(ConnectApplication.getInstance(),
                                    CALL_NOTIFICATION_CHANNEL_ID), call);
                        }

                        incomingCallNotificationBuilder.setContentText(context.getString(R.string.incoming_call))
                                .setWhen(call.getCallStartTime().getTime())
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.incoming_call)))
                                .addAction(R.drawable.icon_nc_decline, context.getString(R.string.notification_action_decline),
                                        buildDeclineCallIntent())
                                .addAction(R.drawable.icon_nc_answer, context.getString(R.string.notification_action_answer),
                                        buildAnswerCallIntent())
                                .setShowWhen(false);

                        notificationManager.notify(CALL_NOTIFICATION_ID, incomingCallNotificationBuilder.build());
                    } else if (notificationManager != null && call.getCallDirection() == CallDirection.OUTGOING) {
                        String outgoingCallContentText = context.getString(R.string.outgoing_call_dialing);

                        callBuilder.setContentText(outgoingCallContentText)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(outgoingCallContentText))
                                .setShowWhen(false);

                        notificationManager.notify(CALL_NOTIFICATION_ID, callBuilder.build());
                    } else {
                        CLog.e(TAG, "Notification Manager System Service was null, unable to create or update call notification.");
                    }
                    break;

                case ESTABLISHED: //fallthrough
                case ON_HOLD:
                    // Setup the on-going call notification
                    if (notificationManager != null) {
                        String onGoingCallContentText = context.getString(R.string.ongoing_call);

                        // Showing the time makes the chronometer visible, counting from the call
                        // start time.
                        callBuilder.setContentText(onGoingCallContentText)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(onGoingCallContentText))
                                .setShowWhen(true);

                        notificationManager.notify(CALL_NOTIFICATION_ID, callBuilder.build());
                    } else {
                        CLog.e(TAG, "Notification Manager System Service was null, unable to create or update call notification.");
                    }
                    break;
            }
        });
    }

    /**
     * Create the NotificationBuilder based on common properties for the call state
     *
     * @param builder The NotificationBuilder to be configured for a given call.
     * @param call The Call object.
     */
    private NotificationCompat.Builder buildCallNotification(NotificationCompat.Builder builder, Call call) {
        // Shared settings for every call notification. Ongoing stops the user from swiping it
        // away. PRIORITY_MAX matters only below API 26, where channels do not apply.
        builder.setContentTitle(CommonUtils.getCallDisplay(call))
                .setLargeIcon(getAvatarIconForNotification())
                .setSmallIcon(R.drawable.device_access_call_light)
                .setAutoCancel(false) //If this is set to true the notification will be removed even if startForeground() has been called
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_CALL)
                .setColor(ContextCompat.getColor(ConnectApplication.getInstance(), R.color.BackgroundActive))
                .setContentIntent(buildLaunchCallActivityIntent())
                .setGroup(CALL_NOTIFICATION_CHANNEL_GROUPER)
                .setGroupSummary(true);
        return builder;
    }

    /**
     * Creates or updates the missed call notification.
     *
     * @param missedCall The missed Call object.
     */
    public void createMissedCallNotification(final Call missedCall) {
        Preconditions.checkNotNull(missedCall, "Call cannot be null");

        // Added before the task is posted, and the task reads the list when it runs. A burst of
        // missed calls can therefore already show the full count in an earlier task. If the list
        // was cleared in between, the size can be 0.
        missedCalls.add(missedCall);
        CLog.d(TAG, "Creating notification with missed call size " + missedCalls.size());

        notificationHandler.post(() -> {

            // This copy, taken under the shared list's lock, stands in for it below, so the
            // count and the names come from one moment.
            final List<Call> missedCalls = new ArrayList<>(this.missedCalls);
            Context context = ConnectApplication.getInstance();
            // Create clickToCall intent that can be pressed by selecting notification
            Intent intent = new Intent(NotificationActionReceiver.ACTION_MISSED_CALL_NOTIFICATION_HISTORY);
            // Ensure the intent is delivered to the app's receiver
            intent.setClass(ConnectApplication.getInstance(), NotificationActionReceiver.class);
            PendingIntent missedCallHistoryIntent = PendingIntent.getBroadcast(ConnectApplication.getInstance(), 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder missedCallNotificationBuilder = new NotificationCompat.Builder(ConnectApplication.getInstance(),
                    CALL_NOTIFICATION_CHANNEL_ID);

            // With a single missed call, show its caller and offer a call back action
            if (missedCalls.size() < 2) {
                missedCallNotificationBuilder.setContentText(CommonUtils.getCallDisplay(missedCall))
                        .addAction(R.drawable.icon_nc_answer, context.getString(R.string.notification_action_call_back),
                                buildCallBackIntent(missedCall.getSipAddress(), missedCall.getCallerIdDisplay()));
            } else {
                // join the display names of all missed callers
                Set<String> displayNamesFromCallList = getDisplayNamesFromCallList(missedCalls);
                String displayNamesString = Joiner.on(ConnectApplication.getInstance().getString(R.string.notification_name_separator))
                        .join(displayNamesFromCallList.iterator());

                missedCallNotificationBuilder.setContentText(displayNamesString);
            }

            Intent deleteMissedCallNotificationIntent = new Intent(context, NotificationActionReceiver.class);
            deleteMissedCallNotificationIntent.setAction(NotificationActionReceiver.ACTION_MISSED_CALL_NOTIFICATION_DELETE);
            PendingIntent deleteNotificationIntent = PendingIntent.getBroadcast(ConnectApplication.getInstance(), 0,
                    deleteMissedCallNotificationIntent, 0);

            // The count includes repeat callers, so three calls from two callers gives a count of
            // 3 with two names.
            missedCallNotificationBuilder.setWhen(new Date().getTime())
                    .setContentTitle(ConnectApplication.getInstance().getResources().getQuantityString(R.plurals.plural_missed_calls,
                            missedCalls.size(), missedCalls.size()))
                    .setSmallIcon(R.drawable.icon_nc_call_missed)
                    .setContentIntent(missedCallHistoryIntent)
                    .setAutoCancel(true)
                    .setShowWhen(false)
                    .setOngoing(false)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setDeleteIntent(deleteNotificationIntent)
                    .setGroup(CALL_NOTIFICATION_CHANNEL_GROUPER)
                    .setGroupSummary(true);

            if (notificationManager != null) {
                notificationManager.notify(MISSED_CALL_NOTIFICATION_ID, missedCallNotificationBuilder.build());
            } else {
                CLog.e(TAG, "Notification Manager System Service was null, unable to create missed call notification.");
            }
        });
    }

    /**
     * Retrieves the display names in reverse order - starting from the end going toward the beginning of the queue
     *
     * @param calls The List of Calls from which to retrieve the display names.
     */
    private Set<String> getDisplayNamesFromCallList(List<Call> calls) {
        Set<String> displayNames = new LinkedHashSet<>();
        // Walks the list backwards. The LinkedHashSet keeps each name at its newest position,
        // because later duplicates are ignored.
        for (int i = calls.size() - 1; i >= 0; --i) {
            Call call = calls.get(i);
            displayNames.add(CommonUtils.getCallDisplay(call));
        }

        return displayNames;
    }

    /**
     * Retrieves the icon used in the call notification
     */
    private Bitmap getAvatarIconForNotification() {
        Bitmap avatarToDisplay = BitmapFactoryInstrumentation.decodeResource(ConnectApplication.getInstance().getResources(),
                R.drawable.icon_avatar);

        // The radius scales with screen density; at 480 dpi it is 192 px. The int cast below drops
        // any fraction.
        float radius = ConnectApplication.getInstance().getResources().getDisplayMetrics().densityDpi / 2.5f;
        CLog.d(TAG, "Desired radius of large icon: " + radius + " and image width is: " + avatarToDisplay.getWidth());
        return CommonUtils.getCroppedBitmap(avatarToDisplay, (int)radius, R.color.avatar_stroke_color);
    }

    /**
     * Builds the intent that opens the call activity.
     */
    @VisibleForTesting
    PendingIntent buildLaunchCallActivityIntent() {

        Intent callActivityIntent = CallActivity.buildIntent(ConnectApplication.getInstance(), true);
        // Request code 1 keeps this PendingIntent apart from the answer intent, which uses code 0
        // for the same activity. With equal codes and intents that compare equal,
        // FLAG_UPDATE_CURRENT would give both the same extras.
        return PendingIntent.getActivity(ConnectApplication.getInstance(), /*requestCode*/ 1,
            callActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the intent for answering a call
     */
    @VisibleForTesting
    PendingIntent buildAnswerCallIntent() {

        Intent answerCallIntent = CallActivity.buildAnswerCallIntent(ConnectApplication.getInstance(),true);
        return PendingIntent.getActivity(ConnectApplication.getInstance(), /*requestCode*/ 0, answerCallIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the intent for calling back a missed call
     */
    @VisibleForTesting
    PendingIntent buildCallBackIntent(String sipAddress, String displayname) {

        Intent intent = DialerActivity.buildIntentWithNumberAndName(ConnectApplication.getInstance(), sipAddress, displayname, null, CallAction.MISSED_CALLBACK, null, null);
        intent.putExtra("clearNotification", true);
        return PendingIntent.getActivity(ConnectApplication.getInstance(), /*requestCode*/ 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the intent for declining a ringing call
     */
    @VisibleForTesting
    PendingIntent buildDeclineCallIntent() {
        // The distinct action keeps this PendingIntent apart from the end call one, which has the
        // same receiver and request code. Otherwise FLAG_UPDATE_CURRENT would reuse a single
        // PendingIntent for both.
        Intent intent = new Intent(NotificationActionReceiver.ACTION_DECLINE_CALL);
        // Ensure the intent is delivered to the app's receiver
        intent.setClass(ConnectApplication.getInstance(), NotificationActionReceiver.class);
        return PendingIntent.getBroadcast(ConnectApplication.getInstance(), /*requestCode*/ 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the intent for ending a call
     */
    @VisibleForTesting
    PendingIntent buildEndCallIntent() {
        Intent intent = new Intent(NotificationActionReceiver.ACTION_END_CALL);
        // Ensure the intent is delivered to the app's receiver
        intent.setClass(ConnectApplication.getInstance(), NotificationActionReceiver.class);
        return PendingIntent.getBroadcast(ConnectApplication.getInstance(), /*requestCode*/ 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
