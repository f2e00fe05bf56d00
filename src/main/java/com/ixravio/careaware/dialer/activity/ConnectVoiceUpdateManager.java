/*
 * Runs Google Play flexible in-app updates for the main dialer activity. It decides when to ask
 * Play for an update, starts the download flow and shows a snackbar with the result or a restart
 * action once the download is done. A single shared instance holds the download and listener
 * flags, and SharedPreferences stores when an update was first seen and when the last check ran. A
 * check starts through triggerAppUpdateCheckIfNecessary, or through requestOrResumeUpdate directly
 * with isUpdateManuallyInstalled set. The install listener calls triggerAppUpdateCheckIfNecessary
 * again when a download completes, and unregisterUpdateListener detaches it until the next trigger
 * re-registers it.
 */
package com.ixravio.careaware.dialer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.ixravio.careaware.dialer.R;
import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.fragments.ConnectMainFragment;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.CommonUtils;
import com.ixravio.careaware.dialer.utils.ConnectCheckpointHelper;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;

import org.joda.time.Days;
import org.joda.time.Hours;

/*
* Singleton ConnectVoiceUpdateManager class
*/

public final class ConnectVoiceUpdateManager {
    private static final String TAG = ConnectVoiceUpdateManager.class.getSimpleName();
    private static final String NO_UPDATES_AVAILABLE = "No updates are available. Voice is on version ";
    private static final String UPDATE_AVAILABLE_DATE = "update_available_date";
    private static final String LAST_UPDATE_CHECK = "last_update_check";
    private static final String FAILED_TO_REQUEST_UPDATE = "Failed to request update. ";
    private static final String NEW_VERSION_DOWNLOADED = "A new version of Voice was downloaded successfully.";
    /**
     * 30 days is 2,592,000 seconds, so 2,592,000,000 ms, which needs the long multiplier to stay
     * out of int range.
     */
    private static final long INITIAL_TIME_PERIOD_MS = Days.days(30).toStandardSeconds().getSeconds() * 1000L;
    /**
     * 12 hours is 43,200 seconds, so 43,200,000 ms, the normal gap between automatic checks.
     */
    private static final long TIER_ONE_INTERVAL_MS = Hours.hours(12).toStandardSeconds().getSeconds() * 1000;
    /**
     * 3 hours is 10,800,000 ms, the shorter gap used once an update has waited more than 30 days
     * plus 3 hours.
     */
    private static final long TIER_TWO_INTERVAL_MS = Hours.THREE.toStandardSeconds().getSeconds() * 1000;
    /**
     * Passed to setDuration, which overrides the LENGTH_INDEFINITE given to Snackbar.make, so the
     * bar stays for 10 seconds.
     */
    private static final int SNACKBAR_DISPLAY_MS = 10000;
    private static final int UPDATE_CODE = 101;
    private  SharedPreferences sharedPreferences;
    private static ConnectVoiceUpdateManager instance;
    /**
     * Set once Play reports InstallStatus.DOWNLOADED and never cleared here. While true, every
     * trigger call goes on to requestOrResumeUpdate and snackbars may show without a manual
     * request.
     */
    private boolean alreadyDownloaded = false;
    /**
     * Set only by unregisterUpdateListener and never cleared here, so each later trigger call
     * registers the listener again until the download is done.
     */
    private boolean isListenerUnregistered = false;
    private  AppUpdateManager appUpdateManager;
    private  InstallStateUpdatedListener appUpdateListener;
    private WeakReference<ConnectMainActivity> mainActivity;

