package com.ixravio.ion.ui;

import android.content.DialogInterface;

class TimePickerDismissListener implements DialogInterface.OnDismissListener {
  final TimePickerClickListener outer;

  TimePickerDismissListener(TimePickerClickListener outer) {
    this.outer = outer;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Clearing this lets either click listener open a picker again.
    outer.dateTimeFragment.timePickerDialog = null;
  }
}
