/*
 * Fills the slider view's annotated view fields from its inflated layout and clears them again.
 * The constructors look up each view by id under a source view, check its type and assign it to
 * the matching field on the target. unbind sets every field back to null and drops the target. The
 * slider's touch listeners and chevron list read these fields directly, so binding has to finish
 * before they are used.
 */
package com.ixravio.careaware.dialer.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixravio.careaware.dialer.R;

public class CallAcceptRejectLayout_ViewBinding implements Unbinder {
  private CallAcceptRejectLayout target;

  public CallAcceptRejectLayout_ViewBinding(CallAcceptRejectLayout target) {
    // Uses the slider itself as the source, so the ids are looked up among its own inflated child
    // views.
    this(target, target);
  }

  public CallAcceptRejectLayout_ViewBinding(CallAcceptRejectLayout target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type; the quoted
    // field name only appears in that error message.
    target.callAcceptButton = Utils.findRequiredViewAsType(source, R.id.answer_call, "field 'callAcceptButton'", ImageButton.class);
    target.callRejectButton = Utils.findRequiredViewAsType(source, R.id.decline_call, "field 'callRejectButton'", ImageButton.class);
    target.callPlaceholderButton = Utils.findRequiredViewAsType(source, R.id.placeholder_button, "field 'callPlaceholderButton'", ImageButton.class);
    target.chevronRightRow = Utils.findRequiredViewAsType(source, R.id.chevron_right_bar, "field 'chevronRightRow'", LinearLayout.class);
    target.chevronLeftRow = Utils.findRequiredViewAsType(source, R.id.chevron_left_bar, "field 'chevronLeftRow'", LinearLayout.class);
    target.chevronRight1 = Utils.findRequiredViewAsType(source, R.id.chevron_right_1, "field 'chevronRight1'", ImageView.class);
    target.chevronRight2 = Utils.findRequiredViewAsType(source, R.id.chevron_right_2, "field 'chevronRight2'", ImageView.class);
    target.chevronRight3 = Utils.findRequiredViewAsType(source, R.id.chevron_right_3, "field 'chevronRight3'", ImageView.class);
    target.chevronLeft1 = Utils.findRequiredViewAsType(source, R.id.chevron_left_1, "field 'chevronLeft1'", ImageView.class);
    target.chevronLeft2 = Utils.findRequiredViewAsType(source, R.id.chevron_left_2, "field 'chevronLeft2'", ImageView.class);
    target.chevronLeft3 = Utils.findRequiredViewAsType(source, R.id.chevron_left_3, "field 'chevronLeft3'", ImageView.class);
    target.slideLayout = Utils.findRequiredViewAsType(source, R.id.slide_bar, "field 'slideLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    CallAcceptRejectLayout target = this.target;
    // A second unbind throws here, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are nulled, so any later call fails the check
    // above.
    this.target = null;

    target.callAcceptButton = null;
    target.callRejectButton = null;
    target.callPlaceholderButton = null;
    target.chevronRightRow = null;
    target.chevronLeftRow = null;
    target.chevronRight1 = null;
    target.chevronRight2 = null;
    target.chevronRight3 = null;
    target.chevronLeft1 = null;
    target.chevronLeft2 = null;
    target.chevronLeft3 = null;
    target.slideLayout = null;
  }
}