    /**
     * The listener reads the activity through a WeakReference so this singleton does not keep a
     * finished activity alive. Install events that arrive while no activity is there are dropped.
     */
    private ConnectVoiceUpdateManager(ConnectMainActivity connectMainActivity) {
        sharedPreferences = ConnectApplication.getInstance().getSharedPreferences("com.ixravio.careaware.dialer", Context.MODE_PRIVATE);
        appUpdateManager = AppUpdateManagerFactory.create(ConnectApplication.getInstance().getApplicationContext());
        mainActivity = new WeakReference<>(connectMainActivity);

        appUpdateListener = state -> {
            ConnectMainActivity activity= mainActivity.get();
            // Only the finished download matters. The listener removes itself so it fires once,
            // then reruns the trigger path. Because alreadyDownloaded is now true, that path
            // reaches requestOrResumeUpdate and offers the restart snackbar.
            if (state.installStatus() == InstallStatus.DOWNLOADED && activity!=null) {
                CLog.i(TAG, "App update download finished, listener triggered");
                alreadyDownloaded = true;
                appUpdateManager.unregisterListener(appUpdateListener);
                // The fragment in fragment_container is passed so popupSnackbar can check that it
                // is a ConnectMainFragment with a view.
                triggerAppUpdateCheckIfNecessary(activity,
                        activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
            }
        };
    }

    /**
     * The latest caller's activity is the one, held weakly, that the install listener uses, so a
     * recreated activity takes the place of the one it replaced.
     */
    public static synchronized ConnectVoiceUpdateManager getInstance(ConnectMainActivity connectMainActivity) {
        if (instance == null) {
            instance = new ConnectVoiceUpdateManager(connectMainActivity);
        } else {
            instance.mainActivity = new WeakReference<>(connectMainActivity);
        }
        return instance;
    }

    public void triggerAppUpdateCheckIfNecessary(ConnectMainActivity activity, Fragment currentFragment) {
        // 0 means no check was ever recorded, which forces a check below.
        long lastUpdateCheckMs = sharedPreferences.getLong(LAST_UPDATE_CHECK, 0L);

        // The listener was detached earlier, so a download may have finished with nothing
        // listening. The state is queried again so a finished download still reaches the restart
        // snackbar.
        if (isListenerUnregistered && !alreadyDownloaded ) {
            CLog.d(TAG, "Registering Listener from Unregistered" + appUpdateListener.toString());
            appUpdateManager.registerListener(appUpdateListener);
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    alreadyDownloaded = true;
                    requestOrResumeUpdate(activity, currentFragment, false);
                }
            });
        }

        // Example: the last check was 13 hours ago and no update date is stored. Tier one expires
        // after 12 hours, so the update is requested.
        if (alreadyDownloaded || (lastUpdateCheckMs == 0L) || isTimeForUpdateCheckExpired(lastUpdateCheckMs)) {
            CLog.i(TAG, "Triggered Update Automatically");
            requestOrResumeUpdate(activity, currentFragment, false);
        }
    }


    /**
     * Example: an update first seen 31 days ago with the last check 4 hours ago. 31 days exceeds
     * 30 days plus 3 hours, and 4 hours exceeds 3, so this returns true. If the update was seen 5
     * days ago, tier two does not apply, and since 4 hours is under 12, it returns false.
     */
    private boolean isTimeForUpdateCheckExpired(long lastUpdateCheckMs) {
        boolean isMoreThanOneMonthSinceInitialUpdateCheck = getTimeSinceInitialUpdateAvailableDate() > INITIAL_TIME_PERIOD_MS + TIER_TWO_INTERVAL_MS;
        long timeSinceLastCheckMs = System.currentTimeMillis() - lastUpdateCheckMs;
            if (isMoreThanOneMonthSinceInitialUpdateCheck && timeSinceLastCheckMs > TIER_TWO_INTERVAL_MS) {
                CLog.d(TAG, "Triggering Tier 2 update");
                return true;
            } else if (timeSinceLastCheckMs > TIER_ONE_INTERVAL_MS) {
                CLog.d(TAG, "Triggering Tier 1 update");
                return true;
            } else {
                CLog.d(TAG, "Update time interval since last check hasn't expired. Not using Tier logic to trigger update.");
                return false;
            }
    }

    private long getTimeSinceInitialUpdateAvailableDate() {
        // Defaulting to the current time gives 0 elapsed when no date is stored, so tier two
        // cannot apply until setFirstAvailableUpdateDate has run.
        long updateAvailableDateMs = sharedPreferences.getLong(UPDATE_AVAILABLE_DATE, System.currentTimeMillis());
        return System.currentTimeMillis() - updateAvailableDateMs;
    }

    /**
     * Records only the first sighting of an update. The date stays until Play reports no update or
     * the user picks restart. The listener is registered at that same moment.
     */
    private void setFirstAvailableUpdateDate() {
        long updateAvailableDateMs = sharedPreferences.getLong(UPDATE_AVAILABLE_DATE, 0L);
        if (updateAvailableDateMs == 0L) {
            CLog.d(TAG, "Registering Listener from First Available Update Method" + appUpdateListener.toString());
            sharedPreferences.edit().putLong(UPDATE_AVAILABLE_DATE, System.currentTimeMillis()).apply();
            appUpdateManager.registerListener(appUpdateListener);
        }
    }

    public void requestOrResumeUpdate(Activity activity, Fragment fragment, boolean isUpdateManuallyInstalled) {
        // The timestamp is written before the query returns, so a failed or silent check still
        // pushes the next automatic check out by a full tier interval.
        sharedPreferences.edit().putLong(LAST_UPDATE_CHECK, System.currentTimeMillis()).apply();
        ConnectCheckpointHelper.logInAppUpdateTriggeredCheckpoint(isUpdateManuallyInstalled);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
                // An update is available or already in progress, is not yet downloaded and allows
                // the flexible type, so the download flow is started.
                if (((appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
                        || (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)) &&
                        (appUpdateInfo.installStatus() != InstallStatus.DOWNLOADED) && (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE))) {
                    try {
                        setFirstAvailableUpdateDate();
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, activity, UPDATE_CODE);
                        // Inside the success listener the task has completed, so getResult()
                        // returns the same info as appUpdateInfo.
                        ConnectCheckpointHelper.logInAppUpdateAvailabilityCheckpoint(CommonUtils.getAppVersionCode(activity), appUpdateInfoTask.getResult().availableVersionCode());
                    } catch (IntentSender.SendIntentException exception) {
                        CLog.e(TAG, FAILED_TO_REQUEST_UPDATE + exception);
                        popupSnackbar(activity.getString(R.string.cannot_update_voice), "UPDATE_CHECK_FAIL", activity, fragment, false, isUpdateManuallyInstalled);
                    }
                } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    CLog.i(TAG, NEW_VERSION_DOWNLOADED);
                    alreadyDownloaded = true;
                    popupSnackbar(activity.getString(R.string.new_version_downloaded_short),"UPDATE_DOWNLOADED",activity,fragment,true, isUpdateManuallyInstalled);
                } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_NOT_AVAILABLE) {
                    CLog.i(TAG, NO_UPDATES_AVAILABLE + CommonUtils.getAppVersion(activity));
                    sharedPreferences.edit().remove(UPDATE_AVAILABLE_DATE).apply();
                    popupSnackbar(activity.getString(R.string.voice_is_current),"UPDATE_UNAVAILABLE", activity, fragment,false, isUpdateManuallyInstalled);
                } else {
                    CLog.i(TAG, "UNKNOWN_STATUS");
                    popupSnackbar(activity.getString(R.string.cannot_update_voice),"UNKNOWN_STATUS", activity,fragment,false, isUpdateManuallyInstalled);
                }
            });
        appUpdateInfoTask.addOnFailureListener(exception -> {
            CLog.e(TAG, FAILED_TO_REQUEST_UPDATE + exception.getMessage());
            popupSnackbar(activity.getString(R.string.cannot_update_voice),"UPDATE_CHECK_FAIL", activity,fragment,false, isUpdateManuallyInstalled);
        });
    }

    /**
     * The snackbar shows only when the activity is not finishing, the check was manual or a
     * download is done, there are no active calls, and the fragment is a ConnectMainFragment with
     * a view. Automatic checks therefore stay silent until a download finishes.
     */
    void popupSnackbar(String message,String checkpoint, Activity activity, Fragment fragment,boolean showRestartAction, boolean isUpdateManuallyInstalled) {
        boolean isCallsEmpty = ConnectApplication.getInstance().getVoiceManager().getActiveCalls().isEmpty();
        if (!activity.isFinishing() && (isUpdateManuallyInstalled || alreadyDownloaded) && isCallsEmpty && (fragment instanceof ConnectMainFragment && fragment.getView()!=null)) {
            Snackbar mySnackbar = Snackbar.make(activity.findViewById(R.id.coordinator_layout),
                    message, Snackbar.LENGTH_INDEFINITE).setDuration(SNACKBAR_DISPLAY_MS);
            if (showRestartAction) {
                mySnackbar.setAction(activity.getString(R.string.restart_voice), view -> {
                    // completeUpdate installs the downloaded version. The first-seen date is
                    // cleared so tiering starts fresh.
                    appUpdateManager.completeUpdate();
                    sharedPreferences.edit().remove(UPDATE_AVAILABLE_DATE).apply();
                    ConnectCheckpointHelper.logInAppUpdateSnackbarCheckpoint("INSTALL_TRIGGERED");
                });
                 ConnectCheckpointHelper.logInAppUpdateSnackbarCheckpoint(checkpoint);
            } else {
                mySnackbar.setAction(activity.getString(R.string.ok), view -> mySnackbar.dismiss());
                ConnectCheckpointHelper.logInAppUpdateSnackbarCheckpoint(checkpoint);
            }
            mySnackbar.setActionTextColor(ConnectApplication.getInstance().getResources().getColor(R.color.call_keypad_key_color));
            mySnackbar.show();
            CLog.d(TAG, "Displaying SnackBar with message: " + message);
        } else {
            // Logs each condition separately so it is visible which one suppressed the bar.
            CLog.d(TAG, "SnackBar wasn't shown. " +
                    "WasActivityFinishing: " + activity.isFinishing() +
                    " manuallyRequested: " + isUpdateManuallyInstalled +
                    " alreadyDownloaded: " + alreadyDownloaded +
                    " no active calls: "+ isCallsEmpty +
                    " has main fragment: " + (fragment instanceof ConnectMainFragment && fragment.getView() != null));
        }
    }

    /**
     * Detaches only while an update date is stored and the download is unfinished. Setting the
     * flag makes the next trigger call re-register the listener and re-query the install state.
     */
    public void unregisterUpdateListener(){
        long updateAvailableDateMs = sharedPreferences.getLong(UPDATE_AVAILABLE_DATE, 0L);

        if(appUpdateManager!=null && appUpdateListener!=null
                && updateAvailableDateMs!=0 && !alreadyDownloaded){
            CLog.d(TAG, "Unregistering Listener from onStop"+appUpdateListener.toString());
            isListenerUnregistered = true;
            appUpdateManager.unregisterListener(appUpdateListener);
        }
    }
}
