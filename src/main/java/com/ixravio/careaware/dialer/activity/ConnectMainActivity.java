/*
 * Runs the dialer's main screen. It shows either a ConnectMainFragment or an ErrorPageFragment in
 * R.id.fragment_container, depending on whether ConnectionManager reports an exception. It also
 * fills the toolbar with location, name and extension. Toolbar text flows through
 * loadToolbarDetails, which waits on the current-user future and passes the chosen values to
 * setToolBarDetails; that method posts the view changes through handler and then invalidates the
 * options menu. The menu is cut down by which intent actions other apps handle and by the
 * Bluetooth and update settings. The SSO login and audio-device listeners are registered in
 * onResume and removed in onPause.
 */
package com.ixravio.careaware.dialer.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixravio.careaware.dialer.R;
import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.connection.AuthenticationStatus;
import com.ixravio.careaware.dialer.connection.ConnectDialerException;
import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.connection.ConnectionStatus;
import com.ixravio.careaware.dialer.connection.ConnectionUtils;
import com.ixravio.careaware.dialer.fragments.ConnectMainFragment;
import com.ixravio.careaware.dialer.fragments.ErrorPageFragment;
import com.ixravio.careaware.dialer.listener.DeviceAssociationListener;
import com.ixravio.careaware.dialer.model.ConnectUser;
import com.ixravio.careaware.dialer.sso.VoiceSSOManager;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.CommonUtils;
import com.ixravio.careaware.dialer.utils.ConnectCheckpointHelper;
import com.ixravio.careaware.dialer.utils.Constants;
import com.ixravio.careaware.dialer.utils.PeripheralManager;
import com.ixravio.careaware.dialer.utils.StringUtils;
import com.ixravio.ion.util.PermissionUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.List;
import java.util.Set;

/**
 * As a DeviceAssociationListener, the activity reloads the toolbar from onDeviceAssociationLogin.
 */
public class ConnectMainActivity extends ConnectBaseActivity implements DeviceAssociationListener {

