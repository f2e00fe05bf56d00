package com.ixravio.careaware.dialer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixravio.careaware.dialer.R;
import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.connection.ConnectionUtils;
import com.ixravio.careaware.dialer.model.AppSwitchInfo;
import com.ixravio.careaware.dialer.model.CallAction;
import com.ixravio.careaware.dialer.model.CallRecord;
import com.ixravio.careaware.dialer.model.SipAddress;
import com.ixravio.careaware.dialer.model.contact.DirectorySearchResponse;
import com.ixravio.careaware.dialer.notification.CallNotificationManager;
import com.ixravio.careaware.dialer.request.RequestCache;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.CommonUtils;
import com.ixravio.careaware.dialer.utils.Constants;
import com.ixravio.careaware.dialer.utils.StringUtils;
import com.ixravio.careaware.dialer.view.CallKeypad;
import com.ixravio.careaware.dialer.voice.VoiceManager;
import com.ixravio.careaware.dialer.voice.database.CallHistoryDAO;
import com.ixravio.ion.util.Validate;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity for placing new calls.
 */
public class DialerActivity extends ConnectBaseActivity implements CallKeypad.CallKeypadListener, View.OnClickListener {

    /**
     * Logcat tag
     */
    private static final String TAG = "DialerActivity";

    /**
     * Keypad instance state.
     */
    private static final String KEYPAD_TEXT = "keypadText";

    /**
     * Maximum number of active calls allowed.
     */
    public static final int MAX_CALLS = 2;

    /**
     * Intent extra key for SIP user address.
     */
    public static final String EXTRA_SIP_ADDRESS = "sipAddress";

    /**
     * Intent extra key for the data server name for call.
     */
    public static final String EXTRA_DATASERVER_NAME = "dataServerName";

    /**
     * Intent extra key for user display name.
     */
    public static final String EXTRA_DISPLAY_NAME = "displayName";

    /**
     * Intent extra key whether to remove the missed call notification.
     */
    public static final String EXTRA_CLEAR_NOTIFICATION = "clearNotification";

    /**
     * Intent extra key for the action to take with the call.
     */
    public static final String EXTRA_CALL_ACTION = "callAction";

    /**
     * The phone call keypad.
     */
    @BindView(R.id.call_keypad)
    CallKeypad keypad;

    /**
     * Navigates back to the home screen when clicked.
     */
    @BindView(R.id.keypad_navigation_previous)
    ImageView homeButton;

    /**
     * Button to open the user's contacts
     */
    @BindView(R.id.contacts_button)
    ImageView contactsButton;

    /**
     * Contact name while an outgoing call is being placed.
     */
    @BindView(R.id.contact_name_view)
    TextView contactNameView;

    /**
     * Called out number when a call is being placed.
     */
    @BindView(R.id.dialer_text)
    EditText dialerText;

    /**
     * Displayed name of the user to contact.
     */
    private String displayName;

    /**
     * Uri address of the user to contact.
     */
    private SipAddress sipAddress;

    /**
     * The text shown on the keypad.
     */
    private String keypadText;

    /**
     * The prefix to append to the external call
     */
    private String externalPrefix;

    /**
     * The data server name for call.
     */
    private String dataServerName;

    /**
     * Info about the app that was switched from prior to making the call
     */
    private AppSwitchInfo appSwitchInfo;

    /**
     * The latest call record that has been placed on this device.
     */
    private CallRecord lastDialedCallRecord;

    /**
     * The future to retrieve the last dialed call record.
     */
    private ListenableFuture<CallRecord> lastDialedCallRecordFuture;

    /**
     * Flag to set if the number should be cleared after placing the outgoing call.
     */
    private boolean clearText = false;

    /**
     * Flag to set if we should clear the missed call notification on resume.
     */
    private final AtomicBoolean clearNotification = new AtomicBoolean(false);

    /**
     * the call action
     */
    private CallAction callAction;

    /**
     * Whether or not the device is configured to perform blind transfer
     */
    private final boolean isSetToBlindTransfer = ConnectionUtils.isBlindTransfer();

    /**
     * Intent action that opens the contacts
     */
    private static final String ACTION_OPEN_CONTACTS = "com.ixravio.careaware.messenger.OPEN_CONTACTS";

    /**
     * Instance state key indicating that the text should be cleared
     */
    private static final String CLEAR_TEXT = "clearText";

