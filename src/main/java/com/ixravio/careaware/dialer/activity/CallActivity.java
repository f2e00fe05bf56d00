/*
 * Runs the call screen, switching between an incoming layout (caller details plus a swipe to
 * accept or decline) and an in-call layout (call list, end button, keypad and option bar) based on
 * the voice manager's call list and its primary and secondary calls. onResume and every voice
 * manager callback funnel into setViewAsPerActiveCall, which refreshes the audio toggles and
 * transfer buttons and then picks the terminating, incoming or in-call view. Clicks, swipes,
 * keypad keys and option bar choices become voice manager requests such as accept, end, hold,
 * mute, DTMF or transfer. The activity registers as voice listener and audio device listener in
 * onResume and unregisters in onPause. The proximity sensor is recomputed after call and audio
 * route changes. The typed keypad text is carried across recreation through the saved instance
 * state.
 */
package com.ixravio.careaware.dialer.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.ixravio.careaware.connect.common.compat.ActivityCompat;
import com.ixravio.careaware.dialer.R;
import com.ixravio.careaware.dialer.adapters.InCallInformationAdapter;
import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.connection.ConnectionStatus;
import com.ixravio.careaware.dialer.listener.VoiceUpdateListener;
import com.ixravio.careaware.dialer.model.Call;
import com.ixravio.careaware.dialer.model.CallDirection;
import com.ixravio.careaware.dialer.model.CallStatus;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.CommonUtils;
import com.ixravio.careaware.dialer.utils.ConnectCheckpointHelper;
import com.ixravio.careaware.dialer.utils.PeripheralManager;
import com.ixravio.careaware.dialer.utils.StringUtils;
import com.ixravio.careaware.dialer.view.CallAcceptRejectLayout;
import com.ixravio.careaware.dialer.view.CallKeypad;
import com.ixravio.careaware.dialer.view.CallOptionBar;
import com.ixravio.careaware.dialer.voice.VoiceManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.tracing.Trace;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An activity containing a view for the current outgoing or incoming call. This view will represent
 * the {@link VoiceManager#getPrimaryActiveCall()}.
 * <p>
 * This view has two modes:
 * - The incoming view, which launches when an incoming call is offered. The "swipe gesture" to accept or reject
 * the incoming call will be available. Once the call is accepted, this switches to the in-call state.
 * - The in-call view, which displays a dialpad, options (e.g. hold call, mute), call information, etc. The in-call
 * view gets replaced by the incoming view unless the call is accepted (typically through user input
 * such as pressing the accept call button).
 */
public class CallActivity extends ConnectBaseActivity implements
        View.OnClickListener,  VoiceUpdateListener, CallKeypad.CallKeypadListener, CallAcceptRejectLayout.SwipeListener {

    static final String TAG = CallActivity.class.getSimpleName();

    /**
     * Bundle key under which onSaveInstanceState stores the keypad text and onCreate reads it
     * back.
     */
    private static final String KEYPAD_TEXT = "keypadText";

    /**
     * The most calls this screen handles at once; two active calls outside a transfer force a
     * blind transfer, and a list of exactly this size is the only multi-call case
     * areTerminatingCallsHandled inspects.
     */
    private static final int MAX_CALLS = 2;
    /**
     * Boolean extra read by processIntent; when true, the primary call is accepted as soon as the
     * intent is delivered.
     */
    private static final String EXTRA_ANSWER_CALL = "com.ixravio.careaware.dialer.ANSWER_CALL";
    /**
     * Ignoring cheek presses keeps a face against the screen from pressing buttons, and
     * keep-screen-on stops the display from sleeping while this screen is shown.
     */
    private static final int WINDOW_FEATURE_FLAGS = WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    /**
     * Wait after a hold toggle before the hold button is re-enabled from voice manager state and
     * before another hold press is accepted.
     */
    private static final int CALL_HOLD_DELAY_MS = 500;

    //region View Refs
    @BindView(R.id.txt_caller_name_incoming_call)
    TextView callerIdDisplay;
    /**
     * Shown only for calls from a different SIP domain that carry a data server name.
     */
    @BindView(R.id.txtView_dataserver_name_incoming_call)
    TextView dataServerName;
    @BindView(R.id.incoming_call_note)
    TextView incomingCallNote;
    @BindView(R.id.end_call)
    ImageButton endCall;
    /**
     * Keypad used for DTMF; its KEYCODE_CLEAR key closes it and brings the in-call information
     * back.
     */
    @BindView(R.id.in_call_keypad)
    CallKeypad callKeypad;
    @BindView(R.id.in_call_information)
    View inCallInfoView;
    @BindView(R.id.call_information_container)
    RecyclerView recyclerView;
    /**
     * Swipe control for the incoming layout; this activity receives its swipes through
     * onActionPerformed.
     */
    @BindView(R.id.accept_reject_call)
    CallAcceptRejectLayout acceptRejectSliderView;
    @BindView(R.id.call_option_bar)
    CallOptionBar callOptionBar;
    @BindView(R.id.incoming_call_information)
    View incomingCallInfoView;
    /**
     * Visible and enabled only when updateTransferButtons allows completing a transfer in
     * progress.
     */
    @BindView(R.id.complete_transfer)
    TextView completeTransferButton;
    //endregion

    private String keypadText;
    /**
     * Feeds updateProximitySensorMode; while false the sensor is always disabled. onResume sets it
     * to true, and onPause sets it to the current proximity reading.
     */
    private boolean isForegroundActivityForProximity = false;
    /**
     * Handler used to re-enable the hold option after a delay.
     */
    private final Handler callHeldHandler = new Handler();
    /**
     * Guards against repeated hold toggles while a previous toggle is still settling.
     */
    private final AtomicBoolean isHoldInProgress = new AtomicBoolean(false);
    /**
     * Whether a blind transfer is required, i.e. two calls are active outside of a transfer.
     */
    private boolean requireBlindTransfer = false;
    /**
     * Releases the bound views in onDestroy; after that, every bound view field is null.
     */
    private Unbinder unbinder;

    /**
     * Creates an intent to display the Current Call view.
     *
     * @param context        the application context
     * @param isFromLauncher whether to add the MAIN action and LAUNCHER category to the intent
     * @return the intent needed to launch the Call View
     */
    public static Intent buildIntent(Context context, boolean isFromLauncher) {
        Intent intent = new Intent(context, CallActivity.class);
        // A new-task flag is required to start an activity from a non-activity context such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The launcher action and category are added only on request; otherwise the intent just
        // targets this activity explicitly.
        if (isFromLauncher) {
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }

        return intent;
    }

    /**
     * @param context        the application context
     * @param isFromLauncher whether to add the MAIN action and LAUNCHER category to the intent
     * @return intent containing extra: EXTRA_ANSWER_CALL
     * @see #buildIntent(Context, boolean)
     */
    public static Intent buildAnswerCallIntent(Context context, boolean isFromLauncher) {
        // Same intent as buildIntent, plus the answer flag, so the primary call is accepted on
        // delivery through onCreate or onNewIntent.
        Intent intent = buildIntent(context, isFromLauncher);
        intent.putExtra(EXTRA_ANSWER_CALL, true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window flags and the lock screen options are applied before the layout is inflated, so
        // the call screen can appear over the lock screen and turn the display on.
        getWindow().addFlags(WINDOW_FEATURE_FLAGS);
        ActivityCompat.setShowWhenLocked(this, true);
        ActivityCompat.setTurnScreenOn(this, true);

        setContentView(R.layout.activity_current_call);
        // Every bound view field is null until this bind runs, so all view setup comes after it.
        unbinder = ButterKnife.bind(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter draws its rows from the voice manager; setToInCallView refreshes it and
        // fails fast if it was not set here.
        recyclerView.setAdapter(
                new InCallInformationAdapter(ConnectApplication.getInstance().getVoiceManager()));
        callKeypad.setKeypadListener(this);
        // Number formatting is turned off here and again in onResume, after any restored keypad
        // text is applied.
        callKeypad.disableNumberFormatting();
        acceptRejectSliderView.resetSwipeOptions();
        acceptRejectSliderView.setSwipeListener(this);
        acceptRejectSliderView.startAnimatingChevrons();
        endCall.setOnClickListener(this);
        // Keypad, hold and transfer start disabled; setToInCallView and updateTransferButtons
        // enable them from the actual call state.
        callOptionBar.setItemEnabled(CallOptionBar.CallOptionBarItem.KEYPAD, false);
        callOptionBar.setItemEnabled(CallOptionBar.CallOptionBarItem.HOLD, false);
        callOptionBar.setItemEnabled(CallOptionBar.CallOptionBarItem.TRANSFER, false);
        callOptionBar.setClickListener(optionListener);
        completeTransferButton.setOnClickListener(this);
        Bitmap avatar = BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.icon_avatar);
        // The avatar is cropped using its own width as the size, then wrapped in a drawable for
        // the incoming layout's avatar view.
        Bitmap bitmap = CommonUtils.getCroppedBitmap(avatar, avatar.getWidth(), R.color.BackgroundDemo);
        ((ImageView) incomingCallInfoView.findViewById(R.id.avatar_view_incoming_call)).setImageDrawable(new BitmapDrawable(getResources(), bitmap));

        // restoring text when activity has been killed in background.
        if (savedInstanceState != null) {
            // Only stored here; onResume pushes it into the keypad once the view is live.
            keypadText = savedInstanceState.getString(KEYPAD_TEXT);
        }

        // Handles an answer request carried by the launch intent; later intents reach
        // processIntent through onNewIntent.
        processIntent(getIntent());

        // Asks the voice manager to cancel a pending transfer if it judges one should be
        // cancelled; onResume makes the same request with false.
        ConnectApplication.getInstance().getVoiceManager().cancelTransferIfNecessary(true);
    }

    @Override
    public void onResume() {
        CLog.d(TAG, "in onResume()");
        super.onResume();
        ConnectApplication.getInstance().getVoiceManager().cancelTransferIfNecessary(false);
        // From here until onPause, voice manager callbacks drive the view updates.
        ConnectApplication.getInstance().getVoiceManager().setVoiceUpdateListener(this);
        // The view is rebuilt on every resume, because call state may have changed while paused
        // with no listener registered.
        setViewAsPerActiveCall();
        isForegroundActivityForProximity = true;
        // Removed again in onPause, and also just before finishing in setViewAsPerActiveCall and
        // onCallTermination.
        PeripheralManager.getInstance().addAudioDeviceUpdateListener(audioDeviceUpdateListener);

        // Non-null only after a restore from saved state; it sets the keypad text without a
        // listener argument.
        if (keypadText != null) {
            callKeypad.setDialerText(keypadText, null);
        }

        callKeypad.disableNumberFormatting();
    }

    /**
     * Configures the view based upon the current call. This will switch between
     * the "in incoming view" and "in call" view.
     */
    @SuppressWarnings("ConstantConditions")
    void setViewAsPerActiveCall() {
        // Decision order: toggles and transfer buttons first, then terminating calls, then an
        // incoming primary, then an incoming secondary, then the in-call view. Example: primary
        // ESTABLISHED and secondary incoming RINGING gives the incoming view for the secondary
        // call; an empty list gives the ended view and then finish.
        CLog.d(TAG, "updating view with current active call information");
        VoiceManager voiceManager = ConnectApplication.getInstance().getVoiceManager();

        // The Bluetooth, speaker and mute toggles are re-read from the peripheral manager on every
        // refresh rather than kept locally.
        callOptionBar.setItemCheckedAndActivated(
                CallOptionBar.CallOptionBarItem.BLUETOOTH,
                PeripheralManager.getInstance().isBluetoothOn());
        callOptionBar.setItemCheckedAndActivated(
                CallOptionBar.CallOptionBarItem.SPEAKER,
                PeripheralManager.getInstance().isSpeakerOn());
        callOptionBar.setItemCheckedAndActivated(
                CallOptionBar.CallOptionBarItem.MUTE,
                PeripheralManager.getInstance().isMicrophoneMute());

        // Refreshed before the branch, so the transfer controls are updated on every path,
        // including the terminating one.
        updateTransferButtons();
        List<Call> callList = voiceManager.getCallList();
        CLog.d(TAG, "Call list size: " + callList.size());
        // True for an empty list or for a declined or remotely hung up call (see
        // areTerminatingCallsHandled); the ended view is then shown, but the activity finishes
        // only when no calls remain.
        if (areTerminatingCallsHandled(callList)) {
            showTerminatingCallView();
            if (callList.isEmpty()) {
                PeripheralManager.getInstance().removeAudioDeviceUpdateListener(audioDeviceUpdateListener);
                CLog.w(TAG, "There is no call during launch. Finishing");
                finish();
            }
        } else {
            // The primary call is checked before the secondary call, so when both are ringing
            // inbound, the primary call is shown.
            Call primaryCall = voiceManager.getPrimaryActiveCall();
            Call secondaryCall = voiceManager.getSecondaryActiveCall();
            // Only inbound calls in RINGING or EARLY_MEDIA get the swipe layout; an outbound call
            // that is ringing falls through to the in-call view.
            if ((primaryCall != null)
                    && (primaryCall.getCallStatus() == CallStatus.RINGING || primaryCall.getCallStatus() == CallStatus.EARLY_MEDIA)
                    && primaryCall.getCallDirection() == CallDirection.INCOMING) {
                // present in the Incoming ringing call layout
                CLog.d(TAG, "updating view with current incoming call information. primaryCall: " + primaryCall);
                setToIncomingCallView(primaryCall);
            } else if ((secondaryCall != null)
                    && (secondaryCall.getCallStatus() == CallStatus.RINGING || secondaryCall.getCallStatus() == CallStatus.EARLY_MEDIA)
                    && secondaryCall.getCallDirection() == CallDirection.INCOMING) {
                // present in the Incoming ringing call layout
                CLog.d(TAG, "updating view with second incoming call information. secondaryCall: " + secondaryCall);
                setToIncomingCallView(secondaryCall);
            } else {
                // With no primary call and no terminating call, the view is left unchanged.
                if (primaryCall != null) {
                    CLog.d(TAG, "updating view with current call information");
                    setToInCallView(primaryCall, secondaryCall);
                } else {
                    CLog.w(TAG, "There are no active calls. This probably means the 2 second end call delay is occurring.");
                }
            }
        }
    }

    void setToIncomingCallView(Call call) {
        CLog.d(TAG, "setToIncomingCallView(): " + call);
        // Throws a NullPointerException with this message when called with no call.
        Preconditions.checkNotNull(call, "Call object for incoming view cannot be null");
        incomingCallInfoView.setVisibility(View.VISIBLE);
        incomingCallNote.setText(R.string.incoming_call_note);

        // The swipe control is set up only when it is not already showing, so repeated refreshes
        // during ringing do not reset a swipe or restart the chevrons.
        if (acceptRejectSliderView.getVisibility() != View.VISIBLE) {
            // if we are accepting one of two incoming calls...
            acceptRejectSliderView.setIsSecondaryCall(ConnectApplication.getInstance().getVoiceManager().getSecondaryActiveCall() != null);
            acceptRejectSliderView.resetSwipeOptions();

            acceptRejectSliderView.setVisibility(View.VISIBLE);
            acceptRejectSliderView.startAnimatingChevrons();
        }

        inCallInfoView.setVisibility(View.GONE);
        callKeypad.hideWithAnimation();
        endCall.setVisibility(View.GONE);
        callerIdDisplay.setText(CommonUtils.getCallDisplay(call));
        // The data server name is shown only for a call outside the logged-in user's SIP domain
        // that has a non-empty name; otherwise it is hidden and its text is cleared, so a name
        // from an earlier call does not remain.
        if (!(CommonUtils.isSameAsLoggedInUserSipDomain(call.getSipDomain())) &&
                (!StringUtils.isEmpty(call.getDataServerName()))) {
            dataServerName.setVisibility(View.VISIBLE);
            dataServerName.setText(call.getDataServerName());
        } else {
            dataServerName.setVisibility(View.GONE);
            dataServerName.setText("");
        }

        // The timer lives inside the in-call information view and is stopped while the incoming
        // layout is up.
        Chronometer chronometer = inCallInfoView.findViewById(R.id.in_call_timer);

        if (chronometer != null) {
            chronometer.stop();
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void setToInCallView(Call primaryCall, final Call secondaryCall) {
        CLog.d(TAG, "setToInCallView(): primary call: " + primaryCall + " secondary call: " + secondaryCall);
        // Runs when the transition animation ends and leaves the in-call information visible.
        final AnimatorListenerAdapter finishAnimationListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (inCallInfoView != null) {
                    inCallInfoView.setVisibility(View.VISIBLE);
                } else {
                    CLog.e(TAG, "In Call Info View is null. Will not change its visibility.");
                }
            }
        };

        // Incoming pieces are hidden right away; the in-call information itself may still be
        // waiting on the transition below.
        incomingCallInfoView.setVisibility(View.GONE);
        acceptRejectSliderView.setVisibility(View.GONE);
        acceptRejectSliderView.stopAnimatingChevrons();
        endCall.setVisibility(View.VISIBLE);
        // Throws if onCreate did not install the adapter; otherwise the call rows are redrawn from
        // current voice manager data.
        Objects.requireNonNull(recyclerView.getAdapter(),
                "InCallInformationAdapter populated with VoiceManager data was not set in onCreate or is null.").notifyDataSetChanged();
        // Toggle the options appropriately
        callOptionBar.setItemEnabled(CallOptionBar.CallOptionBarItem.KEYPAD, primaryCall.getCallStatus() == CallStatus.ESTABLISHED);
        // Hold is enabled only when the voice manager allows it, and its checked state follows
        // whether the primary call is ON_HOLD.
        callOptionBar.setItemEnabled(CallOptionBar.CallOptionBarItem.HOLD, ConnectApplication.getInstance().getVoiceManager().shouldHoldBeEnabled());
        callOptionBar.setItemCheckedAndActivated(CallOptionBar.CallOptionBarItem.HOLD, primaryCall.getCallStatus() == CallStatus.ON_HOLD);
        // Check if the in-call view is not shown yet and run the transition animations
        if ((inCallInfoView.getVisibility() != View.VISIBLE) && (callKeypad.getVisibility() != View.VISIBLE || primaryCall.getCallStatus() != CallStatus.ESTABLISHED)) {
            // wait for the layout to complete to ensure that our views are completely set
            CommonUtils.executeOnGlobalLayout(inCallInfoView, () -> {
                callKeypad.hideWithAnimation();
                animateTransitionToInCall(finishAnimationListener);
            });
        }
    }

    /**
     * Example: one established call and no transfer gives a transfer button that is enabled and a
     * hidden complete button. Two calls outside a transfer set requireBlindTransfer, so transfer
     * stays enabled. Two calls in a transfer with requireBlindTransfer false show the complete
     * button and disable transfer.
     */
    private void updateTransferButtons() {
        VoiceManager voiceManager = ConnectApplication.getInstance().getVoiceManager();
        List<Call> allActiveCalls = voiceManager.getActiveCalls();
        // Despite its name, this list filters only by status (RINGING, EARLY_MEDIA or
        // UN_ESTABLISHED), so it counts calls still being set up in either direction.
        List<Call> activeOutgoingCalls = Lists.newArrayList(
                Iterables.filter(allActiveCalls, call -> call != null &&
                        (call.getCallStatus() == CallStatus.RINGING ||
                                call.getCallStatus() == CallStatus.EARLY_MEDIA ||
                                call.getCallStatus() == CallStatus.UN_ESTABLISHED)));

        // A blind transfer is required when two calls are active outside of a transfer
        if ((!voiceManager.isInTransfer()) && (allActiveCalls.size() == MAX_CALLS)) {
            // Set here only; with exactly two calls during a transfer, the earlier value is kept
            // rather than recomputed.
            requireBlindTransfer = true;
        } else if (allActiveCalls.size() < MAX_CALLS) {
            //don't align the variable state if active calls is 2 in order to support partial Blind
            // Transfer scenario
            requireBlindTransfer = false;
        }
        // Completing a transfer needs more than one active call, a transfer in progress and no
        // blind transfer requirement.
        boolean enableCompleteTransferButton = allActiveCalls.size() > 1 && voiceManager.isInTransfer()
                && !requireBlindTransfer;
        // Transfer is allowed with fewer than two calls and none still being set up, or whenever a
        // blind transfer is required.
        boolean enableTransferButton = (allActiveCalls.size() < MAX_CALLS && activeOutgoingCalls.size() == 0)
                || requireBlindTransfer;
        completeTransferButton.setEnabled(enableCompleteTransferButton);
        completeTransferButton.setVisibility(
                enableCompleteTransferButton ? View.VISIBLE : View.GONE);

        callOptionBar.setItemEnabled(CallOptionBar.CallOptionBarItem.TRANSFER, enableTransferButton);
        // The transfer item shows as checked for as long as the voice manager reports a transfer
        // in progress.
        callOptionBar.setItemCheckedAndActivated(CallOptionBar.CallOptionBarItem.TRANSFER, voiceManager.isInTransfer());
    }

    /**
     * Example: the list holds an ESTABLISHED primary and a secondary of HANG_UP_BY_OTHER_PARTY;
     * the statuses differ and the secondary is not ON_HOLD, so this returns true. If the secondary
     * were ON_HOLD, the loop would go on. Any DECLINED call returns true at once.
     */
    private boolean areTerminatingCallsHandled(List<Call> callList) {
        CLog.d(TAG, "areTerminatingCallsHandled:: called for call list: " + callList);

        if (callList.isEmpty()) {
            // An empty call list counts as terminated, so the caller shows the ended view and
            // finishes.
            return true;
        }

        VoiceManager voiceManager = ConnectApplication.getInstance().getVoiceManager();
        Call firstCall = voiceManager.getPrimaryActiveCall();
        Call secondCall = voiceManager.getSecondaryActiveCall();

        for (Call call : callList) {
            if (call.getCallStatus() == CallStatus.DECLINED) {
                return true; // other party declined the incoming call
            } else if (call.getCallStatus() == CallStatus.HANG_UP_BY_OTHER_PARTY) {
                // A remote hang up ends the screen outright when it is the only call in the list.
                if (callList.size() == 1) {
                    // other party ended the call
                    return true;
                } else if (callList.size() == MAX_CALLS && firstCall != null && secondCall != null) {
                    // other party declined the second incoming call.
                    if (firstCall.getCallStatus() != secondCall.getCallStatus() &&
                            secondCall.getCallStatus() != CallStatus.ON_HOLD) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void showTerminatingCallView() {
        // Only the note, timer, swipe control and end button change; the other panes stay as they
        // were, so the ended text shows over the current layout.
        incomingCallNote.setText(R.string.call_ended);
        acceptRejectSliderView.setVisibility(View.GONE);
        acceptRejectSliderView.stopAnimatingChevrons();
        Chronometer chronometer = inCallInfoView.findViewById(R.id.in_call_timer);

        if (chronometer != null) {
            chronometer.stop();
            chronometer.setText(R.string.call_ended);
        }

        endCall.setVisibility(View.GONE);
    }

    /**
     * Gets the time used to initialize the chronometer on the in-call state.
     *
     * @param call The call to obtain timing information from
     * @return the time in milliseconds to use as a base with {@link android.os.SystemClock#elapsedRealtime()}
     * in order to properly show the duration of the call.
     */
    @SuppressWarnings("all")
    @Trace
    private long getChronoBase(Call call) {
        // Converts the call's wall-clock start time to the elapsed-realtime clock used by the
        // chronometer. Example: a call that started 65,000 ms ago, with elapsedRealtime at
        // 1,000,000, gives a base of 935,000, so the timer reads 1:05.
        return SystemClock.elapsedRealtime() - (System.currentTimeMillis() - call.getCallStartTime().getTime());
    }

    /**
     * Animates the transition from the incoming view to the in-call view.
     *
     * @param adapter the adapter to be run once the animations complete.
     */
    private void animateTransitionToInCall(final AnimatorListenerAdapter adapter) {
        CLog.d(TAG, "Running animations to in-call");
        incomingCallInfoView.setVisibility(View.GONE);
        acceptRejectSliderView.setVisibility(View.GONE);
        acceptRejectSliderView.stopAnimatingChevrons();
        endCall.setVisibility(View.VISIBLE);
        // Visibility is set before the animation starts, so the fade below is what the user sees.
        inCallInfoView.setVisibility(View.VISIBLE);
        // start fully transparent, then fade and slide the in-call information in
        inCallInfoView.setAlpha(0);
        PropertyValuesHolder fade = PropertyValuesHolder.ofFloat(View.ALPHA, 0, 1);
        // The view slides up from 150 pixels below its resting place while fading from 0 to 1,
        // over the duration taken from resources.
        PropertyValuesHolder translate = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 150, 0);
        @SuppressWarnings("unchecked")
        ObjectAnimator toInCall = ObjectAnimator.ofPropertyValuesHolder(inCallInfoView, fade, translate)
                .setDuration(getResources().getInteger(R.integer.call_view_animation_duration_ms));
        toInCall.setInterpolator(new AccelerateDecelerateInterpolator());
        toInCall.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                CLog.d(TAG, "Finished animation");
                // Passes the end event to the caller's listener, which in setToInCallView leaves
                // the information view visible.
                adapter.onAnimationEnd(animation);
            }
        });
        toInCall.start();
    }

    @Override
    public void onClick(View v) {
        VoiceManager voiceManager = ConnectApplication.getInstance().getVoiceManager();

        switch (v.getId()) {
            case R.id.end_call:
                // Calls not yet answered (UN_ESTABLISHED, RINGING, EARLY_MEDIA) end as
                // TERMINATED_BY_SELF; every other status ends as HANG_UP_BY_SELF.
                Call primaryCall = voiceManager.getPrimaryActiveCall();
                if (primaryCall != null) {
                    switch (primaryCall.getCallStatus()) {
                        case UN_ESTABLISHED:
                            //$FALL-THROUGH$
                        case RINGING:
                            //$FALL-THROUGH$
                        case EARLY_MEDIA:
                            voiceManager.endCall(primaryCall, CallStatus.TERMINATED_BY_SELF);
                            break;
                        default:
                            voiceManager.endCall(primaryCall, CallStatus.HANG_UP_BY_SELF);
                    }
                } else {
                    CLog.w(TAG, "Primary call to end is null.");
                }
                break;
            case R.id.complete_transfer:
                // The transfer is completed only while the connection manager reports CONNECTED;
                // otherwise the click has no effect.
                if (ConnectionManager.getInstance().getConnectionStatus() == ConnectionStatus.CONNECTED) {
                    voiceManager.completeTransfer();
                }
                break;
            default:
                CLog.w(TAG, "Unknown view ID detected in onClick. Neglecting the click");
        }
    }

    @Override
    public void onIncomingCall(Call call) {
        CLog.d(TAG, "onIncomingCall:: Incoming call: " + call);
        // An incoming call may need the swipe layout, so the whole view is re-evaluated.
        setViewAsPerActiveCall();
    }

    @Override
    public void onCallTermination(Call call) {
        CLog.d(TAG, "onCallTermination:: Terminating call: " + call);
        List<Call> callList = ConnectApplication.getInstance().getVoiceManager().getCallList();
        // No calls left finishes the screen; one call left resyncs the view to it; with two or
        // more calls the view is left alone.
        if (callList.isEmpty()) {
            PeripheralManager.getInstance().removeAudioDeviceUpdateListener(audioDeviceUpdateListener);
            CLog.d(TAG, "Scheduling finish.");
            finish();
        } else if (callList.size() == 1) {
            // sync the UI to the other remaining call
            CLog.d(TAG, "One of the calls ended.  Setting view for remaining call.");
            setViewAsPerActiveCall();
        } else {
            CLog.w(TAG, "Ignoring onCallTermination as ending call is not the same as the primaryCall: " + ConnectApplication.getInstance().getVoiceManager().getPrimaryActiveCall());
        }
        // Recomputed on every termination, since the primary call, and so the sensor rule, may
        // have changed.
        updateProximitySensorMode();
    }

    @Override
    public void onActiveCallStatusChange(Call call) {
        CLog.d(TAG, "onActiveCallStatusChange(): " + call);
        // The view is always refreshed, but the proximity sensor is recomputed only when the
        // changed call is the primary one.
        setViewAsPerActiveCall();
        // sync up the proximity sensors based on the new call state
        Call primary = ConnectApplication.getInstance().getVoiceManager().getPrimaryActiveCall();
        // Uses the incoming call's equals, so the callback's call is expected to be non-null.
        if (call.equals(primary)) {
            updateProximitySensorMode();
        }
    }

    @Override
    public void onKeyPressed(CallKeypad keypad, int keyCode) {
        CLog.d(TAG, "keypad:onKeyPressed with keyCode " + keyCode);

        // Undoes the keypad option: the keypad hides and the information view fades back to full
        // alpha and stays visible.
        if (keyCode == KeyEvent.KEYCODE_CLEAR) {
            callKeypad.hideWithAnimation();
            inCallInfoView.animate().alpha(1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (inCallInfoView != null) {
                        inCallInfoView.setVisibility(View.VISIBLE);
                    } else {
                        CLog.e(TAG, "In Call Info View is null. Will not change its visibility.");
                    }
                }
            }).start();
        } else {
            // Every other key is sent as a DTMF tone on the primary call; with no primary call,
            // the key is only logged.
            Call primaryCall = ConnectApplication.getInstance().getVoiceManager().getPrimaryActiveCall();
            if (primaryCall != null) {
                ConnectApplication.getInstance().getVoiceManager().sendDTMFTone(primaryCall, keyCode, false);
            } else {
                CLog.w(TAG, "primary call is null. Cannot send DTMF tones.");
            }
        }
    }

    /**
     * Example: an outbound ESTABLISHED call in the foreground, with speaker and Bluetooth off,
     * enables the sensor. With no primary call, the status becomes ERROR, which fails rule (c) and
     * disables it. A ringing inbound call also disables it.
     */
    void updateProximitySensorMode() {
        Call primaryCall = ConnectApplication.getInstance().getVoiceManager().getPrimaryActiveCall();
        CallDirection direction = primaryCall != null ? primaryCall.getCallDirection() : null;
        // ERROR stands in for a missing call, so rule (c) below disables the sensor.
        CallStatus status = primaryCall != null ? primaryCall.getCallStatus() : CallStatus.ERROR;

        // disable proximity sensor if
        // a) isForegroundActivityForProximity == false
        // b) (call->isIncoming() == true && (call->isUnestablished() || call->isRinging())) == true
        // c) !(call->isUnestablished() || call->isRinging() || call->isEstablished() || call->isOnHold()) == true
        // d) PeripheralManager.getInstance()->isSpeakerOn() == true
        // e) PeripheralManager.getInstance()->isBluetoothOn() == true
        // enable otherwise
        boolean disableProximity = !isForegroundActivityForProximity
                | (direction == CallDirection.INCOMING && (status == CallStatus.UN_ESTABLISHED || status == CallStatus.RINGING))
                | !(status == CallStatus.UN_ESTABLISHED || status == CallStatus.RINGING || status == CallStatus.ESTABLISHED || status == CallStatus.ON_HOLD)
                | PeripheralManager.getInstance().isSpeakerOn()
                | PeripheralManager.getInstance().isBluetoothOn();

        if (disableProximity) {
            // Any one of the five conditions is enough to turn the sensor off.
            PeripheralManager.getInstance().disableProximitySensor();
        } else {
            PeripheralManager.getInstance().enableProximitySensor();
        }
    }

    @Override
    public void onActionPerformed(CallAcceptRejectLayout.SwipeListener.SwipeAction action) {
        // Both swipe directions act on the primary call as it is at the moment of the swipe.
        Call primaryCall = ConnectApplication.getInstance().getVoiceManager().getPrimaryActiveCall();

        switch (action) {
            case ACTION_RIGHT_TO_ANSWER:
                CLog.d(TAG, "User swiped right to accept call: " + primaryCall);
                if (primaryCall != null) {
                    // acceptCall returns false when the call could not be accepted.
                    if (!ConnectApplication.getInstance().getVoiceManager().acceptCall(primaryCall)) {
                        // The call couldn't be accepted so reset the swipe options, so we can try it again
                        acceptRejectSliderView.resetSwipeOptions();
                    }
                } else {
                    CLog.w(TAG, "Call to accept is null.");
                }
                break;
            case ACTION_LEFT_TO_END:
                CLog.d(TAG, "User swiped left to reject call: " + primaryCall);
                if (primaryCall != null) {
                    // Rejecting an incoming call ends it with DECLINED, the status
                    // areTerminatingCallsHandled treats as terminating.
                    ConnectApplication.getInstance().getVoiceManager().endCall(primaryCall, CallStatus.DECLINED);
                } else {
                    CLog.w(TAG, "Call to decline is null");
                }
                break;
            default:
                CLog.w(TAG, "Unknown action received");
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Pairs with KEYPAD_TEXT in onCreate, so typed DTMF digits survive recreation.
        bundle.putString(KEYPAD_TEXT, callKeypad.getDialerText());
        CLog.d(TAG, "onSaveInstanceState");
    }

    @Override
    public void onPause() {
        CLog.d(TAG, "In onPause()");
        // Clearing the listener stops voice callbacks from touching this view while paused;
        // onResume re-registers it and rebuilds the view.
        ConnectApplication.getInstance().getVoiceManager().setVoiceUpdateListener(null);
        // Stays true only while the proximity sensor reads positive; otherwise the recomputation
        // below turns the sensor off.
        isForegroundActivityForProximity = PeripheralManager.getInstance().isProximityPositive();
        PeripheralManager.getInstance().removeAudioDeviceUpdateListener(audioDeviceUpdateListener);
        // Runs after the flag and listener changes, so the sensor reflects the paused state.
        updateProximitySensorMode();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Watch this activity for leaks
        ConnectApplication.getInstance().getRefWatcher().watch(this);
        // The hold button's delayed refresh must not run once the views are unbound, nor the
        // chevron loop go on.
        callHeldHandler.removeCallbacksAndMessages(null);
        acceptRejectSliderView.stopAnimatingChevrons();
        // Called after the pending hold callback and the chevron loop are stopped, since both
        // touch bound views.
        unbinder.unbind();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back press is intentionally ignored
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An activity that is already running receives answer intents here instead of in onCreate.
        processIntent(intent);
    }

    void processIntent(Intent intent) {
        // A null intent, or one without the extra, is ignored; the extra defaults to false.
        if (intent != null && intent.getBooleanExtra(EXTRA_ANSWER_CALL, false)) {
            VoiceManager voiceManager = ConnectApplication.getInstance().getVoiceManager();
            Call call = voiceManager.getPrimaryActiveCall();
            if (call != null) {
                voiceManager.acceptCall(call);
            } else {
                CLog.e(TAG, "Attempted to accept call when there is no active call");
            }
            // The extra is removed after handling, so processing the same intent object again does
            // not accept a second time.
            intent.removeExtra(EXTRA_ANSWER_CALL);
        }
    }

    /**
     * The audio device update listener is used to track changes to the current audio route, such
     * as if a bluetooth headset had been connected or if the call's audio was routed to the speaker.
     */
    private final PeripheralManager.AudioDeviceUpdateListener audioDeviceUpdateListener = new PeripheralManager.AudioDeviceUpdateListener() {
        @Override
        public void onPairedBluetoothDevicesChanged(Set<BluetoothDevice> bluetoothDevices) {
            // For the call view, we don't need to do anything for this particular call back.
        }

        @Override
        public void onConnectedBluetoothDeviceChange(String deviceName) {
            // The Bluetooth option's checkbox, whose label shows the connected device name.
            AppCompatCheckBox callOptionsBluetooth = callOptionBar.findViewById(R.id.call_options_bluetooth);
            // update the UI label for this button to say the paired Bluetooth device
            if (deviceName != null) {
                callOptionsBluetooth.setText(deviceName);
                callOptionBar.setItemEnabled(CallOptionBar.CallOptionBarItem.BLUETOOTH, true);
                ConnectCheckpointHelper.logCallBluetoothCheckpoint(true, true);
            } else {
                callOptionsBluetooth.setText(R.string.call_options_bluetooth);
                callOptionBar.setItemEnabled(CallOptionBar.CallOptionBarItem.BLUETOOTH, false);
                ConnectCheckpointHelper.logCallBluetoothCheckpoint(false, true);
            }
        }

        @Override
        public void onAudioDeviceChange(int newActiveAudioDevice) {
            // Speaker and Bluetooth are marked as mutually exclusive, and any other device clears
            // both.
            switch (newActiveAudioDevice) {
                case PeripheralManager.AudioDevice.SPEAKER:
                    // the audio is going through the speaker.
                    callOptionBar.setItemCheckedAndActivated(CallOptionBar.CallOptionBarItem.SPEAKER, true);
                    callOptionBar.setItemCheckedAndActivated(CallOptionBar.CallOptionBarItem.BLUETOOTH, false);
                    break;
                case PeripheralManager.AudioDevice.BLUETOOTH:
                    // the audio is going through bluetooth.
                    callOptionBar.setItemCheckedAndActivated(CallOptionBar.CallOptionBarItem.SPEAKER, false);
                    callOptionBar.setItemCheckedAndActivated(CallOptionBar.CallOptionBarItem.BLUETOOTH, true);
                    break;
                default:
                    // neither the speaker nor bluetooth is in use.
                    callOptionBar.setItemCheckedAndActivated(CallOptionBar.CallOptionBarItem.SPEAKER, false);
                    callOptionBar.setItemCheckedAndActivated(CallOptionBar.CallOptionBarItem.BLUETOOTH, false);
                    break;
            }

            // Speaker and Bluetooth are both disabling conditions for the proximity sensor, so
            // every route change recomputes it.
            updateProximitySensorMode();
        }
    };

    /**
     * The call option listener listens to clicks on the option bar. For Connect, it uses this to
     * determine what should be done with the call.
     */
    private final CallOptionBar.CallOptionBarListener optionListener = new CallOptionBar.CallOptionBarListener() {
        @Override
        public void onCallOptionClick(CallOptionBar.CallOptionBarItem option, boolean checked) {
            VoiceManager voiceManager = ConnectApplication.getInstance().getVoiceManager();

            switch (option) {
                case KEYPAD:
                    // Showing the keypad recolours its rows and dialer area and fades the
                    // information view out to GONE; setToInCallView relies on that hidden state,
                    // and KEYCODE_CLEAR reverses it.
                    callKeypad.showWithAnimation();
                    findViewById(R.id.keys_row_1).setBackgroundColor(ContextCompat.getColor(CallActivity.this, R.color.keypad_background));
                    findViewById(R.id.keys_row_2).setBackgroundColor(ContextCompat.getColor(CallActivity.this, R.color.keypad_background));
                    findViewById(R.id.keys_row_3).setBackgroundColor(ContextCompat.getColor(CallActivity.this, R.color.keypad_background));
                    findViewById(R.id.keys_row_4).setBackgroundColor(ContextCompat.getColor(CallActivity.this, R.color.keypad_background));
                    findViewById(R.id.dialer_area).setBackgroundColor(ContextCompat.getColor(CallActivity.this, R.color.keypad_background));
                    inCallInfoView.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (inCallInfoView != null) {
                                inCallInfoView.setVisibility(View.GONE);
                            } else {
                                CLog.e(TAG, "In Call Info View is null. Will not change its visibility.");
                            }
                        }
                    }).start();
                    break;
                case MUTE:
                    // Example: the user checks mute (checked is true), but setMicrophoneMute
                    // fails; checked flips to false, the box is unchecked, and it is marked not
                    // activated.
                    if (!voiceManager.setMicrophoneMute(checked)) {
                        // the mute call failed; the button goes back to the microphone's state.
                        checked = !checked;
                        callOptionBar.setItemChecked(CallOptionBar.CallOptionBarItem.MUTE, checked);
                    }

                    // The activated look follows the microphone's state.
                    callOptionBar.setItemActivated(CallOptionBar.CallOptionBarItem.MUTE, checked);
                    break;
                case SPEAKER:
                    voiceManager.toggleSpeakerphone();
                    break;
                case HOLD:
                    Call call = voiceManager.getPrimaryActiveCall();
                    // The first press sets the flag, and any press before the delayed reset is
                    // dropped. Example: presses 200 ms apart trigger one toggle.
                    if (call == null || !isHoldInProgress.compareAndSet(false, true)) {
                        CLog.w(TAG, "Call to hold (primary call) is either null or the action was performed too soon" +
                                " after the previous toggleHold press.");
                        break;
                    }
                    voiceManager.toggleHoldCall(call, false);
                    // The checked state is read from the call's status right after the toggle
                    // request.
                    callOptionBar.setItemCheckedAndActivated(
                            CallOptionBar.CallOptionBarItem.HOLD,
                            call.getCallStatus() == CallStatus.ON_HOLD);

                    // refresh the hold button state and allow another toggle after the delay
                    callHeldHandler.postDelayed(() -> {
                        callOptionBar.setItemEnabled(
                                CallOptionBar.CallOptionBarItem.HOLD,
                                voiceManager.shouldHoldBeEnabled());
                        isHoldInProgress.set(false);
                    }, CALL_HOLD_DELAY_MS);
                    break;
                case TRANSFER:
                    // Transfer starts only with exactly one active call or when a blind transfer
                    // is required; otherwise the click does nothing.
                    if (voiceManager.getActiveCalls().size() == 1 || requireBlindTransfer) {
                        voiceManager.initiateCallTransfer(CallActivity.this);
                    }
                    break;
                case BLUETOOTH:
                    voiceManager.toggleBluetooth();
                    break;
                default:
                    CLog.w(TAG, "A CallOptionBarItem was sent but not handled. Value of item is " + option.name());
                    break;
            }
        }
    };
}
