/*
 * Implements the in-call keypad as a LinearLayout that inflates the keypad layout and wires up the
 * digit, dial, delete and close buttons. Each digit press reports a key code, parsed from the
 * button's tag, to the CallKeypadListener. Touch down and up on a digit start and stop its DTMF
 * tone, and the digit is inserted at the cursor or at the end. setDialerText stores the
 * unformatted number in numberToBeDialed, formats its base part asynchronously, appends the
 * remaining digits and maps the cursor back with calculatePosition. Each edit restarts a 500 ms
 * delayed contact lookup on a single-thread scheduler, and the result is written to
 * contactNameView on the main thread. The scheduler is shut down on detach and recreated on
 * attach.
 */
package com.ixravio.careaware.dialer.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.ixravio.careaware.dialer.R;
import com.ixravio.careaware.dialer.model.SipAddress;
import com.ixravio.careaware.dialer.model.contact.DirectorySearchResponse;
import com.ixravio.careaware.dialer.request.RequestCache;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.KeypadUtils;
import com.ixravio.careaware.dialer.utils.PeripheralManager;
import com.ixravio.careaware.dialer.utils.StringUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Handles the view for the keypad during an in-call screen.
 */
public class CallKeypad extends LinearLayout {

    public static final int KEYCODE_DIAL_KEY = KeyEvent.KEYCODE_CALL;

    public static final int KEYCODE_CLOSE_DIALPAD = KeyEvent.KEYCODE_CLEAR;

    /**
     * afterTextChanged refreshes numberToBeDialed and may start a lookup only when the shown text
     * is longer than this, so from 7 characters up, counting any formatting characters.
     */
    public static final int MIN_FORMAT_LENGTH = 6;

    private static final String TAG = CallKeypad.class.getSimpleName();

    /**
     * Map of {@link R.id} values for dialable keys to their corresponding DTMF tone value.
     */
    public static final Map<Integer, Integer> DIALABLE_KEYS = ImmutableMap.<Integer, Integer>builder()
            .put(R.id.keypad_button_1, 1)
            .put(R.id.keypad_button_2, 2)
            .put(R.id.keypad_button_3, 3)
            .put(R.id.keypad_button_4, 4)
            .put(R.id.keypad_button_5, 5)
            .put(R.id.keypad_button_6, 6)
            .put(R.id.keypad_button_7, 7)
            .put(R.id.keypad_button_8, 8)
            .put(R.id.keypad_button_9, 9)
            .put(R.id.keypad_button_asterisk, 10)
            .put(R.id.keypad_button_0, 0)
            .put(R.id.keypad_button_pound, 11)
            .build();

    /**
     * Volume percentage passed to playTone for every key tone.
     */
    private static final int DTMF_DEFAULT_VOLUME_PERCENT = 80;

    /**
     * Listener used to notify owners of keypress events.
     */
    private CallKeypadListener listener;

    private EditText dialerText;
    private TextView contactNameView;
    /**
     * Written on the lookup thread and read on the UI thread.
     */
    private volatile ListenableFuture<DirectorySearchResponse> userDirectoryResponse;
    /**
     * Pending delayed lookup from setContactNameFromNumber; it is cancelled before a new one is
     * scheduled.
     */
    private ScheduledFuture future;
    /**
     * Format in flight from setDialerText, cancelled at the start of the next call; a cancelled
     * format only restores the cursor and never sets the text.
     */
    private ListenableFuture<String> formatFuture;
    /**
     * Cleared by disableNumberFormatting; while false, setDialerText shows the text unformatted
     * with the cursor at the end.
     */
    private boolean shouldFormatNumberDisplay = true;
    /**
     * Keeps the dial button enabled even when the text is empty.
     */
    private boolean hasLastDialedRecord = false;
    private View dialButton;
    private ImageView dialImageView;