    /**
     * Reads the launch extras. A missing address leaves sipAddress and keypadText null, and a
     * missing call action falls back to KEYPAD.
     */
    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        CLog.d(TAG, "OnCreate");
        setContentView(R.layout.activity_dialer);
        ButterKnife.bind(this);
        String address = getIntent().getStringExtra(EXTRA_SIP_ADDRESS);
        sipAddress = address != null ? new SipAddress(address) : null;
        dataServerName = getIntent().getStringExtra(EXTRA_DATASERVER_NAME);
        externalPrefix = getIntent().getStringExtra(Constants.EXTRA_EXTERNAL_PREFIX);
        keypadText = sipAddress != null ? sipAddress.getNumber() : null;
        displayName = getIntent().getStringExtra(EXTRA_DISPLAY_NAME);
        clearNotification.set(getIntent().getBooleanExtra(EXTRA_CLEAR_NOTIFICATION, false));
        // Removing the extra means a later read of the same intent does not clear the missed call
        // notification again.
        getIntent().removeExtra(EXTRA_CLEAR_NOTIFICATION);
        CallAction action = (CallAction) getIntent().getSerializableExtra(EXTRA_CALL_ACTION);
        callAction = action != null ? action : CallAction.KEYPAD;
        if (callAction == CallAction.APP_SWITCH) {
            // App switch info is kept only for APP_SWITCH launches; other actions leave it unset.
            appSwitchInfo = getIntent().getParcelableExtra(Constants.EXTRA_APP_SWITCH_INFO);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CLog.d(TAG, "onResume");
        // The last dialed record is fetched again on every resume, since a call may have been
        // placed while the activity was hidden.
        updateLastDialedNumberAvailability();
        final VoiceManager voiceManager = ConnectApplication.getInstance().getVoiceManager();
        boolean pagerCalledHistory = getIntent().getBooleanExtra(ConnectMainActivity.EXTRA_VIEW_PAGER_CALL_HISTORY, false);
        dialerText.setFocusableInTouchMode(true);
        dialerText.setCursorVisible(false);

        //Go to the call activity if the following are true 1 there are active calls
        //2 we are not in the case where we have 1 call and there is a transfer happening and 3 we did not request the history through the view pager
        if ((!pagerCalledHistory) && !voiceManager.getActiveCalls().isEmpty()
                && (!(voiceManager.isInTransfer() || (callAction == CallAction.APP_SWITCH)) ||
                        (voiceManager.canRetrieveCallDuringTransfer() && voiceManager.getActiveCalls().size() < MAX_CALLS))) {
            // In this branch no keypad or button listeners are attached, so the keypad stays inert
            // until the next resume.
            startActivity(CallActivity.buildIntent(this, true));
        } else {
            keypad.setKeypadListener(this);
            homeButton.setOnClickListener(this);

            // The contacts button is hidden when no installed app handles the action, so a click
            // never starts an intent nothing can resolve.
            if (!CommonUtils.doesPackageManagerHandleIntentAction(ACTION_OPEN_CONTACTS)) {
                contactsButton.setVisibility(View.GONE);
            } else {
                contactsButton.setVisibility(View.VISIBLE);
                contactsButton.setOnClickListener(this);
            }

            // After a call or transfer succeeds the display is cleared, and this takes priority
            // over any restored keypadText.
            if (clearText) {
                keypad.clearTextDisplay();
            } else if (keypadText != null && !keypadText.equals(keypad.getDialerText())) {
                keypad.setDialerText(keypadText, null);
                if (displayName != null && sipAddress != null) {
                    // The name passed in is cached against the address, but only when both a name
                    // and an address were given.
                    RequestCache.addToUserCache(sipAddress, new DirectorySearchResponse(displayName, keypadText, dataServerName, sipAddress.getDomain()));
                }
                // Without an address, one is built from the raw keypad text so a contact name can
                // still be shown.
                keypad.setContactName(sipAddress != null ? sipAddress : new SipAddress(keypadText));
            }
            // compareAndSet removes the notification at most once for each time the flag is set.
            if (clearNotification.compareAndSet(true, false)) {
                CallNotificationManager.getInstance().removeMissedCallNotification();
            }
        }
        ConnectApplication.getInstance().setAppInForeground(true);
    }