    private static final String TAG = "ConnectMainActivity";

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_device_user_name)
    TextView deviceUserNameView;
    @BindView(R.id.toolbar_extension)
    TextView extensionView;
    @BindView(R.id.toolbar_location)
    TextView locationView;

    /**
     * Holds the fragment most recently attached, which can be the error fragment. It is null until
     * the first attach. It is read both to avoid re-adding the main fragment and as the host
     * passed to the update manager.
     */
    private Fragment currentFragment;

    private static final String ACTION_MESSENGER_REST_LOGIN = "com.ixravio.careaware.messenger.LOGIN_REQUEST";
    private static final String ACTION_OPEN_CONTACTS = "com.ixravio.careaware.messenger.OPEN_CONTACTS";

    public static final String EXTRA_VIEW_PAGER_CALL_HISTORY = "VIEW_PAGER_CALL_HISTORY";

    /**
     * Registered in onResume and removed in onPause. Only the paired-device callback acts: it
     * invalidates the menu so that onCreateOptionsMenu checks the bonded devices again and adds or
     * drops the clear-paired-devices item.
     */
    private final PeripheralManager.AudioDeviceUpdateListener audioDeviceUpdateListener = new PeripheralManager.AudioDeviceUpdateListener() {
        @Override
        public void onAudioDeviceChange(int newActiveAudioDevice) {
            //do nothing
        }

        @Override
        public void onPairedBluetoothDevicesChanged(Set<BluetoothDevice> devices) {
            // Update the menu list because the paired devices changed
            CLog.d(TAG, "Device pairing updated, updating menu options");
            ConnectCheckpointHelper.logCallBluetoothDeviceChangedCheckpoint();
            invalidateOptionsMenu();
        }

        @Override
        public void onConnectedBluetoothDeviceChange(String deviceName) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.ConnectDialerTheme_NoActionBar_WhiteBackground);

        setContentView(R.layout.activity_main);

        ButterKnife.bind(this);

        // The first toolbar load waits until the first layout pass. The listener removes itself
        // before doing anything, because a global layout callback fires on every layout and this
        // load should run once.
        extensionView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                extensionView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ListenableFuture<ConnectUser> connectUserFuture = ConnectionManager.getInstance().getConnection().getCurrentUser();
                ConnectMainActivity.this.loadToolbarDetails(connectUserFuture);
            }
        });

        // Makes the bound toolbar the action bar, so the options menu built below appears in it.
        setSupportActionBar(toolbar);

        // The list from PermissionUtils.checkForPermissions is narrowed for the running OS. Its
        // size then sets the length of the request array.
        List<String> permissionList = ConnectionUtils.filterPermissionsForOS(this, PermissionUtils.checkForPermissions(this));

        // Outstanding permissions are requested, and so are missing critical ones, without which
        // the login stops at error 1019.
        if (!(permissionList.isEmpty()) || !ConnectionUtils.areCriticalPermissionsAccepted(this, permissionList)) {
            // toArray fills this presized array in place. If the list is empty but a critical
            // permission is missing, the request is made with a zero-length array.
            String[] requestedPermissions = new String[permissionList.size()];
            PermissionUtils.requestPermissions(this, permissionList.toArray(requestedPermissions));
        }
    }

    /**
     * Because super is not called, nothing is written to outState. A recreated activity therefore
     * restores no fragment, and onResume finds no ConnectMainFragment and adds a new one.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        //do nothing
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so onResume, which runs after this, reads
        // EXTRA_VIEW_PAGER_CALL_HISTORY from the newest intent.
        this.setIntent(intent);
    }

    @Override
    protected void onPause() {
        CLog.i(TAG, "onPause");
        // Undoes the registration made in onResume.
        VoiceSSOManager.getInstance().removeSSOLoginListener();
        PeripheralManager.getInstance().removeAudioDeviceUpdateListener(audioDeviceUpdateListener);
        super.onPause();
    }

    @Override
    protected void onStop() {
        CLog.i(TAG, "onStop");

        // The flag is cleared in onStop but set in onResume, so it stays true while the activity
        // is paused but still visible.
        ConnectApplication.getInstance().setAppInForeground(false);

        // Unregister from the ConnectVoiceUpdateManager
        if (ConnectionUtils.areInAppUpdatesEnabled()) {
            // Uses the same condition as the update calls in onResume and the menu, so the
            // listener is only unregistered when updates are enabled.
            ConnectVoiceUpdateManager.getInstance(this).unregisterUpdateListener();
        }

        super.onStop();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Every attached fragment replaces the reference. After an error page is shown, the
        // instanceof checks fail, and the next resume or error-free status change swaps the main
        // fragment back in.
        this.currentFragment = fragment;
        CLog.d(TAG, "Attaching fragment " + fragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CLog.d(TAG, "onResume");

        loadToolbarDetails(ConnectionManager.getInstance().getConnection().getCurrentUser());

        VoiceSSOManager.getInstance().setSSOLoginListener(this);

        // An exception always wins and gets a new error page. Otherwise the main fragment is
        // created only when it is not already current, so a plain resume keeps the existing one.
        ConnectDialerException exception = ConnectionManager.getInstance().getCurrentExceptionState();
        if (exception != null) {
            CLog.d(TAG, "creating error fragment");
            ErrorPageFragment errorFragment = ErrorPageFragment.newInstance(exception);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, errorFragment).commit();
        } else if (!(currentFragment instanceof ConnectMainFragment)) {
            CLog.d(TAG, "creating connect main fragment");
            Fragment connectMainFragment = new ConnectMainFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, connectMainFragment).commit();
        }

        // If there is an active call and the extra is false, CallActivity is launched. If the
        // extra is true and a call is active, neither branch runs, because the update check also
        // requires no active calls.
        boolean callHistoryRequested = getIntent().getBooleanExtra(EXTRA_VIEW_PAGER_CALL_HISTORY, false);
        if (!callHistoryRequested && ConnectApplication.getInstance().getVoiceManager().getActiveCalls().size() > 0) {
            startActivity(CallActivity.buildIntent(this, true));
            CLog.d(TAG, "Launching call activity because there was an active call");
        } else if (ConnectionUtils.areInAppUpdatesEnabled() && currentFragment != null && ConnectApplication.getInstance().getVoiceManager().getActiveCalls().isEmpty()) {
            ConnectVoiceUpdateManager.getInstance(this).triggerAppUpdateCheckIfNecessary(this, currentFragment);
        }

        PeripheralManager.getInstance().addAudioDeviceUpdateListener(audioDeviceUpdateListener);

        ConnectApplication.getInstance().setAppInForeground(true);

    }


    @Override
    public void onConnectionStatusChange(ConnectionStatus connectionStatus,
                                         AuthenticationStatus authenticationStatus,
                                         ConnectDialerException exception) {

        CLog.d(TAG, "onConnectionStatusChange(): ConnectionStatus: " + connectionStatus +
                " AuthenticationStatus: " + authenticationStatus + " Exception: " + exception);

        super.onConnectionStatusChange(connectionStatus, authenticationStatus, exception);

        // Uses the same fragment choice as onResume.
        if (exception != null) {
            ErrorPageFragment errorFragment = ErrorPageFragment.newInstance(exception);

            // While the activity is finishing, the transaction is committed with
            // commitAllowingStateLoss. Unlike commit, it does not throw if state has already been
            // saved.
            if (!isFinishing()) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, errorFragment).commit();
            } else {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, errorFragment).commitAllowingStateLoss();
            }

        } else if (!(currentFragment instanceof ConnectMainFragment)) {
            Fragment connectMainFragment = new ConnectMainFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, connectMainFragment).commit();
        }

        // The toolbar reload is posted through the inherited handler instead of running inside
        // this callback.
        handler.post(() -> {
            ListenableFuture<ConnectUser> connectUserFuture = ConnectionManager.getInstance().getConnection().getCurrentUser();
            ConnectMainActivity.this.loadToolbarDetails(connectUserFuture);
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu starts with every item from main_menu, and the checks below remove items. Every
        // invalidateOptionsMenu call rebuilds the menu and runs them again.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The contacts item stays only when some app handles ACTION_OPEN_CONTACTS.
        if (!CommonUtils.doesPackageManagerHandleIntentAction(ACTION_OPEN_CONTACTS)) {
            menu.removeItem(R.id.contacts);
            CLog.d(TAG, "Removing the contacts app switch icon because the Messenger Application is not installed.");
        }

        // With no broadcast receiver for the logout action, both sign-in and sign-out are dropped.
        // onPrepareOptionsMenu runs the same query before calling findItem, so it never looks up
        // these removed items.
        if (getPackageManager().queryBroadcastReceivers(new Intent(Constants.ACTION_MESSENGER_REST_LOGOUT), 0).isEmpty()) {
            menu.removeItem(R.id.action_sign_out);
            menu.removeItem(R.id.action_sign_in);
        }

        PeripheralManager peripheralManager = PeripheralManager.getInstance();
        if (!peripheralManager.isBluetoothConfigEnabled()) {
            menu.removeItem(R.id.action_bluetooth_settings);
            CLog.i(TAG, "Bluetooth is disabled in the config file. Removing bluetooth settings link from the menu");
        }

        // Keeping this item needs Bluetooth enabled in config and at least one bonded device. For
        // example, config enabled with zero bonded devices removes it.
        if (!peripheralManager.isBluetoothConfigEnabled() || peripheralManager.getBondedDevices().isEmpty()) {
            menu.removeItem(R.id.action_clear_paired_devices);
            CLog.i(TAG, "No bluetooth devices paired. Removing the clear paired devices option from the menu.");
        }

        if (!ConnectionUtils.areInAppUpdatesEnabled()) {
            menu.removeItem(R.id.action_check_for_updates);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case performs its action and then falls through to super for the return value.
        switch (item.getItemId()) {
            case R.id.contacts:
                CommonUtils.startActivityWithIntentAction(ACTION_OPEN_CONTACTS, this);
                break;
            case R.id.action_bluetooth_settings:

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
                break;
            case R.id.account:
                startActivity(new Intent(this, AccountActivity.class));
                break;
            case R.id.action_sign_in:
                ConnectCheckpointHelper.logVoiceLoginButtonPressCheckpoint();
                CommonUtils.startActivityWithIntentAction(ACTION_MESSENGER_REST_LOGIN, this);
                CLog.i(TAG, "Login Started from Voice.");
                break;
            case R.id.action_sign_out:

                // The menu showed this item based on broadcast receivers, but starting the logout
                // needs an activity that resolves the action. The log line is written whether or
                // not one was found.
                if ((new Intent(Constants.ACTION_MESSENGER_REST_LOGOUT).resolveActivity(getPackageManager())) != null) {
                    ConnectCheckpointHelper.logVoiceLogoutButtonPressCheckpoint();
                    CommonUtils.startActivityWithIntentAction(Constants.ACTION_MESSENGER_REST_LOGOUT, this);
                }
                CLog.i(TAG, "Logout Started from Voice.");
                break;
            case R.id.action_clear_paired_devices:
                // Remove the bonded devices and clear the option from the view
                PeripheralManager.getInstance().unPairAllDevices();
                // Rebuilds the menu so the now-empty bonded list removes this item.
                invalidateOptionsMenu();
                break;
            case R.id.action_check_for_updates:
                // Launch the in-app update prompt or resume an existing in-app update download
                ConnectVoiceUpdateManager.getInstance(this).requestOrResumeUpdate(this, currentFragment, true);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        PackageManager packageManager = getPackageManager();

        boolean messengerAppLogoutReceiverExists = !(packageManager.queryBroadcastReceivers(new Intent(Constants.ACTION_MESSENGER_REST_LOGOUT), 0).isEmpty());

        if (messengerAppLogoutReceiverExists) {

            // A null SSO auth object means no user is signed in. For example, null shows sign-in
            // and hides sign-out, and a non-null object does the reverse.
            boolean noUserSignedIn = VoiceSSOManager.getInstance().getSsoAuthObject() == null;

            menu.findItem(R.id.action_sign_in).setVisible(noUserSignedIn);

            menu.findItem(R.id.action_sign_out).setVisible(!noUserSignedIn);

        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With a null future, the toolbar shows a blank device extension. With a pending future, it
     * shows a blank extension now and fills it when the callback fires, giving two updates. With a
     * completed future, the callback runs immediately and there is one update. The method is
     * synchronized on the activity.
     */
    protected synchronized void loadToolbarDetails(@Nullable ListenableFuture<ConnectUser> connectUserFuture) {
        CLog.d(TAG, "loadToolbarDetails()");
        final ConnectionManager connectionManager = ConnectionManager.getInstance();

        if (connectUserFuture != null) {

            if (!connectUserFuture.isDone()) {
                CLog.d(TAG, "connectUserFuture is not done, setting my extension to blank.");
                setToolBarDetails(ConnectionUtils.getDeviceName(), null, connectionManager.getSsoUserExtension(),
                        connectionManager.getSsoUserDisplayName());
            }

            // directExecutor runs the callback on the thread that completes the future, or on this
            // thread if it is already done. That is safe for the views only because
            // setToolBarDetails posts its work to handler.
            Futures.addCallback(connectUserFuture, new FutureCallback<ConnectUser>() {
                @Override
                public void onSuccess(ConnectUser connectUser) {
                    CLog.d(TAG, "Successfully loaded device extension: " + connectUser.getExtension());
                    setToolBarDetails(ConnectionUtils.getDeviceName(), connectUser.getExtension(), connectionManager.getSsoUserExtension(),
                            connectionManager.getSsoUserDisplayName());
                }

                @Override
                public void onFailure(@NonNull Throwable t) {
                    CLog.w(TAG, "A failure occurred while attempting to log in and the extension will be set to blank.");
                    setToolBarDetails(ConnectionUtils.getDeviceName(), null, connectionManager.getSsoUserExtension(),
                            connectionManager.getSsoUserDisplayName());
                }
            }, MoreExecutors.directExecutor());
        } else {
            CLog.d(TAG, "connectUserFuture is null, setting my extension to blank.");
            setToolBarDetails(ConnectionUtils.getDeviceName(), null, connectionManager.getSsoUserExtension(),
                    connectionManager.getSsoUserDisplayName());
        }

    }

    /**
     * Set the toolbar details for the name, extension and location
     *
     * @param deviceName         The device name, shown with the device extension
     * @param deviceExtension    The device extension, used when there is no sso user extension
     * @param ssoUserExtension   If not empty, shown in the toolbar together with the sso display name
     * @param ssoDisplayUserName The sso user name shown with the sso user extension
     */
    private void setToolBarDetails(final String deviceName, final String deviceExtension, final String ssoUserExtension,
                                   final String ssoDisplayUserName) {

        // Every view change runs inside this posted task, whichever thread called this method.
        handler.post(() -> {
            String owningEntityName = ConnectionUtils.getOwningEntityName();

            // Location shows the owning entity name, or no_result when that name is empty.
            locationView.setText((StringUtils.isEmpty(owningEntityName)) ? getString(R.string.no_result) : owningEntityName);

            // The SSO extension takes precedence. For example, SSO "1234" with device "5678" shows
            // the SSO display name and 1234. An empty SSO value with device "5678" and an empty
            // device name shows no_result and 5678. If both are empty, both views show no_result.
            if (!StringUtils.isEmpty(ssoUserExtension)) {
                CLog.i(TAG, "Setting sso user extension: " + ssoUserExtension + " with sso userName " + ssoDisplayUserName);
                String setDisplayName = (StringUtils.isEmpty(ssoDisplayUserName)) ? getString(R.string.no_result) : ssoDisplayUserName.trim();
                setNameAndExtensionInToolbar(setDisplayName, ssoUserExtension);
            } else if (!StringUtils.isEmpty(deviceExtension)) {
                CLog.i(TAG, "Setting device extension: " + deviceExtension + " with device name " + deviceName);
                String setDisplayName = (StringUtils.isEmpty(deviceName)) ? getString(R.string.no_result) : deviceName;
                setNameAndExtensionInToolbar(setDisplayName, deviceExtension);
            } else {
                CLog.i(TAG, "Setting blank name and extension.");
                deviceUserNameView.setText(getString(R.string.no_result));
                extensionView.setText(getString(R.string.no_result));
            }
            // Rebuilding the menu after the user data changes recomputes sign-in and sign-out
            // visibility in onPrepareOptionsMenu.
            invalidateOptionsMenu();
        });

    }

    void setNameAndExtensionInToolbar(String name, String extension) {
        deviceUserNameView.setText(name);
        // The separator string is a format with two arguments, filled with the extension
        // abbreviation and then the extension.
        extensionView.setText(String.format(getString(R.string.toolbar_abbreviation_extension_separator), getString(R.string.toolbar_extension_abbreviation), extension));
    }

    @Override
    public void onDeviceAssociationLogin() {
        CLog.d(TAG, "onDeviceAssociationLogin()");
        // Posted through handler so the reload does not run inline in this callback.
        handler.post(() -> {
            ListenableFuture<ConnectUser> connectUserFuture = ConnectionManager.getInstance().getConnection().getCurrentUser();
            ConnectMainActivity.this.loadToolbarDetails(connectUserFuture);
        });
    }

    @Override
    public void onBackPressed() {
        // Go to the home screen instead of navigating back.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        // Starts the home screen in a new task instead of calling super, so the back key never
        // finishes this activity.
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }

}
