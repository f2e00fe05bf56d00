/*
 * Clears the fragment's date dialog reference when it closes, so a later date or time click can
 * open a picker.
 */
package com.ixravio.ion.ui;

import android.content.DialogInterface;

class DatePickerDismissListener implements DialogInterface.OnDismissListener {
  final DatePickerClickListener clickListener;

  DatePickerDismissListener(DatePickerClickListener clickListener) {
    this.clickListener = clickListener;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    clickListener.dateTimeFragment.datePickerDialog = null;
  }
}
