/*
 * Turns connection and authentication status updates into Android notifications, as a lazily
 * created singleton. The constructor registers the error, logger and connectivity channels on API
 * 26 and up. onConnectionStatusChange either posts an ongoing login error with a retry action, or
 * clears that error and builds a connected, connecting or disconnected notification that
 * ConnectionManager posts, plus a group summary. The same non-error path schedules a delayed
 * loss-of-connectivity alert, and a later connected update cancels it. The call forwarding error
 * reuses the login error's notification ID and resets loginErrorShown, so a later non-error update
 * leaves it on screen.
 */
package com.ixravio.careaware.dialer.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.ixravio.careaware.dialer.R;
import com.ixravio.careaware.dialer.activity.ConnectMainActivity;
import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.connection.AuthenticationStatus;
import com.ixravio.careaware.dialer.connection.ConnectDialerException;
import com.ixravio.careaware.dialer.connection.ConnectionDisplay;
import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.connection.ConnectionStatus;
import com.ixravio.careaware.dialer.connection.ConnectionUtils;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.PeripheralManager;

import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Posts the connection status notifications, the login error notification, the call forwarding
 * error notification and builds the logger notification.
 */
public final class ConnectionNotificationManager implements ConnectionManager.ConnectionStatusUpdateListener {

    private static final String TAG = ConnectionNotificationManager.class.getSimpleName();
    /**
     * Created on first use inside the synchronized getInstance, so every caller shares one
     * listener and therefore one loginErrorShown flag and one pending timer.
     */
    private static ConnectionNotificationManager instance;

    private static final String LOC_NOTIFICATION_CHANNEL_ID = "LOC_NOTIFICATION_CHANNEL_ID";
    private static final String LOGGER_NOTIFICATION_CHANNEL_ID = "LOGGER_NOTIFICATION_CHANNEL_ID";
    private static final String LOC_NOTIFICATION_CHANNEL_GROUPER = "LOC_NOTIFICATION_CHANNEL_GROUPER";
    private static final String ERROR_NOTIFICATION_CHANNEL_ID = "ERROR_NOTIFICATION_CHANNEL_ID";
    private static final String ERROR_NOTIFICATION_CHANNEL_GROUPER = "ERROR_NOTIFICATION_CHANNEL_GROUPER";
    /**
     * Passed with the alert sound when the call forwarding error is raised.
     */
    private static final long[] VIBRATION_PATTERN = {0, 1000, 500};
    /**
     * Passed with the delayed loss-of-connectivity alert that onConnectionStatusChange schedules.
     */
    private static final long[] LOC_VIBRATION_PATTERN = {0, 500};
    /**
     * 30 seconds, i.e. 30000 ms, between an authenticated user going DISCONNECTED and the
     * loss-of-connectivity alert, unless a CONNECTED update cancels it first.
     */
    private static final long LOC_NOTIFICATION_DELAY = TimeUnit.SECONDS.toMillis(30);
    private static final int CONNECTION_NOTIFICATION_ID = 1500009007;
    /**
     * Shared by the login error and the call forwarding error, so posting either one replaces the
     * other on screen.
     */
    private static final int ERROR_NOTIFICATION_ID = 1296281455;
    /**
     * Summary of LOC_NOTIFICATION_CHANNEL_GROUPER, posted on API 24 and up.
     */
    private static final int SUMMARY_ID = 1500009077;
    /**
     * Set when the delayed alert is scheduled and cleared only by cancelLossOfConnectivityTimer.
     * While it is non-null, further DISCONNECTED updates schedule nothing, even if the first alert
     * has already run.
     */
    private ScheduledFuture lossOfConnectivityTimer;
    /**
     * True while the login error is the notification shown under ERROR_NOTIFICATION_ID.
     */
    private boolean loginErrorShown;


