/*
 * Binds CallActivity's call-screen views by id from the given root, and clears them in unbind.
 * Every lookup here is required, so a layout missing any of these ids makes the constructor throw
 * instead of leaving a null field. unbind works once; a second call throws because the target has
 * been cleared.
 */
package com.ixravio.careaware.dialer.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixravio.careaware.dialer.R;
import com.ixravio.careaware.dialer.view.CallAcceptRejectLayout;
import com.ixravio.careaware.dialer.view.CallKeypad;
import com.ixravio.careaware.dialer.view.CallOptionBar;

public class CallActivity_ViewBinding implements Unbinder {
  private CallActivity target;

  public CallActivity_ViewBinding(CallActivity target) {
    // The decor view as root covers the whole activity hierarchy.
    this(target, target.getWindow().getDecorView());
  }

  public CallActivity_ViewBinding(CallActivity target, View source) {
    this.target = target;

    target.callKeypad = Utils.findRequiredViewAsType(source, R.id.in_call_keypad, "field 'callKeypad'", CallKeypad.class);
    // These two fields are plain View, so no cast is made and a view of any type with that id is
    // accepted.
    target.incomingCallInfoView = Utils.findRequiredView(source, R.id.incoming_call_information, "field 'incomingCallInfoView'");
    target.inCallInfoView = Utils.findRequiredView(source, R.id.in_call_information, "field 'inCallInfoView'");
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.call_information_container, "field 'recyclerView'", RecyclerView.class);
    target.acceptRejectSliderView = Utils.findRequiredViewAsType(source, R.id.accept_reject_call, "field 'acceptRejectSliderView'", CallAcceptRejectLayout.class);
    target.endCall = Utils.findRequiredViewAsType(source, R.id.end_call, "field 'endCall'", ImageButton.class);
    target.callOptionBar = Utils.findRequiredViewAsType(source, R.id.call_option_bar, "field 'callOptionBar'", CallOptionBar.class);
    target.completeTransferButton = Utils.findRequiredViewAsType(source, R.id.complete_transfer, "field 'completeTransferButton'", TextView.class);
    target.callerIdDisplay = Utils.findRequiredViewAsType(source, R.id.txt_caller_name_incoming_call, "field 'callerIdDisplay'", TextView.class);
    target.dataServerName = Utils.findRequiredViewAsType(source, R.id.txtView_dataserver_name_incoming_call, "field 'dataServerName'", TextView.class);
    target.incomingCallNote = Utils.findRequiredViewAsType(source, R.id.incoming_call_note, "field 'incomingCallNote'", TextView.class);
  }

  @Override
  public void unbind() {
    CallActivity target = this.target;
    // Reading target into a local first lets the fields still be cleared after this.target is set
    // to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.callKeypad = null;
    target.incomingCallInfoView = null;
    target.inCallInfoView = null;
    target.recyclerView = null;
    target.acceptRejectSliderView = null;
    target.endCall = null;
    target.callOptionBar = null;
    target.completeTransferButton = null;
    target.callerIdDisplay = null;
    target.dataServerName = null;
    target.incomingCallNote = null;
  }
}