    @Override
    public void onPause() {
        CLog.d(TAG, "OnPause");
        // The typed text is kept so the next onResume can put it back on the keypad.
        keypadText = keypad.getDialerText();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // These are the listeners set in onResume, so a stopped activity does not react to clicks.
        keypad.setOnClickListener(null);
        homeButton.setOnClickListener(null);
        contactsButton.setOnClickListener(null);
        lastDialedCallRecordFuture = null;
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null address is left out of the bundle, and onRestoreInstanceState then reads it back
        // as null.
        if (sipAddress != null) {
            outState.putString(EXTRA_SIP_ADDRESS, sipAddress.getSipAddress());
        }
        outState.putString(EXTRA_DISPLAY_NAME, displayName);
        outState.putString(Constants.EXTRA_EXTERNAL_PREFIX, externalPrefix);
        outState.putBoolean(CLEAR_TEXT, clearText);
        outState.putString(KEYPAD_TEXT, keypad.getDialerText());
        CLog.d(TAG, "onSaveInstanceState");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        CLog.d(TAG, "onRestoreInstanceState");
        String address = savedInstanceState.getString(EXTRA_SIP_ADDRESS);
        sipAddress = address != null ? new SipAddress(address) : null;
        displayName = savedInstanceState.getString(EXTRA_DISPLAY_NAME);
        // A missing key restores as false or null.
        clearText = savedInstanceState.getBoolean(CLEAR_TEXT);
        keypadText = savedInstanceState.getString(KEYPAD_TEXT);
        externalPrefix = savedInstanceState.getString(Constants.EXTRA_EXTERNAL_PREFIX);
    }

