package com.ixravio.ion.security;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.android.volley.VolleyError;
import com.ixravio.android.ion.R;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.dialog.IonDialog;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.Checkpoint;
import com.ixravio.ion.operations.CheckpointLogger;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.RequestHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Allows decoration of any alert dialogs required
 */
public class DialogController {

    /**
     * Sentinel resource id for showConfirmationDialog button slots. nullOrString turns it into "no
     * button".
     */
    public static final int NO_BUTTON = -1;

    private static final String DEFAULT_BLANK = "";

    private final static String TAG = "DialogController";

    /**
     * Shared by all controllers and guarded by its own monitor. Every dialog shown or dismissed
     * through any controller notifies every listener here.
     */
    private final static HashSet<OnDialogListener> globalDialogListeners = new HashSet<OnDialogListener>();

    public static final int DIALOG_TYPE_ERROR = 0;
    public static final int DIALOG_TYPE_PROGRESS = 1;
    public static final int DIALOG_TYPE_FULLSCREEN = 2;
    public static final int DIALOG_TYPE_CONFIRMATION = 3;

    // check that keeps us from spamming the not-connected message
    private static long lastNotConnectedToastTime;

    /**
     * Held weakly so the controller does not keep the activity alive. Every method re-reads it and
     * has to cope with null.
     */
    final WeakReference<IonActivity> ionActivityWeakReference;
    AppCompatDialog progressDialog;
    AppCompatDialog fullScreenDialog;
    /**
     * Every dialog created by showError, guarded by its own monitor. A dialog's dismiss listener
     * removes it again.
     */
    private final ArrayList<AlertDialog> errorDialogs = new ArrayList<AlertDialog>();
    AlertDialog cancelRetryDialog;
    private CountDownTimer timer;
    Toast delayedToast;
    Toast toast;

    // length of time between delayed messages
    private static final int SHORT_DELAY = 2000;

    public DialogController(IonActivity activity) {
        ionActivityWeakReference = new WeakReference<>(activity);
    }

