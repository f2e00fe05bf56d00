/*
 * Attaches the four toolbar fields of ConnectMainActivity to their views by id and clears them
 * again on unbind. The one-argument constructor searches the window's decor view. ButterKnife's
 * findRequiredViewAsType throws, naming the field, when a view is missing or of the wrong type.
 */
package com.ixravio.careaware.dialer.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixravio.careaware.dialer.R;

public class ConnectMainActivity_ViewBinding implements Unbinder {
  private ConnectMainActivity target;

  @UiThread
  public ConnectMainActivity_ViewBinding(ConnectMainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ConnectMainActivity_ViewBinding(ConnectMainActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.deviceUserNameView = Utils.findRequiredViewAsType(source, R.id.toolbar_device_user_name, "field 'deviceUserNameView'", TextView.class);
    target.extensionView = Utils.findRequiredViewAsType(source, R.id.toolbar_extension, "field 'extensionView'", TextView.class);
    target.locationView = Utils.findRequiredViewAsType(source, R.id.toolbar_location, "field 'locationView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Nulling target makes unbind one-shot: a second call finds null and throws.
    ConnectMainActivity target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.toolbar = null;
    target.deviceUserNameView = null;
    target.extensionView = null;
    target.locationView = null;
  }
}
