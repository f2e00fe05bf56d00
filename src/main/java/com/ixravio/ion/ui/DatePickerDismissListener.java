package com.ixravio.ion.ui;

import android.content.DialogInterface;

class DatePickerDismissListener implements DialogInterface.OnDismissListener {
  final DatePickerClickListener outer;

  DatePickerDismissListener(DatePickerClickListener outer) {
    this.outer = outer;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Clearing this lets either click listener open a picker again.
    outer.dateTimeFragment.datePickerDialog = null;
  }
}
