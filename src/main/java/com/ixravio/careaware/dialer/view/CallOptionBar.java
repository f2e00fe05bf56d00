/*
 * Implements a bar of checkbox buttons, one per CallOptionBarItem, each with its top icon tinted
 * from a color state list. One click listener on every touchable child maps the view id back to an
 * item. It then reports the checkbox's new checked state to the CallOptionBarListener. The keypad
 * item is unchecked right after it is reported, so it acts as a momentary button. The other
 * methods look items up by view id to set their state, and show or hide the bar with an optional
 * slide animation.
 */
package com.ixravio.careaware.dialer.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.ixravio.careaware.dialer.R;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.ion.util.Validate;

/**
 * Bar of checkable call option buttons.
 */
public class CallOptionBar extends LinearLayout {

    private static final String TAG = CallOptionBar.class.getSimpleName();

    /**
     * Stays null until setClickListener; until then clicks only log a warning.
     */
    private CallOptionBarListener clickListener;

    public CallOptionBar(Context context) {
        super(context);
        initView(context);
    }

    public CallOptionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public CallOptionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        CLog.d(TAG, "initView()");

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(layoutInflater != null) {
            layoutInflater.inflate(R.layout.view_call_option_bar, this, true);
        } else {
            CLog.e(TAG, "Layout inflater is null, call option bar will not show up on the screen.");
        }

        // Every enum item needs a checkbox with that id in the layout and a top drawable; index 1
        // is the top entry in the left, top, right, bottom order.
        for(CallOptionBarItem item : CallOptionBarItem.values()) {
            AppCompatCheckBox button = findViewById(item.getViewId());

            // Tint the top compound drawable according to our color state
            Drawable icon = DrawableCompat.wrap(button.getCompoundDrawables()[1]);
            DrawableCompat.setTintList(icon, ContextCompat.getColorStateList(getContext(), R.color.call_option_drawable_tint_color_state));
            // Only the tinted top drawable is set back; the other sides are cleared.
            button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        }

        final OnClickListener listener = (View view) -> {
            CLog.d(TAG, "Option selected with ID " + view.getId());

            final CallOptionBarItem callOptionBarItem = CallOptionBarItem.getByViewId(view.getId());

            if(callOptionBarItem == null) {
                // A touchable child with no enum entry throws when it is clicked.
                throw new RuntimeException("No enum value defined for option bar item with ID " + view.getId());
            } else if(clickListener == null) {
                CLog.w(TAG, "No listener defined for click events!");
            } else if(view instanceof AppCompatCheckBox) {
                AppCompatCheckBox checkBox = (AppCompatCheckBox) view;

                // The checkbox has already toggled when the click fires, so this is the new state.
                boolean isChecked = checkBox.isChecked();
                clickListener.onCallOptionClick(callOptionBarItem, isChecked);

                if(view.getId() == R.id.call_options_keypad) {
                    // The keypad option is reported as checked, then reset, so every tap reports
                    // true.
                    checkBox.setChecked(false);
                }
            }
        };

        // getTouchables returns every touchable descendant, not only the enum items.
        for(View touchable : getTouchables()) {
            touchable.setOnClickListener(listener);
        }
    }

    public AppCompatCheckBox getOptionBarItem(CallOptionBarItem item) {
        AppCompatCheckBox callOptionBarItem = findViewById(item.getViewId());
        Validate.notNull(callOptionBarItem, "button");
        return callOptionBarItem;
    }

    public CallOptionBarListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(CallOptionBarListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setItemEnabled(CallOptionBarItem item, boolean enabled) {
        getOptionBarItem(item).setEnabled(enabled);
        CLog.d(TAG, "Enabled state for item " + item.name() + " was set to " + enabled);
    }

    public void setItemChecked(CallOptionBarItem item, boolean checked) {
        getOptionBarItem(item).setChecked(checked);
    }

    public void setItemActivated(CallOptionBarItem item, boolean activated) {
        getOptionBarItem(item).setActivated(activated);
    }

    public void setItemCheckedAndActivated(CallOptionBarItem item, boolean checkedAndActive) {
        // Sets checked first, then activated, both to the same value.
        setItemChecked(item, checkedAndActive);
        setItemActivated(item, checkedAndActive);
    }

    public void hide(boolean animate) {
        if(View.GONE == getVisibility()) {
            return;
        }

        if(animate) {
            // The slide animation is started and the view is set GONE in the same call.
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom));
        }

        setVisibility(View.GONE);
    }

    public void show(boolean animate) {
        if(View.VISIBLE == getVisibility()) {
            return;
        }

        if(animate) {
            // Starts the slide-in and makes the view VISIBLE in the same call.
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom));
        }

        setVisibility(View.VISIBLE);
    }

    public enum CallOptionBarItem {
        KEYPAD(R.id.call_options_keypad),
        MUTE(R.id.call_options_mute),
        SPEAKER(R.id.call_options_speaker),
        HOLD(R.id.call_options_hold),
        TRANSFER(R.id.call_options_transfer),
        BLUETOOTH(R.id.call_options_bluetooth);

        private final int viewId;

        CallOptionBarItem(int viewId) {
            this.viewId = viewId;
        }

        /**
         * Linear search over the items in declaration order; it returns null for an id with no
         * item, which the click listener turns into an exception.
         */
        public static CallOptionBarItem getByViewId(int viewId) {
            for(CallOptionBarItem item : CallOptionBarItem.values()) {
                if(viewId == item.getViewId()) {
                    return item;
                }
            }

            return null;
        }

        public int getViewId() {
            return viewId;
        }
    }

    public interface CallOptionBarListener {

        /**
         * Invoked when a View in the Control Bar is single tapped.
         *
         * @param checked The new value of the checked state.
         */
        void onCallOptionClick(CallOptionBarItem item, boolean checked);
    }
}