    /**
     * In order to use the notification manager, the channel_id must be registered with the notification manager. Otherwise, the notification will be thrown out.
     * <p>
     * Creates a ConnectionNotificationManager object
     */
    private ConnectionNotificationManager() {
        // Channels exist only from API 26. Below that the builders' channel IDs have no effect,
        // and the else branch below only logs.
        final ConnectApplication application = ConnectApplication.getInstance();
        final NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel callNotificationChannel;
            final NotificationChannel loggerChannel;
            final NotificationChannel locNotificationChannel;
            // The error channel uses default importance, the logger channel minimum importance and
            // the connectivity channel low importance, so the logger entry stays the least
            // intrusive.
            callNotificationChannel = new NotificationChannel(ERROR_NOTIFICATION_CHANNEL_ID, application.getString(R.string.error_notifications_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            loggerChannel = new NotificationChannel(LOGGER_NOTIFICATION_CHANNEL_ID, application.getString(R.string.logger_channel_name),
                    NotificationManager.IMPORTANCE_MIN);
            locNotificationChannel = new NotificationChannel(LOC_NOTIFICATION_CHANNEL_ID, application.getString(R.string.loc_notifications_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            // The error channel is silent. The call forwarding error plays its own sound through
            // PeripheralManager instead of relying on the channel.
            callNotificationChannel.setSound(null, null);
            callNotificationChannel.setShowBadge(false);
            loggerChannel.setShowBadge(false);
            locNotificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(callNotificationChannel);
            notificationManager.createNotificationChannel(loggerChannel);
            notificationManager.createNotificationChannel(locNotificationChannel);
        } else {
            CLog.e(TAG,  "Notification Manager System Service was null, unable to create call notification channel.");
        }

    }

    /**
     * Connection notification manager singleton
     *
     * @return the instance of the connection notification manager
     */
    public static synchronized ConnectionNotificationManager getInstance() {
        // Synchronizing on the class keeps two threads that call this at the same time from each
        // building an instance and registering the channels twice.
        if (instance == null) {
            instance = new ConnectionNotificationManager();
        }

        return instance;
    }

    @Override
    public void onConnectionStatusChange(ConnectionStatus connectionStatus, AuthenticationStatus authenticationStatus, ConnectDialerException loginException) {
        // Calling name() here means connectionStatus and authenticationStatus must not be null.
        // loginException may be null, and a null value selects the non-error branch below.
        CLog.d(TAG, "onConnectionStatusChange(): ConnectionStatus - " + connectionStatus.name() + " authenticationStatus - " + authenticationStatus.name() + " ConnectDialerException - " + loginException);

        // Worked out before the branch but read only on the non-error path, where it picks the
        // icon, color and text.
        ConnectionDisplay connectionDisplay = ConnectionUtils.getConnectivityDisplayStatus(connectionStatus, authenticationStatus);
        final ConnectApplication application = ConnectApplication.getInstance();
        final Intent launchIntent = new Intent(application, ConnectMainActivity.class);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 1 and an equal intent are also used in the other two builders, so all three
        // get the same PendingIntent, and FLAG_UPDATE_CURRENT refreshes it rather than adding
        // another.
        final PendingIntent launchIntentPending = PendingIntent.getActivity(application, 1, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The summary gets its icon and color only in the display branches below, so its look
        // follows the connection state.
        final NotificationCompat.Builder summaryNotificationBuilder = new NotificationCompat.Builder(application, LOC_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(application.getResources().getString(R.string.app_name))
                .setShowWhen(false)
                .setAutoCancel(false)
                .setContentIntent(launchIntentPending)
                .setPriority(Notification.PRIORITY_HIGH)
                .setGroup(LOC_NOTIFICATION_CHANNEL_GROUPER)
                .setGroupSummary(true);
        NotificationCompat.Builder connectionNotificationBuilder = new NotificationCompat.Builder(application, LOC_NOTIFICATION_CHANNEL_ID);

        // A login failure posts only the error notification. The connectivity notification, the
        // summary and the loss-of-connectivity timer are left as they were.
        if (loginException != null) {
            //error notification
            CLog.d(TAG, "Posting login error notification");
            final NotificationCompat.Builder errorNotificationBuilder = new NotificationCompat.Builder(application, ERROR_NOTIFICATION_CHANNEL_ID);
            errorNotificationBuilder.setContentTitle(loginException.getNotificationTitle())
                    .setContentText(loginException.getNotificationMessage())
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.sso_error)
                    .setColor(ContextCompat.getColor(application, R.color.BackgroundNotification_Alert))
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(loginException.getNotificationMessage()))
                    .setGroup(ERROR_NOTIFICATION_CHANNEL_GROUPER)
                    .setGroupSummary(true);
            // Explicit broadcast to NotificationActionReceiver, which handles ACTION_LOGIN_RETRY
            // by calling ConnectionManager.resetAndLogin(true). It uses request code 0, separate
            // from the launch intent's 1.
            final Intent loginRetryIntent = new Intent(NotificationActionReceiver.ACTION_LOGIN_RETRY);
            loginRetryIntent.setClass(application, NotificationActionReceiver.class);
            final PendingIntent loginRetryPendingIntent = PendingIntent.getBroadcast(application, 0, loginRetryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            errorNotificationBuilder.addAction(R.drawable.icon_nc_retry, application.getString(R.string.notification_action_retry), loginRetryPendingIntent);
            errorNotificationBuilder.setContentIntent(launchIntentPending);
            NotificationManagerCompat.from(application).notify(ERROR_NOTIFICATION_ID, errorNotificationBuilder.build());
            // Records that ERROR_NOTIFICATION_ID now holds the login error, so the next non-error
            // update knows it may cancel it.
            loginErrorShown = true;
        } else {
            connectionNotificationBuilder.setContentTitle(application.getResources().getString(R.string.app_name))
                    .setContentIntent(launchIntentPending)
                    .setShowWhen(false)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setGroup(LOC_NOTIFICATION_CHANNEL_GROUPER);
            // The login error is gone, so its notification is cancelled too. A call forwarding
            // error shown under ERROR_NOTIFICATION_ID stays up.
            NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                //clear existing notification if going into a non error state
                notificationManager.cancel(null, CONNECTION_NOTIFICATION_ID);
                // Only a login error is cancelled here. If
                // launchUserCallForwardingErrorNotification posted last, the flag is false and
                // that error stays.
                if (loginErrorShown) {
                    notificationManager.cancel(ERROR_NOTIFICATION_ID);
                    loginErrorShown = false;
                }
            } else {
                CLog.i(TAG,  "Notification manager system service is null, connection status could not be changed.");
            }

            // Disconnected and connecting share the disconnected icon and differ only in color and
            // text. A display value other than these three sets no icon or text on either builder.
            if (connectionDisplay == ConnectionDisplay.DISPLAY_DISCONNECTED) {
                CLog.d(TAG, "Disconnected persistent connection notification posted");
                connectionNotificationBuilder.setSmallIcon(R.drawable.icon_nc_disconnected)
                        .setColor(ContextCompat.getColor(application, R.color.BackgroundNotification_Alert))
                        .setContentText(application.getResources().getString(R.string.subtitle_notification_icon_disconnected));
                summaryNotificationBuilder.setSmallIcon(R.drawable.icon_nc_disconnected)
                        .setColor(ContextCompat.getColor(application, R.color.BackgroundNotification_Alert));
            } else if (connectionDisplay == ConnectionDisplay.DISPLAY_CONNECTING) {
                CLog.d(TAG, "Connecting persistent connection notification posted");
                connectionNotificationBuilder.setSmallIcon(R.drawable.icon_nc_disconnected)
                        .setColor(ContextCompat.getColor(application, R.color.BackgroundNotification_LostConnectivity))
                        .setContentText(application.getResources().getString(R.string.subtitle_notification_icon_connecting));
                summaryNotificationBuilder.setSmallIcon(R.drawable.icon_nc_disconnected)
                        .setColor(ContextCompat.getColor(application, R.color.BackgroundNotification_LostConnectivity));
            } else if (connectionDisplay == ConnectionDisplay.DISPLAY_CONNECTED) {
                CLog.d(TAG, "Connected persistent connection notification posted");
                connectionNotificationBuilder.setSmallIcon(R.drawable.icon_nc_connected)
                        .setColor(ContextCompat.getColor(application, R.color.BackgroundActive))
                        .setContentText(application.getResources().getString(R.string.subtitle_notification_icon_connected));
                summaryNotificationBuilder.setSmallIcon(R.drawable.icon_nc_connected)
                        .setColor(ContextCompat.getColor(application, R.color.BackgroundActive));
            }
            //post connection notification
            if (notificationManager != null) {
                // The connection notification is handed to ConnectionManager to post rather than
                // posted here. Both it and the summary are skipped when the system service was
                // null.
                ConnectionManager.getInstance().updateConnectivityStatusNotification(connectionNotificationBuilder.build());
                // The summary is posted only on API 24 and up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    NotificationManagerCompat.from(ConnectApplication.getInstance()).notify(SUMMARY_ID, summaryNotificationBuilder.build());
                }
            }

            // The alert timer is touched only while authenticated. For example, AUTHENTICATED with
            // DISCONNECTED, the sound enabled and no pending timer schedules the alert for 30000
            // ms, and a later AUTHENTICATED with CONNECTED cancels it. Any other status leaves the
            // timer untouched.
            if (authenticationStatus == AuthenticationStatus.AUTHENTICATED) {
                if (connectionStatus == ConnectionStatus.DISCONNECTED) {
                    boolean lossOfConnectivitySoundDisabled = ConnectionUtils.isLossOfConnectivitySoundDisabled();
                    CLog.i(TAG, "Connectivity lost and loss of connectivity sound is disabled: " + lossOfConnectivitySoundDisabled);
                    if (!lossOfConnectivitySoundDisabled) {
                        //so long as loss of connectivity sound is not disabled and there is not an existing scheduled loss of connectivity timer take action.
                        if (lossOfConnectivityTimer == null) {
                            CLog.i(TAG, String.format(Locale.getDefault(), "Scheduling loss of connectivity timer for %d ms.", LOC_NOTIFICATION_DELAY));
                            //we are disconnected, schedule the loss of connectivity sound
                            lossOfConnectivityTimer = PeripheralManager.getInstance().scheduleNotification(R.raw.loss_of_connectivity, LOC_VIBRATION_PATTERN, LOC_NOTIFICATION_DELAY);
                        }
                    }
                } else if (connectionStatus == ConnectionStatus.CONNECTED) {
                    // we are connected cancel the loss of connectivity timer
                    cancelLossOfConnectivityTimer();
                }
            }
        }
    }

    /**
     * Cancel the loss of connectivity timer so that an audible alert will not be heard when connection is lost.
     */
    public void cancelLossOfConnectivityTimer() {
        // cancel(false) stops an alert that has not run yet but does not interrupt one already
        // running. Clearing the field lets the next DISCONNECTED update schedule a new one.
        if (lossOfConnectivityTimer != null) {
            CLog.d(TAG, "Canceling the loss of connectivity timer.");
            lossOfConnectivityTimer.cancel(false);
            lossOfConnectivityTimer = null;
        }
    }

    /**
     * Notification to the user when an error occurs setting the call forwarding for the given user.
     * Plays the loss of connectivity alert and shows a notification in the status bar.
     *
     * @param callForwardString text shown in the notification
     */
    public void launchUserCallForwardingErrorNotification(String callForwardString) {
        // Posts under ERROR_NOTIFICATION_ID, so it replaces a login error if one is showing.
        final ConnectApplication application = ConnectApplication.getInstance();
        Notification connectionNotification;
        final Intent launchIntent = new Intent(application, ConnectMainActivity.class);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        final PendingIntent launchIntentPending = PendingIntent.getActivity(application, 1, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            connectionNotification = new NotificationCompat.Builder(application, ERROR_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(application.getString(R.string.app_name))
                    .setContentText(callForwardString)
                    .setSmallIcon(R.drawable.sso_error)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(callForwardString))
                    .setAutoCancel(false)
                    .setOngoing(true) //notification is not clearable by the user
                    .setContentIntent(launchIntentPending)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setColor(ContextCompat.getColor(application, R.color.BackgroundNotification_Alert))
                    .setGroup(ERROR_NOTIFICATION_CHANNEL_GROUPER)
                    .setGroupSummary(true)
                    .build();
            //push the notification out to the user
            notificationManager.notify(ERROR_NOTIFICATION_ID, connectionNotification);
            // The login error is no longer what is shown under this ID. Clearing the flag keeps
            // the next non-error status update from cancelling this call forwarding error.
            loginErrorShown = false;

            //play the loss of connectivity alert to notify the user of the call forwarding issue
            PeripheralManager.getInstance().playMedia(AudioManager.STREAM_NOTIFICATION, R.raw.loss_of_connectivity, false, VIBRATION_PATTERN, 0, AudioAttributes.USAGE_NOTIFICATION);
        } else {
            CLog.e(TAG, "Notification Manager System Service was null, user call forward error notification cannot be launched.");
        }

    }

    /**
     * Builds the ongoing logger notification.
     */

    public Notification getLoggerNotification() {
        // Returns a built notification without posting it, so whoever calls this decides when and
        // how it is shown.
        final ConnectApplication application = ConnectApplication.getInstance();
        final Intent launchIntent = new Intent(application, ConnectMainActivity.class);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        final PendingIntent launchIntentPending = PendingIntent.getActivity(application, 1, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Uses the minimum-importance logger channel and the same group as the connectivity
        // notifications, so on API 24 and up it can be bundled under their summary.
        return new NotificationCompat.Builder(application, LOGGER_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(ConnectApplication.getInstance().getResources().getString(R.string.connect_logger_notification_title))
                .setSmallIcon(R.drawable.outline_archive_white_24)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(launchIntentPending)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .setPriority(Notification.PRIORITY_MIN)
                .setGroup(LOC_NOTIFICATION_CHANNEL_GROUPER)
                .build();
    }
}
