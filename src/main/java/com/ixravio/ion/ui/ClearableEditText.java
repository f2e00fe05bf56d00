/*
 * Stacks a single-line text field and a clear button in one frame, with the button over the end of
 * the field and centered vertically; clicking the button sets the field's text to empty.
 */
package com.ixravio.ion.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixravio.android.ion.R;

/**
 * A text field with a clear button at its end that empties the field.
 */
public class ClearableEditText extends FrameLayout {

    final EditText editTextField;
    final ImageView clearButton;

    public ClearableEditText(Context context) {
        this(context, null);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        editTextField = new EditText(context);
        editTextField.setSingleLine(true);
        // The field fills the frame's width, so the button added below overlaps its end.
        addView(editTextField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        clearButton = new ImageView(context);
        clearButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clearButton.setContentDescription(context.getString(R.string.ion_clear));
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextField.setText("");
            }
        });
        // Added after the field, so the frame draws the button on top of the field and the button
        // receives taps in its area.
        addView(clearButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL));
    }
}
