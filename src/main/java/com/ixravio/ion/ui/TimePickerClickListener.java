/*
 * Opens a time picker when clicked, seeded with the shared DateTimeFragment's current hour and
 * minute and the device's 12- or 24-hour setting; the fragment receives the chosen time.
 */
package com.ixravio.ion.ui;

import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.view.View;

class TimePickerClickListener implements View.OnClickListener {
  final DateTimeFragment dateTimeFragment;

  TimePickerClickListener(DateTimeFragment dateTimeFragment) {
    this.dateTimeFragment = dateTimeFragment;
  }

  @Override
  public void onClick(View v) {
    // Skipped while either picker dialog is open, since each field is reset to null only by its
    // own dismiss listener.
    if (dateTimeFragment.datePickerDialog == null && dateTimeFragment.timePickerDialog == null) {
      boolean is24HourFormat = DateFormat.is24HourFormat(dateTimeFragment.getActivity());
      dateTimeFragment.timePickerDialog = new TimePickerDialog(dateTimeFragment.context,
        dateTimeFragment,
        dateTimeFragment.dateTime.getHourOfDay(),
        dateTimeFragment.dateTime.getMinuteOfHour(),
        is24HourFormat);
      TimePickerDismissListener timePickerDismissListener = new TimePickerDismissListener(this);
      dateTimeFragment.timePickerDialog.setOnDismissListener(timePickerDismissListener);
      dateTimeFragment.timePickerDialog.show();
    }
  }
}
