package com.ixravio.ion.ui;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixravio.android.ion.R;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Lets the user pick a date and a time: tapping the date or the time label opens its picker. The
 * chosen value is kept in {@link #dateTime} and stays within {@link #minDateTime} and
 * {@link #maxDateTime} when those are set. When the chosen local time occurs twice (the hour
 * repeated as daylight saving time ends), radio buttons choose between daylight and standard time.
 */
public class DateTimeFragment extends Fragment
        implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    public DateTime dateTime = DateTime.now();
    public DateTime minDateTime;
    public DateTime maxDateTime;

    DatePickerDialog datePickerDialog;
    TimePickerDialog timePickerDialog;
    Context context;

    private TextView dateLabel;
    private TextView timeLabel;
    private RadioGroup dstRadioGroup;
    private int standardRadioButtonId;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);

        dateLabel = new TextView(context);
        dateLabel.setPadding(padding, padding, padding, padding);
        dateLabel.setOnClickListener(new DatePickerClickListener(this));
        layout.addView(dateLabel);

        timeLabel = new TextView(context);
        timeLabel.setPadding(padding, padding, padding, padding);
        timeLabel.setOnClickListener(new TimePickerClickListener(this));
        layout.addView(timeLabel);

        RadioButton dstRadioButton = new RadioButton(context);
        dstRadioButton.setId(R.id.dst_radiobutton);
        dstRadioButton.setText(R.string.ion_daylight_saving_time);
        RadioButton standardRadioButton = new RadioButton(context);
        standardRadioButtonId = View.generateViewId();
        standardRadioButton.setId(standardRadioButtonId);
        standardRadioButton.setText(R.string.ion_standard_time);
        dstRadioGroup = new RadioGroup(context);
        dstRadioGroup.addView(dstRadioButton);
        dstRadioGroup.addView(standardRadioButton);
        layout.addView(dstRadioGroup);

        updateDateTimeLabels(true, true);
        dstRadioGroup.setOnCheckedChangeListener(new DstCheckedChangeListener(this));
        return layout;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The picker's months are zero-based.
        dateTime = withinLimits(dateTime.withDate(year, month + 1, dayOfMonth));
        updateDateTimeLabels(true, true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        dateTime = withinLimits(dateTime.withTime(hourOfDay, minute, 0, 0));
        updateDateTimeLabels(true, true);
    }

    private DateTime withinLimits(DateTime value) {
        if (minDateTime != null && value.isBefore(minDateTime)) {
            return minDateTime;
        }
        if (maxDateTime != null && value.isAfter(maxDateTime)) {
            return maxDateTime;
        }
        return value;
    }

    /**
     * @return how far the clocks go back at the selected local time: the time between its
     * daylight and its standard instant, or 0 when the local time occurs once
     */
    long dstRollbackForCurrentSelectedDate() {
        return dateTime.withLaterOffsetAtOverlap().getMillis()
                - dateTime.withEarlierOffsetAtOverlap().getMillis();
    }

    /**
     * Shows the selected date and/or time, and the daylight/standard choice when the local time
     * occurs twice.
     */
    void updateDateTimeLabels(boolean updateDate, boolean updateTime) {
        if (updateDate) {
            dateLabel.setText(DateTimeFormat.mediumDate().print(dateTime));
        }
        if (updateTime) {
            timeLabel.setText(DateTimeFormat.forPattern(
                    DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a").print(dateTime));
        }
        boolean ambiguous = dstRollbackForCurrentSelectedDate() != 0;
        dstRadioGroup.setVisibility(ambiguous ? View.VISIBLE : View.GONE);
        dstRadioGroup.check(dateTime.getZone().isStandardOffset(dateTime.getMillis())
                ? standardRadioButtonId : R.id.dst_radiobutton);
    }
}
