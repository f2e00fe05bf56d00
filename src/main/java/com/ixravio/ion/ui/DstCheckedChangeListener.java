/*
 * Applies a daylight-saving radio choice to the fragment's dateTime by shifting it by the selected
 * date's rollback amount, then refreshes both labels.
 */
package com.ixravio.ion.ui;

import android.widget.RadioGroup;

import com.ixravio.android.ion.R;

class DstCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
  final DateTimeFragment dateTimeFragment;

  DstCheckedChangeListener(DateTimeFragment dateTimeFragment) {
    this.dateTimeFragment = dateTimeFragment;
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    // The shift happens only when the choice differs from the offset already in effect at that
    // instant, so reselecting the current option changes nothing.
    boolean isStandardOffset =
      dateTimeFragment.dateTime.getZone().isStandardOffset(dateTimeFragment.dateTime.getMillis());
    if (checkedId == R.id.dst_radiobutton) {
      if (isStandardOffset) {
        dateTimeFragment.dateTime =
          dateTimeFragment.dateTime.minus(dateTimeFragment.dstRollbackForCurrentSelectedDate());
      }
    } else {
      if (!isStandardOffset) {
        dateTimeFragment.dateTime =
          dateTimeFragment.dateTime.plus(dateTimeFragment.dstRollbackForCurrentSelectedDate());
      }
    }
    dateTimeFragment.updateDateTimeLabels(true, true);
  }
}
