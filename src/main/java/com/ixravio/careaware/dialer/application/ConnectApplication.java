package com.ixravio.careaware.dialer.application;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.telecom.PhoneAccount;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ixravio.careaware.connect.common.compat.PowerManagerCompat;
import com.ixravio.careaware.dialer.connection.Connection;
import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.model.Call;
import com.ixravio.careaware.dialer.model.CallStatus;
import com.ixravio.careaware.dialer.notification.ConnectionNotificationManager;
import com.ixravio.careaware.dialer.receiver.BatteryStatusAlarmReceiver;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.CommonUtils;
import com.ixravio.careaware.dialer.utils.ConnectCheckpointHelper;
import com.ixravio.careaware.dialer.utils.Constants;
import com.ixravio.careaware.dialer.utils.NewRelicBackgroundManager;
import com.ixravio.careaware.dialer.utils.StringUtils;
import com.ixravio.careaware.dialer.voice.VoiceManager;
import com.ixravio.ion.operations.IonExceptionReporter;
import com.ixravio.ion.reporting.ProcessUtil;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Application entry point. It starts login, hooks crash handling and logs power-state checkpoints.
 * It also installs itself as the default uncaught exception handler, so it must stay usable during
 * a crash.
 */
public class ConnectApplication extends Application implements Thread.UncaughtExceptionHandler {

    private final static String TAG = ConnectApplication.class.getSimpleName();

    /**
     * AtomicBoolean so that writes from one thread are seen by readers on other threads without
     * locking.
     */
    private final AtomicBoolean appInForeground = new AtomicBoolean(false);

    /**
     * Set only in onCreate of the main process. Other processes return before this is assigned, so
     * getInstance() has nothing to dereference there.
     */
    private static WeakReference<ConnectApplication> instance;

    private RefWatcher refWatcher;

    private PhoneAccount phoneAccount;

    private RequestQueue queue;

    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

