/*
 * Opens a date picker when clicked, starting from the shared DateTimeFragment's dateTime and
 * limited by its optional min and max; the fragment itself receives the picked date.
 */
package com.ixravio.ion.ui;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;

class DatePickerClickListener implements View.OnClickListener {
  final DateTimeFragment dateTimeFragment;

  DatePickerClickListener(DateTimeFragment dateTimeFragment) {
    this.dateTimeFragment = dateTimeFragment;
  }

  @Override
  public void onClick(View v) {
    // Does nothing while either picker is open; each dialog field is reset to null only by its
    // dismiss listener.
    if (dateTimeFragment.datePickerDialog == null && dateTimeFragment.timePickerDialog == null) {
      // Months are lowered by one because the dialog counts from zero, so March (3) opens as month
      // 2.
      dateTimeFragment.datePickerDialog = new DatePickerDialog(dateTimeFragment.getActivity(),
        dateTimeFragment,
        dateTimeFragment.dateTime.getYear(),
        dateTimeFragment.dateTime.getMonthOfYear() - 1,
        dateTimeFragment.dateTime.getDayOfMonth());
      DatePickerDismissListener datePickerDismissListener = new DatePickerDismissListener(this);

      DatePicker datePicker = dateTimeFragment.datePickerDialog.getDatePicker();
      if (dateTimeFragment.maxDateTime != null) {
        datePicker.setMaxDate(dateTimeFragment.maxDateTime.getMillis());
      }
      if (dateTimeFragment.minDateTime != null) {
        datePicker.setMinDate(dateTimeFragment.minDateTime.getMillis());
      }
      dateTimeFragment.datePickerDialog.setOnDismissListener(datePickerDismissListener);
      dateTimeFragment.datePickerDialog.show();
    }
  }
}
