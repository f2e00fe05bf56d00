/*
 * Wires AccountActivity's view fields to views found by id, and clears them again in unbind. Every
 * lookup is optional, so a field stays null when the layout lacks that id instead of failing, and
 * each view that is found is cast to the field's declared type. Binding happens once, in the
 * constructor; unbind may be called only once, after which the target reference is dropped.
 */
package com.ixravio.careaware.dialer.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixravio.careaware.dialer.R;

public final class AccountActivity_ViewBinding implements Unbinder {
  private AccountActivity target;

  public AccountActivity_ViewBinding(AccountActivity target) {
    // With only an activity, the window's decor view is the search root, so any view in the
    // activity's hierarchy can be found.
    this(target, target.getWindow().getDecorView());
  }

  public AccountActivity_ViewBinding(AccountActivity target, View source) {
    this.target = target;

    // A missing id gives null here; the quoted field name appears only in the error raised when
    // the view found has the wrong type.
    target.displayName = Utils.findOptionalViewAsType(source, R.id.display_name, "field 'displayName'", TextView.class);
    target.username = Utils.findOptionalViewAsType(source, R.id.username, "field 'username'", TextView.class);
    target.userExtension = Utils.findOptionalViewAsType(source, R.id.user_extension, "field 'userExtension'", TextView.class);
    target.userDomain = Utils.findOptionalViewAsType(source, R.id.user_domain, "field 'userDomain'", EditText.class);
    target.deviceName = Utils.findOptionalViewAsType(source, R.id.device_name, "field 'deviceName'", TextView.class);
    target.deviceExtension = Utils.findOptionalViewAsType(source, R.id.device_extension, "field 'deviceExtension'", TextView.class);
    target.deviceLocation = Utils.findOptionalViewAsType(source, R.id.device_location, "field 'deviceLocation'", EditText.class);
    target.deviceID = Utils.findOptionalViewAsType(source, R.id.device_id, "field 'deviceID'", TextView.class);
    target.deviceDomain = Utils.findOptionalViewAsType(source, R.id.device_domain, "field 'deviceDomain'", EditText.class);
    target.model = Utils.findOptionalViewAsType(source, R.id.model, "field 'model'", TextView.class);
    target.appVersion = Utils.findOptionalViewAsType(source, R.id.app_version, "field 'appVersion'", TextView.class);
    target.ssid = Utils.findOptionalViewAsType(source, R.id.ssid, "field 'ssid'", EditText.class);
    target.bssid = Utils.findOptionalViewAsType(source, R.id.bssid, "field 'bssid'", TextView.class);
    target.ibusUserID = Utils.findOptionalViewAsType(source, R.id.ibus_user_id, "field 'ibusUserID'", EditText.class);
    target.ibusDeviceID = Utils.findOptionalViewAsType(source, R.id.ibus_device_id, "field 'ibusDeviceID'", EditText.class);
    target.avatar = Utils.findOptionalViewAsType(source, R.id.device_screen_avatar, "field 'avatar'", ImageView.class);
    target.buildTime = Utils.findOptionalViewAsType(source, R.id.build_time, "field 'buildTime'", TextView.class);
  }

  @Override
  public void unbind() {
    AccountActivity target = this.target;
    // A second unbind throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the activity's references to these views while the activity object
    // itself may still be held.
    target.displayName = null;
    target.username = null;
    target.userExtension = null;
    target.userDomain = null;
    target.deviceName = null;
    target.deviceExtension = null;
    target.deviceLocation = null;
    target.deviceID = null;
    target.deviceDomain = null;
    target.model = null;
    target.appVersion = null;
    target.ssid = null;
    target.bssid = null;
    target.ibusUserID = null;
    target.ibusDeviceID = null;
    target.avatar = null;
    target.buildTime = null;
  }
}