    /**
     * Showing can fail once the activity's window token is gone. The failure is only logged, and
     * the caller still returns the unshown dialog.
     */
    private static void showSafely(final Dialog dialog) {
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException | IllegalArgumentException e) {
            Logger.e(TAG, "Exception thrown when showing dialog", e);
        }
    }

    private static void ensureDismissed(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "Exception thrown when dismissing dialog", e);
            }
        }
    }

    public static void addGlobalDialogListener(OnDialogListener listener) {
        synchronized (globalDialogListeners) {
            globalDialogListeners.add(listener);
        }
    }

    public static void removeGlobalDialogListener(OnDialogListener listener) {
        synchronized (globalDialogListeners) {
            globalDialogListeners.remove(listener);
        }
    }

    /**
     * Dismisses every kind of dialog and toast this controller owns, for use when its activity
     * goes away.
     */
    public void cleanup() {
        hideProgressDialog();
        hideAcknowledgment();
        hideCancelRetryDialog();
        hideErrorDialogs();
        hideFullScreenDialog();
    }

    /**
     * The dialog was created by showError, so dismissing it also fires that dialog's listener,
     * which removes it from errorDialogs.
     */
    public void hideCancelRetryDialog() {
        if (cancelRetryDialog != null) {
            cancelRetryDialog.dismiss();
            cancelRetryDialog = null;
        }
    }

    /**
     * Replaces the tracked cancel/retry dialog, dismissing any earlier one, and returns its
     * argument so callers can wrap showError directly. The new dialog is already shown by the time
     * it arrives here.
     */
    private AlertDialog resetCancelRetryDialog(AlertDialog cancelRetryDialog) {
        if (this.cancelRetryDialog != null) {
            this.cancelRetryDialog.dismiss();
        }
        this.cancelRetryDialog = cancelRetryDialog;
        return cancelRetryDialog;
    }

    public void hideErrorDialogs() {
        synchronized (errorDialogs) {
            if (!errorDialogs.isEmpty()) {
                for (AlertDialog errorDialog : errorDialogs) {
                    errorDialog.dismiss();
                }
                errorDialogs.clear();
            }
        }
    }

    /**
     * Hide any visible acknowledgments.
     */
    public void hideAcknowledgment() {
        // Cancelling the timer stops a pending second toast. The timer reference is kept, and
        // cancelling it again is harmless.
        if (timer != null) {
            timer.cancel();
        }
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        if (delayedToast != null) {
            delayedToast.cancel();
            delayedToast = null;
        }
    }

    /**
     * Hide the progress dialog that may currently be displayed.
     */
    public void hideProgressDialog() {
        // Nulled even when it was not showing, so the next showProgressDialog builds a fresh
        // dialog.
        synchronized (DialogController.class) {
            ensureDismissed(progressDialog);

            progressDialog = null;
        }
    }

    /**
     * Hide any full screen dialog that may currently be showing.
     */
    public void hideFullScreenDialog() {
        ensureDismissed(fullScreenDialog);
        fullScreenDialog = null;
    }

    /**
     * Show acknowledgment toasts. If message1 is null then no acknowledgment is displayed
     * but if a message2 is specified it is shown. If both are specified then, message1 is
     * shown immediately and message2 is shown after a brief delay.
     * @param message1     the first acknowledgment message to display. Can be null.
     * @param message2     the second acknowledge message to display. Can be null.
     */
    public void showAcknowledgment(String message1, String message2) {
        // Clears earlier toasts first so two acknowledgment sequences never overlap.
        hideAcknowledgment();

        IonActivity ionActivity = ionActivityWeakReference.get();

        if (ionActivity == null || ionActivity.isFinishing()) {
            return;
        }


        // With only message1 it stays up long. With only message2, nothing appears until the delay
        // elapses.
        if (message2 == null && message1 != null) {
            toast = Toast.makeText(ionActivity, message1, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
            return;
        }


        // With both messages, message1 uses the short duration so it is gone by the time message2
        // appears.
        if (message1 != null) {
            toast = Toast.makeText(ionActivity, message1, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
        }

        if (message2 == null) {
            return;
        }

        delayedToast = Toast.makeText(ionActivity, message2, Toast.LENGTH_SHORT);
        delayedToast.setGravity(Gravity.TOP, 0, 0);

        // The tick interval equals the total duration, so onTick does no work and onFinish fires
        // once after SHORT_DELAY. onFinish reads the field when it fires, so hideAcknowledgment
        // cancelling the timer or nulling delayedToast suppresses the second toast.
        timer = new CountDownTimer(SHORT_DELAY, SHORT_DELAY) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (delayedToast != null) {
                    delayedToast.show();
                }
            }

        }.start();

    }

    /**
     * Create a dialog that is modal applying a little transparent screen layer to disable touch events.
     * @param contentView the contents of the dialog
     * @return a dialog with the contents passed in
     */
    public Dialog showAsModal(View contentView) {
        IonActivity activity = ionActivityWeakReference.get();
        // The dialog is built even when the activity is null or finishing. In that case it is
        // returned unconfigured and unshown, built on the application (with a dialog theme of
        // this library) when the activity is gone.
        Dialog dialog = activity != null ? new IonDialog(activity) : new IonDialog(IonApplication.getInstance(), R.style.TransparentTheme);

        if (activity != null && !activity.isFinishing()) {
            makeModal(dialog);
        }

        dialog.setContentView(contentView);
        return dialog;
    }

    /**
     * Configures the window before showing: transparent background, no animation, not cancelable
     * by back or outside touch. The dialog is shown here, so callers set content views afterwards
     * on an already showing dialog.
     */
    private static void makeModal(final Dialog dialog) {
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setWindowAnimations(R.style.DialogNoAnimation);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        showSafely(dialog);
    }

    public AlertDialog showVolleyError(VolleyError error,
                                       OnClickListener cancelHandler,
                                       OnClickListener retryHandler) {

      return showVolleyError(error, cancelHandler, retryHandler, null);
    }

    /**
     * Shows a cancel/retry dialog using the proper error details based on the VolleyError
     * provided.
     * @param error         the volley error to display
     * @param cancelHandler the listener for Cancel button
     * @param retryHandler  the listener for Retry button
     * @param dismissHandler the listener called when the dialog is dismissed
     * @return a reference to the resulting alert dialog
     */
    public AlertDialog showVolleyError(VolleyError              error,
                                       OnClickListener          cancelHandler,
                                       OnClickListener          retryHandler,
                                       OnDismissListener        dismissHandler) {

        // Network failures get the connectivity wording and toast; anything else gets the server
        // wording with the application name.
        return RequestHelper.isCommunicationError(error) ?
                showCommunicationError(cancelHandler, retryHandler, dismissHandler) :
                showServerError(cancelHandler, retryHandler, dismissHandler);
    }

    public AlertDialog showVolleyErrorWithLogoutOption(VolleyError     error,
                                       OnClickListener cancelHandler,
                                       OnClickListener retryHandler) {

        return RequestHelper.isCommunicationError(error) ?
                showCommunicationErrorWithLogoutOption(cancelHandler, retryHandler) :
                showServerErrorWithLogoutOption(cancelHandler, retryHandler);
    }

    /**
     * The single Close button lands in the negative slot, so a back press also calls
     * cancelListener. This dialog is not tracked as the cancel/retry dialog.
     */
    public AlertDialog showSessionReset(OnClickListener cancelListener) {
        IonActivity activity = ionActivityWeakReference.get();
        boolean canShow = activity != null;

        return showError(canShow ? activity.getString(R.string.application_session_id_reset_title) : DEFAULT_BLANK,
                canShow ? activity.getString(R.string.application_session_id_reset_body) : DEFAULT_BLANK,
                null, null, canShow ? activity.getString(R.string.close) : DEFAULT_BLANK, cancelListener,
                null, null);
    }

    /**
     * Shows an alert for the specified call back instructing the user to indicate if things
     * should be retried or canceled.
     * @param cancelHandler   the function to execute should the cancel option be canceled
     * @param retryListener   the function to execute should the retry option be chosen (e.g. things get executed again)
     * @return a reference to the resulting alert dialog
     */
    public AlertDialog showCommunicationError(OnClickListener cancelHandler,
                                              OnClickListener retryListener) {
        return showCommunicationError(cancelHandler, retryListener, null);
    }

    public AlertDialog showCommunicationErrorDialog(OnClickListener cancelHandler,
                                              OnClickListener retryListener, String title, String body) {
        // Unlike the server variant, the not-connected toast is shown before the title and body
        // are checked.
        IonActivity activity = ionActivityWeakReference.get();
        boolean canShow = activity != null;


        if (canShow) {
            showNotConnectedToast(activity);
        }

        hideCancelRetryDialog();

        if (NullCheckUtils.isNullOrEmpty(title) || NullCheckUtils.isNullOrEmpty(body)) {
            // This fallback calls showNotConnectedToast again. The toast shown just above makes
            // that second call land within the one-second throttle, so no second toast appears.
            return showCommunicationError(cancelHandler, retryListener);
        }

        return resetCancelRetryDialog(showError(title, body, null, null,
                canShow ? activity.getString(android.R.string.cancel) : DEFAULT_BLANK, cancelHandler,
                canShow ? activity.getString(R.string.retry) : DEFAULT_BLANK, retryListener, null));
    }
    
    /**
     * Shows an alert for the specified call back instructing the user to indicate if things
     * should be retried or canceled.
     * @param cancelHandler   the function to execute should the cancel option be canceled
     * @param retryListener   the function to execute should the retry option be chosen (e.g. things get executed again)
     * @param dismissListener the listener called when the dialog is dismissed
     * @return a reference to the resulting alert dialog
     */
    public AlertDialog showCommunicationError(OnClickListener   cancelHandler,
                                              OnClickListener   retryListener,
                                              OnDismissListener dismissListener) {
        IonActivity activity = ionActivityWeakReference.get();
        boolean canShow = activity != null;


        if (canShow) {
            // give them feedback that we are not connected
            showNotConnectedToast(activity);
        }

        hideCancelRetryDialog();

        return showCancelRetryError(canShow ? activity.getString(R.string.network_error_title) : DEFAULT_BLANK,
                canShow ? activity.getString(R.string.network_error_message) : DEFAULT_BLANK,
                cancelHandler, retryListener, dismissListener);
    }

    public AlertDialog showCommunicationErrorWithLogoutOption(  OnClickListener logoutHandler,
                                                                OnClickListener retryListener) {
        IonActivity activity = ionActivityWeakReference.get();
        boolean canShow = activity != null;


        if (canShow) {
            // give them feedback that we are not connected
            showNotConnectedToast(activity);
        }

        hideCancelRetryDialog();

        return resetCancelRetryDialog(showError(canShow ? activity.getString(R.string.network_error_title) : DEFAULT_BLANK,
                canShow ? activity.getString(R.string.network_error_message) : DEFAULT_BLANK,
                null, null, canShow ? activity.getString(R.string.logout) :DEFAULT_BLANK, logoutHandler,
                canShow ? activity.getString(R.string.retry) : DEFAULT_BLANK, retryListener));
    }

    public AlertDialog showCommunicationError(OnClickListener retryListener) {
        IonActivity activity = ionActivityWeakReference.get();
        boolean canShow = activity != null;


        if (canShow) {
            // give them feedback that we are not connected
            showNotConnectedToast(activity);
        }

        hideCancelRetryDialog();

        // Only a positive Retry button; this overload installs no cancel mapping, so a back press
        // dismisses without a callback.
        return resetCancelRetryDialog(showError(canShow ? activity.getString(R.string.network_error_title) : DEFAULT_BLANK,
                canShow ? activity.getString(R.string.network_error_message) : DEFAULT_BLANK,
                canShow ? activity.getString(R.string.retry) : DEFAULT_BLANK, retryListener));
    }

    /**
     * Shows an alert for the specified call back instructing the user to indicate if things
     * should be retried or canceled.
     * @param cancelHandler   the function to execute should the cancel option be canceled
     * @param retryListener   the function to execute should the retry option be chosen (e.g. things get executed again)
     * @return a reference to the resulting alert dialog
     */
    public AlertDialog showServerError(OnClickListener  cancelHandler,
                                       OnClickListener  retryListener) {
      return showServerError(cancelHandler, retryListener, null);
    }

    public AlertDialog showServerErrorDialog(OnClickListener  cancelHandler,
                                             OnClickListener  retryListener, String title, String body) {
        IonActivity activity = ionActivityWeakReference.get();
        // When title or body fails the NullCheckUtils.isNullOrEmpty check, the standard server
        // error dialog is used instead.
        if (NullCheckUtils.isNullOrEmpty(title) || NullCheckUtils.isNullOrEmpty(body)) {
            return showServerError(cancelHandler, retryListener);
        }

        boolean canShow = activity != null;

        hideCancelRetryDialog();

        return resetCancelRetryDialog(showError(title, body, null, null,
                canShow ? activity.getString(android.R.string.cancel) : DEFAULT_BLANK, cancelHandler,
                canShow ? activity.getString(R.string.retry) : DEFAULT_BLANK, retryListener, null));
    }

    /**
     * Shows an alert for the specified call back instructing the user to indicate if things
     * should be retried or canceled.
     * @param cancelHandler   the function to execute should the cancel option be canceled
     * @param retryListener   the function to execute should the retry option be chosen (e.g. things get executed again)
     * @param dismissListener the listener called when the dialog is dismissed
     * @return a reference to the resulting alert dialog
     */
    public AlertDialog showServerError(OnClickListener   cancelHandler,
                                       OnClickListener   retryListener,
                                       OnDismissListener dismissListener) {
        IonActivity activity = ionActivityWeakReference.get();
        boolean canShow = activity != null;
        // The application name is substituted into the server_error_message format.
        String applicationName = canShow ? AppUtils.getAppName(activity) : "";
        // The formatted message is used as the dialog title, with no body.
        return showCancelRetryError(canShow ? activity.getString(R.string.server_error_message, applicationName) :
                DEFAULT_BLANK, cancelHandler, retryListener, dismissListener);
    }

    /**
     * Shows an alert for the specified call back instructing the user to indicate if things
     * should be retried or canceled.
     * @param title           the message for display
     * @param cancelHandler   the function to execute should the cancel option be canceled
     * @param retryHandler    the function to execute should the retry option be chosen (e.g. things get executed again)
     * @return a reference to the resulting alert dialog
     */
    public AlertDialog showCancelRetryError(String          title,
                                            OnClickListener cancelHandler,
                                            OnClickListener retryHandler) {
      return showCancelRetryError(title, cancelHandler, retryHandler, null);
    }

    /**
     * Shows an alert for the specified call back instructing the user to indicate if things
     * should be retried or canceled.
     * @param title           the message for display
     * @param cancelHandler   the function to execute should the cancel option be canceled
     * @param retryHandler    the function to execute should the retry option be chosen (e.g. things get executed again)
     * @param dismissHandler  the function to call once the dialog is dismissed
     * @return a reference to the resulting alert dialog
     */
    public AlertDialog showCancelRetryError(String          title,
                                            OnClickListener cancelHandler,
                                            OnClickListener retryHandler,
                                            OnDismissListener dismissHandler) {
        IonActivity activity = ionActivityWeakReference.get();
        boolean canShow = activity != null;

        hideCancelRetryDialog();

        // Only a title is shown; the message stays null.
        return resetCancelRetryDialog(showError(title, null,
                null, null, canShow ? activity.getString(android.R.string.cancel) : DEFAULT_BLANK,
                cancelHandler, canShow ? activity.getString(R.string.retry) : DEFAULT_BLANK,
                retryHandler, dismissHandler));

    }

    /**
     * Shows an alert for the specified call back instructing the user to indicate if things
     * should be retried or canceled.
     * @param title           the title for display
     * @param message         the message for display
     * @param cancelHandler   the function to execute should the cancel option be canceled
     * @param retryHandler    the function to execute should the retry option be chosen (e.g. things get executed again)
     * @param dismissHandler  the function to call once the dialog is dismissed
     * @return a reference to the resulting alert dialog
     */
    public AlertDialog showCancelRetryError(String          title,
                                            String          message,
                                            OnClickListener cancelHandler,
                                            OnClickListener retryHandler,
                                            OnDismissListener dismissHandler) {
        IonActivity activity = ionActivityWeakReference.get();
        boolean canShow = activity != null;

        hideCancelRetryDialog();

        return resetCancelRetryDialog(showError(title, message,
                null, null, canShow ? activity.getString(android.R.string.cancel) : DEFAULT_BLANK,
                cancelHandler, canShow ? activity.getString(R.string.retry) : DEFAULT_BLANK,
                retryHandler, dismissHandler));

    }

    /**
     * Shows an alert for the specified call back instructing the user to retry or logout.
     * @param logoutHandler   the function to execute should the logout option be chosen
     * @param retryListener   the function to execute should the retry option be chosen (e.g. things get executed again)
     * @return a reference to the resulting alert dialog
     */
    public AlertDialog showServerErrorWithLogoutOption( OnClickListener logoutHandler,
                                                        OnClickListener retryListener) {
        IonActivity activity = ionActivityWeakReference.get();
        boolean canShow = activity != null;
        String applicationName = canShow ? AppUtils.getAppName(activity) : "";
        // This path does not call hideCancelRetryDialog first. resetCancelRetryDialog still
        // dismisses the previously tracked dialog, but only after this one has been shown. No
        // not-connected toast is shown here.
        return resetCancelRetryDialog(showError(canShow ? activity.getString(R.string.server_error_message, applicationName) : DEFAULT_BLANK,
                null, null, null, canShow ? activity.getString(R.string.logout) : DEFAULT_BLANK,
                                                logoutHandler, canShow ? activity.getString(R.string.retry) : DEFAULT_BLANK,
                                                retryListener));
    }

    /**
     * Show an alert dialog with the specified listeners for the corresponding buttons.
     * @param title             the summary text for the alert dialog
     * @param message           the message to display for the alert dialog
     * @param positiveText      the text for the positive action
     * @param positiveListener  the listener for the positive action
     * @return a reference to the resulting alert dialog
     */
    public AlertDialog showError(String title, String message, String positiveText, OnClickListener positiveListener) {
        // May be null. The dialog is still built (on the application) and tracked but only shown
        // when the activity is alive and not finishing.
        IonActivity activity = ionActivityWeakReference.get();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity != null ? activity : IonApplication.getInstance());
        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(true);

        if (positiveText != null) {
            alertDialogBuilder.setPositiveButton(positiveText, positiveListener);
        }

        final AlertDialog dialog = alertDialogBuilder.create();

        // Reports every show as an error-type dialog to the checkpoint log and the global
        // listeners.
        dialog.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                onShowGlobalListner(DIALOG_TYPE_ERROR, dialog);
            }
        });

        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDismissGlobalListner(DIALOG_TYPE_ERROR, dialogInterface);
                synchronized (errorDialogs) {
                    errorDialogs.remove(dialog);
                }
            }
        });

        dialog.getWindow().setWindowAnimations(R.style.DialogNoAnimation);
        dialog.setCanceledOnTouchOutside(false);

        synchronized (errorDialogs) {
            errorDialogs.add(dialog);
        }

        if (activity != null && !activity.isFinishing()) {
            showSafely(dialog);
        }

        // Logged whether or not the dialog was actually shown.
        CheckpointLogger.logEvent(IonApplication.getInstance(),
                new Checkpoint("ALERT_VIEW_SHOW", null, title));


        return dialog;
    }

    /**
     * Show an alert dialog with the specified listeners for the corresponding buttons.
     * @param title                 the summary text for the alert dialog
     * @param message               the message to display for the alert dialog
     * @param neutralText           the text for the neutral action
     * @param neutralListener       the listener for the neutral action
     * @param negativeText          the text for the negative action
     * @param negativeListener      the listener for the negative action
     * @param positiveText          the text for the positive action
     * @param positiveListener      the listener for the positive action
     * @param dismissedListener     the listener invoked when the dialog is dismissed
     * @return a reference to the resulting alert dialog
     */
    public AlertDialog showError(String title,
                                 String message,
                                 String neutralText,
                                 OnClickListener neutralListener,
                                 String negativeText,
                                 final OnClickListener negativeListener,
                                 String positiveText,
                                 OnClickListener positiveListener,
                                 final OnDismissListener dismissedListener) {
        // Built on the application when the activity is gone; such a dialog is tracked but not shown.
        IonActivity activity = ionActivityWeakReference.get();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity != null ? activity : IonApplication.getInstance());
        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }

        alertDialogBuilder
                    .setMessage(message)
                    .setCancelable(true);

        if (neutralText != null) {
            alertDialogBuilder.setNeutralButton(neutralText, neutralListener);
        }

        if (negativeText != null) {
            alertDialogBuilder.setNegativeButton(negativeText, negativeListener);
        }

        if (positiveText != null) {
            alertDialogBuilder.setPositiveButton(positiveText, positiveListener);
        }

        final AlertDialog dialog = alertDialogBuilder.create();

        dialog.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                onShowGlobalListner(DIALOG_TYPE_ERROR, dialog);
            }
        });

        // Order on dismiss: global listeners first, then the caller's dismissedListener, then
        // removal from errorDialogs.
        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDismissGlobalListner(DIALOG_TYPE_ERROR, dialogInterface);
                if (dismissedListener != null) {
                    dismissedListener.onDismiss(dialogInterface);
                }
                synchronized (errorDialogs) {
                    errorDialogs.remove(dialog);
                }
            }
        });
        dialog.getWindow().setWindowAnimations(R.style.DialogNoAnimation);
        dialog.setCanceledOnTouchOutside(false);

        if (negativeListener != null) {
            dialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling (back press, since outside touches are disabled) is routed to
                    // negativeListener as if the negative button were pressed, with
                    // BUTTON_NEGATIVE. The DialogInterface handed over has empty cancel() and
                    // dismiss(), so a listener calling them on it has no effect; the real dialog
                    // is already being cancelled, which dismisses it.
                    negativeListener.onClick(new DialogInterface() {
                        @Override
                        public void cancel() {
                        }

                        @Override
                        public void dismiss() {
                        }
                    }, DialogInterface.BUTTON_NEGATIVE);
                }
            });
        }

        synchronized (errorDialogs) {
            // Tracked before showing, for the same reason as in the four-argument overload.
            errorDialogs.add(dialog);
        }

       if (ionActivityWeakReference.get() != null && !ionActivityWeakReference.get().isFinishing()) {
            showSafely(dialog);
        }

        CheckpointLogger.logEvent(IonApplication.getInstance(),
                new Checkpoint("ALERT_VIEW_SHOW", null, title));

        return dialog;
    }

    public AlertDialog showError(String title, String message,
                                 String positiveText,
                                 OnClickListener positiveListener,
                                 String negativeText,
                                 OnClickListener negativeListener,
                                 String neutralText,
                                 OnClickListener neutralListener) {

        // Arguments are forwarded by position: the third and fourth parameters fill the neutral
        // slot of the nine-argument overload and the seventh and eighth fill its positive slot.
        // For example, callers passing (null, null, logout, handler, retry, listener) get a
        // negative Logout button and a positive Retry button.
        return showError(title, message, positiveText, positiveListener, negativeText, negativeListener, neutralText, neutralListener, null);
    }

    /**
     * Show the progress dialog on the current activity.
     */
    public Dialog showProgressDialog() {
        // Class-wide lock, shared with hideProgressDialog. It serialises progress-dialog changes
        // across all controllers, not just this one.
        synchronized (DialogController.class) {
            hideAcknowledgment();

            if (ionActivityWeakReference.get() != null && !ionActivityWeakReference.get().isFinishing()) {
                // Reuses a visible progress dialog instead of stacking a second one.
                if (isProgressDialogShowing()) {
                    return progressDialog;
                }

                progressDialog = new AppCompatDialog(ionActivityWeakReference.get());
                // Show and dismiss listeners are attached before makeModal, which shows the
                // dialog, so the first show is reported.
                progressDialog.setOnShowListener(new OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        onShowGlobalListner(DIALOG_TYPE_PROGRESS, dialog);
                    }
                });
                progressDialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onDismissGlobalListner(DIALOG_TYPE_PROGRESS, dialog);
                    }
                });
                makeModal(progressDialog);
                progressDialog.setContentView(new ProgressBar(ionActivityWeakReference.get()));
            }

            // When the activity is gone or finishing, this returns whatever the field holds: null,
            // or an earlier dialog that may no longer be showing.
            return progressDialog;
        }
    }

    public boolean isProgressDialogShowing(){
        return (progressDialog != null && progressDialog.isShowing());
    }

    /**
     * Show a full screen dialog in the specified context.
     * @param contentView the contents of the dialog
     * @return a reference to the full screen dialog
     */
    public AppCompatDialog showFullScreenDialog(View contentView) {
        IonActivity activity = ionActivityWeakReference.get();
        // An earlier full screen dialog is dismissed first, so hideFullScreenDialog and cleanup
        // reach every dialog shown here. Built on the application when the activity is gone.
        hideFullScreenDialog();
        fullScreenDialog = new IonDialog(activity != null ? activity : IonApplication.getInstance(), R.style.IxravioThemeNoActionBar);

        fullScreenDialog.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                onShowGlobalListner(DIALOG_TYPE_FULLSCREEN, dialog);
            }
        });
        fullScreenDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismissGlobalListner(DIALOG_TYPE_FULLSCREEN, dialog);
            }
        });
        fullScreenDialog.getWindow().setWindowAnimations(R.style.DialogNoAnimation);
        fullScreenDialog.setContentView(contentView);
        fullScreenDialog.setCancelable(false);
        fullScreenDialog.setCanceledOnTouchOutside(false);

        if (activity != null && !activity.isFinishing()) {
            showSafely(fullScreenDialog);
        }

        return fullScreenDialog;
    }

    /**
     * Show a toast at the bottom of the screen indicating we are no longer connected
     * @param activity the Activity for display
     */
    public static void showNotConnectedToast(IonActivity activity) {
        // Throttle shared by every controller: zero means never shown, otherwise more than 1000 ms
        // must have passed. For example, a toast at 5000 ms suppresses a call at 5800 ms but
        // allows one at 6001 ms.
        if (activity != null && !activity.isFinishing() &&
                (lastNotConnectedToastTime == 0 ||
                        System.currentTimeMillis() - lastNotConnectedToastTime > 1000)) {
            lastNotConnectedToastTime = System.currentTimeMillis();
            LayoutInflater  inflater = activity.getLayoutInflater();
            View layout;
            // The root is looked up in the activity by id. When that view is absent, findViewById
            // returns null and the layout inflates without a parent.
            layout = inflater.inflate(R.layout.not_connected_toast,
                    (ViewGroup)activity.findViewById(
                    R.id.toast_layout_not_connected));
            TextView text = (TextView) layout.findViewById(R.id.textNotConnected);

            text.setText(activity.getString(R.string.server_error_not_connected));
            Toast toast = new Toast(activity);
            toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        }
    }

    /**
     * Show a typical confirmation dialog with built in actions.
     * @param title    the title of the dialog
     * @param message  the message to display
     * @param neutral  the label for the neutral button
     * @param neutralClick  the callback for the neutral button
     * @param negative the label for the negative button
     * @param negativeClick  the callback for the negative button
     * @param positive the label for the positive button
     * @param positiveClick  the callback for the positive button
     * @return the dialog shown, or null if the activity is not available
     */
    protected AlertDialog showConfirmationDialog(int title, int message,
                                                 int neutral, OnClickListener neutralClick,
                                                 int negative, OnClickListener negativeClick,
                                                 int positive, OnClickListener positiveClick) {

      return showConfirmationDialog(title, message, neutral, neutralClick, negative, negativeClick, positive, positiveClick, null);
    }

    /**
     * Show a typical confirmation dialog with built in actions.
     * @param title    the title of the dialog
     * @param message  the message to display
     * @param neutral  the label for the neutral button
     * @param neutralClick  the callback for the neutral button
     * @param negative the label for the negative button
     * @param negativeClick  the callback for the negative button
     * @param positive the label for the positive button
     * @param positiveClick  the callback for the positive button
     * @param dismissListener  the callback for when the dialog is dismissed.
     * @return the dialog shown, or null if the activity is not available
     */
    protected AlertDialog showConfirmationDialog(int title, int message,
                                                 int neutral, OnClickListener neutralClick,
                                                 int negative, OnClickListener negativeClick,
                                                 int positive, OnClickListener positiveClick,
                                                 final OnDismissListener dismissListener) {
        AlertDialog dialog = null;

        // Returns null when the activity is gone or finishing. Title and message must be real
        // string resources; only the three button ids accept NO_BUTTON.
        if (ionActivityWeakReference.get() != null && !ionActivityWeakReference.get().isFinishing()) {
            String titleString = ionActivityWeakReference.get().getString(title);
            String messageString = ionActivityWeakReference.get().getString(message);
            String neutralBtn = nullOrString(neutral);
            String negativeBtn = nullOrString(negative);
            String positiveBtn = nullOrString(positive);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ionActivityWeakReference.get());
            if (titleString != null) {
                alertDialogBuilder.setTitle(titleString);
            }

            alertDialogBuilder
                .setMessage(messageString)
                    .setCancelable(true);

            if (neutralBtn != null) {
                alertDialogBuilder.setNeutralButton(neutralBtn, neutralClick);
            }

            if (negativeBtn != null) {
                alertDialogBuilder.setNegativeButton(negativeBtn, negativeClick);
            }

            if (positiveBtn != null) {
                alertDialogBuilder.setPositiveButton(positiveBtn, positiveClick);
            }

            dialog = alertDialogBuilder.create();

            dialog.setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    onShowGlobalListner(DIALOG_TYPE_CONFIRMATION, dialog);
                }
            });
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onDismissGlobalListner(DIALOG_TYPE_CONFIRMATION, dialog);
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }
                }
            });

            // Confirmation dialogs are not added to errorDialogs and have no cancel-to-negative
            // mapping. A back press only dismisses them.
            showSafely(dialog);
        }

        return dialog;

    }

    /**
     * Return the String or null based on the resource.
     * @param resource the resource of either something or NO_BUTTON
     * @return either null or the String referring to that resource
     */
    private String nullOrString(int resource) {
        // NO_BUTTON means the builder gets no button for that slot. A missing activity also yields
        // null, which drops the button.
        if (resource == NO_BUTTON) {
            return null;
        }

        return (ionActivityWeakReference.get() != null) ? ionActivityWeakReference.get().getString(resource) : null;
    }

    private static void onShowGlobalListner(int dialogType, DialogInterface dialog) {
        // The checkpoint is logged before any listener runs.
        CheckpointLogger.logEvent(IonApplication.getInstance(), getDialogCheckpointName(dialogType, true));

        synchronized (globalDialogListeners) {
            // Listeners run while the set's monitor is held. Because the lock is reentrant and
            // HashSet's iterator fails fast, a listener that adds or removes a global listener
            // from inside this callback gets a ConcurrentModificationException.
            for (OnDialogListener onDialogListener: globalDialogListeners) {
                onDialogListener.onShow(dialogType, dialog);
            }
        }
    }

    private static void onDismissGlobalListner(int dialogType, DialogInterface dialog) {
        CheckpointLogger.logEvent(IonApplication.getInstance(), getDialogCheckpointName(dialogType, false));

        synchronized (globalDialogListeners) {
            for (OnDialogListener onDialogListener: globalDialogListeners) {
                onDialogListener.onDismiss(dialogType, dialog);
            }
        }
    }

    /**
     * For example, DIALOG_TYPE_PROGRESS with isShow false gives "PROGRESS_DIALOG_DISMISS", and an
     * unknown type 7 with isShow true gives "DIALOG_SHOW".
     */
    @NonNull
    private static String getDialogCheckpointName(int dialogType, boolean isShow) {
        String name;
        switch (dialogType) {
            case DIALOG_TYPE_ERROR:
                name = "ALERT_VIEW";
                break;
            case DIALOG_TYPE_PROGRESS:
                name = "PROGRESS_DIALOG";
                break;
            case DIALOG_TYPE_FULLSCREEN:
                name = "FULLSCREEN_DIALOG";
                break;
            case DIALOG_TYPE_CONFIRMATION:
                name = "CONFIRMATION_DIALOG";
                break;
            default:
                name = "DIALOG";
        }
        return name + (isShow ? "_SHOW" : "_DISMISS");
    }

    /**
     * Restricts annotated ints to the four DIALOG_TYPE constants for lint checks.
     */
    @IntDef({DIALOG_TYPE_ERROR, DIALOG_TYPE_PROGRESS, DIALOG_TYPE_FULLSCREEN, DIALOG_TYPE_CONFIRMATION})
    public @interface DialogType {
    }

    /**
     * Receives show and dismiss events for every dialog type from every controller. Register
     * through addGlobalDialogListener.
     */
    public interface OnDialogListener {
        void onShow(@DialogType int dialogType, DialogInterface dialog);
        void onDismiss(@DialogType int dialogType, DialogInterface dialog);
    }

}
