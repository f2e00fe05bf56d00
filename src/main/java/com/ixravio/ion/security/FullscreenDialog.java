package com.ixravio.ion.security;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.ixravio.android.ion.R;
import com.ixravio.ion.log.Logger;

/**
 * Simulates a modal full screen dialog by attaching to an IonActivity
 */
@Deprecated
public class FullscreenDialog extends Dialog {

    private static final String TAG = FullscreenDialog.class.getSimpleName();

    protected final boolean result;

    protected ResultListener listener;

    /**
     * Simplifies the observing of a log in dialog
     */
    public interface ResultListener {
        /**
         * Called when the dialog is finished
         *
         * @param isSuccessful - true if the login was successful, false otherwise and the dialog was
         *                     dismissed
         */
        void onLoginResult(boolean isSuccessful);
    }

    /**
     * @param context an IonActivity that this dialog will be parented to
     */
    public FullscreenDialog(IonActivity context, ResultListener listener) {
        super(context, R.style.TransparentTheme);

        // Being final and set only here, result is always false.
        result = false;

        // no animations
        getWindow().setWindowAnimations(R.style.DialogNoAnimation);
        // Window features have to be requested before any content is set on the dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // no background
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.listener = listener;
        // The superclass method is called directly because this class's override always throws.
        // Every dismissal reports false to the listener.
        super.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Logger.d(TAG, "onDismiss");
                if (FullscreenDialog.this.listener != null) {
                    FullscreenDialog.this.listener.onLoginResult(false);
                }
            }
        });
    }

    /**
     * Replaces the result callback with a different listener
     *
     * @param listener the listener that will receive the result
     */
    public void setResultListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * This dialog must remain modal, setOnDismiss is not supported, for results see
     * {@link #FullscreenDialog(IonActivity, ResultListener)} and {@link #setResultListener(ResultListener)}
     *
     * @param dismissListener not supported
     * @throws UnsupportedOperationException always, do not call this method
     */
    @Override
    public void setOnDismissListener(final OnDismissListener dismissListener) {
        // Throwing keeps the dismiss listener set in the constructor in place, so the result
        // callback cannot be replaced this way.
        throw new UnsupportedOperationException();
    }

}