    /**
     * Power manager broadcast receiver for {@linkplain PowerManager#ACTION_POWER_SAVE_MODE_CHANGED} and {@linkplain PowerManager#ACTION_DEVICE_IDLE_MODE_CHANGED} actions.
     *
     * <p>Logs a checkpoint stating whether power save mode or device idle mode is active.</p>
     */
    private final BroadcastReceiver powerManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                // A null action is mapped to an empty string because switching on a null String
                // throws NullPointerException. The empty string falls through to the default
                // branch.
                final String action = intent.getAction() != null ? intent.getAction() : "";
                switch (action) {
                    case PowerManager.ACTION_POWER_SAVE_MODE_CHANGED:
                        final boolean powerSaveMode = PowerManagerCompat.isPowerSaveMode(powerManager);
                        CLog.d(TAG, "Power save mode active: " + powerSaveMode);

                        ConnectCheckpointHelper.logPowerSaveModeCheckpoint(powerSaveMode);
                        break;

                    case PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED:
                        final boolean deviceIdleMode = PowerManagerCompat.isDeviceIdleMode(powerManager);
                        CLog.d(TAG, "Idle mode active: " + deviceIdleMode);

                        ConnectCheckpointHelper.logDeviceIdleModeCheckpoint(deviceIdleMode);
                        break;

                    default:
                        CLog.w(TAG, intent.getAction() + " is not supported and will be ignored.");
                }
            } else {
                CLog.e(TAG, "Power Manager System Service was null, checkpoints for power save mode and device idle mode will not be logged.");
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        CLog.d(TAG, "onCreate() Version: 3.25.0");

        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }

        // Only the process whose name equals the package name goes on. Any other process skips all
        // setup below, so refWatcher, instance and queue stay null there.
        if (!ProcessUtil.getProcessName(this).equals(getPackageName())) {
            return;
        }

        this.refWatcher = LeakCanary.install(this);

        // Must be assigned before the getInstance() calls below, which dereference this reference.
        instance = new WeakReference<>(this);

        queue = Volley.newRequestQueue(this);

        final NewRelicBackgroundManager backgroundListener = NewRelicBackgroundManager.getInstance(this);
        getInstance().registerActivityLifecycleCallbacks(backgroundListener);

        // The serial attribute is attached only when it is non-empty. androidID is always
        // attached.
        final String serial = CommonUtils.getSerial(getInstance());
        if (!StringUtils.isEmpty(serial)) {
            backgroundListener.setAttribute(Constants.NEW_RELIC_SERIAL_NUMBER, serial);
        }

        backgroundListener.setAttribute(Constants.NEW_RELIC_ANDROID_ID, CommonUtils.getAndroidID());

        // Add checkpoint to signal start of Connect.
        Boolean ignoringBatteryOptimization = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Context context = getApplicationContext();
            final String packageName = context.getPackageName();
            final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            if (powerManager != null) {
                ignoringBatteryOptimization = PowerManagerCompat.isIgnoringBatteryOptimizations(powerManager, packageName);
            } else {
                CLog.e(TAG, "Power manager object cannot be null.");
            }
        }
        ConnectCheckpointHelper.logStartApplicationCheckpoint(ignoringBatteryOptimization);

        // Notifications are cleared only when no call is active, so an ongoing call keeps its
        // notification.
        if (getVoiceManager().getActiveCalls().isEmpty()) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // if the notification manager is not null, cancel all notifications in case there is a lingering notification
            if (notificationManager == null) {
                CLog.e(TAG, "Android Notification Service not found on this device!");
            } else {
                notificationManager.cancelAll();
            }
        }

        // Report uncaught exceptions
        final IonExceptionReporter ionExceptionReporter = new IonExceptionReporter(this);

        ionExceptionReporter.attach();

        // Called first before override
        final Thread.UncaughtExceptionHandler exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(exceptionHandler instanceof ConnectApplication)) {
            this.defaultUncaughtExceptionHandler = exceptionHandler;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        CLog.d(TAG, "Initializing the logger service");

        // The listener is added before login() so that status changes caused by the login reach
        // the notification manager.
        ConnectionManager.getInstance().addConnectionUpdateListener(ConnectionNotificationManager.getInstance());
        ConnectionManager.getInstance().login();

        this.scheduleBatteryStatusAlarm();

        // ACTION_DEVICE_IDLE_MODE_CHANGED is added only on API 23 and later.
        final IntentFilter powerManagerFilter = new IntentFilter();
        powerManagerFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            powerManagerFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        }
        registerReceiver(powerManagerReceiver, powerManagerFilter);

    }

    /**
     * Gets the registered phone account for this application with ConnectionService.
     *
     * @return a PhoneAccount that representing this instance of Connect.
     */
    public PhoneAccount getPhoneAccount() {
        return phoneAccount;
    }

    /**
     * Sets the phone account for this application. This can only be set once per instance of this
     * application. Attempts to set the phone account object after there has
     * already been one set will be ignored with no error thrown.
     *
     * @param phoneAccount the phoneAccount to register
     */
    public void setPhoneAccount(PhoneAccount phoneAccount) {
        // The first non-null value wins. Passing null while unset leaves the field unset.
        if (this.phoneAccount == null) {
            this.phoneAccount = phoneAccount;
        } // else ignore. We already have one. Multiple attempts to set the phone account are okay.
    }

    private void scheduleBatteryStatusAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(instance.get(), BatteryStatusAlarmReceiver.class);
        // A fixed request code and the same intent match the existing PendingIntent on each
        // launch. The alarm is therefore replaced rather than duplicated.
        PendingIntent batteryStatusAlarmIntent = PendingIntent.getBroadcast(instance.get(), 3, alarmIntent, 0);

        if (alarmManager != null) {
            // Schedule an inexact repeat alarm to wake the phone every hour
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, batteryStatusAlarmIntent);
        } else {
            CLog.i(TAG, "Alarm manager system service is null, alarm cannot be scheduled for battery status.");
        }
    }

    /**
     * Looks up ConnectionManager's current connection on every call. Nothing is cached here.
     */
    public VoiceManager getVoiceManager() {
        return ConnectionManager.getInstance().getConnection().getVoiceManager();
    }

    /**
     * Note: Try not to use this method. There might be a reason for using a context but we want to
     * limit reliance on static constructs.
     *
     * @return a reference to the active ConnectApplication instance.
     */
    public static ConnectApplication getInstance() {
        return instance.get();
    }

    /**
     * Returns the Volley request queue.
     *
     * @return the {@linkplain RequestQueue} created in {@linkplain #onCreate()}.
     */
    public RequestQueue getRequestQueue() {
        return queue;
    }

    /**
     * Gets the underlying connection.
     * @return the connection instance.
     */
    public Connection getConnection() {
        return ConnectionManager.getInstance().getConnection();
    }

    @Override
    public void onTrimMemory(int level) {
        CLog.d(TAG, "onTrimMemory(): " + level);
        super.onTrimMemory(level);
    }

    /**
     * A top level uncaught exception handler for fatal Runtime exceptions.
     * It logs the crash, cancels all notifications and ends all active calls before handing the
     * exception to the previous default handler.
     *
     * @param thread the {@linkplain Thread} where the throwable came from
     * @param throwable the {@linkplain Throwable} that contains the error information
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        CLog.e(TAG, "Fatal crash occurred.", throwable);
        // Last ditch effort to terminate any notifications posted and end all calls.
        NotificationManager notificationManager = (NotificationManager) getInstance().getSystemService(NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancelAll();
        } else {
            CLog.e(TAG, "Notification Manager System Service was null, unable to post crash notification.");
        }

        // End all active calls
        for ( final Call call : getVoiceManager().getActiveCalls()) {
            getVoiceManager().endCall(call, CallStatus.AUTO_REJECTED);
        }

        // Hands the crash to the previous default handler. If there was none, this method simply
        // returns.
        if (this.defaultUncaughtExceptionHandler != null) {
            this.defaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
        }
    }

    /**
     * Getter method for the RefWatcher field
     * @return the instance of the RefWatcher
     */
    public RefWatcher getRefWatcher() {
        return refWatcher;
    }


    /**
     * Getter method for the appInForeground field
     * @return the appInForeground value
     */
    public boolean isAppInForeground() {
        return appInForeground.get();
    }

    /**
     * Method to set the appInForeground value
     * @param appInForeground value indicating if the app is in the foreground or not
     */
    public void setAppInForeground(final boolean appInForeground) {
        this.appInForeground.set(appInForeground);
    }

}