    /**
     * Only the address, name and notification flag come from the new intent. callAction,
     * dataServerName and externalPrefix keep their earlier values. setIntent is not called, so
     * getIntent() in onResume still returns the launching intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CLog.d(TAG, "onNewIntent");
        String address = intent.getStringExtra(EXTRA_SIP_ADDRESS);
        sipAddress = address != null ? new SipAddress(address) : null;
        keypadText = sipAddress != null ? sipAddress.getNumber() : null;
        displayName = intent.getStringExtra(EXTRA_DISPLAY_NAME);
        // Reset so the new address is shown on resume instead of a cleared display.
        clearText = false;
        clearNotification.set(intent.getBooleanExtra(EXTRA_CLEAR_NOTIFICATION, false));
        intent.removeExtra(EXTRA_CLEAR_NOTIFICATION);
    }

    /**
     * Pressing call on an empty keypad loads the last dialed record instead of dialing, and a
     * second press dials it. Any other key code drops the previous address context, so the typed
     * digits are dialed as a plain keypad number.
     */
    @Override
    public void onKeyPressed(CallKeypad keypad, int keyCode) {
        CLog.v(TAG, "keypad:onKeyPressed with keyCode " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
                String number = keypad.getDialerText();
                if (StringUtils.isEmpty(number)) {
                    if (lastDialedCallRecord != null) {
                        sipAddress = new SipAddress(lastDialedCallRecord.getSipAddress());
                        this.keypad.setDialerText(sipAddress.getNumber(), sipAddress.getNumber().length());
                        this.keypad.setContactName(sipAddress);
                        dataServerName = lastDialedCallRecord.getCallDataServerName();
                        externalPrefix = lastDialedCallRecord.getCallExternalPrefix();
                        appSwitchInfo = null; //Do not support app switch history
                        // HISTORY lets the next press use the record's address as-is, as long as
                        // it has a domain.
                        callAction = CallAction.HISTORY;
                    } else {
                        CLog.w(TAG, "Ignoring attempt to dial an empty string");
                    }
                } else {
                    CLog.d(TAG, "Dialing: " + number);
                    final VoiceManager voiceManager = ConnectApplication.getInstance().getVoiceManager();
                    // displayName becomes an empty string, not null, when no contact name is
                    // shown.
                    displayName = StringUtils.isEmpty(contactNameView.getText()) ? "" : contactNameView.getText().toString();
                    // An address with a domain that arrived by intent or history is dialed as-is.
                    // KEYPAD input is always rebuilt from the typed text.
                    if (sipAddress != null && sipAddress.hasDomain() && callAction != CallAction.KEYPAD) {
                        // A transfer goes blind only while a transfer is in progress, and only
                        // when the device is set to blind transfer or MAX_CALLS (2) calls are
                        // active.
                        if ((isSetToBlindTransfer || voiceManager.getActiveCalls().size() == MAX_CALLS) && voiceManager.isInTransfer()) {
                            clearText = voiceManager.blindTransfer(sipAddress.getSipAddress());
                        } else {
                            clearText = voiceManager.makeCall(sipAddress.getSipAddress(), displayName, dataServerName,
                                    callAction, externalPrefix, appSwitchInfo);
                        }
                    } else {
                        sipAddress = new SipAddress(number);
                        // With 2 or more active calls this branch goes to blind transfer whatever
                        // the transfer state is.
                        if ((isSetToBlindTransfer && voiceManager.isInTransfer()) || voiceManager.getActiveCalls().size() >= MAX_CALLS) {
                            clearText = voiceManager.blindTransfer(sipAddress.getSipAddress());
                        } else {
                            clearText = voiceManager.makeCall(sipAddress.getSipAddress(), displayName, null,
                                    callAction, null, null);
                        }
                    }
                    // clearText holds whether the call or transfer was accepted. The activity
                    // closes after an accepted transfer, and always for app switch calls.
                    if ((voiceManager.isInTransfer() && clearText) || CallAction.APP_SWITCH.equals(callAction)) {
                        finish();
                    }
                }
                break;
            default:
                this.sipAddress = null;
                this.appSwitchInfo = null;
                this.dataServerName = null;
                this.externalPrefix = null;
                this.callAction = CallAction.KEYPAD;
                CLog.d(TAG, "Unknown keycode detected");
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contacts_button:
                CommonUtils.startActivityWithIntentAction(ACTION_OPEN_CONTACTS, this);
                finish();
                break;
            case R.id.keypad_navigation_previous:
                // Leaving through the home button cancels any pending transfer before finishing.
                ConnectApplication.getInstance().getVoiceManager().cancelTransferIfNecessary(true);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Builds an intent to launch this activity.
     * 
     * @param activity 
     *              The activity to launch from. Must not be null.
     * @return The intent to start this activity.
     */
    public static Intent buildIntent(Context activity) {
        return buildIntentWithNumberAndName(activity, null, null, null, CallAction.KEYPAD, null, null);
    }

    /**
     * Builds an intent to launch this activity with a call action
     *
     * @param activity
     *              The activity to launch from. Must not be null.
     * @param sipAddress
     *              Sip address of the user to call. May be null.
     * @param displayName
     *              Either the IDN provided name of the caller, or the name of the
     *              contact selected, or phone number if no name associated with the contact.
     * @param dataServerName
     *              Server name for call server.
     * @param callAction
     *              The call action for the activity; defaults to KEYPAD if null.
     * @param externalPrefix
     *              External prefix to prepend to the dialed number
     * @param appSwitchInfo
     *              Info about the jump to another app if this call was made from such a jump
     * @return The intent to start this activity.
     */
    public static Intent buildIntentWithNumberAndName(Context activity, String sipAddress, String displayName, String dataServerName,
                                                      CallAction callAction, String externalPrefix, AppSwitchInfo appSwitchInfo) {
        Validate.notNull(activity, "activity from buildIntent");
        Intent intent = new Intent(activity, DialerActivity.class);
        // REORDER_TO_FRONT brings an existing instance forward, so the extras reach onNewIntent
        // rather than onCreate.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // A null action is stored as KEYPAD, so onCreate always reads a value written by this
        // builder.
        intent.putExtra(EXTRA_CALL_ACTION, callAction != null ? callAction : CallAction.KEYPAD);
        intent.putExtra(EXTRA_SIP_ADDRESS, sipAddress);
        intent.putExtra(EXTRA_DISPLAY_NAME, displayName);
        intent.putExtra(EXTRA_DATASERVER_NAME, dataServerName);
        intent.putExtra(Constants.EXTRA_EXTERNAL_PREFIX, externalPrefix);
        intent.putExtra(Constants.EXTRA_APP_SWITCH_INFO, appSwitchInfo);
        return intent;
    }

    /**
     * updates the last dialed call record available
     */
    private void updateLastDialedNumberAvailability() {
        // Cancelling the earlier fetch keeps a slow older result from overwriting a newer one.
        if (lastDialedCallRecordFuture != null) {
            lastDialedCallRecordFuture.cancel(true);
        }
        lastDialedCallRecordFuture = CallHistoryDAO.getInstance().fetchLatestCallRecord();
        // With the direct executor the callback runs on the thread that completes the future, or
        // on the calling thread if it has already completed.
        Futures.addCallback(lastDialedCallRecordFuture,
                new FutureCallback<CallRecord>() {
                    @Override
                    public void onSuccess(CallRecord result) {
                        lastDialedCallRecord = result;
                        // A null result means there is no call history, so the keypad is told
                        // there is no record to redial.
                        keypad.setHasLastDialedRecord(result != null);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        lastDialedCallRecord = null;
                        keypad.setHasLastDialedRecord(false);
                        CLog.e(TAG, "Error retrieving latest call record.", t);
                    }
                }, MoreExecutors.directExecutor());
    }
}
