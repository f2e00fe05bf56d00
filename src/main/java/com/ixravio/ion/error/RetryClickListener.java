package com.ixravio.ion.error;

import android.view.View;

/**
 * Helper class that awaits for a click on the retry button in the error dialog.
 */
class RetryClickListener implements View.OnClickListener {
    final IonErrorFragment errorFragment;

    RetryClickListener(IonErrorFragment errorFragment) {
        super();
        this.errorFragment = errorFragment;
    }

    @Override
    public void onClick(View v) {
        // retryListener is read at click time, so it must be set before the button can be clicked.
        errorFragment.retryListener.onRetry();
    }
}
