/*
 * Nulls the fragment's time dialog reference on dismissal, so the date and time click listeners
 * can open a picker again.
 */
package com.ixravio.ion.ui;

import android.content.DialogInterface;

class TimePickerDismissListener implements DialogInterface.OnDismissListener {
  final TimePickerClickListener clickListener;

  TimePickerDismissListener(TimePickerClickListener clickListener) {
    this.clickListener = clickListener;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    clickListener.dateTimeFragment.timePickerDialog = null;
  }
}