    /**
     * Occurs on a keypress event.  Plays a DTMF tone.
     */
    private final OnTouchListener dtmfTouchListener = (view, event) -> {

        final int viewId = view.getId();

        if (DIALABLE_KEYS.containsKey(viewId)) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // Plays the DIALABLE_KEYS value for the key, for example 10 for the asterisk
                    // key.
                    startTone(DIALABLE_KEYS.get(viewId));
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    endTone();
                    break;

                default:
                    break;
            }
        }

        // Returning false leaves the touch to the view, so the click listener still fires and
        // inserts the digit.
        return false;
    };

    /**
     * Unformatted number behind the display; getDialerText returns this, not the shown text.
     */
    private String numberToBeDialed = "";

    /**
     * One thread that only delays contact lookups. It ends when the keypad is detached and a new
     * one is made when the keypad is attached again.
     */
    private ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();

    public CallKeypad(Context context) {
        this(context, null);
    }

    public CallKeypad(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CallKeypad(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        CLog.d(TAG, "initKeypad()");

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(layoutInflater != null) {
            layoutInflater.inflate(R.layout.view_keypad, this, true);
        } else {
            CLog.e(TAG, "Layout inflater is null, keypad will not show up on the call screen.");
        }

        // Inflation must come first because every init step uses findViewById; initStyling runs
        // last because it styles dialerText and contactNameView, which are looked up here.
        initDialTextViews();

        initKeypad();

        initDeleteButton();

        initStyling(context, attrs, defStyleAttr);
    }

    /**
     * Initialize our keypad function
     */
    private void initKeypad() {
        dialButton = findViewById(R.id.keypad_button_dial);
        dialImageView = findViewById(R.id.keypad_dial_light);

        for(int key : DIALABLE_KEYS.keySet()) {

            findViewById(key).setOnClickListener(v -> {

                sendNotificationForKeycode(v.getTag().toString());

                TextView numberView = v.findViewById(R.id.keypad_button_label);
                if (numberView != null) {
                    // When the text field has focus and a visible cursor, the digit is spliced in
                    // at the cursor; the new cursor is the unformatted length before it plus one,
                    // which lands just after the inserted digit in unformatted terms.
                    // calculatePosition later maps that into the formatted text.
                    if (dialerText.isFocused() && dialerText.isCursorVisible()) {
                        String currentNumber = dialerText.getText().toString();
                        int cursorPosition = dialerText.getSelectionStart();

                        String unformattedNumberBeforeIndex = KeypadUtils.unformatPhoneNumber(currentNumber.substring(0, cursorPosition));
                        String unformattedNumberAfterIndex = KeypadUtils.unformatPhoneNumber(currentNumber.substring(cursorPosition));

                        setDialerText(TextUtils.concat(unformattedNumberBeforeIndex, numberView.getText().toString(), unformattedNumberAfterIndex).toString(), unformattedNumberBeforeIndex.length() + 1);

                        // numberToBeDialed has just been updated by setDialerText, so the lookup
                        // sees the new digit.
                        setContactNameFromNumber(numberToBeDialed);
                    } else {
                        // Otherwise the digit is appended, and the null cursor makes
                        // calculatePosition put the cursor at the end.
                        setDialerText(TextUtils.concat(numberToBeDialed, numberView.getText().toString()).toString(), null);

                        setContactNameFromNumber(numberToBeDialed);
                    }
                }
            });

            findViewById(key).setOnTouchListener(dtmfTouchListener);
        }

        findViewById(R.id.keypad_button_contact).setEnabled(false);

        findViewById(R.id.keypad_button_dial).setOnClickListener(view -> {

            sendNotificationForKeycode(view.getTag().toString());

            // Removing focus on dial is undone by a tap on the text field, which makes it
            // focusable again.
            if (!TextUtils.isEmpty(dialerText.getText())) {
                dialerText.setFocusable(false);
            }
        });
    }

    private void initDialTextViews() {
        contactNameView = findViewById(R.id.contact_name_view);
        dialerText = findViewById(R.id.dialer_text);

        // The soft keyboard does not open on focus; digits arrive through the keypad buttons.
        dialerText.setShowSoftInputOnFocus(false);

        dialerText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no-op
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The dial button stays enabled for empty text when a last dialed record exists.
                toggleDialButtonEnabled(s.length() > 0 || hasLastDialedRecord);

                if (s.toString().length() > MIN_FORMAT_LENGTH) {

                    numberToBeDialed = KeypadUtils.unformatPhoneNumber(s.toString());

                    // A lookup starts here only when no name is shown and the cursor is visible.
                    if (TextUtils.isEmpty(contactNameView.getText()) && dialerText.isCursorVisible()) {
                        setContactNameFromNumber(numberToBeDialed);
                    }
                } else if (s.toString().isEmpty()) {
                    numberToBeDialed = "";
                    contactNameView.setText("");
                } else {
                    // For 1 to 6 characters the name is cleared but numberToBeDialed keeps the
                    // value set by setDialerText.
                    contactNameView.setText("");
                }
            }
        });

        // Tapping the text restores focus and the cursor, which switches the digit and delete
        // handlers to cursor-position editing.
        dialerText.setOnClickListener((View v) -> {
            dialerText.setFocusable(true);
            dialerText.setFocusableInTouchMode(true);
            dialerText.setCursorVisible(true);
        });
    }

    private void initDeleteButton() {
        findViewById(R.id.keypad_button_del).setOnClickListener(v -> {

            CharSequence currentText = dialerText.getText() != null ? dialerText.getText() : "";

            sendNotificationForKeycode(v.getTag().toString());

            // Nothing is deleted when the text is empty or the cursor is at the start.
            if (!StringUtils.isEmpty(currentText) && dialerText.getSelectionStart() > 0) {
                String currentDialerText = currentText.toString();
                String currentNumberBeforeIndex = KeypadUtils.unformatPhoneNumber(currentDialerText.substring(0, dialerText.getSelectionStart()));

                if (!currentNumberBeforeIndex.isEmpty()) {
                    // Removes the last unformatted character before the cursor; for example,
                    // before "5551" and after "234" gives "555234" with the cursor at 3.
                    currentNumberBeforeIndex = currentNumberBeforeIndex.substring(0, currentNumberBeforeIndex.length() - 1);
                    String currentNumberAfterIndex = KeypadUtils.unformatPhoneNumber(currentDialerText.substring(dialerText.getSelectionStart(), dialerText.getText().length()));

                    setDialerText(TextUtils.concat(currentNumberBeforeIndex, currentNumberAfterIndex).toString(), currentNumberBeforeIndex.length());

                    setContactNameFromNumber(TextUtils.concat(currentNumberBeforeIndex, currentNumberAfterIndex).toString());
                }
            }
        });

        findViewById(R.id.keypad_button_del).setOnLongClickListener(v -> {
            // A long press removes everything before the cursor and moves the cursor to 0.
            String currentNumberAfterIndex = KeypadUtils.unformatPhoneNumber(dialerText.getText().toString().substring(dialerText.getSelectionStart(), dialerText.getText().length()));
            setDialerText(currentNumberAfterIndex, 0);
            setContactNameFromNumber(currentNumberAfterIndex);

            return true;
        });
    }

    /**
     * Sets up the styling for the keypad
     */
    private void initStyling(Context context, AttributeSet attrs, int defStyleAttr) {
        // Values not set on the view fall back to the keypad_main_dialer style.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.CallKeypad, defStyleAttr, R.style.keypad_main_dialer);

        ImageView closeKeypadButton = findViewById(R.id.call_keypad_close);

        // The close button is hidden by default, while the dial row and the contact name are shown
        // by default.
        closeKeypadButton.setVisibility(attributes.getBoolean(R.styleable.CallKeypad_keypadShowCloseButton, false) ? VISIBLE : GONE);
        closeKeypadButton.setOnClickListener(view -> sendNotificationForKeycode(view.getTag().toString()));

        findViewById(R.id.row_dialer).setVisibility(attributes.getBoolean(R.styleable.CallKeypad_keypadShowDialRow, true) ? VISIBLE : GONE);

        TextViewCompat.setTextAppearance(dialerText, attributes.getResourceId(R.styleable.CallKeypad_keypadDialerTextAppearance, R.style.keypad_main_dialer_text_default_style));

        contactNameView.setVisibility(attributes.getBoolean(R.styleable.CallKeypad_keypadShowContactName, true) ? VISIBLE : GONE);

        // The TypedArray is recycled only after the last attribute has been read.
        attributes.recycle();
    }

    /**
     * Affects only later setDialerText calls, and it also takes focus away from the text field.
     */
    public void disableNumberFormatting() {
        shouldFormatNumberDisplay = false;
        dialerText.setFocusable(false);
    }

    void sendNotificationForKeycode(String tag) {
        // A tag that does not parse is logged but still forwarded as KEYCODE_UNKNOWN.
        int keyCode = KeyEvent.keyCodeFromString(tag);

        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            CLog.e(TAG, "Unable to determine Keycode from keypad!");
        }

        if(listener != null) {
            listener.onKeyPressed(this, keyCode);
        }
    }

    /**
     * Set a listener for keypress events.
     *
     * @param listener a {@link CallKeypadListener}
     */
    public void setKeypadListener(CallKeypadListener listener) {
        CLog.d(TAG, "setKeypadListener()");
        this.listener = listener;
    }

    /**
     * Hide the keypad view with an animation.
     */
    public void hideWithAnimation() {

        if(getVisibility() != GONE) {

            // Stops any tone first, then fades the alpha to 0; the view becomes GONE only when the
            // fade ends.
            PeripheralManager.getInstance().stopTone(AudioManager.STREAM_DTMF);

            animate()
                    .alpha(0)
                    .setDuration(getResources().getInteger(R.integer.call_view_animation_duration_ms))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            setVisibility(GONE);
                        }
                    })
                    .start();
        }
    }

    /**
     * Show the keypad view with an animation.
     */
    public void showWithAnimation() {

        // Fades the alpha to 1, and the view is marked VISIBLE only when the fade ends.
        if(getVisibility() != VISIBLE) {
            animate()
                    .alpha(1)
                    .setDuration(getResources().getInteger(R.integer.call_view_animation_duration_ms))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            setVisibility(VISIBLE);
                        }
                    })
                    .start();
        }
    }

    public void clearTextDisplay() {

        // post queues the reset onto the view's UI thread behind any pending work.
        post(() -> {
            numberToBeDialed = "";

            dialerText.setText("");
            contactNameView.setText("");
        });
    }

    /**
     * The input is stripped of formatting, split into a base part to format and a trailing digit
     * part, shown raw at once, and then replaced by the formatted text when the format completes.
     */
    public void setDialerText(final String input, final Integer cursorPosition) {

        if (formatFuture != null) {
            formatFuture.cancel(true);
        }

        numberToBeDialed = KeypadUtils.unformatPhoneNumber(input);

        final String numberToBeFormatted = KeypadUtils.getBaseNumber(numberToBeDialed);
        // Because the tail is cut at the base length, the base is a prefix of numberToBeDialed,
        // and the digits after it are appended unformatted.
        final String dtmfNumbers = numberToBeDialed.substring(numberToBeFormatted.length());

        if (shouldFormatNumberDisplay) {

            formatFuture = KeypadUtils.formatPhoneNumber(numberToBeFormatted);
            // The raw base is shown while formatting runs; the trailing digits appear only when
            // the callback sets the full text.
            dialerText.setText(numberToBeFormatted);
            final boolean cursorVisible = dialerText.isCursorVisible();

            // Hide the cursor until the formatted text has been set
            if (cursorVisible) {
                dialerText.setCursorVisible(false);
            }

            // The cursor is applied to the raw text only if it fits within it.
            if (cursorPosition != null && cursorPosition <= dialerText.getText().length()) {
                dialerText.setSelection(cursorPosition);
            }

            Futures.addCallback(formatFuture, new FutureCallback<String>() {
                @Override
                public void onSuccess(final String result) {
                    // The callback runs on whichever thread completes the future, because it uses
                    // directExecutor, so view changes are posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(() -> {

                        String formattedString = result;

                        if (dtmfNumbers.length() > 0) {
                            formattedString = String.format("%s%s", result, dtmfNumbers);
                        }

                        dialerText.setText(formattedString);

                        // numberToBeFormatted plus dtmfNumbers equals numberToBeDialed, the text
                        // the cursor position was counted in.
                        calculatePosition(formattedString, numberToBeFormatted + dtmfNumbers, cursorPosition);

                        if (cursorVisible) {
                            dialerText.setCursorVisible(true);
                        }
                    });
                }

                @Override
                public void onFailure(Throwable t) {
                    // A format cancelled by newer text leaves the text to that call, but the cursor
                    // hidden above comes back. Any other failure shows the number unformatted.
                    if (t instanceof CancellationException) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (cursorVisible) {
                                dialerText.setCursorVisible(true);
                            }
                        });
                    } else {
                        // Any failure other than cancellation reuses the success path with the raw
                        // base, so the tail is still appended and the cursor restored.
                        onSuccess(numberToBeFormatted);
                    }
                }
            }, MoreExecutors.directExecutor());
        } else {
            dialerText.setText(numberToBeFormatted);
            // This path ignores cursorPosition and always puts the cursor at the end.
            dialerText.setSelection(dialerText.getText().length());
        }
    }

    /**
     * Walks the unformatted characters before the cursor and finds each one in order in the
     * formatted text. For example, with "5551234", formatted as "555-1234", and cursor 4, the
     * matches land at 0, 1, 2 and 4, giving 5, just after "555-1". A character that is not found
     * makes indexOf return -1, which resets the position to 0.
     */
    private void calculatePosition(String formattedNumber, String unformattedNumber, Integer cursorPosition) {

        // With no cursor position, or without focus, the cursor goes to the end.
        if (cursorPosition != null && dialerText.isFocused()) {
            int newPosition = 0;

            for (int i = 0; i < unformattedNumber.length() && i < cursorPosition; i++) {
                newPosition = formattedNumber.indexOf(unformattedNumber.charAt(i), newPosition) + 1;
            }

            CLog.d(TAG, "Setting cursor to position: " + newPosition + " of formatted string: " + formattedNumber);

            dialerText.setSelection(newPosition);
        } else {
            dialerText.setSelection(formattedNumber.length());
        }
    }

    public void setContactName(SipAddress sipAddress) {
        // The callback reads its own lookup, not the field, which a newer lookup may replace.
        final ListenableFuture<DirectorySearchResponse> response = RequestCache.getUserInfo(sipAddress);
        userDirectoryResponse = response;

        // Runs once the lookup finishes, on the main executor so that the TextView can be updated.
        Futures.whenAllComplete(response).run(() -> {
            try {
                // A null response clears the name.
                if (response.get() != null) {
                    String contactDisplay = response.get().getDisplay();
                    contactNameView.setText(contactDisplay);
                    CLog.d(TAG, "Contact name set to: " + contactDisplay);
                } else {
                    CLog.d(TAG, "No contact name found for sipAddress " + sipAddress + ". Setting text to an empty string");
                    contactNameView.setText("");
                }
            } catch (ExecutionException | InterruptedException e) {
                CLog.e(TAG, "Contact name failed to set. Error: " + e);
            }
        }, ContextCompat.getMainExecutor(getContext()));
    }

    public void setContactNameFromNumber(final String number) {
        resetContactNameCountdownTimer();

        // Numbers of two characters or fewer get no lookup, nor does a detached keypad.
        if (number.length() > 2 && !service.isShutdown()) {
            // The lookup runs on the scheduler thread after 500 ms with the base number;
            // setContactName moves its view update to the main thread.
            future = service.schedule(() -> setContactName(new SipAddress(KeypadUtils.getBaseNumber(number))), 500, TimeUnit.MILLISECONDS);
        }
    }

    private void resetContactNameCountdownTimer() {
        if (future != null) {
            // cancel(false) stops only a lookup that has not started yet; a lookup already sent is
            // cancelled separately below if it is still pending.
            future.cancel(false);

            if (userDirectoryResponse != null && !userDirectoryResponse.isDone()) {
                userDirectoryResponse.cancel(false);
            }
        }

        // The old name is cleared at once, so it is never shown against new digits.
        contactNameView.setText("");
    }

    public String getDialerText() {
        return numberToBeDialed;
    }

    /**
     * Start the tone for a key that was depressed.
     *
     * @param value a key value of the dtmf keypad (0-9, 10 for * and 11 for #).
     */
    void startTone(int value) {
        CLog.d(TAG, "startTone: starting tone for: " + value);
        // value is the DIALABLE_KEYS value of the pressed key.
        PeripheralManager.getInstance().playTone(AudioManager.STREAM_DTMF, DTMF_DEFAULT_VOLUME_PERCENT, value);
    }

    /**
     * End all DTMF tone playing in the background.
     */
    void endTone() {
        CLog.d(TAG, "endTone: ending tone");
        PeripheralManager.getInstance().stopTone(AudioManager.STREAM_DTMF);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A keypad attached again gets back the lookup thread that its detach ended.
        if (service.isShutdown()) {
            // Replaces the scheduler that onDetachedFromWindow shut down, so
            // setContactNameFromNumber can schedule lookups again.
            service = Executors.newSingleThreadScheduledExecutor();
        }
    }

    @Override
    protected void onDetachedFromWindow() {

        // If the view is detached, stop any tones playing on it
        PeripheralManager.getInstance().stopTone(AudioManager.STREAM_DTMF);

        // The lookup thread ends once a lookup already scheduled has run.
        service.shutdown();

        super.onDetachedFromWindow();
    }

    public void setHasLastDialedRecord(boolean hasLastCallRecord) {
        this.hasLastDialedRecord = hasLastCallRecord;
        // Sets the button from the flag alone; the next text change recomputes it from the text as
        // well.
        toggleDialButtonEnabled(hasLastDialedRecord);
    }

    /**
     * The dial light's alpha comes from the enabled_alpha or disabled_alpha dimension, resolved as
     * a float.
     */
    public void toggleDialButtonEnabled(boolean enabled) {
        dialButton.setEnabled(enabled);
        TypedValue dialButtonAlpha = new TypedValue();

        if (enabled) {
            getResources().getValue(R.dimen.enabled_alpha, dialButtonAlpha, true);
        } else {
            getResources().getValue(R.dimen.disabled_alpha, dialButtonAlpha, true);
        }

        dialImageView.setAlpha(dialButtonAlpha.getFloat());
    }

    /**
     * Interface to listen for events on the CallKeypad
     */
    public interface CallKeypadListener {

        /**
         * Called when a key of the keypad was clicked
         *
         * @param keyCode
         *            A keycode that indicates which key was pressed. See
         *            {@link KeyEvent} for keycode mapping.
         */
        void onKeyPressed(CallKeypad callKeypad, int keyCode);

    }
}
