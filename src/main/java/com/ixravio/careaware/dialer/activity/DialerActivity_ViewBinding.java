/*
 * Looks up the five views that DialerActivity reads by their layout ids and stores them in the
 * activity's package-private fields, then nulls those same fields on unbind. The constructor must
 * run after the activity's content view is set, since it searches the window's view tree, and
 * unbind may run only once per binding.
 */
package com.ixravio.careaware.dialer.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixravio.careaware.dialer.R;
import com.ixravio.careaware.dialer.view.CallKeypad;

/**
 * Generated class from Butter Knife. Do not modify!
 */
public class DialerActivity_ViewBinding implements Unbinder {
  private DialerActivity target;

  /**
   * Searches the whole window through its decor view, so the layout must already be inflated, as
   * onCreate does before binding.
   */
  public DialerActivity_ViewBinding(DialerActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public DialerActivity_ViewBinding(DialerActivity target, View source) {
    this.target = target;

    target.keypad = Utils.findRequiredViewAsType(source, R.id.call_keypad, "field 'keypad'", CallKeypad.class);
    target.homeButton = Utils.findRequiredViewAsType(source, R.id.keypad_navigation_previous, "field 'homeButton'", ImageView.class);
    target.contactsButton = Utils.findRequiredViewAsType(source, R.id.contacts_button, "field 'contactsButton'", ImageView.class);
    target.contactNameView = Utils.findRequiredViewAsType(source, R.id.contact_name_view, "field 'contactNameView'", TextView.class);
    target.dialerText = Utils.findRequiredViewAsType(source, R.id.dialer_text, "field 'dialerText'", EditText.class);
  }

  @Override
  public void unbind() {
    DialerActivity target = this.target;
    // A second unbind throws because the first call already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.keypad = null;
    target.homeButton = null;
    target.contactsButton = null;
    target.contactNameView = null;
    target.dialerText = null;
  }
}
