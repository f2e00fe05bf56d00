package com.ixravio.ion.dialog;

import android.content.Context;

import androidx.appcompat.app.AppCompatDialog;

/**
 * Base dialog of the ion library's screens (modal and full screen dialogs).
 */
public class IonDialog extends AppCompatDialog {

    public IonDialog(Context context) {
        super(context);
    }

    public IonDialog(Context context, int theme) {
        super(context, theme);
    }
}
